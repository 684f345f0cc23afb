/*
 * Holds an in-progress puzzle and moves it to and from the "GameState" shared preferences. The
 * puzzle is a list of clues with their positions, a 5×4 grid of flag holders indexed [x][y], the
 * played time and a saved flag. The constructor calls loadState, which rebuilds each clue and
 * block from a pipe-separated string in a string set, and saveState writes the same formats back.
 * Blocks are read only after the clues parse cleanly. Whenever either part fails, timePlayed and
 * gameStateSaved are reset to 0 and false.
 */
package app.game

import android.content.Context
import android.graphics.Point
import android.util.Pair

class GameState(context: Context) {
    val clues: MutableList<Pair<Point, ClueState>> = ArrayList(MemoryGame.clueCount)
    val blocks = Array(5) { Array(4) { FlagHolder() } }
    var gameStateSaved = false
    var timePlayed: Long = 0

    init {
        // Any exception from reading preferences is dropped, leaving the fields as loadState had
        // set them by then, or at their initial values.
        try { loadState(context) } catch (_: Exception) { }
    }

    /**
     * Orders parsed clue entries by the index saved as their first field. String sets keep no
     * order, so this index is what restores the list's sequence.
     */
    private class CluePositionComparator : Comparator<Pair<Int, Pair<Point, ClueState>>> {
        override fun compare(o1: Pair<Int, Pair<Point, ClueState>>, o2: Pair<Int, Pair<Point, ClueState>>): Int {
            return o1.first.compareTo(o2.first)
        }
    }

    private fun loadState(context: Context) {
        val prefs = context.getSharedPreferences("GameState", 0)
        timePlayed = prefs.getLong("TimePlayed", 0L)
        gameStateSaved = prefs.getBoolean("GameStateSaved", false)
        clues.clear()

        // Stays true unless every entry of a non-empty set with at most MemoryGame.clueCount
        // entries splits into 11 fields. A missing set, an empty set or a NumberFormatException
        // from toInt leaves it true.
        var cluesInvalid = true

        try {
            run {
                val set = prefs.getStringSet("Clues", null) ?: return@run
                val arrayList = ArrayList<Pair<Int, Pair<Point, ClueState>>>()

                if (set.size != 0 && set.size <= MemoryGame.clueCount) {
                    var valid = true
                    for (entry in set) {
                        // dropLastWhile removes trailing empty pieces, so an entry ending in "|"
                        // still counts 11 fields; any other count marks the set invalid.
                        val parts = entry.split("|").dropLastWhile { it.isEmpty() }
                        if (parts.size != 11) {
                            valid = false; break
                        }

                        val clue = ClueState()
                        val pos = Point()
                        val index = parts[0].toInt()
                        clue.clueKind = ClueState.ClueKind.fromId(parts[1].toInt())
                        clue.isEnabled = parts[2].toInt() == 1
                        pos.x = parts[3].toInt()
                        pos.y = parts[4].toInt()
                        clue.cellCounts[0] = parts[5].toInt()
                        clue.markers[0] = parts[6].toInt()
                        clue.cellCounts[1] = parts[7].toInt()
                        clue.markers[1] = parts[8].toInt()
                        clue.cellCounts[2] = parts[9].toInt()
                        clue.markers[2] = parts[10].toInt()
                        arrayList.add(Pair(index, Pair(pos, clue)))
                    }
                    if (arrayList.size > 1) {
                        arrayList.sortWith(CluePositionComparator())
                    }
                    // Clues parsed before an invalid entry are kept, but the state counts as invalid
                    clues.addAll(arrayList.map { it.second })
                    if (valid) {
                        cluesInvalid = false
                    }
                }
            }
        } catch (_: Exception) {
        }

        // Blocks are read only when the clues are valid; otherwise the saved time and flag are
        // reset.
        if (!cluesInvalid) {
            var blocksInvalid = true

            try {
                run {
                    val set = prefs.getStringSet("Blocks", null)

                    // Exactly 20 entries are needed, one for each cell of the 5×4 grid that
                    // saveState writes.
                    if (set != null && set.size == 20) {
                    var valid = true
                    for (entry in set) {
                        val parts = entry.split("|").dropLastWhile { it.isEmpty() }
                        if (parts.size != 7) { valid = false; break }

                        // Example: "2|3|1|0|0|1|0" sets blocks[2][3] to flags true, false, false,
                        // true, false. Coordinates out of range mark the set invalid before the
                        // array is touched.
                        val x = parts[0].toInt()
                        val y = parts[1].toInt()
                        if (x < 0 || x > 4 || y < 0 || y > 3) { valid = false; break }

                        val holder = FlagHolder()
                        holder.flags[0] = parts[2].toInt() == 1
                        holder.flags[1] = parts[3].toInt() == 1
                        holder.flags[2] = parts[4].toInt() == 1
                        holder.flags[3] = parts[5].toInt() == 1
                        holder.flags[4] = parts[6].toInt() == 1
                        blocks[x][y] = holder
                    }
                    if (valid) blocksInvalid = false
                }
                }
            } catch (_: Exception) {
            }

            if (blocksInvalid) {
                gameStateSaved = false
                timePlayed = 0L
            }
        } else {
            gameStateSaved = false
            timePlayed = 0L
        }
    }

    fun saveState(context: Context) {
        val editor = context.getSharedPreferences("GameState", 0).edit()

        // The leading index makes each clue string distinct, so the HashSet keeps identical clues
        // as separate entries and loadState can sort them back into list order. An empty clue list
        // writes an empty set, which loadState treats as invalid.
        val set = HashSet<String>()
        var index = 0
        for (pair in clues) {
            val clue = pair.second
            val sb = StringBuilder()
            sb.append(index)
                .append('|').append(clue.clueKind.id)
                .append('|').append(if (clue.isEnabled) "1" else "0")
                .append('|').append(pair.first.x)
                .append('|').append(pair.first.y)
                .append('|').append(clue.cellCounts[0])
                .append('|').append(clue.markers[0])
                .append('|').append(clue.cellCounts[1])
                .append('|').append(clue.markers[1])
                .append('|').append(clue.cellCounts[2])
                .append('|').append(clue.markers[2])
            set.add(sb.toString())
            index++
        }
        editor.putStringSet("Clues", set)

        val blocksSet = HashSet<String>()
        // Writes all 20 cells with their coordinates first, matching the exactly-20 check and the
        // bounds check in loadState.
        for (y in 0 until 4) {
            for (x in 0 until 5) {
                val holder = blocks[x][y]
                val sb = StringBuilder()
                sb.append(x)
                    .append('|').append(y)
                    .append('|').append(if (holder.flags[0]) "1" else "0")
                    .append('|').append(if (holder.flags[1]) "1" else "0")
                    .append('|').append(if (holder.flags[2]) "1" else "0")
                    .append('|').append(if (holder.flags[3]) "1" else "0")
                    .append('|').append(if (holder.flags[4]) "1" else "0")
                blocksSet.add(sb.toString())
            }
        }
        editor.putStringSet("Blocks", blocksSet)
        editor.putLong("TimePlayed", timePlayed)
        editor.putBoolean("GameStateSaved", gameStateSaved)
        // apply queues the write asynchronously; every value uses the '|'-separated layout that
        // loadState splits.
        editor.apply()
    }
}
