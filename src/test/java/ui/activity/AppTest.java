/*
 * Robolectric tests that drive the real main and troubleshooting activities, the settings fragment
 * and both panel services. Helpers click preferences, dialog buttons and troubleshooting buttons,
 * then read what the shadow application recorded as started activities and services. handledOnly
 * and checkActivities make unresolvable intents fail, which lets tests force the fallback paths.
 * Each test gets a freshly set-up MainActivity from the field initializer.
 */
package ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.preference.*;
import com.niksatyr.volumecontroller.R;
import java.time.Duration;
import notification.ExpandableNotificationService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import overlay.ExpandableOverlayService;
import ui.fragment.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String MAIL = "mailto:feedback@support.example?subject=Volume Controller 2.1.7";
    /**
     * Shadow of the application; it queues every started activity and service for the helpers
     * below.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * setup runs create, start and resume, so each test begins with a resumed activity and the
     * panels it started.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    private TroubleshootingActivity help;

    private TroubleshootingActivity help() {
        // Clears earlier started activities, so a later click reads only what the new screen
        // starts.
        app.clearNextStartedActivities();
        return help = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
    }

    private <T extends Preference> T preference(String key) {
        return ((SettingsFragment) main.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(key);
    }

    private Intent click(String key) {
        // Both queues are cleared, so the result and nextService reflect only this click.
        app.clearStartedServices();
        app.clearNextStartedActivities();
        preference(key).performClick();
        // Runs the work the click posted to the main looper before reading the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the click started no activity.
        return app.getNextStartedActivity();
    }

    private Intent click(int button) {
        help.findViewById(button).performClick();
        return app.getNextStartedActivity();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextService() {
        Intent intent = app.getNextStartedService();
        // Pops the next started service's class name, or returns null once the queue is empty.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private void handledOnly(Intent intent) {
        shadowOf(main.get().getPackageManager()).addResolveInfoForIntent(intent, new ResolveInfo());
        // With checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so only the registered intent can start.
        app.checkActivities(true);
    }

    private LinearLayout overlay() {
        // Finds the panel among the window manager's views by its id; returns null after the
        // overlay service removes it.
        return (LinearLayout) Shadow.<ShadowWindowManagerImpl>extract(main.get().getSystemService(WindowManager.class))
                .getViews().stream().filter(view -> view.getId() == R.id.panel).findFirst().orElse(null);
    }

    private <T extends Service> ServiceController<T> run(Class<T> panel) {
        // Creates the service and delivers one start command with no intent and start id 1.
        return Robolectric.buildService(panel).create().startCommand(0, 1);
    }

    @Test
    public void launchInjectsAndShowsSettingsAlsoAfterRecreation() {
        var handler = main.get().getComponentManager().getLifecycleHandler();
        assertNotNull(main.get().adsManager);
        // Not ready means a lifecycle is registered on the launched activity.
        assertFalse(handler.isReady());
        main.recreate();
        // Recreation unregisters the old activity's handler, while the new activity registers its
        // own.
        assertTrue(handler.isReady());
        // The restored settings fragment is still shown, and its ads preference is visible while
        // consent is unchanged.
        assertTrue(preference("pref_personalized_ads").isVisible());
        assertFalse(main.get().getComponentManager().getLifecycleHandler().isReady());
    }

    @Test
    public void launchStartsPanelsAndBootStartsThoseChosen() {
        assertEquals(ExpandableNotificationService.class.getName(), nextService());
        // Granting overlay permission and recreating starts the notification panel again, which
        // the next line discards, and then the overlay.
        ShadowSettings.setCanDrawOverlays(true);
        main.recreate();
        nextService();
        assertEquals(ExpandableOverlayService.class.getName(), nextService());

        // Turns the overlay boot setting on; the notification setting stays off, so only the
        // overlay starts on boot and the queue is then empty.
        click("pref_start_on_boot_overlay");
        main.get().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ExpandableOverlayService.class.getName(), nextService());
        assertNull(nextService());
    }

    @Test
    public void versionShows() {
        assertEquals("2.1.7", preference("pref_app_version").getSummary());
    }

    @Test
    public void rateOpensStoreOrElseWebPage() {
        // The first choice is the market URI; once checking allows only the web intent, the click
        // falls back to it.
        assertEquals("market://details?id=com.niksatyr.volumecontroller", click("pref_rate").getDataString());
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.niksatyr.volumecontroller"));
        handledOnly(web);
        assertEquals(web.getData(), click("pref_rate").getData());
    }

    @Test
    public void privacyPolicyOpensLinkOrElseSaysNoBrowser() {
        assertEquals("https://support.example/privacy", click("pref_privacy").getDataString());
        // When no browser can resolve the link, nothing starts and a toast explains why.
        app.checkActivities(true);
        assertNull(click("pref_privacy"));
        assertEquals("No browser found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactMailsOrElseSendsText() {
        assertEquals(MAIL, Uri.decode(click("pref_contact_dev").getDataString()));
        // When only a plain-text send resolves, contacting falls back to ACTION_SEND with the
        // recipient in the extra.
        handledOnly(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        Intent text = click("pref_contact_dev");
        assertEquals("feedback@support.example", text.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void translatorsDialogClosesOnOk() {
        click("pref_translators");
        var dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.translators_list),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button dismisses the translators dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void personalizedAdsResetOnlyOnYes() {
        click("pref_personalized_ads");
        // Cancel leaves consent on; confirming resets it, and the recreated screen then hides the
        // preference.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.get().adsManager.isPersonalizedAdsEnabled());
        click("pref_personalized_ads");
        press(DialogInterface.BUTTON_POSITIVE);
        main.recreate();
        assertFalse(preference("pref_personalized_ads").isVisible());
    }

    @Test
    public void notificationSettingRebuildsOnlyRunningPanel() {
        assertTrue(preference("pref_notification_icons_color").isVisible());
        assertFalse(preference("pref_hide_notification_icon").isVisible());
        // Clicking it while no panel runs starts no service, but the stored value still turns on,
        // which the PRIORITY_MIN check below relies on.
        click("pref_hide_notification_icon");
        assertNull(nextService());
        var panel = run(ExpandableNotificationService.class);
        click("pref_use_expanded_panel");
        // With the panel running, changing a setting starts the service with a signal intent,
        // which the test then delivers by hand.
        var signal = app.getNextStartedService();
        assertEquals("xM", signal.getAction());
        panel.withIntent(signal).startCommand(0, 2);
        var notification = shadowOf(panel.get()).getLastForegroundNotification();
        // The expanded setting puts the panel in the big content view, and the earlier hide-icon
        // click gives minimum priority.
        assertNotNull(notification.bigContentView);
        assertEquals(NotificationCompat.PRIORITY_MIN, notification.priority);
        panel.destroy();
    }

    @Test
    public void troubleshootingOpens() {
        assertEquals(TroubleshootingActivity.class.getName(),
                click("pref_troubleshooting").getComponent().getClassName());
    }

    @Test
    public void overlaySettingUpdatesOnlyRunningPanel() {
        ListPreference orientation = preference("pref_overlay_orientation");
        app.clearStartedServices();
        // While no overlay runs, the change starts no service.
        orientation.callChangeListener("1");
        assertNull(nextService());
        var panel = run(ExpandableOverlayService.class);
        // callChangeListener alone does not store the value, so setValue first persists 1 for the
        // panel to read when it rebuilds.
        orientation.setValue("1");
        assertTrue(orientation.callChangeListener("1"));
        var signal = app.getNextStartedService();
        assertEquals("ql", signal.getAction());
        panel.withIntent(signal).startCommand(0, 2);
        assertEquals(LinearLayout.VERTICAL, overlay().getOrientation());
        panel.destroy();
    }

    @Test
    public void manufacturerSettingsOnlyOnAffectedManufacturers() {
        // The default test manufacturer is not listed, so the button is hidden.
        assertEquals(View.GONE, help().findViewById(R.id.manufacturer_settings_button).getVisibility());

        var autostart = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // The screen must resolve and the manufacturer must match, ignoring case, before the
        // button shows and opens that screen.
        shadowOf(main.get().getPackageManager()).addActivityIfNotPresent(autostart);
        ShadowBuild.setManufacturer("Xiaomi");
        main.recreate();
        // The test also expects these preferences to be hidden for an affected manufacturer.
        assertFalse(preference("pref_rate").isVisible());
        assertFalse(preference("pref_notification_background_color").isVisible());
        help();
        assertEquals(autostart, click(R.id.manufacturer_settings_button).getComponent());
    }

    @Test
    public void troubleshootingContactsDeveloper() {
        help();
        assertEquals(MAIL, Uri.decode(click(R.id.contact_developer_button).getDataString()));
    }

    @Test
    public void appInfoOpensDetails() {
        help();
        Intent intent = click(R.id.app_info_button);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.niksatyr.volumecontroller", intent.getDataString());
    }

    @Test
    public void upAndBackCloseTroubleshooting() {
        // Both up navigation and back finish the screen; help() builds a fresh screen for each.
        assertTrue(help().onSupportNavigateUp() && help.isFinishing());
        help().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void notificationPanelButtonsChangeMusicVolume() {
        var panel = run(ExpandableNotificationService.class);
        var notification = shadowOf(panel.get()).getLastForegroundNotification();
        // The panel notification is ongoing, so the user cannot swipe it away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        var audio = panel.get().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        app.clearStartedServices();
        // Inflates the RemoteViews to click the real button; its PendingIntent queues a start with
        // action up.
        notification.contentView.apply(main.get(), null).findViewById(R.id.volume_up).performClick();
        // Delivering that intent raises the music volume by one step, from 5 to 6.
        panel.withIntent(app.getNextStartedService()).startCommand(0, 2);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        panel.destroy();
    }

    @Test
    public void overlayButtonsAndSwipesChangeChosenStreamAndPanelFolds() {
        // Sets the stream setting to 4 and turns auto-collapse on; the test then expects the alarm
        // volume to move.
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit()
                .putString("pref_overlay_controlled_stream", "4").putBoolean("pref_auto_collapse_overlay", true).commit();
        var panel = run(ExpandableOverlayService.class);
        var audio = panel.get().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        var overlay = overlay();
        var up = overlay.findViewById(R.id.volume_up);
        up.performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // The default sensitivity of 20 dp, in pixels; moving left by 2.5 steps truncates to 2
        // steps down, taking the volume from 4 to 2.
        float step = 20 * overlay.getResources().getDisplayMetrics().density;
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 0, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 - 2.5f * step, 0, 0));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // The default 5000 ms collapse timer fires and hides the buttons; tapping the handle
        // unfolds the panel again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(View.GONE, up.getVisibility());
        overlay.findViewById(R.id.handle).performClick();
        assertEquals(View.VISIBLE, up.getVisibility());
        panel.destroy();
        // onDestroy removed the panel from the window manager.
        assertNull(overlay());
    }
}
