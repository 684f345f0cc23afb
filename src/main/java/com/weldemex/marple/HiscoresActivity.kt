/*
 * Displays the saved hiscores and overall play statistics, and lets the player name a newly placed
 * score. onCreate fills the statistics and the ten rows of hiscore_container through populateList.
 * If the starting intent carries an index from 0 to 9, it then opens that row's name editor and
 * wires it to saveName. saveName stores the name in the shared settings and repaints the list,
 * while the trash button clears all hiscores after confirmation.
 */
package com.weldemex.marple

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.game.ConfirmDialog
import app.game.MemoryGame
import game.BaseActivity

class HiscoresActivity : BaseActivity() {
    /**
     * Row position, 0 to 9, of the hiscore being named; -1 means no row is selected or
     * highlighted.
     */
    private var selectedIndex = -1

    private fun showResetInfoDialog() {
        ConfirmDialog(
            this,
            ConfirmDialog.ButtonLayout.ok,
            ConfirmDialog.Position.bottom,
            getString(R.string.dialog_title_information),
            getString(R.string.dialog_content_hiscores_reset)
        ).show()
    }

    private fun saveName(name: String) {
        // Only rows 0 to 9 are stored; an empty name becomes the untitled label, and pipe
        // characters become underscores, so "a|b" is saved as "a_b".
        if (selectedIndex >= 0 && selectedIndex < 10) {
            val gs = MemoryGame.getInstance().settings
            val progress = gs.hiscores[selectedIndex]
            var finalName = name

            if (finalName.isEmpty()) {
                finalName = getString(R.string.label_hiscore_untitled)
            } else {
                finalName = finalName.replace("|", "_")
            }

            progress.name = finalName

            gs.savePreferences(this)
        }

        // Hide edit and show text
        val container = findViewById<LinearLayout>(R.id.hiscore_container)
        val hiscoresView = container.getChildAt(selectedIndex) as HiscoreItemView
        hiscoresView.setEditorVisible(false)

        // Refresh
        populateList()
        // A later onCreate reading this same intent then finds no row to edit.
        val intent = this.intent
        intent.removeExtra("index")
    }

    private fun confirmReset() {
        val yesNoDialog = ConfirmDialog(
            this,
            ConfirmDialog.ButtonLayout.yesNo,
            ConfirmDialog.Position.bottom,
            getString(R.string.dialog_title_confirmation),
            getString(R.string.dialog_content_confirm_hiscores_reset)
        )

        yesNoDialog.setListener(object : ConfirmDialog.Listener {
            override fun onChoice(answer: ConfirmDialog.Answer) {
                // Only yes acts; the selection is cleared first so the rebuilt list highlights no
                // row, and the information dialog follows the rebuild.
                if (answer == ConfirmDialog.Answer.yes) {
                    selectedIndex = -1
                    MemoryGame.getInstance().settings.resetHiscores()
                    populateList()
                    showResetInfoDialog()
                }
            }
        })

        yesNoDialog.show()
    }

    private fun focusNameEditor() {
        // Runs from a delayed post, so it checks at run time that a row is still selected.
        if (selectedIndex != -1) {
            val container = findViewById<LinearLayout>(R.id.hiscore_container)
            val hiscoresView = container.getChildAt(selectedIndex) as HiscoreItemView
            hiscoresView.showNameEditor(this)
        }
    }

    private fun populateList() {
        val container = findViewById<LinearLayout>(R.id.hiscore_container)
        val list = MemoryGame.getInstance().settings.hiscores
        var count = 0

        // Fills one row per record in order and stops after ten; rows past the last record are
        // hidden below.
        for (rec in list) {
            // For example, an elapsedTime of 125 gives 2 and 5, shown as 02:05.
            val mins = (rec.elapsedTime / 60).toInt()
            val secs = (rec.elapsedTime % 60).toInt()

            val hv = container.getChildAt(count) as HiscoreItemView
            hv.visibility = View.VISIBLE
            // Resetting each row to plain text also drops its name listener, so onCreate must
            // attach its listener after this runs.
            hv.setEditorVisible(false)
            // count is still the zero-based position here, so only the selected row gets the
            // accent color.
            hv.setColor(if (count == selectedIndex) 0xFFFF4081.toInt() else Color.WHITE)

            // ++count passes the one-based rank, so row 0 shows "1.".
            hv.populate(
                ++count,
                rec.name,
                rec.puzzle,
                String.format("%02d", mins) + ":" + String.format("%02d", secs),
                rec.moves,
                rec.hints
            )

            if (count == 10) {
                break
            }
        }

        // With three records, for example, rows 3 to 9 are set to GONE.
        for (i in count until 10) {
            (container.getChildAt(i) as HiscoreItemView).visibility = View.GONE
        }
    }

    /** Activity life cycle */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hiscores)

        // Confirm reset by pressing reset button
        val btnTrash = findViewById<Button>(R.id.btn_trash)
        btnTrash.setOnClickListener { confirmReset() }

        // Display player stats from settings record
        val txt_total_games_played = findViewById<TextView>(R.id.txt_total_games_played)
        val txt_total_time_played = findViewById<TextView>(R.id.txt_total_time_played)
        val txt_avg_time_per_puzzle = findViewById<TextView>(R.id.txt_avg_time_per_puzzle)

        val gs = MemoryGame.getInstance().settings

        txt_total_games_played.text = getString(R.string.label_total_games_played, gs.totalGamesPlayed)

        // totalTimePlayed is in seconds, e.g. 7,200 is shown as 02:00:00.
        val seconds = (gs.totalTimePlayed % 60).toInt()
        val minutes = (gs.totalTimePlayed / 60 % 60).toInt()
        val hours = (gs.totalTimePlayed / 3600).toInt()

        val stringTotalTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds)

        txt_total_time_played.text = getString(R.string.label_total_time_played, stringTotalTime)

        var stringAvgTime = getString(R.string.label_not_available)
        // Guards the division; with no games played the not-available label is shown.
        if (gs.totalGamesPlayed > 0) {
            val avgTimePlayedS = gs.totalTimePlayed / gs.totalGamesPlayed
            val seconds = (avgTimePlayedS % 60).toInt()
            // Minutes are not wrapped into hours, so an average of 3,725 seconds shows as 62:05.
            val minutes = (avgTimePlayedS / 60).toInt()
            stringAvgTime = String.format("%02d", minutes) + ":" + String.format("%02d", seconds)
        }
        txt_avg_time_per_puzzle.text = getString(R.string.label_avg_time_per_puzzle, stringAvgTime)

        populateList()

        // Obtain intent related information
        val extras = intent.extras
        selectedIndex = -1

        if (extras != null) {
            selectedIndex = extras.getInt("index", -1)
            // Any extras mark the game state as not saved, even without a valid index.
            MemoryGame.getInstance().gameState.gameStateSaved = false

            if (selectedIndex in 0..9) {
                val container = findViewById<LinearLayout>(R.id.hiscore_container)
                val hiscoresView = container.getChildAt(selectedIndex) as HiscoreItemView
                hiscoresView.setEditorVisible(true)
                hiscoresView.setColor(0xFFFF4081.toInt())
                // Focus and keyboard are requested 100 ms later on the UI thread instead of during
                // onCreate, before the view is attached to a window.
                hiscoresView.postDelayed({ focusNameEditor() }, 100)

                // Set after setEditorVisible(true), because hiding the editor, as populateList
                // does, clears this listener.
                hiscoresView.onNameEditDone = object : HiscoreItemView.NameEditDoneListener {
                    override fun onNameEntered(name: String) {
                        saveName(name)
                    }
                }
            }
        }
    }
}
