/*
 * Walks the base contexts of ContextWrappers down to an Activity.
 */
package components;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public final class ActivityUnwrapper {
    /**
     * The Activity behind the context, through any ContextWrappers.
     */
    public static Activity unwrap(Context context) {
        // Stops at an Activity or at a non-wrapper; a null context returns null, and any other
        // non-Activity fails the cast with ClassCastException.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
