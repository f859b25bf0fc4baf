/*
 * Small helpers for settings: a confirmation dialog with Cancel, and showing a preference only
 * within an SDK range.
 */
package util;

import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

public final class PreferenceHelper {
    public static AlertDialog.Builder confirmationDialog(final Context context, final int message) {
        return new AlertDialog.Builder(context).setMessage(message)
                .setNegativeButton(android.R.string.cancel, null);
    }

    /** Shows the preference while the SDK is in [minSdk, maxSdk]; defaults' bits 1, 2 drop them. */
    public static void setRange(final Preference preference, final int minSdk, final int maxSdk,
                                final int defaults, final Object unused) {
        // For example, a range of 26 to 30 on SDK 33 hides the preference, unless defaults has bit
        // 2 set, which lifts the upper bound.
        preference.setVisible(((defaults & 1) != 0 || Build.VERSION.SDK_INT >= minSdk)
                && ((defaults & 2) != 0 || Build.VERSION.SDK_INT <= maxSdk));
    }
}
