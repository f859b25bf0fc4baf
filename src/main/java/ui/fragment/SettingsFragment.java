/*
 * Builds the settings screen from an XML preference resource and wires its entries to actions:
 * opening the store page, privacy policy and feedback email, showing translators, resetting ad
 * consent, and opening the troubleshooting screen. Notification and overlay preferences get change
 * listeners that, while the matching service reports running, send it an intent carrying a fixed
 * action string; the new value is always accepted. Some entries pass through
 * PreferenceHelper.setRange with an Android API level, and some are hidden for certain device
 * makers. onCreatePreferences loads the resource first, because every setup method looks its
 * preferences up by key.
 */
package ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import ads.AdsManager;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;
import com.niksatyr.volumecontroller.R;

import settings.BasePreferenceFragment;

import util.ManufacturerUtils;
import util.PreferenceHelper;

import notification.ExpandableNotificationService;

import overlay.ExpandableOverlayService;

import ui.activity.TroubleshootingActivity;

/**
 * This fragment displays all the preferences available
 */
public final class SettingsFragment extends BasePreferenceFragment {
    /**
     * Public and never assigned in this class; getAdsManager throws while it is still null.
     */
    public AdsManager adsManager;

    /**
     * Opens the app's page on the Play Store.
     */
    private void openPlayStore() {
        final Context context = getContext();

        // Create a URI from the app's ID
        final Uri uri = Uri
                .parse("market://details?id=" +
                        (context != null ? context.getPackageName() : null));

        // Create a new intent with the view action and the URI
        final Intent intent = new Intent(
                Intent.ACTION_VIEW,
                uri
        );

        // Add extra flags to the intent
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        );

        // The market scheme is handled only by a store app; without one, startActivity throws
        // ActivityNotFoundException and the same details page is opened over http by whatever
        // handles web links.
        try {
            // Try to find and launch an activity for the intent
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            // If the Play Store can't be found, we need to open a
            // browser instead
            final Context fallbackContext = getContext();
            startActivity(new Intent(

                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" +
                            (fallbackContext != null ? fallbackContext.getPackageName() : null))
            ));
        }
    }

    private void emailDeveloper() {
        final String subject = String.format(getString(R.string.email_subject), "2.1.7");
        final String mailto = "mailto:feedback@support.example?subject=" + Uri.encode(subject);
        // Same mail flow as the troubleshooting screen: a mailto ACTION_SENDTO that only email
        // apps match, falling back to a plain-text ACTION_SEND with recipient and subject as
        // extras.
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(mailto));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Fall back to any app that can send plain text
            final Intent fallbackIntent = new Intent(Intent.ACTION_SEND);
            fallbackIntent.setType("text/plain");
            fallbackIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{getString(R.string.developer_email)});
            fallbackIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            startActivity(fallbackIntent);
        }
    }

    private void openPrivacyPolicy() {
        // The policy link comes from a string resource.
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.privacy_policy_link)));

        // If no app can view the link, the user gets a short toast instead of a crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(requireContext(),
                    getString(R.string.no_browser_found),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Initializes the rate, privacy, contact, translators, ads and version preferences
     */

    private void setupPreferences() {
        // findPreference returns null for keys absent from the loaded XML, so each entry below is
        // null-checked before use.
        final Preference ratePref = findPreference("pref_rate");
        final Preference privacyPref = findPreference("pref_privacy");
        final Preference contactPref = findPreference("pref_contact_dev");
        final Preference translatorsPref = findPreference("pref_translators");
        final Preference personalizedAdsPref =
                findPreference("pref_personalized_ads");
        final Preference versionPref = findPreference("pref_app_version");

        if (personalizedAdsPref != null) {
            // The reset entry is visible only when the ads manager reports personalized ads
            // enabled; getAdsManager throws IllegalStateException here if adsManager was never
            // set.
            personalizedAdsPref.setVisible(
                    getAdsManager().isPersonalizedAdsEnabled()
            );
        }

        if (personalizedAdsPref != null) {
            personalizedAdsPref.setOnPreferenceClickListener(it -> {
                final Context context = this.requireContext();

                // The click only opens a confirmation dialog; resetAdsConsent runs only from its
                // positive button.
                PreferenceHelper.confirmationDialog(context,
                        R.string.reset_ads_confirmation)

                        .setPositiveButton(
                                R.string.yes,
                                (dialog, which) -> {
                                    getAdsManager().resetAdsConsent();
                                }
                        )

                        .create().show();

                // Returning true marks the click as handled, as in the other listeners below.
                return true;
            });
        }

        if (versionPref != null) {
            // The summary shows a fixed version string, not one read from the installed package.
            versionPref.setSummary("2.1.7");
        }

        if (ratePref != null) {
            ratePref.setOnPreferenceClickListener(it -> {
                openPlayStore();
                return true;
            });
        }

        // Runs after the click listener is attached, so on affected makers the rate entry keeps
        // its listener but is hidden.
        if (ManufacturerUtils.checker.isAffectedManufacturer(
                this.requireContext(),
                        Build.MANUFACTURER)) {
            if (ratePref != null) {
                ratePref.setVisible(false);
            }
        }

        if (privacyPref != null) {
            privacyPref.setOnPreferenceClickListener(it -> {
                openPrivacyPolicy();
                return true;
            });
        }

        if (contactPref != null) {
            contactPref.setOnPreferenceClickListener(it -> {
                emailDeveloper();
                return true;
            });
        }

        if (translatorsPref != null) {
            translatorsPref.setOnPreferenceClickListener(it -> {
                showTranslators();
                return true;
            });
        }
    }

    /**
     * Initializes the preferences that affect the expanded notification panel
     */
    private void setupNotificationPreferences() {
        final SwitchPreference useExpandedNotificationPref =
                findPreference("pref_use_expanded_panel");
        final ColorPreferenceCompat backgroundColorPref =
                findPreference("pref_notification_background_color");
        final ColorPreferenceCompat iconColorPref =
                findPreference("pref_notification_icons_color");
        final SwitchPreference hideNotificationIconPref =
                findPreference("pref_hide_notification_icon");
        final SwitchPreference startOnBootPref =
                findPreference("pref_start_on_boot_notification");
        final Preference troubleshootingPref =
                findPreference("pref_troubleshooting");

        if (startOnBootPref != null) {
            PreferenceHelper.setRange(startOnBootPref,
                    0, Build.VERSION_CODES.R, 1, null);
        }

        // The array holds null for any key missing from the XML; the loop skips those, so one
        // listener is shared by the four entries that exist.
        for (final var preference : new Preference[]{
                useExpandedNotificationPref,
                backgroundColorPref,
                iconColorPref,
                hideNotificationIconPref
        }) {
            if (preference != null) {
                preference.setOnPreferenceChangeListener(
                        (unused, newValue) -> {
                            // The intent goes out only while the service reports running, so
                            // changing these settings does not launch the service when it is off.
                            if (ExpandableNotificationService.Companion.isRunning()) {
                                final Intent notificationServiceIntent = new Intent(
                                        getContext(),
                                        ExpandableNotificationService.class
                                );

                                notificationServiceIntent.setAction("xM");

                                final Context context = getContext();
                                // A null context, as after the fragment is detached, skips the
                                // send.
                                if (context != null) {
                                    context.startService(notificationServiceIntent);
                                }
                            }

                            // Always accepts the change, so the new value is saved whether or not
                            // the service was notified.
                            return true;
                        });
            }
        }

        // Both color entries pass API level O in the second argument position, while the switches
        // pass their level in the third.
        if (backgroundColorPref != null) {
            PreferenceHelper.setRange(backgroundColorPref,
                    Build.VERSION_CODES.O, 0, 2, null);
        }
        if (iconColorPref != null) {
            PreferenceHelper.setRange(iconColorPref,
                    Build.VERSION_CODES.O, 0, 2, null);
        }
        if (hideNotificationIconPref != null) {
            PreferenceHelper.setRange(hideNotificationIconPref,
                    0, Build.VERSION_CODES.N_MR1, 1, null);
        }

        // Compared ignoring case, so any capitalisation of that maker name hides the notification
        // background color picker.
        if (Build.MANUFACTURER.equalsIgnoreCase(
                "xiaomi")) {
            if (backgroundColorPref != null) {
                backgroundColorPref.setVisible(false);
            }
        }

        if (troubleshootingPref != null) {
            troubleshootingPref.setOnPreferenceClickListener(it -> {
                // requireContext throws if the fragment is detached when the click arrives.
                startActivity(new Intent(this.requireContext(),
                        TroubleshootingActivity.class));
                return true;
            });
        }
    }

    /**
     * Initializes the preferences that affect the expanded overlay panel
     */
    private void setupOverlayPreferences() {
        final ListPreference orientationPreference =
                findPreference("pref_overlay_orientation");
        final ListPreference overlaySizePreference =
                findPreference("pref_overlay_size");
        final ListPreference sensitivityPreference =
                findPreference("pref_overlay_sensitivity");
        final ColorPreferenceCompat backgroundColorPref =
                findPreference("pref_overlay_color");
        final ColorPreferenceCompat iconColorPref =
                findPreference("pref_overlay_icons_color");
        final ListPreference controlledStreamPref =
                findPreference("pref_overlay_controlled_stream");
        final SwitchPreference autoCollapsePref =
                findPreference("pref_auto_collapse_overlay");
        final ListPreference collapseTimeoutPref =
                findPreference("pref_overlay_timeout");
        final SwitchPreference showVolumeToastPref =
                findPreference("pref_show_volume_toast");
        final SwitchPreference startOverlayOnBootPref =
                findPreference("pref_start_on_boot_overlay");

        if (startOverlayOnBootPref != null) {
            PreferenceHelper.setRange(startOverlayOnBootPref,
                    0,
                            Build.VERSION_CODES.N_MR1,
                    1,
                    null);
        }

        // Same pattern as the notification entries for nine overlay preferences, notifying the
        // overlay service instead; the start-on-boot switch is left out, so changing it notifies
        // nothing.
        for (final var preference : new Preference[]{
                overlaySizePreference,
                backgroundColorPref,
                iconColorPref,
                autoCollapsePref,
                collapseTimeoutPref,
                orientationPreference,
                sensitivityPreference,
                showVolumeToastPref,
                controlledStreamPref
        }) {
            if (preference != null) {
                preference.setOnPreferenceChangeListener((unused, newValue) -> {
                    if (ExpandableOverlayService.Companion.isRunning()) {
                        final Intent overlayServiceIntent = new Intent(
                                getContext(),
                                ExpandableOverlayService.class
                        );

                        overlayServiceIntent.setAction("ql");

                        final Context context = getContext();
                        if (context != null) {
                            context.startService(overlayServiceIntent);
                        }
                    }

                    return true;
                });
            }
        }
    }

    /**
     * Displays a dialog with the list of translators
     */
    private void showTranslators() {
        // The positive button uses the static dismissDialog method as its click listener, so it
        // only closes the dialog.
        new AlertDialog.Builder(this.requireContext())
                .setTitle(R.string.translators)
                .setMessage(R.string.translators_list)
                .setPositiveButton(android.R.string.ok, SettingsFragment::dismissDialog)

                .show();
    }

    private static void dismissDialog(final DialogInterface dialog, final int i) {
        dialog.dismiss();
    }

    public final
    AdsManager getAdsManager() {
        // Reads the field once into a local, so the null check and the return see the same value.
        final AdsManager adsManager =
                this.adsManager;

        if (adsManager != null) {
            return adsManager;
        }

        throw new IllegalStateException("adsManager has not been initialized");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This must run before the setup calls.
        addPreferencesFromResource(R.xml.preferences);

        // Get the preferences for showing notifications in statusbar panel
        setupNotificationPreferences();

        setupOverlayPreferences();

        // Runs last: if the personalized-ads entry exists and adsManager is unset, its
        // getAdsManager call throws, and by then the notification and overlay entries are already
        // wired.
        setupPreferences();
    }
}
