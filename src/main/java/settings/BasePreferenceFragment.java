package settings;

import android.content.Context;

import androidx.preference.PreferenceFragmentCompat;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
    /** The context, or null once the fragment is detached. */
    protected final Context requireContextOrNull() {
        return getContext();
    }
}
