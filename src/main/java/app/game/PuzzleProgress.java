package app.game;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mutable record of one puzzle's saved state: size, mistakes, time and the finished, muted and
 * highlighted flags.
 */
public final class PuzzleProgress {
    private String name;
    private int rows;
    private int columns;
    private int mistakes;
    private long elapsedTime;
    private boolean finished;
    private boolean muted;
    private boolean highlighted;

    public final String getName() {
        return name;
    }
    public final int getColumns() {
        return columns;
    }
    public final int getRows() {
        return rows;
    }
    public final int getMistakes() {
        return mistakes;
    }
    public final long getElapsedTime() {
        return elapsedTime;
    }
    public final boolean isFinished() { return finished; }

    public final boolean isHighlighted() {
        return highlighted;
    }

    public final boolean isMuted() {
        return muted;
    }

    public PuzzleProgress(String name, int rows, int columns, int mistakes, boolean finished, long elapsedTime, boolean muted, boolean highlighted) {
        // The name must not be null. Every other field is a primitive and takes any value as
        // given.
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.rows = rows;
        this.columns = columns;
        this.mistakes = mistakes;
        this.finished = finished;
        this.elapsedTime = elapsedTime;
        this.muted = muted;
        this.highlighted = highlighted;
    }

    /**
     * Defaulting constructor. Each bit of i replaces one argument with its default, in declaration
     * order. For example, i = 0b10000001 (129) defaults both the name and highlighted, giving ""
     * and false.
     */
    public PuzzleProgress(String name, int rows, int columns, int mistakes, boolean finished, long elapsedTime, boolean muted, boolean highlighted, int i, DefaultConstructorMarker constructorMarker) {
        this((i & 1) != 0 ? "" : name, (i & 2) != 0 ? 0 : rows, (i & 4) != 0 ? 0 : columns, (i & 8) != 0 ? 0 : mistakes, (i & 16) != 0 ? false : finished, (i & 32) != 0 ? 0L : elapsedTime, (i & 64) != 0 ? false : muted, (i & 128) == 0 ? highlighted : false);
    }

    /**
     * No-argument constructor: every field takes its default, as through the defaulting
     * constructor with all bits set.
     */
    public PuzzleProgress() {
        this(null, 0, 0, 0, false, 0L, false, false, 255, null);
    }

    public final void setFinished(boolean z) {
        this.finished = z;
    }

    public final void setHighlighted(boolean z) {
        this.highlighted = z;
    }

    public final void setMuted(boolean z) {
        this.muted = z;
    }

    public final void setName(String str) {
        // Same null rule as the constructor. The name can never become null.
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.name = str;
    }

    public final void setColumns(int i) {
        this.columns = i;
    }

    public final void setRows(int i) {
        this.rows = i;
    }

    public final void setMistakes(int i) {
        this.mistakes = i;
    }

    public final void setElapsedTime(long j) {
        this.elapsedTime = j;
    }

}
