/*
 * Lazily builds and caches one ActivityComponent per activity from the application's AppComponent,
 * and owns a lifecycle handler for callers to register.
 */
package managers;

import android.app.Activity;

import components.GeneratedComponentHolder;

import di.ActivityComponent;
import di.AppComponent;

/** Builds an activity's component from the application's. */
public final class ComponentManager {
    private final Activity activity;

    private final ComponentLifecycleHandler lifecycleHandler = new ComponentLifecycleHandler();

    private ActivityComponent component;

    public ComponentManager(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Synchronized, so concurrent first calls build only one component; later calls return the
     * cached one.
     */
    public synchronized Object generatedComponent() {
        if (component == null) {
            // Fails early with a clear message when the application holds no components, instead
            // of failing with a ClassCastException below.
            if (!(activity.getApplication() instanceof GeneratedComponentHolder)) {
                throw new IllegalStateException(
                        "The application is no GeneratedComponentHolder: nothing to inject from");
            }
            final AppComponent app = (AppComponent)
                    ((GeneratedComponentHolder) activity.getApplication()).generatedComponent();
            // Injecting copies the application's shared AdsManager into the activity's public
            // field.
            component = mainActivity -> mainActivity.adsManager = app.adsManager;
        }
        return component;
    }

    public ComponentLifecycleHandler getLifecycleHandler() {
        return lifecycleHandler;
    }
}
