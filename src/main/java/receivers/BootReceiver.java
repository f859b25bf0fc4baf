/*
 * On any broadcast it receives, starts each panel whose start-on-boot setting is on; both settings
 * default to off.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import notification.ExpandableNotificationService;

import overlay.ExpandableOverlayService;

/**
 * Starts the panels whose start-on-boot setting is on.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("pref_start_on_boot_notification", false)) {
            // The notification panel is started with startForegroundService, and its
            // onStartCommand then calls startForeground; the overlay uses plain startService.
            ContextCompat.startForegroundService(context,
                    new Intent(context, ExpandableNotificationService.class));
        }
        if (preferences.getBoolean("pref_start_on_boot_overlay", false)) {
            context.startService(new Intent(context, ExpandableOverlayService.class));
        }
    }
}
