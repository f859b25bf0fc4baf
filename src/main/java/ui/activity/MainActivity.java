/*
 * Hands the injected AdsManager to every SettingsFragment as it attaches, and adds that fragment
 * only on a fresh start. It asks for notification permission on Android 13 and later, and starts
 * the panels on each creation.
 */
package ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import ads.AdsManager;

import notification.ExpandableNotificationService;

import overlay.ExpandableOverlayService;

import ui.fragment.SettingsFragment;

/** Shows the settings and starts the panels. */
public final class MainActivity extends InjectingActivity {
    public AdsManager adsManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // A fragment restored on recreation attaches within super.onCreate.
        getSupportFragmentManager().addFragmentOnAttachListener((manager, fragment) -> {
            // adsManager is read when a fragment attaches, not when this listener is added.
            if (fragment instanceof SettingsFragment) {
                ((SettingsFragment) fragment).adsManager = adsManager;
            }
        });
        super.onCreate(savedInstanceState);

        // On recreation the restored fragment is reused; adding another would stack two settings
        // screens.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        ContextCompat.startForegroundService(this,
                new Intent(this, ExpandableNotificationService.class));
        // The overlay window needs the draw-over-apps permission, so that panel starts only once
        // the permission is granted.
        if (Settings.canDrawOverlays(this)) {
            startService(new Intent(this, ExpandableOverlayService.class));
        }
    }
}
