package app.game;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * State of one clue diagram: three markers and three cell counts, an enabled flag and a kind.
 */
public final class ClueState {

    /**
     * Clue kinds, each with an integer id.
     */
    public enum ClueKind {
        typeABC(0),
        typeSameColumn(1),
        typeLeftTo(2),
        typeNextTo(3);

        public static final Companion Companion = new Companion(null);
        private final int id;

        ClueKind(int id) {
            this.id = id;
        }

        public final int getId() {
            return this.id;
        }

        public static final ClueKind fromId(int id) {
            return Companion.fromId(id);
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker ctr) {
                this();

            }

            /**
             * Linear search by id. An unknown id throws instead of returning null.
             */
            public final ClueKind fromId(int id) {
                for (ClueKind kind: values()) {
                    if (kind.getId() == id) {
                        return kind;
                    }
                }
                throw new IllegalArgumentException("Invalid id");
            }
        }
    }

    // Array of marker states in the clue diagram.
    private final int[] markers = new int[3];

    // Array of symbol counts in the clue diagram.
    private final int[] cellCounts = new int[3];

    // Flag telling if the clue is enabled.
    private boolean enabled = true;

    // Clue kind of the diagram.
    public ClueKind clueKind;

    /**
     * Property getter functions.
     */
    public final int[] getMarkers() {
        return markers;
    }
    public final int[] getCellCounts() {
        return cellCounts;
    }
    public final boolean isEnabled() {
        return enabled;
    }
    public final ClueKind getClueKind() {
        // Reading the kind before it is set fails through
        // Intrinsics.throwUninitializedPropertyAccessException rather than returning null.
        ClueKind clueKind = this.clueKind;
        if (clueKind != null) {
            return clueKind;
        }
        Intrinsics.throwUninitializedPropertyAccessException("clueKind");
        return null;
    }

    /**
     * Property setter functions.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setClueKind(ClueKind clueKind) {
        Intrinsics.checkNotNullParameter(clueKind, "<set-?>");
        this.clueKind = clueKind;
    }
}
