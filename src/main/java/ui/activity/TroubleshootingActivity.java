/*
 * Shows a help screen with buttons that open the device maker's own settings page, compose a
 * feedback email, or open the system details page for this app. The maker button is shown only
 * when ManufacturerUtils reports the device maker as affected.
 */
package ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import databinding.TroubleshootingBinding;

import com.niksatyr.volumecontroller.R;

import util.ManufacturerUtils;

import base.BaseActivity;

/**
 * This activity is a little help guide to aid users in getting the app working correctly on their
 * devices.
 */

public final class TroubleshootingActivity extends BaseActivity {
    private TroubleshootingBinding binding;

    @Override
    public boolean onSupportNavigateUp() {
        finish();

        // Returning true tells the framework the up navigation was handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = TroubleshootingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        final var actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // GONE rather than INVISIBLE, so the button takes no space on unaffected devices.
        binding.manufacturerSettingsButton
                .setVisibility(
                        ManufacturerUtils.checker.isAffectedManufacturer(this,
                                android.os.Build.MANUFACTURER) ?
                                View.VISIBLE :
                                View.GONE);

        binding.manufacturerSettingsButton.setOnClickListener(v -> ManufacturerUtils.checker.openManufacturerSettings(this, android.os.Build.MANUFACTURER));

        binding.contactDeveloperButton.setOnClickListener(v -> {
            // The email_subject template receives a fixed version string as its format argument.
            final String subject = String.format(getString(R.string.email_subject), "2.1.7");

            // Uri.encode escapes spaces and symbols so the whole subject stays one query value in
            // the mailto URI.
            final String mailto = "mailto:feedback@support.example?subject=" + Uri.encode(subject);

            final Intent intent = new Intent(Intent.ACTION_SENDTO);

            intent.setData(Uri.parse(mailto));

            // A mailto ACTION_SENDTO intent matches only email apps; if none is installed
            // startActivity throws, and the catch offers any plain-text sender, passing recipient
            // and subject as extras.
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
        });

        binding.appInfoButton.setOnClickListener(v -> {
            final Intent intent = new Intent();

            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

            // Builds a package URI naming this app, which tells the details settings screen which
            // app to show.
            final Uri uri = Uri.fromParts("package", getPackageName(), null);

            intent.setData(uri);

            startActivity(intent);
        });
    }
}
