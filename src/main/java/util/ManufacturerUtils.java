/*
 * Maps a manufacturer name to its autostart settings screen and opens that screen when it is
 * installed; checker is a shared instance.
 */
package util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;
import java.util.Map;

public final class ManufacturerUtils {
    public static final ManufacturerUtils checker = new ManufacturerUtils();

    /** Manufacturers known to stop apps in the background, and their autostart screen. */
    private static final Map<String, String> SCREENS = Map.of(
            "xiaomi", "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
            "huawei", "com.huawei.systemmanager/.optimize.process.ProtectActivity",
            "oppo", "com.coloros.safecenter/.permission.startup.StartupAppListActivity");

    /** The screen, or null when the manufacturer is unaffected or it is missing. */
    private Intent screen(final Context context, final String manufacturer) {
        // The name is lowercased with Locale.ROOT, so a capitalized name matches its key whatever
        // the device locale is; unknown names give no component.
        final Intent intent = new Intent().setComponent(ComponentName.unflattenFromString(
                SCREENS.getOrDefault(manufacturer.toLowerCase(Locale.ROOT), "")));
        // Both checks are needed: unlisted manufacturers have no component, and resolveActivity
        // returns null when the screen is not on the device.
        return intent.getComponent() != null && intent.resolveActivity(context.getPackageManager()) != null
                ? intent : null;
    }

    public boolean isAffectedManufacturer(final Context context, final String manufacturer) {
        return screen(context, manufacturer) != null;
    }

    public void openManufacturerSettings(final Context context, final String manufacturer) {
        final Intent intent = screen(context, manufacturer);
        // Does nothing on an unaffected device, which avoids ActivityNotFoundException.
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
