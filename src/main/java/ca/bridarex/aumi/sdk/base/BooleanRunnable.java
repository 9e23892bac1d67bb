package ca.bridarex.aumi.sdk.base;

/**
 * A task whose return value tells if the task was a success or not.
 */
public interface BooleanRunnable {
    /**
     * Unlike Runnable, run() returns the outcome, so callers can branch on failure.
     */
    boolean run();
}
