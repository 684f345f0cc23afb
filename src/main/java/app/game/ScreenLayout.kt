/*
 * Computes and caches the pixel geometry of the game screen. It reads gaps, paddings and a top
 * offset from dimension resources, then works out a clue area, clue box and block size for a
 * default and an alternate layout. initialize must run first; until then every size is zero. It
 * derives board and tile heights from the screen width, and computeLayout then fits each layout to
 * its own available height. The public size getters use the alternate layout when
 * MemoryGame.getInstance().isTutorial is true and the default one otherwise.
 */
package app.game

import android.app.Activity
import android.content.res.Resources
import android.graphics.Point
import android.view.Display
import android.view.View
import android.view.ViewGroup
import com.weldemex.marple.R

object ScreenLayout {
    var horizontalGap = 0
        private set
    var verticalGap = 0
        private set
    var horizontalPadding = 0
        private set
    var verticalPadding = 0
        private set
    var topOffset = 0
        private set
    var isInitialized = false
        private set

    /**
     * The getters return these Point objects themselves, so a caller that changes a returned Point
     * changes the cached layout.
     */
    private val defaultPoints = LayoutPoints()
    private val alternatePoints = LayoutPoints()

    private class LayoutPoints {
        val clueAreaSize = Point()
        val clueBoxSize = Point()
        val blockSize = Point()
    }

    // Shrinks the available height until both the board and the tile row fit the width
    private fun computeLayout(layout: LayoutPoints, baseWidth: Int, baseHeight: Int, boardHeight: Int, tileHeight: Int) {
        var adjustedHeight = baseHeight
        // The height is split into boardHeight + tileHeight * 4 equal steps; the board takes
        // boardHeight steps and the rest is shared by four tile rows.
        val total = boardHeight + tileHeight * 4
        // Example with boardHeight 664 and tileHeight 143: total is 1236, and at height 1236 step
        // is 1. The clue box is then 664 high, and each block is (1236 − 664) / 4 = 143 high and
        // 214 wide. The do-while runs at least once and drops the height by one pixel per pass
        // until the clue box and five blocks both fit baseWidth.
        do {
            val step = adjustedHeight.toFloat() / total
            layout.clueBoxSize.y = (boardHeight * step).toInt()
            // Six cell rows and five vertical gaps fill the clue box height inside the padding.
            // The box width then holds four columns, each three cell heights wide.
            val cellHeight = ((layout.clueBoxSize.y - (verticalPadding * 2) - (verticalGap * 5)).toFloat() / 6.0f)
            layout.clueBoxSize.x = (cellHeight * 3.0f * 4.0f + (horizontalGap * 3) + (horizontalPadding * 2)).toInt()
            layout.clueAreaSize.x = (layout.clueBoxSize.x.toFloat() - (horizontalPadding * 2)).toInt()
            layout.clueAreaSize.y = (layout.clueBoxSize.y.toFloat() - (verticalPadding * 2)).toInt()
            layout.blockSize.y = ((adjustedHeight.toFloat() - step * boardHeight) / 4.0f).toInt()
            layout.blockSize.x = (layout.blockSize.y * 1.5f).toInt()
            // Decremented after the sizes are set, so the stored sizes belong to the last height
            // tried, the first one that fits.
            adjustedHeight--
        } while (layout.clueBoxSize.x > baseWidth || layout.blockSize.x * 5 > baseWidth)
    }

    fun dpToPx(dp: Float): Float {
        return dp * Resources.getSystem().displayMetrics.density
    }

    /**
     * Turns off child clipping on the view if it is a ViewGroup and on each ancestor that is a
     * View, recursing up the parent chain. A view without a parent is left untouched and ends the
     * walk.
     */
    fun disableClipChildren(view: View) {
        if (view.parent == null) return
        if (view is ViewGroup) {
            view.clipChildren = false
        }
        if (view.parent is View) {
            disableClipChildren(view.parent as View)
        }
    }

    /**
     * The tutorial switches all geometry to the alternate layout computed in initialize.
     */
    val clueAreaSize: Point
        get() {
            val layout = if (MemoryGame.getInstance().isTutorial) alternatePoints else defaultPoints
            return layout.clueAreaSize
        }

    val clueBoxSize: Point
        get() {
            val layout = if (MemoryGame.getInstance().isTutorial) alternatePoints else defaultPoints
            return layout.clueBoxSize
        }

    val blockSize: Point
        get() {
            val layout = if (MemoryGame.getInstance().isTutorial) alternatePoints else defaultPoints
            return layout.blockSize
        }

    val tileSize: Point
        get() {
            val points = if (MemoryGame.getInstance().isTutorial) alternatePoints else defaultPoints
            // Unlike the other getters, returns a new Point: a quarter of the clue area width
            // after three gaps, with a height of one third of that width.
            val tileWidth = (points.clueAreaSize.x - horizontalGap * 3) / 4
            return Point(tileWidth, tileWidth / 3)
        }

    fun initialize(activity: Activity) {
        val display: Display = activity.windowManager.defaultDisplay
        val screenSize = Point()
        display.getSize(screenSize)

        horizontalGap = activity.resources.getDimension(R.dimen._10sdp).toInt()
        verticalGap = activity.resources.getDimension(R.dimen._10sdp).toInt()
        horizontalPadding = activity.resources.getDimension(R.dimen._8sdp).toInt()
        verticalPadding = activity.resources.getDimension(R.dimen._8sdp).toInt()
        topOffset = activity.resources.getDimension(R.dimen._10sdp).toInt()

        // Example: a 1080-pixel-wide screen with 20-pixel padding and 30-pixel gaps gives
        // cellWidth (1080 − 40 − 90) / 4 = 237 and cellHeight 79.
        val cellWidth = (screenSize.x - horizontalPadding * 2 - horizontalGap * 3) / 4
        val cellHeight = cellWidth / 3

        val displayInfo = Point()
        val boardSize = Point()
        val tileSize = Point()

        boardSize.x = cellWidth * 4 + horizontalGap * 3
        boardSize.y = cellHeight * 6 + verticalGap * 5

        displayInfo.x = boardSize.x + horizontalPadding * 2
        displayInfo.y = boardSize.y + verticalPadding * 2

        // Five tiles span the padded board width, each 1.5 times as wide as it is high.
        tileSize.x = (displayInfo.x / 5.0f).toInt()
        tileSize.y = (displayInfo.x / 5.0f / 1.5f).toInt()

        val adjustedScreenHeight = screenSize.y - topOffset
        val statusBarHeight = activity.resources.getDimension(R.dimen.tutorial_control_height)

        // The alternate height subtracts tutorial_control_height but adds back two cell heights,
        // one vertical padding and one gap. The default height subtracts _70sdp instead.
        val alternateHeight = (adjustedScreenHeight - statusBarHeight).toInt() + cellHeight * 2 + verticalPadding + verticalGap
        val defaultHeight = (adjustedScreenHeight - activity.resources.getDimension(R.dimen._70sdp)).toInt()

        // The height is split in proportion to the board height and the tile height, in pixels.
        computeLayout(alternatePoints, screenSize.x, alternateHeight, displayInfo.y, tileSize.y)
        computeLayout(defaultPoints, screenSize.x, defaultHeight, displayInfo.y, tileSize.y)

        isInitialized = true
    }
}
