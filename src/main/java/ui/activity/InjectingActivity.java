/*
 * Lazily creates one component manager per activity and uses its generated component to inject the
 * activity's members once a context becomes available, through a listener added in the
 * constructor. In onCreate, when the application is itself a component holder, it takes a
 * lifecycle handler from the same manager and registers it with the activity lifecycle if the
 * handler reports ready. onDestroy unregisters any handler obtained that way.
 */
package ui.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;

import di.ActivityComponent;

import base.BaseActivity;

import managers.ComponentLifecycleHandler;
import managers.ComponentManager;

import components.ActivityUnwrapper;
import components.GeneratedComponentHolder;

/**
 * Activity that injects its members through the generated component.
 */

public abstract class InjectingActivity extends BaseActivity implements GeneratedComponentHolder {
    /**
     * Built on first use by getComponentManager; volatile so the unlocked null check sees a fully
     * built instance.
     */
    private volatile ComponentManager componentManager;

    private final
    Object componentLock;

    /**
     * Lets injectActivity run the injection at most once per instance, even if the context
     * listener fires again.
     */
    private boolean injected;

    private ComponentLifecycleHandler lifecycleHandler;

    InjectingActivity() {
        this.componentLock = new Object();
        this.injected = false;
        // Added in the constructor so injection is queued before any lifecycle callback can run.
        registerContextListener();
    }

    private void registerContextListener() {
        addOnContextAvailableListener(
                new OnContextAvailableListener() {
                    @Override
                    public void onContextAvailable(final Context context) {
                        injectActivity();
                    }
                }
        );
    }

    /**
     * Sets up dependencies for lifecycle handlers.
     */
    private void setUpComponent() {
        if (this.getApplication() instanceof GeneratedComponentHolder) {
            lifecycleHandler = getComponentManager().getLifecycleHandler();

            if (lifecycleHandler.isReady()) {
                lifecycleHandler.register(this.getLifecycle());
            }
        }
    }

    @Override
    public final Object generatedComponent() {
        return this.getComponentManager().generatedComponent();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpComponent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when the application is not a component holder, so there is nothing to unregister.
        if (lifecycleHandler != null) {
            lifecycleHandler.unregister();
        }
    }

    /**
     * Double-checked locking: the second null check inside the lock keeps two threads from each
     * creating a manager.
     */
    public final ComponentManager getComponentManager() {
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    protected ComponentManager createComponentManager() {
        return new ComponentManager(this);
    }

    protected void injectActivity() {
        if (!injected) {
            injected = true;

            ((ActivityComponent)generatedComponent())
                    .inject((MainActivity) ActivityUnwrapper.unwrap(this));
        }
    }
}
