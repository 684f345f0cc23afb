package app.game;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mutable record of one hiscore entry: name, puzzle number, moves, hints, time and the autoDeduce,
 * handicap and autoSortClues options it was played with.
 */
public final class PuzzleProgress {
    private String name;
    private int hints;
    private int moves;
    private int puzzle;
    private long elapsedTime;
    private boolean autoDeduce;
    private boolean handicap;
    private boolean autoSortClues;

    public final String getName() {
        return name;
    }
    public final int getMoves() {
        return moves;
    }
    public final int getHints() {
        return hints;
    }
    public final int getPuzzle() {
        return puzzle;
    }
    public final long getElapsedTime() {
        return elapsedTime;
    }
    public final boolean isAutoDeduce() { return autoDeduce; }

    public final boolean isAutoSortClues() {
        return autoSortClues;
    }

    public final boolean isHandicap() {
        return handicap;
    }

    public PuzzleProgress(String name, int hints, int moves, int puzzle, boolean autoDeduce, long elapsedTime, boolean handicap, boolean autoSortClues) {
        // The name must not be null. Every other field is a primitive and takes any value as
        // given.
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.hints = hints;
        this.moves = moves;
        this.puzzle = puzzle;
        this.autoDeduce = autoDeduce;
        this.elapsedTime = elapsedTime;
        this.handicap = handicap;
        this.autoSortClues = autoSortClues;
    }

    /**
     * Defaulting constructor. Each bit of mask replaces one argument with its default, in declaration
     * order. For example, mask = 0b10000001 (129) defaults both the name and autoSortClues, giving ""
     * and false.
     */
    public PuzzleProgress(String name, int hints, int moves, int puzzle, boolean autoDeduce, long elapsedTime, boolean handicap, boolean autoSortClues, int mask, DefaultConstructorMarker constructorMarker) {
        this((mask & 1) != 0 ? "" : name, (mask & 2) != 0 ? 0 : hints, (mask & 4) != 0 ? 0 : moves, (mask & 8) != 0 ? 0 : puzzle, (mask & 16) != 0 ? false : autoDeduce, (mask & 32) != 0 ? 0L : elapsedTime, (mask & 64) != 0 ? false : handicap, (mask & 128) == 0 ? autoSortClues : false);
    }

    /**
     * No-argument constructor: every field takes its default, as through the defaulting
     * constructor with all bits set.
     */
    public PuzzleProgress() {
        this(null, 0, 0, 0, false, 0L, false, false, 255, null);
    }

    public final void setAutoDeduce(boolean autoDeduce) {
        this.autoDeduce = autoDeduce;
    }

    public final void setAutoSortClues(boolean autoSortClues) {
        this.autoSortClues = autoSortClues;
    }

    public final void setHandicap(boolean handicap) {
        this.handicap = handicap;
    }

    public final void setName(String name) {
        // Same null rule as the constructor. The name can never become null.
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.name = name;
    }

    public final void setMoves(int moves) {
        this.moves = moves;
    }

    public final void setHints(int hints) {
        this.hints = hints;
    }

    public final void setPuzzle(int puzzle) {
        this.puzzle = puzzle;
    }

    public final void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

}
