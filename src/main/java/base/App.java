/*
 * Creates the app-level component once in onCreate, before any activity starts, and hands it out
 * through generatedComponent; ComponentManager casts that result to AppComponent.
 */
package base;

import android.app.Application;

import components.GeneratedComponentHolder;

import di.AppComponent;

/** Holds the app-level component that activities inject from. */
public final class App extends Application implements GeneratedComponentHolder {
    private AppComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        component = new AppComponent(this);
    }

    @Override
    public Object generatedComponent() {
        return component;
    }
}
