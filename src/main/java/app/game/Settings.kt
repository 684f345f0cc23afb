/*
 * Holds user options, play totals and ten hiscore slots. The constructor loads them from the
 * "MarpleSettings" shared preferences, and savePreferences writes them back. Hiscores are stored
 * as a string set of pipe-separated entries whose first field is the slot index. They replace the
 * placeholder scores from resetHiscores only when all ten entries parse. Any exception while
 * loading is swallowed, and whatever was not yet read keeps its field initializer.
 */
package app.game

import android.content.Context

class Settings(context: Context) {
    var firstTimeUser = true
    var currentPuzzle = 0
    var totalTimePlayed: Long = 0
    var totalGamesPlayed: Long = 0
    var hiscores = Array(10) { PuzzleProgress() }
        private set
    var showWarnings = true
    var autoSortClues = true
    var autoDeduce = true
    var showGameTimer = true
    var handicap = false
    var soundEffects = true
    var musicVolume = 0.8f
    var tileZoom = true

    init {
        resetHiscores()
        try {
            loadPreferences(context)
        } catch (_: Exception) {
        }
    }

    private fun loadPreferences(context: Context) {
        val sharedPref = context.getSharedPreferences("MarpleSettings", 0)
        val defaultScores = Array(10) { PuzzleProgress() }

        run {
            val set = sharedPref.getStringSet("Hiscores", null) ?: return@run
            // Any count other than exactly ten keeps the placeholder hiscores.
            if (set.size != 10) return@run

            var valid = true
            for (entry in set) {
                // index|puzzle|autoDeduce|autoSortClues|handicap|moves|hints|elapsedTime|name
                val parts = entry.split("|").dropLastWhile { it.isEmpty() }
                if (parts.size != 9) { valid = false; break }

                // Entries fill slots by their saved index, not by set order. Two entries with the
                // same index write the same slot, which leaves some other slot as a fresh
                // PuzzleProgress.
                val idx = parts[0].toInt()
                if (idx < 0 || idx > 9) { valid = false; break }

                val progress = defaultScores[idx]
                progress.puzzle = parts[1].toInt()
                progress.isAutoDeduce = parts[2].toInt() == 1
                progress.isAutoSortClues = parts[3].toInt() == 1
                progress.isHandicap = parts[4].toInt() == 1
                progress.moves = parts[5].toInt()
                progress.hints = parts[6].toInt()
                progress.elapsedTime = parts[7].toLong()
                progress.name = parts[8]
            }
            // Only a fully valid set swaps in the parsed array, so a bad entry after good ones
            // discards them all. A toInt or toLong failure instead throws out of loadPreferences,
            // so the reads below are skipped as well.
            if (valid) hiscores = defaultScores
        }

        currentPuzzle = sharedPref.getInt("CurrentPuzzle", 0)
        handicap = sharedPref.getBoolean("Handicap", false)
        showWarnings = sharedPref.getBoolean("ShowWarnings", true)
        showGameTimer = sharedPref.getBoolean("ShowGameTimer", true)
        autoDeduce = sharedPref.getBoolean("AutoDeduce", true)
        autoSortClues = sharedPref.getBoolean("AutoSortClues", true)
        totalTimePlayed = sharedPref.getLong("TotalTimePlayed", 0L)
        totalGamesPlayed = sharedPref.getLong("TotalGamesPlayed", 0L)
        soundEffects = sharedPref.getBoolean("SoundEffects", true)
        musicVolume = sharedPref.getFloat("MusicVolume", 0.8f)
        firstTimeUser = sharedPref.getBoolean("FirstTimeUser", true)
        tileZoom = sharedPref.getBoolean("TileZoom", true)
    }

    /**
     * Seeds slot i with rising placeholder values, e.g. slot 2 gets puzzle 21 and an elapsed
     * time of (2 + 8) * 45 = 450.
     */
    fun resetHiscores() {
        for (i in 0 until 10) {
            val p = PuzzleProgress()
            p.name = "Marple"
            p.hints = i
            p.moves = i
            p.puzzle = i * 10 + 1
            p.isAutoDeduce = false
            p.isAutoSortClues = false
            p.isHandicap = false
            p.elapsedTime = (i + 8).toLong() * 45
            hiscores[i] = p
        }
    }

    fun savePreferences(context: Context) {
        val editor = context.getSharedPreferences("MarpleSettings", 0).edit()
        // This is Kotlin's apply scope function, which only runs the puts on the editor; the write
        // itself is queued by editor.apply() at the end.
        editor.apply {
            putInt("CurrentPuzzle", currentPuzzle)
            putBoolean("Handicap", handicap)
            putBoolean("ShowWarnings", showWarnings)
            putBoolean("ShowGameTimer", showGameTimer)
            putBoolean("AutoDeduce", autoDeduce)
            putBoolean("AutoSortClues", autoSortClues)
            putLong("TotalTimePlayed", totalTimePlayed)
            putLong("TotalGamesPlayed", totalGamesPlayed)
            putBoolean("FirstTimeUser", firstTimeUser)
            putBoolean("SoundEffects", soundEffects)
            putFloat("MusicVolume", musicVolume)
            putBoolean("TileZoom", tileZoom)
        }

        val set = HashSet<String>()
        for (i in hiscores.indices) {
            val p = hiscores[i]
            val sb = StringBuilder()
            // The leading slot index makes all ten strings distinct, so the set keeps the ten
            // entries that loadPreferences requires.
            sb.append(i)
                .append('|').append(p.puzzle)
                .append('|').append(if (p.isAutoDeduce) "1" else "0")
                .append('|').append(if (p.isAutoSortClues) "1" else "0")
                .append('|').append(if (p.isHandicap) "1" else "0")
                .append('|').append(p.moves)
                .append('|').append(p.hints)
                .append('|').append(p.elapsedTime)
                .append('|').append(p.name.replace("|", "_"))
            set.add(sb.toString())
        }
        editor.putStringSet("Hiscores", set)
        editor.apply()
    }
}
