/*
 * Holds one static call that asks the runtime for a garbage collection; it has no instances and no
 * state.
 */
package studio.telvotor.qrdanbarcodescanner;

/**
 * Called on back press before finish(), so the memory the screen held can be reclaimed.
 */
public final class ResourceReleaser {
    private ResourceReleaser() {
    }

    public static void release() {
        // Asks the runtime to free memory; it may decide not to.
        System.gc();
    }
}
