/*
 * Static helpers that return the given ru0.a unchanged, ignoring the index, flag or source.
 */
package unnamed;

public abstract class TrackSelectionHelper {

    public static ru0.a setIndex(ru0.a r, int index) {
        return r;
    }

    public static ru0.a setEnabled(ru0.a r, boolean enabled) {
        return r;
    }

    public static ru0.a setSource(ru0.a r, xq1.a source) {
        return r;
    }
}
