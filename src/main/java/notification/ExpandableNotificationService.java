/*
 * Runs a foreground service whose ongoing notification holds volume-down and volume-up buttons.
 * Each button's PendingIntent restarts this same service with an up or down action. onStartCommand
 * first applies that action to the music stream, then rebuilds the whole notification from the
 * current settings and reposts it, so any start command also refreshes its look. Companion records
 * whether the service is running between onCreate and onDestroy.
 */
package notification;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.niksatyr.volumecontroller.R;

import base.RunningFlag;

/** The notification panel. Each start command rebuilds it from the settings. */
public final class ExpandableNotificationService extends Service {
    public static final RunningFlag Companion = new RunningFlag();

    @Override
    public void onCreate() {
        super.onCreate();
        Companion.running = true;
        // The channel id panel must match the builder's; creating it again on a later onCreate
        // does not duplicate it.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder("panel", NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(getString(R.string.notification_panel)).build());
    }

    @Override
    public void onDestroy() {
        Companion.running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The intent is null when the system restarts the sticky service; in that case the service
        // only rebuilds the notification.
        final String action = intent != null ? intent.getAction() : null;
        if ("up".equals(action) || "down".equals(action)) {
            // Flag 0 changes the volume without showing the system volume UI.
            getSystemService(AudioManager.class).adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    "up".equals(action) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final RemoteViews panel = new RemoteViews(getPackageName(), R.layout.panel);
        panel.setInt(R.id.panel, "setBackgroundColor",
                preferences.getInt("pref_notification_background_color", 0xFF303030));
        // Each button uses its own id as the request code, so the two PendingIntents stay
        // distinct.
        for (final int button : new int[]{R.id.volume_down, R.id.volume_up}) {
            panel.setInt(button, "setColorFilter",
                    preferences.getInt("pref_notification_icons_color", Color.WHITE));
            // A tap starts this service with action up or down, which the top of onStartCommand
            // handles.
            panel.setOnClickPendingIntent(button, PendingIntent.getService(this, button,
                    new Intent(this, getClass()).setAction(button == R.id.volume_up ? "up" : "down"),
                    PendingIntent.FLAG_IMMUTABLE));
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "panel")
                .setSmallIcon(R.drawable.ic_panel)
                .setContentTitle(getString(R.string.notification_panel))
                .setOngoing(true)
                .setPriority(preferences.getBoolean("pref_hide_notification_icon", false)
                        ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_DEFAULT);
        // With the expanded setting, the panel shows only when the notification is expanded;
        // otherwise it is the collapsed content.
        if (preferences.getBoolean("pref_use_expanded_panel", false)) {
            builder.setCustomBigContentView(panel);
        } else {
            builder.setCustomContentView(panel);
        }
        // Reusing id 1 replaces the previous notification instead of adding another one.
        startForeground(1, builder.build());
        return START_STICKY;
    }
}
