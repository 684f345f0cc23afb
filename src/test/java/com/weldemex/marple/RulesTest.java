/*
 * Runs MemoryGame's rule engine on the tutorial puzzle and on generated puzzles. The board is
 * indexed as [column][category] of FlagHolders, with one flag for each of five values. fillBoard
 * marks every value as possible, and propagateRules must strike flags until only the solution is
 * left. Between runs the tests check the recorded rule and clue, that generation is fixed by the
 * puzzle number, and how auto-sort orders the clues.
 */
package com.weldemex.marple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.game.ClueState;
import app.game.ClueState.ClueKind;
import app.game.FlagHolder;
import app.game.MemoryGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rule engine and the puzzle generator: propagateRules solves a puzzle from a full board and
 * names the clue whose rule changed the board first (what the check and hint buttons show).
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private MemoryGame game;

    @Before
    public void setUp() throws Exception {
        game = Screens.freshGame();
    }

    /**
     * With every flag set, nothing is decided yet; this is the starting point that every
     * propagation test needs.
     */
    private void fillBoard() {
        for (FlagHolder[] column : game.getMemoryBoard()) {
            for (FlagHolder cell : column) {
                Arrays.fill(cell.getFlags(), true);
            }
        }
    }

    /**
     * The board is solved when, in each of the 5 columns and 4 categories, exactly the solution's
     * value is still flagged.
     */
    private void assertBoardIsSolution() {
        for (int col = 0; col < 5; col++) {
            for (int cat = 0; cat < 4; cat++) {
                boolean[] flags = game.getMemoryBoard()[col][cat].getFlags();
                for (int value = 0; value < 5; value++) {
                    assertEquals("cell " + col + "," + cat + " value " + value,
                            value == game.getSolution()[col][cat], flags[value]);
                }
            }
        }
    }

    /**
     * Only the first getNumClues entries of the clue array are counted. A key joins kind, cell
     * counts and markers, so comparing the lists compares both the clues and their order.
     */
    private List<String> clueKeys() {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < game.getNumClues(); i++) {
            ClueState clue = game.getMemoryClues()[i];
            keys.add(clue.getClueKind() + Arrays.toString(clue.getCellCounts())
                    + Arrays.toString(clue.getMarkers()));
        }
        return keys;
    }

    private String solutionKey() {
        return Arrays.deepToString(game.getSolution());
    }

    /**
     * The generator takes its input from the puzzle number in Settings, so the number has to be
     * set before generatePuzzle.
     */
    private void generate(int puzzle) {
        game.getSettings().setCurrentPuzzle(puzzle);
        game.generatePuzzle();
    }

    @Test
    public void tutorialIsSolvedFromFullBoard() {
        game.loadTutorialPuzzle();
        fillBoard();

        // Returns true when the board ends up solved; compare the false result when a solution
        // value has been struck.
        assertTrue(game.propagateRules());
        assertBoardIsSolution();
    }

    @Test
    public void firstChangeOfTheRunNamesRuleAndClue() {
        game.loadTutorialPuzzle();
        fillBoard();
        game.propagateRules();
        // Clue 0 is an ABC clue: on a full board its B cannot stand in column 0. Later passes
        // must not overwrite this record.
        assertEquals(MemoryGame.Rule.ruleABC_BpartEdgeLeft, game.getLastRule());
        assertEquals(0, game.getRuleClueIndex());

        // Reversed, the two nextTo clues come first and change nothing on a full board; the
        // leftTo clue after them does, so the index follows the clue box order.
        Collections.reverse(Arrays.asList(game.getMemoryClues()).subList(0, game.getNumClues()));
        // The first run has already reduced the board, so it is filled again before the second run
        // starts from scratch.
        fillBoard();
        assertTrue(game.propagateRules());
        assertEquals(MemoryGame.Rule.ruleAtoC_removeCfromLeft, game.getLastRule());
        assertEquals(2, game.getRuleClueIndex());
        assertEquals(ClueKind.typeLeftTo, game.getMemoryClues()[2].getClueKind());
    }

    @Test
    public void solvedBoardReportsNoRule() {
        game.loadTutorialPuzzle();
        fillBoard();
        // The first run solves the board, and the second run works on a board that is already
        // solved.
        game.propagateRules();

        // Nothing is left to deduce: checkBoard then reports a missed tile, not a clue.
        assertTrue(game.propagateRules());
        assertEquals(MemoryGame.Rule.ruleNothing, game.getLastRule());
        assertEquals(-1, game.getRuleClueIndex());
        assertBoardIsSolution();
    }

    @Test
    public void boardWithoutSolutionValueIsUnsolvable() {
        game.loadTutorialPuzzle();
        fillBoard();
        int value = game.getSolution()[2][1];
        // Column 2, category 1 loses its solution value. Propagation then reports failure and
        // leaves that flag cleared.
        game.getMemoryBoard()[2][1].getFlags()[value] = false;

        assertFalse(game.propagateRules());
        assertFalse(game.getMemoryBoard()[2][1].getFlags()[value]);
    }

    @Test
    public void generatedPuzzlesAreReproducibleAndSolvable() {
        // Each number is generated twice; the second time must reproduce the same solution and the
        // same clue list.
        for (int puzzle : new int[] {0, 1, 77, 4711, 999999}) {
            generate(puzzle);
            String solution = solutionKey();
            List<String> clues = clueKeys();
            // A puzzle has at least 8 clues and at most the size of the clue array.
            assertTrue("puzzle " + puzzle, game.getNumClues() >= 8
                    && game.getNumClues() <= MemoryGame.clueCount);

            fillBoard();
            assertTrue("puzzle " + puzzle, game.propagateRules());
            assertBoardIsSolution();

            generate(puzzle);
            assertEquals(solution, solutionKey());
            assertEquals(clues, clueKeys());
        }
        // Neighbouring numbers 1 and 2 must give different solutions.
        generate(1);
        String first = solutionKey();
        generate(2);
        assertNotEquals(first, solutionKey());
    }

    @Test
    public void autoSortOrdersCluesByKind() {
        // Puzzle 3 is generated with and without auto-sort so that the two clue lists can be
        // compared.
        game.getSettings().setAutoSortClues(false);
        generate(3);
        List<String> unsorted = clueKeys();
        game.getSettings().setAutoSortClues(true);
        generate(3);
        List<String> sorted = clueKeys();

        // Sorted means clue kind ids never decrease down the list; ties may stay in any order.
        int lastKind = -1;
        for (int i = 0; i < game.getNumClues(); i++) {
            int kind = game.getMemoryClues()[i].getClueKind().getId();
            assertTrue("clue " + i, kind >= lastKind);
            lastKind = kind;
        }
        // Sorting must change the order but not the set of clues; sorting both lists by their keys
        // shows they hold the same clues.
        assertNotEquals(unsorted, sorted);
        Collections.sort(unsorted);
        Collections.sort(sorted);
        assertEquals(unsorted, sorted);
    }

    @Test
    public void unknownIdsAreRejected() {
        // Id 6 is outside ClueType and -1 is outside ClueKind; both must throw rather than return
        // a default.
        assertThrows(IllegalArgumentException.class, () -> MemoryGame.ClueType.Companion.fromId(6));
        assertThrows(IllegalArgumentException.class, () -> ClueKind.fromId(-1));
    }
}
