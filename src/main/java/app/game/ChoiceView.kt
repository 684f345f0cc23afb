/*
 * Draws five blocks of one clue type in a row of three above a centred row of two, over a
 * background bitmap, and lets the player hide blocks by tapping them or keep only one by holding a
 * press. bitVisible holds which blocks are shown, and origbits holds a saved copy that is put back
 * when a single-block view is tapped. Touches go from onTouchEvent to onDown, which schedules a
 * 500 ms long press, and to onUp, which either zooms the view first (zoom setting or tutorial) or
 * toggles the block found by selectedIndexAt. After each change the view calls GameActivity to
 * test the block, solve rows of its type and check mistakes and the finish. setup must run before
 * drawing or touch handling, because type and activity are set only there.
 */
package app.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import app.game.MemoryGame.ClueType
import com.weldemex.marple.GameActivity
import com.weldemex.marple.R

class ChoiceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var activity: GameActivity? = null
    private lateinit var type: ClueType
    private var mode = 0

    /**
     * Set by the first tap when the zoom setting or the tutorial is on, and cleared only by
     * unzoom.
     */
    private var zoomed: Boolean = false
    /**
     * Set by onLongPress and cleared by the next press, so the release that ends a long press is
     * not handled again as a tap.
     */
    private var longPressed: Boolean = false
    /**
     * Index of the block last changed by a tap or a long press, or -1 for none; tapping the same
     * block so that it shows again rolls back other views instead of solving rows.
     */
    private var lastSelected: Int = 0
    /**
     * Position of the latest press, read by onLongPress when the delayed runnable fires.
     */
    private val touched = Point()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One flag per block: indices 0 to 2 are the top row and 3 to 4 the bottom row. Exactly one
     * true flag is treated as a single-block view by soleSelection.
     */
    var bitVisible = booleanArrayOf(true, true, true, true, true)
    /**
     * Visibility saved by onLongPress before one block is isolated; onUp copies it back when the
     * single block is tapped, and rewrites it when a toggle leaves only one block visible.
     */
    private val origbits = booleanArrayOf(true, true, true, true, true)

    /**
     * View size in pixels, taken from ScreenLayout.blockSize at construction; onMeasure reports it
     * unchanged, whatever the measure specs ask.
     */
    private var size = Point()
    private val tmpDst = RectF()

    var tagIndex: Int = 0
    var isLocked: Boolean = false

    // Fires when the press is held: shows only the pressed block
    private val longPressRunnable = Runnable { onLongPress() }

    init {
        size = ScreenLayout.blockSize
        zoomed = false
        lastSelected = -1
        isLocked = false
    }

    /**
     * Makes all five blocks visible again, but leaves origbits, zoomed and lastSelected as they
     * were.
     */
    fun setup(t: ClueType, mode: Int, fa: GameActivity) {
        type = t
        this.mode = mode
        activity = fa
        bitVisible = booleanArrayOf(true, true, true, true, true)
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val h = MemoryGame.getInstance()

        val offX = ScreenLayout.dpToPx(3f)
        val offY = ScreenLayout.dpToPx(3f)
        val small_h = ScreenLayout.dpToPx(1f)
        val small_v = ScreenLayout.dpToPx(1f)

        val denominator = 3f
        // Cell side is the width minus two outer margins and two gaps, divided by three; e.g.
        // width 300, margin 6 px and gap 2 px give (300 - 16) / 3 = 94.67, truncated to 94.
        val size = ((this.size.x - (offX + small_h) * 2) / denominator).toInt()

        val cvsRect = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        // The background is stretched over the whole canvas; h.background must be non-null, or the
        // !! throws.
        canvas.drawBitmap(h.background!!, null, cvsRect, null)

        val visibleIndex = soleSelection()
        if (visibleIndex != -1) {
            // Draw only the selected block, scaled to the largest square that fits
            val selSize = minOf((this.size.x - offX * 2).toInt(), (this.size.y - offY * 2).toInt())
            val dstLeft = (this.size.x - selSize) / 2
            val dstTop = (this.size.y - selSize) / 2

            val sszf = selSize.toFloat()
            tmpDst.left = dstLeft.toFloat()
            tmpDst.top = dstTop.toFloat()
            tmpDst.right = dstLeft + sszf
            tmpDst.bottom = dstTop + sszf
            canvas.drawBitmap(h.getBlockBitmap(type, visibleIndex), null, tmpDst, null)
        } else {
            // Draw all visible cells in original positions
            val szf = size.toFloat()
            for (index in 0..2) {
                if (bitVisible[index]) {
                    // Top row: each column starts one cell plus one gap further right, after the
                    // left margin.
                    val dstLeft = index.toFloat() * (szf + small_h) + offX
                    tmpDst.left = dstLeft
                    tmpDst.top = offY.toFloat()
                    tmpDst.right = dstLeft + szf
                    tmpDst.bottom = offY + szf
                    canvas.drawBitmap(h.getBlockBitmap(type, index), null, tmpDst, null)
                }
            }
            // The two bottom cells are centred: with width 300, cell 94 and gap 2 the margin is
            // (300 - 188 - 2) / 2 = 55.
            val left_margin = (this.size.x.toFloat() - (size * 2).toFloat() - small_h) / 2f
            for (index in 0..1) {
                if (bitVisible[index + 3]) {
                    val dstLeft = index.toFloat() * (szf + small_h) + left_margin
                    // The bottom row starts one cell and one gap below the top row.
                    val dstTop = offY.toFloat() + small_v + szf
                    tmpDst.left = dstLeft
                    tmpDst.top = dstTop
                    tmpDst.right = dstLeft + szf
                    tmpDst.bottom = dstTop + szf
                    canvas.drawBitmap(h.getBlockBitmap(type, index + 3), null, tmpDst, null)
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(size.x, size.y)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only press and release are handled; every other action returns false.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                onDown(event)
                return true
            }
            MotionEvent.ACTION_UP -> {
                onUp(event)
                return true
            }
        }
        return false
    }

    private fun onUp(event: MotionEvent) {
        // No tap is handled while the activity is locked, which it is for the whole zoom
        // animation; the pending long press of this press is cancelled too.
        if (this.activity!!.locked) {
            handler.removeCallbacks(longPressRunnable)
            return
        }
        // A long press already acted on this press and set longPressed, so the release that ends
        // it is ignored.
        if (this.longPressed)
            return
        val m = MemoryGame.getInstance()

        // Without zoom and outside the tutorial, a tap on a view that is not yet focused makes it
        // the activity's focused block and forgets its last selection.
        if (!m.getSettings().tileZoom && !m.isTutorial()) {
            if (this.activity!!.focusedBlock !== this) {
                lastSelected = -1
                this.activity!!.focusedBlock = this
            }
        }

        // Removes the pending long press so that it cannot fire after the finger is lifted.
        try {
            handler.removeCallbacks(longPressRunnable)
        } catch (e: Exception) {
        }

        // In zoom mode or in the tutorial, the first tap only zooms the view and the next one edits
        // blocks.
        if (!this.zoomed && (m.getSettings().tileZoom || m.isTutorial())) {
            this.zoomed = true
            this.lastSelected = -1

            val df = this.activity!!.findViewById<View>(R.id.dimmer)
            df.setAlpha(0f)
            df.bringToFront()
            df.visibility = View.VISIBLE
            df.animate().setDuration(150L).alpha(1f).start()

            this.bringToFront()

            if (!m.isTutorial()) {
                val cancelBtn = this.activity!!.findViewById<Button>(R.id.btn_cancel)
                cancelBtn.setAlpha(0f)
                cancelBtn.bringToFront()
                cancelBtn.visibility = View.VISIBLE
                cancelBtn.animate().setDuration(150L).alpha(1f).withLayer().start()
            }

            // The view is scaled about its left edge in mode 0, its right edge in mode 4, and its
            // horizontal centre in any other mode.
            if (mode != 0)
                this.pivotX = if (mode != 4) (this.size.x / 2).toFloat() else this.size.x.toFloat()
            else
                this.pivotX = 0f

            // Vertical pivot: top edge for alpha, height / 1.1 (about 91 % down) for symbol,
            // centre for every other type.
            when (type) {
                ClueType.alpha -> this.pivotY = 0f
                ClueType.symbol -> this.pivotY = (this.size.y / 1.1).toInt().toFloat()
                else -> this.pivotY = (this.size.y / 2).toFloat()
            }

            // Grows to three times its size in 150 ms; the end action clears the lock that is set
            // right after the animation starts.
            this.animate()
                    .setDuration(150L)
                    .scaleX(3f).scaleY(3f)
                    .withLayer()
                    .withEndAction { activity!!.locked = false }
                    .start()

            activity!!.locked = true
            activity!!.zoomIntoBlock(this)
        } else {
            m.setFinished(true)
            val touch = Point(event.x.toInt(), event.y.toInt())
            val sel = soleSelection()
            // While a single block is shown, any tap restores the saved visibility rather than
            // toggling a block.
            if (sel != -1) {
                // A single block is shown: restore the saved visibility
                System.arraycopy(origbits, 0, bitVisible, 0, 5)
                if (lastSelected != -1) {
                    lastSelected = -1
                    activity!!.rollbackBlocksExcept(this)
                }
            } else {
                val newSel = selectedIndexAt(touch)
                if (newSel != -1) {
                    // Toggle the tapped block
                    bitVisible[newSel] = !bitVisible[newSel]
                    // When the activity reports this view as correct after the toggle, the change
                    // is reverted and none of the checks below run.
                    if (activity!!.isBlockCorrect(this)) {
                        // Undo the toggle
                        bitVisible[newSel] = !bitVisible[newSel]
                    } else {
                        // E.g. blocks 0 and 2 visible and block 2 tapped leaves only 0; origbits
                        // becomes {0, 2}, so a later tap on the single block shows both again.
                        val prevSel = soleSelection()
                        if (prevSel != -1) {
                            // Only one block is left: remember it together with the tapped one
                            for (i in 0..4) origbits[i] = false
                            origbits[newSel] = true
                            origbits[prevSel] = true
                        }
                        if (lastSelected == newSel && bitVisible[newSel]) {
                            // The same block was tapped again and is visible again
                            activity!!.rollbackBlocksExcept(this)
                        } else {
                            // Locked while the activity updates the rows of this type
                            this.isLocked = true
                            activity!!.solveRowType(type)
                            this.isLocked = false
                        }
                        // Runs after every toggle that was kept, whichever branch above was taken.
                        activity!!.checkMistake()
                        activity!!.checkFinished()
                        lastSelected = newSel
                    }
                }
            }
            // Redraws after every tap in this branch, even one that missed all blocks.
            this.invalidate()
        }
    }

    private fun onDown(event: MotionEvent) {
        touched.x = event.x.toInt()
        touched.y = event.y.toInt()
        longPressed = false

        // Before zooming, a press in zoom mode or in the tutorial only records the touch; no click
        // sound or long press is scheduled.
        if (!zoomed) {
            val m = MemoryGame.getInstance()
            if (m.getSettings().tileZoom || m.isTutorial()) return
        }

        // The click sound plays only when the press lands on a block, or on any point while a
        // single block is shown.
        if (selectedIndexAt(Point(event.x.toInt(), event.y.toInt())) != -1) {
            SoundManager.getInstance().playSound(SoundManager.Sound.click)
        }

        try {
            handler.removeCallbacks(longPressRunnable)
        } catch (e: Exception) {
        }

        // The long press fires after 500 ms unless onUp or a new press removes it first.
        handler.postDelayed(longPressRunnable, 500)
    }

    /**
     * Runs as the end action of unzoom: hides the dimmer and cancel button at once and unlocks the
     * activity.
     */
    private fun hideDimmer() {
        val dimmer = activity!!.findViewById<View>(R.id.dimmer)
        val cancelBtn = activity!!.findViewById<Button>(R.id.btn_cancel)
        dimmer.visibility = View.GONE
        cancelBtn.visibility = View.GONE
        activity!!.locked = false
    }

    /**
     * Does nothing unless zoomed; keeps the activity locked for the 150 ms shrink back to normal
     * size while the dimmer and the cancel button fade out alongside it.
     */
    fun unzoom() {
        if (zoomed) {
            zoomed = false
            activity!!.locked = true

            this.animate()
                    .setDuration(150L)
                    .scaleX(1f).scaleY(1f)
                    .withLayer()
                    .withEndAction { hideDimmer() }
                    .start()

            if (!MemoryGame.getInstance().isTutorial()) {
                val cancelBtn = activity!!.findViewById<Button>(R.id.btn_cancel)
                cancelBtn.animate()
                        .setDuration(150L)
                        .alpha(0f)
                        .withLayer()
                        .withEndAction { cancelBtn.visibility = View.GONE }
                        .start()
            }

            val dimmer = activity!!.findViewById<View>(R.id.dimmer)
            dimmer.animate()
                    .setDuration(150L)
                    .alpha(0f)
                    .withEndAction { dimmer.visibility = View.GONE }
                    .start()
        }
    }

    /**
     * Counts the visible blocks and returns the index only when exactly one is visible, e.g.
     * {false, false, true, false, false} gives 2; none visible or two or more gives -1.
     */
    fun soleSelection(): Int {
        var count = 0
        var idx = 0
        for (i in 0..4) {
            if (bitVisible[i]) {
                count++
                idx = i
            }
        }
        return if (count == 1) idx else -1
    }

    /**
     * Shows every block and resets the saved copy as well; zoomed and lastSelected are left as
     * they are.
     */
    fun resetSelection() {
        for (i in 0..4) bitVisible[i] = true
        for (i in 0..4) origbits[i] = true
        invalidate()
    }

    /**
     * Returns early when a single block is already shown or the press missed every block.
     * Otherwise it saves the visibility and isolates the pressed block; if the activity then
     * reports the view correct, the saved state is restored. longPressed is set in both cases, so
     * the following release is ignored.
     */
    private fun onLongPress() {
        val sel = soleSelection()
        if (sel != -1)
            return
        val clicked = selectedIndexAt(touched)
        if (clicked == -1)
            return

        System.arraycopy(bitVisible, 0, origbits, 0, 5)
        for (i in 0..4)
            bitVisible[i] = i == clicked

        if (activity!!.isBlockCorrect(this)) {
            System.arraycopy(origbits, 0, bitVisible, 0, 5)
        } else {
            this.isLocked = true
            activity!!.solveRowType(type)
            this.isLocked = false
            MemoryGame.getInstance().setFinished(true)
            activity!!.checkMistake()
            activity!!.checkFinished()
        }

        lastSelected = clicked
        longPressed = true
        this.invalidate()

        val m = MemoryGame.getInstance()
        if (!m.getSettings().tileZoom && !m.isTutorial())
            activity!!.focusedBlock = this
    }

    /**
     * While a single block is shown, any touch returns that block's index. Otherwise the upper
     * half maps to columns 0 to 2 and the lower half to 3 to 4, and a touch outside the cells
     * gives -1.
     */
    private fun selectedIndexAt(touch: Point): Int {
        val selectedIndex = soleSelection()
        if (selectedIndex != -1)
            return selectedIndex

        val offX = ScreenLayout.dpToPx(3f)
        val offY = ScreenLayout.dpToPx(3f)
        val smallOffs = ScreenLayout.dpToPx(1f)
        val denominator = 3f
        // Same cell side as onDraw computes.
        val size = ((this.size.x - offX * 2 - smallOffs * 2) / denominator).toInt()

        if (touch.y >= offY && touch.y <= this.size.y / 2) {
            if (touch.x < offX || touch.x > this.size.x - offX)
                return selectedIndex

            // Columns are cell plus half a gap wide; e.g. cell 94, gap 2, margin 6 and x = 103
            // give (103 - 6) / 95 = 1.
            val col = ((touch.x - offX) / (size + smallOffs / 2)).toInt()
            return if (col < 0 || col >= 3) selectedIndex else col
        } else if (touch.y > this.size.y / 2 && touch.y <= this.size.y - offY) {
            val offset = (this.size.x.toFloat() - (size * 2).toFloat() - smallOffs) / 2f
            if (touch.x < offset || touch.x >= this.size.x - offset)
                return selectedIndex

            // Measured from the same centred margin onDraw uses for the bottom row, then shifted
            // by 3 to index blocks 3 and 4.
            val col = ((touch.x - offset) / (size + smallOffs / 2)).toInt() + 3
            return if (col < 3 || col >= 5) selectedIndex else col
        }

        return -1
    }
}
