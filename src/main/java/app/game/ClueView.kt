/*
 * Draws a clue as three block bitmaps side by side on black, and lets the player drag it across
 * the clue area, where it snaps to a grid on release. setData loads the bitmaps and cell size from
 * a ClueState. onTouchEvent enlarges the view on press, follows the finger within the area's
 * bounds, then snaps it and sends the first other ClueView that overlaps the drop cell back to
 * where this clue started, so the two swap places. A release that moved less than 10 px instead
 * toggles the clue between shown and faded through fade, which also sets clue.isEnabled.
 */
package app.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import app.game.MemoryGame.ClueType

class ClueView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * One bitmap per clue cell; a null slot is skipped and stays black.
     */
    private val bitmaps = arrayOfNulls<Bitmap>(3)
    var clue = ClueState()
    private val paint: Paint = Paint(0)

    private var startX: Float = 0f
    private var startY: Float = 0f
    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f

    /**
     * Side of one cell: the view is three cells wide and one high. setData sets it from
     * ScreenLayout.tileSize.y, so until then the view measures as zero.
     */
    var blockSize: Int = 0
    /**
     * When false, every touch is consumed and nothing happens.
     */
    var interactable: Boolean = true

    private val rDst = RectF()

    private var animating: Boolean = false

    init {
        paint.color = Color.BLACK
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // rDst starts on the first cell and moves one cell right after each bitmap.
        rDst.set(0F, 0F, blockSize.toFloat(), blockSize.toFloat())
        canvas.drawRect(0f, 0f, (blockSize * 3).toFloat(), blockSize.toFloat(), paint)

        for (i in 0..2) {
            if (bitmaps[i] != null)
                canvas.drawBitmap(bitmaps[i]!!, null, rDst, null)
            rDst.left = rDst.left + blockSize
            rDst.right = rDst.right + blockSize
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(blockSize * 3, blockSize)
    }

    fun setData(c: ClueState) {
        clue = c
        val h = MemoryGame.getInstance()
        // Each cell takes its type from cellCounts[i] through fromId and its bitmap index from
        // markers[i].
        bitmaps[0] = h.getBlockBitmap(ClueType.Companion.fromId(c.cellCounts[0]), c.markers[0])
        bitmaps[1] = h.getBlockBitmap(ClueType.Companion.fromId(c.cellCounts[1]), c.markers[1])
        bitmaps[2] = h.getBlockBitmap(ClueType.Companion.fromId(c.cellCounts[2]), c.markers[2])
        blockSize = ScreenLayout.tileSize.y
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!interactable)
            return true

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps the view's start position and the raw screen touch; raw coordinates do not
                // shift as the view moves, so offsets stay steady while dragging.
                this.startX = this.x
                this.startY = this.y
                this.touchDownX = event.rawX
                this.touchDownY = event.rawY
                this.bringToFront()
                this.animate()
                        .setDuration(50)
                        .scaleX(1.3f).scaleY(1.3f)
                        .withLayer()
                        .start()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val pos = ScreenLayout.clueAreaSize
                val siz = ScreenLayout.clueBoxSize
                // Half the difference between box and area sizes, which centres the area inside
                // the box.
                val marginX = (siz.x - pos.x) / 2
                val marginY = (siz.y - pos.y) / 2
                var newX = this.startX + event.rawX - this.touchDownX
                var newY = this.startY + event.rawY - this.touchDownY

                if (newX < marginX.toFloat()) {
                    newX = marginX.toFloat()
                }
                if (newX + this.width > pos.x + marginX) {
                    newX = (pos.x + marginX - this.width).toFloat()
                }
                if (newY < marginY.toFloat()) {
                    newY = marginY.toFloat()
                }
                // In the tutorial, the clue can be dragged no lower than three rows plus three gaps
                // below the board top.
                if (MemoryGame.getInstance().isTutorial()) {
                    if (newY > marginY + this.height * 3 + ScreenLayout.verticalGap * 3) {
                        newY = (marginY + this.height * 3 + ScreenLayout.verticalGap * 3).toFloat()
                    }
                } else {
                    if (newY + this.height > pos.y + marginY) {
                        newY = (pos.y + marginY - this.height).toFloat()
                    }
                }
                // A zero duration moves the view at once to follow the finger.
                this.animate()
                        .x(newX).y(newY)
                        .setDuration(0)
                        .start()
                return true
            }
            MotionEvent.ACTION_UP -> {
                val pos = ScreenLayout.clueAreaSize
                val siz = ScreenLayout.clueBoxSize
                val spc = ScreenLayout.tileSize
                val marginX = (siz.x - pos.x) / 2
                val marginY = (siz.y - pos.y) / 2
                val eventX = Math.abs(event.rawX - this.touchDownX)
                val eventY = Math.abs(event.rawY - this.touchDownY)

                // A move of at least 10 px counts as a drag, tested on the squared distance: e.g.
                // 6 and 8 px give 36 + 64 = 100.
                val dragged = eventX * eventX + eventY * eventY >= 100

                var newX = this.startX + event.rawX - this.touchDownX
                var newY = this.startY + event.rawY - this.touchDownY

                if (newX < marginX.toFloat()) {
                    newX = marginX.toFloat()
                }
                if (newY < marginY.toFloat()) {
                    newY = marginY.toFloat()
                }
                if (newX + this.width > pos.x + marginX) {
                    newX = (pos.x + marginX - this.width).toFloat()
                }
                if (MemoryGame.getInstance().isTutorial()) {
                    if (newY > marginY + this.height * 3 + ScreenLayout.verticalGap * 3) {
                        newY = (marginY + this.height * 3 + ScreenLayout.verticalGap * 3).toFloat()
                    }
                } else {
                    if (newY + this.height > pos.y + marginY) {
                        newY = (pos.y + marginY - this.height).toFloat()
                    }
                }

                val wSpace = (spc.x + ScreenLayout.horizontalGap).toFloat()
                val hSpace = (spc.y + ScreenLayout.verticalGap).toFloat()
                // Snaps to the nearest grid cell by adding half a tile before dividing, e.g. newX
                // 130 + marginX with tile 100 and gap 10 gives (130 + 50) / 110 = 1, so x = 110 +
                // marginX. The margin is subtracted before snapping and added back after.
                var x = ((newX - marginX + spc.x / 2) / wSpace).toInt()
                var y = ((newY - marginY + spc.y / 2) / hSpace).toInt()
                newX = x * wSpace + marginX
                newY = y * hSpace + marginY

                this.animate()
                        .x(newX).y(newY)
                        .scaleX(1f).scaleY(1f)
                        .withLayer()
                        .setDuration(100)
                        .start()

                if (!dragged) {
                    // Even a tap lets the snap animation run; it shows a faded clue and fades a
                    // shown one.
                    fade(this.alpha != 1f, true)
                    return true
                }

                SoundManager.getInstance().playSound(SoundManager.Sound.zoomIn)

                // check if swap clues
                val parent = this.parent as FrameLayout
                x = newX.toInt()
                y = newY.toInt()
                val a = Rect()
                a.set(x + 0, y + 0, x + spc.x, y + spc.y)
                for (i in 0 until parent.childCount) {
                    val v = parent.getChildAt(i) as ClueView
                    if (v === this)
                        continue
                    val b = Rect()
                    v.getHitRect(b)
                    // The first overlapping sibling is animated over 200 ms to this clue's start
                    // position; the loop stops there, so at most one clue moves.
                    if (a.intersect(b)) {
                        v.bringToFront()
                        this.bringToFront()
                        v.animate()
                                .x(this.startX).y(this.startY)
                                .withLayer()
                                .setDuration(200)
                                .start()
                        break
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Returns at once when the view is already in the wanted state, judged by alpha being exactly
     * 1. Fading out stops at 0.1, so the clue stays visible and can still be touched.
     * clue.isEnabled changes when the animation starts, not when it ends.
     */
    fun fade(fadeIn: Boolean, animated: Boolean) {
        val isShown = this.alpha == 1f
        if (isShown == fadeIn)
            return

        if (animated) {
            // using animation
            animating = true
            var a: Float
            if (fadeIn) {
                a = 1f
                clue.isEnabled = true
            } else {
                a = 0.1f
                clue.isEnabled = false
            }
            this.animate()
                    .alpha(a)
                    .setDuration(300L)
                    .withEndAction { animating = false }
                    .start()
        } else {
            // no animations
            if (fadeIn) {
                clue.isEnabled = true
                this.alpha = 1f
            } else {
                clue.isEnabled = false
                this.alpha = 0.1f
            }
        }
    }
}
