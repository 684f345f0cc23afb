/*
 * Round-trips Settings and GameState through SharedPreferences under Robolectric. Each test
 * changes and saves an object built from the application context, then builds a new one from the
 * same context and reads the values back. The store helper writes raw string sets into the
 * "MarpleSettings" and "GameState" files, so tests can plant malformed entries. The expectations
 * show that a bad hiscore set falls back to the seeded table while other settings still load, but
 * that one bad clue or block entry drops the whole saved game and resets its time to 0.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Pair;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings and GameState survive a save and a reload, and drop malformed stored entries.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Replaces the whole string set under key; commit writes at once, so the next constructor
     * reads the new set.
     */
    private void store(String file, String key, String... entries) {
        context.getSharedPreferences(file, 0).edit()
                .putStringSet(key, new HashSet<>(Arrays.asList(entries))).commit();
    }

    /**
     * Builds a nine-field entry separated by "|", whose first field is the slot and whose last is
     * the name: slot 4 gives "4|5|1|0|1|3|4|600|Stored4".
     */
    private static String hiscore(int slot) {
        return slot + "|5|1|0|1|3|4|600|Stored" + slot;
    }

    /**
     * The seeded row i is named "Marple", has puzzle i*10+1, time (i+8)*45, i hints and i moves,
     * with every flag off; row 2 is puzzle 21 with time 450.
     */
    private static void assertSeeded(Settings settings) {
        for (int i = 0; i < 10; i++) {
            PuzzleProgress p = settings.getHiscores()[i];
            assertEquals("Marple", p.getName());
            assertEquals(i * 10 + 1, p.getPuzzle());
            assertEquals((i + 8) * 45L, p.getElapsedTime());
            assertEquals(i, p.getHints());
            assertEquals(i, p.getMoves());
            assertFalse(p.isAutoDeduce() || p.isAutoSortClues() || p.isHandicap());
        }
    }

    @Test
    public void settingsSurviveSaveAndLoad() {
        Settings settings = new Settings(context);
        settings.setCurrentPuzzle(123456);
        settings.setHandicap(true);
        settings.setShowWarnings(false);
        settings.setShowGameTimer(false);
        settings.setAutoDeduce(false);
        settings.setAutoSortClues(false);
        settings.setTotalTimePlayed(98765L);
        settings.setTotalGamesPlayed(12L);
        settings.setSoundEffects(false);
        settings.setMusicVolume(0.25f);
        settings.setFirstTimeUser(false);
        settings.setTileZoom(false);
        // The row comes from getHiscores and is edited in place; the saved values show that these
        // edits reach savePreferences.
        PuzzleProgress row = settings.getHiscores()[7];
        row.setName("Ann|Lee");
        row.setPuzzle(3);
        row.setElapsedTime(1234L);
        row.setHints(9);
        row.setMoves(8);
        row.setAutoDeduce(true);
        row.setAutoSortClues(true);
        row.setHandicap(true);
        settings.savePreferences(context);

        Settings loaded = new Settings(context);
        assertEquals(123456, loaded.getCurrentPuzzle());
        assertTrue(loaded.getHandicap());
        assertFalse(loaded.getShowWarnings() || loaded.getShowGameTimer() || loaded.getAutoDeduce()
                || loaded.getAutoSortClues() || loaded.getSoundEffects()
                || loaded.getFirstTimeUser() || loaded.getTileZoom());
        assertEquals(98765L, loaded.getTotalTimePlayed());
        assertEquals(12L, loaded.getTotalGamesPlayed());
        assertEquals(0.25f, loaded.getMusicVolume(), 0f);
        // Only row 7 was edited; every other row must still hold its seeded puzzle and time.
        for (int i = 0; i < 10; i++) {
            PuzzleProgress p = loaded.getHiscores()[i];
            if (i == 7) {
                // A "|" in the name would break the stored entry, so it is saved as "_".
                assertEquals("Ann_Lee", p.getName());
                assertEquals(3, p.getPuzzle());
                assertEquals(1234L, p.getElapsedTime());
                assertEquals(9, p.getHints());
                assertEquals(8, p.getMoves());
                assertTrue(p.isAutoDeduce() && p.isAutoSortClues() && p.isHandicap());
            } else {
                assertEquals("slot " + i, i * 10 + 1, p.getPuzzle());
                assertEquals("slot " + i, (i + 8) * 45L, p.getElapsedTime());
            }
        }
    }

    @Test
    public void resetHiscoresSeedsTheTable() {
        Settings settings = new Settings(context);
        assertSeeded(settings);
        assertEquals(21, settings.getHiscores()[2].getPuzzle());
        assertEquals(450L, settings.getHiscores()[2].getElapsedTime());

        // After row 2 is edited, resetHiscores must bring back the seeded values for every row.
        settings.getHiscores()[2].setPuzzle(0);
        settings.getHiscores()[2].setName("Ann");
        settings.resetHiscores();
        assertSeeded(settings);
    }

    @Test
    public void malformedHiscoreSetIsIgnored() {
        String[] good = new String[10];
        for (int i = 0; i < 10; i++) {
            good[i] = hiscore(i);
        }
        store("MarpleSettings", "Hiscores", good);
        // A well-formed set of ten entries is loaded in place of the seed.
        assertEquals("Stored4", new Settings(context).getHiscores()[4].getName());

        // Nine entries, an entry of eight fields, a slot index out of range.
        String[][] bad = {
            Arrays.copyOf(good, 9),
            good.clone(),
            good.clone(),
        };
        // Entry 3 of the second set loses its name field, and entry 9 of the third set names slot
        // 10, past the ten rows.
        bad[1][3] = "3|5|1|0|1|3|4|600";
        bad[2][9] = hiscore(10);
        // CurrentPuzzle is stored next to each bad set; the assertion on it shows that a bad
        // hiscore set resets only the table.
        context.getSharedPreferences("MarpleSettings", 0).edit().putInt("CurrentPuzzle", 42).commit();
        for (String[] entries : bad) {
            store("MarpleSettings", "Hiscores", entries);
            Settings settings = new Settings(context);
            assertSeeded(settings);
            assertEquals(42, settings.getCurrentPuzzle());
        }
    }

    /**
     * Builds a clue from seed: each part's cell count is (seed+part)%4 and its marker
     * (seed*3+part)%5, so seed 2 gives counts 2, 3, 0 and markers 1, 2, 3.
     */
    private static ClueState clue(ClueState.ClueKind kind, int seed, boolean enabled) {
        ClueState clue = new ClueState();
        clue.setClueKind(kind);
        clue.setEnabled(enabled);
        for (int part = 0; part < 3; part++) {
            clue.getCellCounts()[part] = (seed + part) % 4;
            clue.getMarkers()[part] = (seed * 3 + part) % 5;
        }
        return clue;
    }

    /**
     * Saves clueCount clues at distinct points, with kinds cycling through the first four ClueKind
     * values and every clue whose index is a multiple of three disabled, plus a 5x4 board whose
     * five flags per cell follow (x+2y+v)%3.
     */
    private void saveGame(int clueCount) {
        GameState state = new GameState(context);
        for (int i = 0; i < clueCount; i++) {
            ClueState.ClueKind kind = ClueState.ClueKind.values()[i % 4];
            state.getClues().add(new Pair<>(new Point(i * 10, 200 - i), clue(kind, i, i % 3 != 0)));
        }
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 4; y++) {
                for (int v = 0; v < 5; v++) {
                    state.getBlocks()[x][y].getFlags()[v] = (x + 2 * y + v) % 3 != 0;
                }
            }
        }
        // The saved flag and the time 321 are what a reload must report.
        state.setGameStateSaved(true);
        state.setTimePlayed(321L);
        state.saveState(context);
    }

    @Test
    public void gameStateSurvivesSaveAndLoad() {
        // Before anything is saved, a new GameState reports no saved game.
        assertFalse(new GameState(context).getGameStateSaved());
        // Twelve clues, so that restoring the order by index must sort 10 and 11 after 9.
        saveGame(12);

        GameState loaded = new GameState(context);
        assertTrue(loaded.getGameStateSaved());
        assertEquals(321L, loaded.getTimePlayed());
        assertEquals(12, loaded.getClues().size());
        // The clues are compared by list index, so the reload must give back the order in which
        // they were saved.
        for (int i = 0; i < 12; i++) {
            Pair<Point, ClueState> pair = loaded.getClues().get(i);
            ClueState expected = clue(ClueState.ClueKind.values()[i % 4], i, i % 3 != 0);
            assertEquals(new Point(i * 10, 200 - i), pair.first);
            assertEquals(expected.getClueKind(), pair.second.getClueKind());
            assertEquals(expected.isEnabled(), pair.second.isEnabled());
            assertEquals(Arrays.toString(expected.getCellCounts()), Arrays.toString(pair.second.getCellCounts()));
            assertEquals(Arrays.toString(expected.getMarkers()), Arrays.toString(pair.second.getMarkers()));
        }
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 4; y++) {
                for (int v = 0; v < 5; v++) {
                    assertEquals(x + "," + y + "," + v, (x + 2 * y + v) % 3 != 0,
                            loaded.getBlocks()[x][y].getFlags()[v]);
                }
            }
        }
    }

    @Test
    public void malformedCluesDropTheSavedGame() {
        // A well-formed clue entry has eleven fields; these three break the field count, the kind
        // and a number. Each is added beside two valid clues, and each alone must drop the game.
        String[] bad = {
            "0|0|1|5|5|0|1|2|3|0",     // ten fields
            "0|7|1|5|5|0|1|2|3|0|4",   // unknown clue kind
            "0|0|1|5|x|0|1|2|3|0|4",   // not a number
        };
        for (String entry : bad) {
            saveGame(2);
            // The set from getStringSet is copied before an entry is added, because the set that
            // SharedPreferences returns must not be changed.
            Set<String> clues = context.getSharedPreferences("GameState", 0).getStringSet("Clues", null);
            Set<String> broken = new HashSet<>(clues);
            broken.add(entry);
            store("GameState", "Clues", broken.toArray(new String[0]));

            GameState loaded = new GameState(context);
            assertFalse(entry, loaded.getGameStateSaved());
            assertEquals(entry, 0L, loaded.getTimePlayed());
        }
    }

    @Test
    public void incompleteBlocksDropTheSavedGame() {
        // Twenty entries, one per cell: i%5 is the column 0 to 4 and i/5 the row 0 to 3, so i = 19
        // gives "4|3|1|0|1|0|1".
        String[] blocks = new String[20];
        for (int i = 0; i < 20; i++) {
            blocks[i] = (i % 5) + "|" + (i / 5) + "|1|0|1|0|1";
        }
        // One set lacks a cell, one has column 5 off the five-column board, and one has six fields
        // instead of seven.
        String[][] bad = {
            Arrays.copyOf(blocks, 19),
            blocks.clone(),
            blocks.clone(),
        };
        bad[1][19] = "5|3|1|0|1|0|1";  // column outside the board
        bad[2][19] = "4|3|1|0|1|0";    // six fields
        for (String[] entries : bad) {
            saveGame(2);
            store("GameState", "Blocks", entries);

            GameState loaded = new GameState(context);
            assertFalse(loaded.getGameStateSaved());
            assertEquals(0L, loaded.getTimePlayed());
        }
        // With the full valid set the saved game stays, so the failures above come from the bad
        // entries alone.
        saveGame(2);
        store("GameState", "Blocks", blocks);
        assertTrue(new GameState(context).getGameStateSaved());
    }
}
