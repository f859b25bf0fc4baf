/*
 * Stores the consent in a private preferences file named ads, under one boolean key that reads as
 * true by default; resetAdsConsent is the only writer, and it stores false.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the ad service, which is not part of this program: it only keeps the user's
 * consent to personalized ads on the device, until it is reset.
 */
public final class AdsManager {
    private final SharedPreferences preferences;

    public AdsManager(final Context context) {
        preferences = context.getSharedPreferences("ads", Context.MODE_PRIVATE);
    }

    public boolean isPersonalizedAdsEnabled() {
        return preferences.getBoolean("personalized_ads", true);
    }

    public void resetAdsConsent() {
        // apply writes to disk in the background, but reads through these preferences return false
        // at once.
        preferences.edit().putBoolean("personalized_ads", false).apply();
    }
}
