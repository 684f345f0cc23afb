package app.game

import android.content.Context

/**
 * Holds user preferences and the ten hiscore slots, loaded from the "MarpleSettings" preferences
 * file on construction.
 */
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

    /**
     * Defaults are filled first so that a missing or malformed stored value leaves sensible
     * scores; any exception during loading keeps whatever was read before it.
     */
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
            // The stored set must hold exactly ten entries, or every stored hiscore is ignored.
            val set = sharedPref.getStringSet("Hiscores", null) ?: return@run
            if (set.size != 10) return@run

            var valid = true
            // Entries are parsed into a scratch array and only swapped in when all are valid, so a
            // bad entry never leaves hiscores half replaced.
            for (entry in set) {
                // index|mistakes|finished|highlighted|muted|columns|rows|elapsedTime|name
                val parts = entry.split("|").dropLastWhile { it.isEmpty() }
                if (parts.size != 9) { valid = false; break }

                // The leading index places each entry in its slot, because a string set keeps no
                // order; two entries with the same index leave some slot at its blank default.
                val idx = parts[0].toInt()
                if (idx < 0 || idx > 9) { valid = false; break }

                val progress = defaultScores[idx]
                progress.mistakes = parts[1].toInt()
                progress.isFinished = parts[2].toInt() == 1
                progress.isHighlighted = parts[3].toInt() == 1
                progress.isMuted = parts[4].toInt() == 1
                progress.columns = parts[5].toInt()
                progress.rows = parts[6].toInt()
                progress.elapsedTime = parts[7].toLong()
                progress.name = parts[8]
            }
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
     * Seeds slot i with rising placeholder values, e.g. slot 2 gets 21 mistakes and an elapsed
     * time of (2 + 8) * 45 = 450.
     */
    fun resetHiscores() {
        for (i in 0 until 10) {
            val p = PuzzleProgress()
            p.name = "Marple"
            p.rows = i
            p.columns = i
            p.mistakes = i * 10 + 1
            p.isFinished = false
            p.isHighlighted = false
            p.isMuted = false
            p.elapsedTime = (i + 8).toLong() * 45
            hiscores[i] = p
        }
    }

    fun savePreferences(context: Context) {
        val editor = context.getSharedPreferences("MarpleSettings", 0).edit()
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

        // Each hiscore becomes one "|"-separated string led by its index, matching the nine-field
        // format loadPreferences expects.
        val set = HashSet<String>()
        for (i in hiscores.indices) {
            val p = hiscores[i]
            val sb = StringBuilder()
            sb.append(i)
                .append('|').append(p.mistakes)
                .append('|').append(if (p.isFinished) "1" else "0")
                .append('|').append(if (p.isHighlighted) "1" else "0")
                .append('|').append(if (p.isMuted) "1" else "0")
                .append('|').append(p.columns)
                .append('|').append(p.rows)
                .append('|').append(p.elapsedTime)
                .append('|').append(p.name.replace("|", "_"))
            set.add(sb.toString())
        }
        editor.putStringSet("Hiscores", set)
        editor.apply()
    }
}
