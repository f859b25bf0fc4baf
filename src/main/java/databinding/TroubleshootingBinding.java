/*
 * Inflates the troubleshooting layout and looks up its three buttons once, so callers reach them
 * as fields and set the root as content.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.niksatyr.volumecontroller.R;

public final class TroubleshootingBinding {
    private final View root;

    public final Button manufacturerSettingsButton;

    public final Button contactDeveloperButton;

    public final Button appInfoButton;

    private TroubleshootingBinding(final View root) {
        this.root = root;
        manufacturerSettingsButton = root.findViewById(R.id.manufacturer_settings_button);
        contactDeveloperButton = root.findViewById(R.id.contact_developer_button);
        appInfoButton = root.findViewById(R.id.app_info_button);
    }

    public static TroubleshootingBinding inflate(final LayoutInflater inflater) {
        // No parent is given, so the layout params on the layout's root are not applied until the
        // caller attaches it.
        return new TroubleshootingBinding(inflater.inflate(R.layout.troubleshooting, null, false));
    }

    public View getRoot() {
        return root;
    }
}
