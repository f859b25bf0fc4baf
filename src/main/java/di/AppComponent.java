/*
 * Holds the single AdsManager that is shared by every activity injecting from it.
 */
package di;

import android.content.Context;

import ads.AdsManager;

public final class AppComponent {
    public final AdsManager adsManager;

    public AppComponent(final Context context) {
        adsManager = new AdsManager(context);
    }
}
