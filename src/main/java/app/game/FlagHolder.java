package app.game;

/**
 * Class for storing the boolean flags.
 */
public final class FlagHolder {
    public final boolean[] getFlags() {
        return flags;
    }

    /**
     * All five flags start true, and callers change entries through the returned array itself.
     */
    private final boolean[] flags = {true, true, true, true, true};
}
