/*
 * Empty base for preference screens, built on PreferenceFragmentCompat.
 */
package settings;

import androidx.preference.PreferenceFragmentCompat;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
}
