/*
 * Runs one puzzle screen: a 5-by-4 grid of ChoiceView blocks, where each row holds one clue type
 * and each block shows five candidate bits, plus a clue box, a timer and hint, cancel and restart
 * buttons. Block views are built once in setupBoard. Their bits are then copied to and from the
 * MemoryGame singleton's boards: memoryBoard for rule checks, gameState for saving, and solution
 * for the finish and mistake checks. Two local snapshots support undo: cancelBoard is taken when a
 * block is zoomed so cancelSelection can restore it, and rollbackBoard is taken before each row's
 * auto-deduction so rollbackBlocksExcept can undo it. Solving a puzzle updates the hiscores,
 * advances the puzzle number and generates the next puzzle.
 */
package com.weldemex.marple

import android.content.Intent
import android.content.res.Resources
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Pair
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import game.BaseActivity
import app.game.ChoiceView
import app.game.ClueView
import app.game.ConfirmDialog
import app.game.FlagHolder
import app.game.MemoryGame
import app.game.PuzzleProgress
import app.game.ScreenLayout
import app.game.SoundManager
import java.util.Random

/**
 * Every board array here is indexed [x][y], with x the column (0..4) and y the row (0..3). The
 * blocks list is indexed y * 5 + x, and that index is also stored in each block's tagIndex.
 */
class GameActivity : BaseActivity() {
    /**
     * Copy of every block's five bits, taken when a block is zoomed, so that cancelSelection can
     * put the board back as it was before the zoom.
     */
    private lateinit var cancelBoard: Array<Array<FlagHolder>>
    /**
     * Set just before HiscoresActivity is opened, so that the next onResume shows the loader again
     * while the board is rebuilt.
     */
    private var returningFromHiscores = false
    /**
     * Filled once by setupBoard with 20 views in row-major order. The index math throughout
     * assumes exactly 20 entries.
     */
    private var blocks: MutableList<ChoiceView> = mutableListOf()
    /**
     * While true, cancelSelection and clearZoom do nothing. It is public so other classes can set
     * it.
     */
    var locked: Boolean = false
    /**
     * Copy of the bits taken at the start of solveRowType, so that rollbackBlocksExcept can undo
     * what auto-deduction removed.
     */
    private lateinit var rollbackBoard: Array<Array<FlagHolder>>
    var focusedBlock: ChoiceView? = null

    private var zoomedBlock: ChoiceView? = null
    private var hintHandler: Handler? = null
    private var timerHandler: Handler? = null
    /**
     * Set by showHint. It tells the checkBoard call that follows on the same ACTION_UP that the
     * press was a long press and was already handled as a hint.
     */
    private var hintRequested: Boolean = false
    /**
     * Wall-clock millisecond when timing began. restoreClueBox moves it back by the saved play
     * time so the clock continues where it stopped.
     */
    private var startTime: Long = 0
    /**
     * Last elapsed time computed by updateTimer. checkFinished reads it for the final time, so the
     * final time is only as fresh as the last timer tick.
     */
    private var elapsedMillis: Long = 0

    /**
     * Ticks once a second on the main looper. It removes itself before posting again, so only one
     * tick is ever pending, even if startTimer has already posted one.
     */
    private val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            updateTimer()
            timerHandler?.removeCallbacks(this)
            timerHandler?.postDelayed(this, 1000)
        }
    }

    /**
     * Posted 500 ms after the hint button is pressed down. If the finger is still down when it
     * runs, the press becomes a hint request instead of a board check.
     */
    private val hintRunnable = Runnable {
        showHint()
    }

    /** Called when the activity is first created. */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The tutorial flag is stored on the shared game object rather than here, because timer,
        // scoring, saving and deduction code all over this class reads it from there.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)
        val game = MemoryGame.getInstance()
        val bundle = intent.extras
        if (bundle != null && bundle.getBoolean("tutorial", false)) {
            game.isTutorial = true
        } else {
            game.isTutorial = false
        }
        // Both snapshot grids are five columns by four rows of FlagHolder, matching the [x][y]
        // layout of the game's own boards.
        cancelBoard = Array(5) { Array(4) { FlagHolder() } }
        rollbackBoard = Array(5) { Array(4) { FlagHolder() } }
        hintHandler = Handler(Looper.getMainLooper())
        val hintButton = findViewById<Button>(R.id.btn_hint)
        // A press and its release are handled differently. On ACTION_DOWN the click sound plays
        // and the hint is scheduled for 500 ms later. On ACTION_UP, checkBoard runs, which cancels
        // that pending hint. So a quick tap checks the board, and holding for 500 ms or more shows
        // a hint. Returning false lets the button still process the touch itself.
        hintButton.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    SoundManager.getInstance().playSound(SoundManager.Sound.click)
                    // Clearing the flag here means each new press starts as a possible tap. Only
                    // showHint sets it again.
                    hintRequested = false
                    try {
                        hintHandler?.removeCallbacks(hintRunnable)
                    } catch (ignored: Exception) {
                    }
                    hintHandler?.postDelayed(hintRunnable, 500)
                }
                MotionEvent.ACTION_UP -> checkBoard()
            }
            false
        }
        val cancelButton = findViewById<Button>(R.id.btn_cancel)
        cancelButton.setOnClickListener { cancelSelection() }
        val restartButton = findViewById<Button>(R.id.btn_restart)
        restartButton.setOnClickListener { confirmRestart() }
        val dimmer = findViewById<View>(R.id.dimmer)
        // The dimmer consumes every touch (it returns true), so blocks underneath cannot be
        // touched while it is shown. A release on it ends the zoom but keeps any changes made,
        // unlike the cancel button.
        dimmer.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                clearZoom()
            }
            true
        }
        timerHandler = Handler(Looper.getMainLooper())
        val sizeC = ScreenLayout.blockSize
        val clueBox = findViewById<ClueBoxView>(R.id.cluebox)
        val clueBoxLayout = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        clueBoxLayout.gravity = Gravity.CENTER_HORIZONTAL
        // The top margin places the clue box just below the four block rows. For example, a block
        // height of 150 px and a topOffset of 40 give a margin of 640 px.
        clueBoxLayout.setMargins(0, sizeC.y * 4 + ScreenLayout.topOffset, 0, 0)
        clueBox.layoutParams = clueBoxLayout
        val sizeB = ScreenLayout.clueBoxSize
        clueBox.setScreenSize(sizeB.x, sizeB.y)
        val labelsLayout = findViewById<LinearLayout>(R.id.labels_layout)
        val labelsLayoutParams = labelsLayout.layoutParams as LinearLayout.LayoutParams
        // The label row is given the clue box's width so the two line up. If the screen has less
        // than 8 dp of spare width beside it, an explicit left margin of 8 dp keeps the labels off
        // the screen edge.
        labelsLayoutParams.width = sizeB.x
        val metrics = Resources.getSystem().displayMetrics
        val pad = ScreenLayout.dpToPx(8f).toInt()
        if (metrics.widthPixels - sizeB.x < pad) {
            labelsLayoutParams.leftMargin = pad
        }
        labelsLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
        labelsLayout.layoutParams = labelsLayoutParams
    }

    override fun onPause() {
        super.onPause()
        val game = MemoryGame.getInstance()
        // Board and clue positions are written to gameState only when isFinished is set. Otherwise
        // the saved flag is cleared, so the next setupBoard starts fresh instead of resuming.
        if (game.isFinished) {
            saveBoardState()
        } else {
            game.gameState.gameStateSaved = false
        }
        game.gameState.saveState(this)
        game.settings.savePreferences(this)
        // The timer and any pending hint are stopped so neither callback runs against the activity
        // while it is paused.
        stopTimer()
        try {
            hintHandler?.removeCallbacks(hintRunnable)
        } catch (ignored: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        // The loader is made opaque and visible again so that the board rebuild after returning
        // from hiscores happens behind it.
        if (returningFromHiscores) {
            returningFromHiscores = false
            val loader: FrameLayout = findViewById(R.id.loader)
            loader.alpha = 1f
            loader.visibility = View.VISIBLE
        }
        var timeout = 0
        if (MemoryGame.getInstance().isTutorial) {
            timeout = 1000
        }
        val handler = Handler(Looper.getMainLooper())
        // The board is set up after a 500 ms delay, and then the loader fades out over 500 ms. In
        // the tutorial the fade waits an extra 1000 ms before starting.
        handler.postDelayed({
            setupBoard()
            val loader: FrameLayout = findViewById(R.id.loader)
            loader.animate().setDuration(500).setStartDelay(timeout.toLong()).alpha(0f)
                .withEndAction { loader.visibility = View.GONE }.start()
        }, 500)
    }

    override fun onBackPressed() {
        // Back first closes a zoomed block, without sound or snapshot restore. Only when nothing
        // is zoomed does it leave the activity.
        if (zoomedBlock != null) {
            zoomedBlock?.unzoom()
            zoomedBlock = null
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Called by a ChoiceView when it is zoomed. Snapshotting the board here is what lets
     * cancelSelection undo every change made during this zoom.
     */
    fun zoomIntoBlock(selectedBlock: ChoiceView) {
        SoundManager.getInstance().playSound(SoundManager.Sound.zoomIn)
        zoomedBlock = selectedBlock
        saveCancelBoard()
    }

    private fun confirmRestart() {
        // A pending hint is cancelled so that it cannot pop up over the confirmation dialog.
        try {
            hintHandler?.removeCallbacks(hintRunnable)
        } catch (ignored: Exception) {
        }
        val title: String = getString(R.string.dialog_title_confirmation)
        val content: String = getString(R.string.dialog_content_puzzle_restart_confirmation)
        val dialog = ConfirmDialog(
            this, ConfirmDialog.ButtonLayout.yesNo, ConfirmDialog.Position.bottom, title, content
        )
        dialog.setListener(object : ConfirmDialog.Listener {
            override fun onChoice(answer: ConfirmDialog.Answer) {
                if (answer == ConfirmDialog.Answer.yes) {
                    val gameLayout = findViewById<FrameLayout>(R.id.game_layout_root)
                    // The root fades out over 500 ms, the puzzle is reset while it is invisible,
                    // and then it fades back in over 500 ms.
                    gameLayout.animate().setDuration(500).alpha(0f)
                        .withEndAction {
                            restartPuzzle()
                            gameLayout.animate().setDuration(500).alpha(1f).start()
                        }.start()
                }
            }
        })
        dialog.show()
    }

    /**
     * Starts the current puzzle over. The game state and every block's selection are reset, zoom
     * and focus are cleared, the clue views are rebuilt, the handicap tiles and row deduction are
     * applied, and the timer restarts from zero.
     */
    private fun restartPuzzle() {
        val game = MemoryGame.getInstance()
        game.reset()
        for (i in blocks.indices) {
            blocks[i].resetSelection()
        }
        game.isFinished = false
        focusedBlock = null
        zoomedBlock = null
        val label = findViewById<TextView>(R.id.label_puzzle)
        label.text = getString(R.string.label_puzzle, game.settings.currentPuzzle)
        updateClues()
        revealStartingTiles()
        startTimer()
    }

    /**
     * Writes the five bits of each FlagHolder in cancelBoard back into its block and redraws it.
     * For example, column 2, row 1 maps to block index 1 * 5 + 2 = 7.
     */
    private fun restoreCancelBoard() {
        for (x in 0..4) {
            for (y in 0..3) {
                val blockIndex = y * 5 + x
                val block = blocks[blockIndex]
                System.arraycopy(cancelBoard[x][y].flags, 0, block.bitVisible, 0, 5)
                block.invalidate()
            }
        }
    }

    /**
     * Stores what is needed to resume: each clue view's on-screen position with its clue, the play
     * time in whole seconds, and every block's bits. Those bits go to gameState.blocks, using x =
     * tagIndex % 5 and y = tagIndex / 5.
     */
    private fun saveBoardState() {
        val game = MemoryGame.getInstance()
        game.gameState.clues.clear()
        val clueBox = findViewById<ClueBoxView>(R.id.cluebox)
        val clues = clueBox.clues
        for (clueView in clues) {
            val position = Point()
            position.x = clueView.x.toInt()
            position.y = clueView.y.toInt()
            game.gameState.clues.add(Pair(position, clueView.clue))
        }
        val endTime = System.currentTimeMillis()
        // Integer division drops the partial second. For example, 95,900 ms are saved as 95
        // seconds.
        game.gameState.timePlayed = (endTime - startTime) / 1000
        // Tutorial sessions are never saved as resumable.
        game.gameState.gameStateSaved = !game.isTutorial
        val board = game.gameState.blocks
        for (block in blocks) {
            // For example, tagIndex 13 gives x = 3 and y = 2, which matches how setupBoard assigns
            // y * 5 + x.
            val x = block.tagIndex % 5
            val y = block.tagIndex / 5
            System.arraycopy(block.bitVisible, 0, board[x][y].flags, 0, 5)
        }
    }

    /**
     * The tutorial path loads the fixed tutorial puzzle instead of generating one. Unlike
     * restartPuzzle, it reveals no tiles.
     */
    private fun resetBoardState() {
        MemoryGame.getInstance().loadTutorialPuzzle()
        for (block in blocks) {
            block.resetSelection()
        }
        updateClues()
        startTimer()
    }

    /**
     * startTime is reset to now, so the elapsed time starts again from zero. Any queued tick is
     * removed before a new one is posted, so restarting never runs two tick chains.
     */
    private fun startTimer() {
        startTime = System.currentTimeMillis()
        timerHandler?.removeCallbacks(timerRunnable)
        updateTimer()
        timerHandler?.postDelayed(timerRunnable, 1000)
    }

    private fun stopTimer() {
        timerHandler?.removeCallbacks(timerRunnable)
    }

    /**
     * Copies the current bits of all 20 blocks into cancelBoard. The loops use the same
     * [x][y]-to-index mapping as restoreCancelBoard, so a save followed by a restore lands in the
     * same blocks.
     */
    private fun saveCancelBoard() {
        for (x in 0..4) {
            for (y in 0..3) {
                val blockIndex = y * 5 + x
                for (bitIndex in 0..4) {
                    cancelBoard[x][y].flags[bitIndex] = blocks[blockIndex].bitVisible[bitIndex]
                }
            }
        }
    }

    /**
     * Same copy as saveCancelBoard, but into rollbackBoard. solveRowType calls it before each
     * row's auto-deduction.
     */
    private fun saveRollbackBoard() {
        for (x in 0..4) {
            for (y in 0..3) {
                val blockIndex = y * 5 + x
                for (bitIndex in 0..4) {
                    rollbackBoard[x][y].flags[bitIndex] = blocks[blockIndex].bitVisible[bitIndex]
                }
            }
        }
    }

    /**
     * Maps a clue type and a tile id from 0 to 4 to that tile's display string for the hint text.
     * Any other type or id leaves every branch without a return and reaches the final return.
     */
    private fun getTileLabel(type: MemoryGame.ClueType, id: Int): String {
        when (type) {
            MemoryGame.ClueType.alpha -> when (id) {
                0 -> return getString(R.string.tile_alphabet_1)
                1 -> return getString(R.string.tile_alphabet_2)
                2 -> return getString(R.string.tile_alphabet_3)
                3 -> return getString(R.string.tile_alphabet_4)
                4 -> return getString(R.string.tile_alphabet_5)
                else -> {
                }
            }
            MemoryGame.ClueType.number -> when (id) {
                0 -> return getString(R.string.tile_number_1)
                1 -> return getString(R.string.tile_number_2)
                2 -> return getString(R.string.tile_number_3)
                3 -> return getString(R.string.tile_number_4)
                4 -> return getString(R.string.tile_number_5)
                else -> {
                }
            }
            MemoryGame.ClueType.dice -> when (id) {
                0 -> return getString(R.string.tile_pip_1)
                1 -> return getString(R.string.tile_pip_2)
                2 -> return getString(R.string.tile_pip_3)
                3 -> return getString(R.string.tile_pip_4)
                4 -> return getString(R.string.tile_pip_5)
                else -> {
                }
            }
            MemoryGame.ClueType.symbol -> when (id) {
                0 -> return getString(R.string.tile_symbol_1)
                1 -> return getString(R.string.tile_symbol_2)
                2 -> return getString(R.string.tile_symbol_3)
                3 -> return getString(R.string.tile_symbol_4)
                4 -> return getString(R.string.tile_symbol_5)
                else -> {
                }
            }
            else -> {
            }
        }
        return ""
    }

    /**
     * Pushes the on-screen bits into the game's memoryBoard, which propagateRules then reads. Both
     * checkBoard and showHint must call this first, or the rules would run on stale bits.
     */
    private fun copyBlocksToBoard() {
        val board = MemoryGame.getInstance().memoryBoard
        for (block in blocks) {
            val x = block.tagIndex % 5
            val y = block.tagIndex / 5
            System.arraycopy(block.bitVisible, 0, board[x][y].flags, 0, 5)
        }
    }

    /**
     * Rebuilds the clue box from the first numClues entries of memoryClues, keeping their order.
     * checkBoard therefore uses the same index for clueBox.clues as the game uses for memoryClues.
     */
    private fun updateClues() {
        val clueBox = findViewById<ClueBoxView>(R.id.cluebox)
        clueBox.clearClues()
        val game = MemoryGame.getInstance()
        val numClues = game.numClues
        for (i in 0 until numClues) {
            val clue = game.memoryClues[i]
            val clueView = ClueView(this)
            clueView.setData(clue)
            clueBox.addClue(clueView)
        }
        clueBox.layoutClues()
    }

    /**
     * Two quick pulses up to 1.4x scale and back, each step lasting 100 ms, for 400 ms in total.
     * Each step starts in the previous step's end action.
     */
    private fun pulseHint(hint: View) {
        hint.bringToFront()
        hint.animate().setDuration(100).scaleX(1.4f).scaleY(1.4f).withLayer().withEndAction {
            hint.animate().setDuration(100).scaleX(1f).scaleY(1f).withLayer().withEndAction {
                hint.animate().setDuration(100).scaleX(1.4f).scaleY(1.4f).withLayer().withEndAction {
                    hint.animate().setDuration(100).scaleX(1f).scaleY(1f).withLayer().start()
                }.start()
            }.start()
        }.start()
    }

    /**
     * The index passed to the hiscores screen is the zero-based rank of the new entry.
     */
    private fun openHiscores(index: Int) {
        returningFromHiscores = true
        val intent = Intent(this, HiscoresActivity::class.java)
        intent.putExtra("index", index)
        startActivity(intent)
    }

    /**
     * Undoes every change made since the zoom began, by restoring the cancelBoard snapshot before
     * closing the zoom. Nothing happens while locked.
     */
    private fun cancelSelection() {
        if (locked) {
            return
        }
        restoreCancelBoard()
        SoundManager.getInstance().playSound(SoundManager.Sound.zoomOut)
        zoomedBlock?.unzoom()
        zoomedBlock = null
    }

    /**
     * Closes the zoom but keeps the changes. Nothing happens while locked or when no block is
     * zoomed.
     */
    private fun clearZoom() {
        if (locked) {
            return
        }
        if (zoomedBlock != null) {
            SoundManager.getInstance().playSound(SoundManager.Sound.zoomOut)
            zoomedBlock?.unzoom()
            zoomedBlock = null
        }
    }

    private fun updateTimer() {
        // elapsedMillis is updated on every call, even when the label is hidden, because
        // checkFinished relies on it.
        val endTime = System.currentTimeMillis()
        elapsedMillis = endTime - startTime
        val game = MemoryGame.getInstance()
        if (game.settings.showGameTimer && !game.isTutorial) {
            runOnUiThread {
                // For example, 125,000 ms gives totalSeconds 125, so seconds is 5 and minutes is
                // 2, shown as 02:05. With handicap, two extra minutes are added, shown as 04:05.
                val totalSeconds = (elapsedMillis / 1000).toInt()
                val seconds = totalSeconds % 60
                var minutes = totalSeconds / 60
                if (MemoryGame.getInstance().settings.handicap) {
                    minutes += 2
                }
                val label = findViewById<TextView>(R.id.label_time)
                val secondsString = (if (seconds < 10) "0" else "") + seconds
                val minutesString = (if (minutes < 10) "0" else "") + minutes
                label.text = getString(R.string.label_time, "$minutesString:$secondsString")
            }
        }
    }

    /**
     * In handicap mode outside the tutorial, two distinct random cells are revealed by setting
     * only their solution bit. Every row is then run through auto-deduction.
     */
    private fun revealStartingTiles() {
        val game = MemoryGame.getInstance()
        if (game.settings.handicap && !game.isTutorial) {
            val generator = Random()
            var placedCount = 0
            val placedX = IntArray(2)
            val placedY = IntArray(2)
            // The loop keeps drawing random cells and skips any cell already used, so exactly two
            // different cells end up revealed.
            while (placedCount < 2) {
                val x = generator.nextInt(5)
                val y = generator.nextInt(4)
                var occupied = false
                for (i in 0 until placedCount) {
                    if (x == placedX[i] && y == placedY[i]) {
                        occupied = true
                    }
                }
                if (occupied) {
                    continue
                }
                placedX[placedCount] = x
                placedY[placedCount] = y
                placedCount++
                val board = game.solution
                val block = blocks[y * 5 + x]
                for (i in 0..4) {
                    // This leaves only the solution's bit visible. For example, if the solution
                    // value is 3, the bits become false, false, false, true, false.
                    block.bitVisible[i] = i == board[x][y]
                }
                block.invalidate()
            }
        }
        // Row number y is also the clue type id, the same mapping setupBoard uses when it sets up
        // each row.
        for (row in 0 until 4) {
            solveRowType(MemoryGame.ClueType.Companion.fromId(row))
        }
    }

    private fun checkBoard() {
        // If showHint already ran during this press, the release does nothing more.
        if (hintRequested) {
            return
        }
        try {
            hintHandler?.removeCallbacks(hintRunnable)
        } catch (ignored: Exception) {
        }
        val game = MemoryGame.getInstance()
        // A check costs one move, and a hint (in showHint) costs two. Both counts feed the finish
        // score.
        game.moves += 1
        copyBlocksToBoard()
        val hasMoves = game.propagateRules()
        val ruleIndex = game.ruleClueIndex
        val dialog: ConfirmDialog
        // The outcome depends on propagateRules and ruleClueIndex. A found clue index makes that
        // clue pulse, with no dialog. A true result without a clue index shows the missed-tile
        // message. A false result shows the unsolvable message.
        if (hasMoves) {
            if (ruleIndex != -1) {
                val clueBox = findViewById<ClueBoxView>(R.id.cluebox)
                val clues = clueBox.clues
                val hintClueView = clues[ruleIndex]
                hintClueView.bringToFront()
                pulseHint(hintClueView)
                return
            }
            dialog = ConfirmDialog(
                this, ConfirmDialog.ButtonLayout.ok, ConfirmDialog.Position.bottom,
                getString(R.string.dialog_title_check_board),
                getString(R.string.dialog_content_missed_tile)
            )
        } else {
            dialog = ConfirmDialog(
                this, ConfirmDialog.ButtonLayout.ok, ConfirmDialog.Position.bottom,
                getString(R.string.dialog_title_unsolvable),
                getString(R.string.dialog_content_unsolvable)
            )
        }
        dialog.show()
    }

    private fun showHint() {
        val game = MemoryGame.getInstance()
        // hintRequested is set before the work begins, so the checkBoard call at this press's
        // ACTION_UP returns at once.
        game.moves += 2
        hintRequested = true
        copyBlocksToBoard()
        val hasMoves = game.propagateRules()
        val ruleIndex = game.ruleClueIndex
        val dialog: ConfirmDialog
        if (hasMoves) {
            if (ruleIndex != -1) {
                // The clue's first three cellCounts entries are read as clue type ids, and its
                // first three markers entries as tile ids. Together they give the A, B and C
                // labels used in the help text.
                val hintClue = game.memoryClues[ruleIndex]
                val typeA = hintClue.cellCounts[0]
                val typeB = hintClue.cellCounts[1]
                val typeC = hintClue.cellCounts[2]
                val idA = hintClue.markers[0]
                val idB = hintClue.markers[1]
                val idC = hintClue.markers[2]
                val labelA = getTileLabel(MemoryGame.ClueType.Companion.fromId(typeA), idA)
                val labelB = getTileLabel(MemoryGame.ClueType.Companion.fromId(typeB), idB)
                val labelC = getTileLabel(MemoryGame.ClueType.Companion.fromId(typeC), idC)
                val ruleType = game.lastRule
                // Picks the help text for the rule the game last applied. The format strings take
                // two or three labels, depending on which of A, B and C the rule mentions. A rule
                // not listed here gives null.
                val help = when (ruleType) {
                    MemoryGame.Rule.ruleABC_BpartEdgeLeft, MemoryGame.Rule.ruleABC_BpartEdgeRight ->
                        getString(R.string.rule_abc_b_part_edge_left_right, labelA, labelB, labelC)
                    MemoryGame.Rule.ruleABC_BpartMiddleFromLeft ->
                        getString(R.string.rule_abc_b_part_middle_from_left, labelA, labelB, labelC)
                    MemoryGame.Rule.ruleABC_BpartMiddleFromRight ->
                        getString(R.string.rule_abc_b_part_middle_from_right, labelA, labelB, labelC)
                    MemoryGame.Rule.ruleABC_ACknown ->
                        getString(R.string.rule_abc_ac_known, labelA, labelB, labelC)
                    MemoryGame.Rule.ruleABC_AknownRemoveBC ->
                        getString(R.string.rule_abc_a_known_remove_bc, labelA, labelB, labelC)
                    MemoryGame.Rule.ruleABC_CknownRemoveAB ->
                        getString(R.string.rule_abc_c_known_remove_ab, labelA, labelB, labelC)
                    MemoryGame.Rule.ruleABC_AknownCnotNextToA ->
                        getString(R.string.rule_abc_a_known_c_not_next_to_a, labelA, labelC)
                    MemoryGame.Rule.ruleABC_CknownAnotNextToC ->
                        getString(R.string.rule_abc_c_known_a_not_next_to_c, labelA, labelC)
                    MemoryGame.Rule.ruleABC_BknownRemoveAC ->
                        getString(R.string.rule_abc_b_known_remove_ac, labelA, labelB, labelC)
                    MemoryGame.Rule.ruleABC_ABknownABmiddleLeft ->
                        getString(R.string.rule_abc_ab_known_ab_middle_left, labelA, labelB, labelC)
                    MemoryGame.Rule.ruleABC_ABknownABmiddleRight ->
                        getString(R.string.rule_abc_ab_known_ab_middle_right, labelA, labelB, labelC)
                    MemoryGame.Rule.ruleABC_CBknownCBmiddleLeft ->
                        getString(R.string.rule_abc_cb_known_cb_middle_left, labelA, labelB, labelC)
                    MemoryGame.Rule.ruleABC_CBknownCBmiddleRight ->
                        getString(R.string.rule_abc_cb_known_cb_middle_right, labelA, labelB, labelC)
                    MemoryGame.Rule.ruleABA_AknownEdgeLeft ->
                        getString(R.string.rule_aba_a_known_edge_left, labelA, labelB)
                    MemoryGame.Rule.ruleABA_AknownEdgeRight ->
                        getString(R.string.rule_aba_a_known_edge_right, labelA, labelB)
                    MemoryGame.Rule.ruleABA_BknownEdgeLeft ->
                        getString(R.string.rule_aba_b_known_edge_left, labelA, labelB)
                    MemoryGame.Rule.ruleABA_BknownEdgeRight ->
                        getString(R.string.rule_aba_b_known_edge_right, labelA, labelB)
                    MemoryGame.Rule.ruleABA_AknownMiddle ->
                        getString(R.string.rule_aba_a_known_middle, labelA, labelB)
                    MemoryGame.Rule.ruleABA_BknownMiddle ->
                        getString(R.string.rule_aba_b_known_middle, labelA, labelB)
                    MemoryGame.Rule.ruleABA_ABnotKnownABapartA ->
                        getString(R.string.rule_aba_ab_not_known_ab_apart_a, labelA, labelB)
                    MemoryGame.Rule.ruleABA_ABnotKnownABapartB ->
                        getString(R.string.rule_aba_ab_not_known_ab_apart_b, labelA, labelB)
                    MemoryGame.Rule.ruleAtoC_removeCfromLeft ->
                        getString(R.string.rule_atoc_remove_c_from_left, labelA, labelC)
                    MemoryGame.Rule.ruleAtoC_removeAfromRight ->
                        getString(R.string.rule_atoc_remove_a_from_right, labelA, labelC)
                    MemoryGame.Rule.ruleAtoC_noAleftRemoveC ->
                        getString(R.string.rule_atoc_no_a_left_remove_c, labelA, labelC)
                    MemoryGame.Rule.ruleAtoC_noCrightRemoveA ->
                        getString(R.string.rule_atoc_no_c_right_remove_a, labelA, labelC)
                    MemoryGame.Rule.ruleAtoC_AknownOnlyOneCunknownRight ->
                        getString(R.string.rule_atoc_a_known_only_one_c_unknown_right, labelA, labelC)
                    MemoryGame.Rule.ruleAtoC_CknownOnlyOneAunknownLeft ->
                        getString(R.string.rule_atoc_c_known_only_one_a_unknown_left, labelA, labelC)
                    MemoryGame.Rule.ruleAinC_Aknown ->
                        getString(R.string.rule_ainc_a_known, labelA, labelC)
                    MemoryGame.Rule.ruleAinC_Cknown ->
                        getString(R.string.rule_ainc_c_known, labelA, labelC)
                    MemoryGame.Rule.ruleAinC_noAremoveC ->
                        getString(R.string.rule_ainc_no_a_remove_c, labelA, labelC)
                    MemoryGame.Rule.ruleAinC_noCremoveA ->
                        getString(R.string.rule_ainc_no_c_remove_a, labelA, labelC)
                    else -> null
                }
                // When no help text matched, the method still returns here, so no dialog appears
                // even though a clue index was found.
                if (help != null) {
                    val hintClueView = ClueView(this)
                    // The copy of the clue shown inside the dialog cannot be interacted with.
                    hintClueView.interactable = false
                    hintClueView.setData(hintClue)
                    val confirmDialog = ConfirmDialog(
                        this,
                        ConfirmDialog.ButtonLayout.ok,
                        ConfirmDialog.Position.bottom,
                        getString(R.string.dialog_title_show_hint),
                        help,
                        hintClueView
                    )
                    confirmDialog.show()
                }
                return
            }
            dialog = ConfirmDialog(
                this,
                ConfirmDialog.ButtonLayout.ok,
                ConfirmDialog.Position.bottom,
                getString(R.string.dialog_title_check_board),
                getString(R.string.dialog_content_missed_tile)
            )
        } else {
            dialog = ConfirmDialog(
                this,
                ConfirmDialog.ButtonLayout.ok,
                ConfirmDialog.Position.bottom,
                getString(R.string.dialog_title_unsolvable),
                getString(R.string.dialog_content_unsolvable)
            )
        }
        dialog.show()
    }

    /**
     * Builds the block views only on the first call (while fewer than 20 exist). It then either
     * resumes a saved game, starts the tutorial, or generates a new puzzle, and sets the
     * visibility of the labels and the tutorial overlay to match.
     */
    private fun setupBoard() {
        val game = MemoryGame.getInstance()
        if (blocks.size != 20) {
            // This local variable is the FrameLayout that holds the block views. It hides the list
            // field of the same name, which is why the list is reached as this.blocks.
            val blocks = findViewById<FrameLayout>(R.id.blocks)
            this.blocks = ArrayList(20)
            val board = game.gameState.blocks
            var layoutWidth = FrameLayout.LayoutParams.WRAP_CONTENT
            var layoutHeight = FrameLayout.LayoutParams.WRAP_CONTENT
            val sizeC = ScreenLayout.blockSize
            val displayWidth = Resources.getSystem().displayMetrics.widthPixels
            val boardWidth = sizeC.x * 5
            // Centers the board horizontally. For example, a 1080 px wide display with 200 px
            // blocks gives a 1000 px board and an offset of 40, so column 2 sits at x = 440.
            val offsetX = (displayWidth - boardWidth) / 2
            var y = 0
            while (y < 4) {
                for (x in 0..4) {
                    val choiceBlock = ChoiceView(this)
                    val layout = FrameLayout.LayoutParams(layoutWidth, layoutHeight)
                    val type = MemoryGame.ClueType.Companion.fromId(y)
                    choiceBlock.setup(type, x, this)
                    choiceBlock.tagIndex = y * 5 + x
                    // When a saved game exists, its bits are loaded into each new block before the
                    // block is shown.
                    if (game.gameState.gameStateSaved) {
                        System.arraycopy(board[x][y].flags, 0, choiceBlock.bitVisible, 0, 5)
                    }
                    this.blocks.add(choiceBlock)
                    choiceBlock.x = (sizeC.x * x + offsetX).toFloat()
                    choiceBlock.y = (sizeC.y * y).toFloat()
                    blocks.addView(choiceBlock, layout)
                }
                ++y
            }
        }
        // The resume path skips startTimer, because startTimer would reset startTime to now.
        // restoreClueBox instead moves startTime back by the saved play time before the ticks
        // start again.
        if (game.gameState.gameStateSaved && !game.isTutorial) {
            restoreClueBox()
            timerHandler?.removeCallbacks(timerRunnable)
            updateTimer()
            timerHandler?.postDelayed(timerRunnable, 1000)
        } else if (game.isTutorial) {
            resetBoardState()
        } else {
            game.generatePuzzle()
            restartPuzzle()
        }
        val puzzleLabel = findViewById<TextView>(R.id.label_puzzle)
        puzzleLabel.text = getString(R.string.label_puzzle, game.settings.currentPuzzle)
        puzzleLabel.visibility = if (game.isTutorial) View.GONE else View.VISIBLE
        val timerLabel = findViewById<TextView>(R.id.label_time)
        if (game.settings.showGameTimer && !game.isTutorial) {
            timerLabel.visibility = View.VISIBLE
        } else {
            timerLabel.visibility = View.GONE
        }
        val tutorialView = findViewById<TutorialView>(R.id.tutorial)
        if (game.isTutorial) {
            tutorialView.visibility = View.VISIBLE
            tutorialView.start()
        } else {
            tutorialView.visibility = View.GONE
        }
    }

    /**
     * Recreates each saved clue view at its saved position, with the fade state from the clue's
     * isEnabled flag. It then moves startTime back. For example, a saved timePlayed of 90 puts
     * startTime 90,000 ms before now, so the timer continues from 01:30.
     */
    private fun restoreClueBox() {
        val game = MemoryGame.getInstance()
        if (game.gameState.gameStateSaved) {
            val clueBox = findViewById<ClueBoxView>(R.id.cluebox)
            clueBox.clearClues()
            for (clueValuePair in game.gameState.clues) {
                val clueValue = Pair(clueValuePair.first, clueValuePair.second)
                val clueView = ClueView(this)
                clueView.setData(clueValue.second)
                clueBox.addClue(clueView)
                clueView.x = clueValue.first.x.toFloat()
                clueView.y = clueValue.first.y.toFloat()
                clueView.fade(clueValue.second.isEnabled, false)
            }
            startTime = System.currentTimeMillis() - (game.gameState.timePlayed * 1000)
        }
    }

    /**
     * Runs constraint propagation on one row, but only with auto-deduce on or in the tutorial.
     * Before deciding, it always snapshots the board, so a rollback is possible either way.
     */
    fun solveRowType(type: MemoryGame.ClueType) {
        saveRollbackBoard()
        val game = MemoryGame.getInstance()
        if (game.settings.autoDeduce || game.isTutorial) {
            var moves: Int
            // The loop repeats until a full pass changes nothing. Every change it makes clears a
            // visible bit, so it ends after at most 100 changes.
            do {
                moves = 0
                val rowOffset = type.id * 5
                var column = 0
                // First pass: a block with exactly one bit left claims that bit, which is removed
                // from every other undecided, unlocked block in the row. For example, if block 0
                // has only bit 2 left, bit 2 is cleared in blocks 1 to 4.
                while (column < 5) {
                    val block = blocks[rowOffset + column]
                    val bit1 = block.soleSelection()
                    if (bit1 != -1) {
                        for (i in 0..4) {
                            val neighbor = blocks[rowOffset + i]
                            val bit2 = neighbor.soleSelection()
                            // The check that bit2 is -1 stops the claiming block from clearing its
                            // own sole bit. It also leaves alone any block that is already decided
                            // on a different bit.
                            if (neighbor.bitVisible[bit1] && bit2 == -1 && !neighbor.isLocked) {
                                neighbor.bitVisible[bit1] = false
                                neighbor.invalidate()
                                ++moves
                            }
                        }
                    }
                    ++column
                }
                // Second pass: if bit i is visible in only one block of the row, that block must
                // be i, so all its other bits are cleared. For example, if only block 4 still
                // shows bit 1, block 4 becomes just bit 1.
                for (i in 0..4) {
                    var count = 0
                    var matchIndex = -1
                    for (j in 0..4) {
                        val block = blocks[rowOffset + j]
                        if (block.bitVisible[i]) {
                            ++count
                            matchIndex = j
                        }
                    }
                    if (count == 1) {
                        for (k in 0..4) {
                            val block = blocks[rowOffset + matchIndex]
                            val selected = block.bitVisible[k]
                            // The block at matchIndex already shows bit i, since it was the one
                            // counted. So this branch finds the bit set and never adds a move.
                            if (k == i) {
                                if (selected || block.isLocked) {
                                    continue
                                }
                                block.bitVisible[k] = true
                                block.invalidate()
                                ++moves
                            } else {
                                if (selected && !block.isLocked) {
                                    block.bitVisible[k] = false
                                    block.invalidate()
                                    ++moves
                                }
                            }
                        }
                    }
                }
            } while (moves > 0)
        }
    }

    /**
     * Restores every block except the given one from rollbackBoard, undoing the auto-deduction
     * done since the last snapshot while keeping the given block's current bits.
     */
    fun rollbackBlocksExcept(selectedBlock: ChoiceView) {
        for (x in 0..4) {
            for (y in 0..3) {
                val blockIndex = y * 5 + x
                val block = blocks[blockIndex]
                if (block == selectedBlock) {
                    continue
                }
                System.arraycopy(rollbackBoard[x][y].flags, 0, block.bitVisible, 0, 5)
                block.invalidate()
            }
        }
    }

    /**
     * Runs only when warnings are off and outside the tutorial. It counts the blocks narrowed to a
     * single bit and shows a warning only when all 20 are decided and at least one differs from
     * the solution.
     */
    fun checkMistake() {
        val game = MemoryGame.getInstance()
        if (!game.settings.showWarnings && !game.isTutorial) {
            val board = game.solution
            var count = 0
            var success = true
            for (x in 0..4) {
                for (y in 0..3) {
                    val block = blocks[y * 5 + x]
                    val bit = block.soleSelection()
                    if (bit != -1) {
                        ++count
                        if (bit != board[x][y]) {
                            success = false
                        }
                    }
                }
            }
            if (count == 20 && !success) {
                val dialog = ConfirmDialog(
                    this, ConfirmDialog.ButtonLayout.ok, ConfirmDialog.Position.bottom,
                    getString(R.string.dialog_title_whoops),
                    getString(R.string.dialog_content_mistake)
                )
                dialog.show()
            }
        }
    }

    /**
     * Returns at once unless all 20 blocks are narrowed to the solution's bit. On a solve, it
     * stops the timer, records statistics and the hiscore, moves on to the next puzzle and shows
     * the result dialog.
     */
    fun checkFinished() {
        val game = MemoryGame.getInstance()
        val board = game.solution
        for (x in 0..4) {
            for (y in 0..3) {
                val block = blocks[y * 5 + x]
                val bit = block.soleSelection()
                if (bit == -1 || board[x][y] != bit) {
                    return
                }
            }
        }
        if (zoomedBlock != null) {
            zoomedBlock?.unzoom()
            zoomedBlock = null
        }
        stopTimer()
        game.isFinished = false
        SoundManager.getInstance().playSound(SoundManager.Sound.puzzleFinished)
        // The time shown and scored is the elapsedMillis from the last timer tick.
        var totalSeconds = (elapsedMillis / 1000).toInt()
        var seconds = totalSeconds % 60
        var minutes = totalSeconds / 60
        val title: String
        val content: String
        // In tutorial mode the result is not recorded or scored, and closing the
        // dialog finishes the activity.
        if (game.isTutorial) {
            title = getString(R.string.dialog_title_congratulations)
            content = getString(
                R.string.dialog_content_puzzle_finished,
                game.moves,
                game.hints,
                String.format("%02d", minutes) + ":" + String.format("%02d", seconds)
            )
            val dialog = ConfirmDialog(
                this, ConfirmDialog.ButtonLayout.ok, ConfirmDialog.Position.center, title, content
            )
            dialog.setListener(object : ConfirmDialog.Listener {
                override fun onChoice(answer: ConfirmDialog.Answer) {
                    finish()
                }
            })
            dialog.show()
            return
        }
        val settings = game.settings
        settings.totalGamesPlayed += 1
        // The lifetime play time is increased before the handicap penalty is added, so the
        // statistics hold the real time played.
        settings.totalTimePlayed = settings.totalTimePlayed + totalSeconds
        if (settings.handicap) {
            // Handicap adds 120,000 ms (two minutes) to the scored time. For example, 200 s
            // becomes 320 s, shown as 05:20.
            elapsedMillis += 120000
            seconds = (elapsedMillis / 1000).toInt() % 60
            minutes = (elapsedMillis / 1000).toInt() / 60
            totalSeconds = (elapsedMillis / 1000).toInt()
        }
        // A lower score is better. Moves weigh 20 points and hints 30 points, each on top of the
        // seconds taken.
        val totalScore = game.moves * 20 + totalSeconds + game.hints * 30
        var found = false
        var index = 0
        while (index < game.settings.hiscores.size) {
            val hiscore = game.settings.hiscores[index]
            // A stored entry's score uses the same formula as totalScore: 20 per move, 30 per
            // hint, plus seconds. Lower is better. For example, 12 moves, 1 hint and
            // 95 s score 12*20 + 1*30 + 95 = 365.
            val score = hiscore.elapsedTime + hiscore.moves * 20 + hiscore.hints * 30
            // The new result goes in front of the first stored entry it beats, so the list stays
            // ordered from best to worst.
            if (totalScore < score) {
                // Shift the lower entries down by one to make room for the new one
                var i = game.settings.hiscores.size - 1
                // Entries are copied one place down, starting from the bottom. The last entry is
                // overwritten and so drops out of the list.
                while (i > index) {
                    val target = game.settings.hiscores[i]
                    val previous = game.settings.hiscores[i - 1]
                    target.moves = previous.moves
                    target.hints = previous.hints
                    target.isHandicap = previous.isHandicap
                    target.puzzle = previous.puzzle
                    target.isAutoDeduce = previous.isAutoDeduce
                    target.isAutoSortClues = previous.isAutoSortClues
                    target.elapsedTime = previous.elapsedTime
                    target.name = previous.name
                    --i
                }
                val entry = PuzzleProgress()
                entry.name = getString(R.string.label_hiscore_untitled)
                entry.puzzle = game.settings.currentPuzzle
                entry.moves = game.moves
                entry.hints = game.hints
                entry.isHandicap = game.settings.handicap
                entry.isAutoDeduce = game.settings.autoDeduce
                entry.isAutoSortClues = game.settings.autoSortClues
                entry.elapsedTime = totalSeconds.toLong()
                game.settings.hiscores[index] = entry
                found = true
                break
            }
            ++index
        }
        if (!found && game.settings.hiscores.size < 10) {
            index = game.settings.hiscores.size
            val entry = PuzzleProgress()
            entry.name = getString(R.string.label_hiscore_untitled)
            entry.puzzle = game.settings.currentPuzzle
            entry.moves = game.moves
            entry.hints = game.hints
            entry.isHandicap = game.settings.handicap
            entry.isAutoDeduce = game.settings.autoDeduce
            entry.isAutoSortClues = game.settings.autoSortClues
            entry.elapsedTime = totalSeconds.toLong()
            game.settings.hiscores[index] = entry
            found = true
        }
        // The puzzle number wraps from 999,999 back to 0.
        settings.currentPuzzle = settings.currentPuzzle + 1
        if (settings.currentPuzzle >= 1_000_000) {
            settings.currentPuzzle = 0
        }
        // The next puzzle is generated before the dialog appears. Its OK action (restartPuzzle or
        // the hiscores screen) therefore starts on the new puzzle.
        game.generatePuzzle()
        if (found) {
            title = getString(R.string.dialog_title_congratulations)
            content = getString(
                R.string.dialog_content_new_hiscore,
                index + 1,
                game.moves,
                game.hints,
                String.format("%02d", minutes) + ":" + String.format("%02d", seconds)
            )
            val dialog = ConfirmDialog(
                this, ConfirmDialog.ButtonLayout.ok, ConfirmDialog.Position.center, title, content
            )
            dialog.setListener(object : ConfirmDialog.Listener {
                override fun onChoice(answer: ConfirmDialog.Answer) {
                    openHiscores(index)
                }
            })
            dialog.show()
        } else {
            title = getString(R.string.dialog_title_congratulations)
            content = getString(
                R.string.dialog_content_puzzle_finished,
                game.moves,
                game.hints,
                String.format("%02d", minutes) + ":" + String.format("%02d", seconds)
            )
            val dialog = ConfirmDialog(
                this, ConfirmDialog.ButtonLayout.ok, ConfirmDialog.Position.center, title, content
            )
            dialog.setListener(object : ConfirmDialog.Listener {
                override fun onChoice(answer: ConfirmDialog.Answer) {
                    restartPuzzle()
                }
            })
            dialog.show()
        }
    }

    /**
     * Runs only when warnings are on or in the tutorial. It finds the given block's cell and
     * checks whether the solution's bit is still visible. If that bit has been removed, the
     * mistake counts as a hint, a warning is shown, and true is returned. Every other case returns
     * false.
     */
    fun isBlockCorrect(selectedBlock: ChoiceView): Boolean {
        val game = MemoryGame.getInstance()
        if (game.settings.showWarnings || game.isTutorial) {
            val board = game.solution
            for (x in 0..4) {
                for (y in 0..3) {
                    val block = blocks[y * 5 + x]
                    if (block == selectedBlock) {
                        if (!block.bitVisible[board[x][y]]) {
                            game.hints += 1
                            val dialog = ConfirmDialog(
                                this, ConfirmDialog.ButtonLayout.ok, ConfirmDialog.Position.bottom,
                                getString(R.string.dialog_title_whoops),
                                getString(R.string.dialog_content_prevent_mistake)
                            )
                            dialog.show()
                            return true
                        } else {
                            return false
                        }
                    }
                }
            }
        }
        return false
    }
}
