/*
 * A mutable flag that the panel services set in onCreate and clear in onDestroy.
 */
package base;

/** Whether a service runs: from its onCreate to its onDestroy. */
public final class RunningFlag {
    public boolean running;

    public boolean isRunning() {
        return running;
    }
}
