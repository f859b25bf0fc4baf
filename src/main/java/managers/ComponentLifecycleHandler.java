/*
 * Tracks which Lifecycle it observes: register stores it and subscribes, unregister unsubscribes
 * and clears it, and isReady is true only while none is held.
 */
package managers;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

public final class ComponentLifecycleHandler implements LifecycleObserver {
    private Lifecycle lifecycle;

    public boolean isReady() {
        return lifecycle == null;
    }

    public void register(final Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
        lifecycle.addObserver(this);
    }

    public void unregister() {
        if (lifecycle != null) {
            lifecycle.removeObserver(this);
            lifecycle = null;
        }
    }
}
