/*
 * Keeps a volume panel floating over other apps, in a window added in onCreate and removed in
 * onDestroy. Start commands restyle the panel from the settings and unfold it. Button clicks and
 * horizontal or vertical swipes change a chosen stream's volume. Every change unfolds the panel
 * and restarts an optional timer that folds it back to just its handle. The handler, the collapse
 * runnable and swipeStart are shared by these callbacks, which all run on the main thread.
 */
package overlay;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.niksatyr.volumecontroller.R;

import base.RunningFlag;

/** The overlay panel. Each start command updates it from the settings. */
public final class ExpandableOverlayService extends Service {
    public static final RunningFlag Companion = new RunningFlag();

    /**
     * The handler uses the main looper, so the collapse runs on the thread that owns the panel
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable collapse = () -> fold(true);

    private SharedPreferences preferences;

    private LinearLayout panel;

    /**
     * Position on the swipe's signed axis from which the next whole step is measured.
     */
    private float swipeStart;

    @Override
    public void onCreate() {
        super.onCreate();
        Companion.running = true;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        panel = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.panel, null);
        panel.findViewById(R.id.volume_down).setOnClickListener(v -> adjust(-1));
        panel.findViewById(R.id.volume_up).setOnClickListener(v -> adjust(1));
        panel.findViewById(R.id.handle).setOnClickListener(v -> fold(false));
        // The panel and both buttons respond to swipes; the touch listener returns false, so
        // clicks still fire.
        for (final View view : new View[]{panel, panel.getChildAt(0), panel.getChildAt(1)}) {
            view.setOnTouchListener(this::swipe);
        }
        // Uses TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before it;
        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        getSystemService(WindowManager.class).addView(panel, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // 0 gives a horizontal panel and 1 a vertical one, matching the LinearLayout constants.
        panel.setOrientation(number("pref_overlay_orientation", "0"));
        panel.setBackgroundColor(preferences.getInt("pref_overlay_color", 0xFF303030));
        // The size is set in dp and converted to pixels; for example, 48 at density 2 gives 96.
        final int size = (int) dp(number("pref_overlay_size", "48"));
        for (int i = 0; i < 2; i++) {
            final ImageView button = (ImageView) panel.getChildAt(i);
            button.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            button.setColorFilter(preferences.getInt("pref_overlay_icons_color", Color.WHITE));
        }
        fold(false);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Companion.running = false;
        handler.removeCallbacks(collapse);
        getSystemService(WindowManager.class).removeView(panel);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Settings store these values as strings; a non-numeric value throws NumberFormatException.
     */
    private int number(final String key, final String defaultValue) {
        return Integer.parseInt(preferences.getString(key, defaultValue));
    }

    private float dp(final int value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void fold(final boolean folded) {
        // The children are the two buttons, then the handle.
        for (int i = 0; i < 3; i++) {
            // Folding hides the two buttons and shows the handle; unfolding does the opposite.
            panel.getChildAt(i).setVisibility(folded == (i < 2) ? View.GONE : View.VISIBLE);
        }
        // Removing the callback first keeps at most one collapse pending, so each unfold restarts
        // the timer.
        handler.removeCallbacks(collapse);
        if (!folded && preferences.getBoolean("pref_auto_collapse_overlay", false)) {
            handler.postDelayed(collapse, number("pref_overlay_timeout", "5000"));
        }
    }

    private void adjust(final int steps) {
        // Makes one adjust call per step, reading the stream and the volume-UI setting again each
        // time.
        for (int i = 0; i < Math.abs(steps); i++) {
            getSystemService(AudioManager.class).adjustStreamVolume(
                    number("pref_overlay_controlled_stream", "3"),
                    steps > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    preferences.getBoolean("pref_show_volume_toast", true) ? AudioManager.FLAG_SHOW_UI : 0);
        }
        // Any volume change unfolds the panel and restarts its collapse timer.
        fold(false);
    }

    // Each sensitivity's length swiped right, or up on a vertical panel, is a step up.
    private boolean swipe(final View view, final MotionEvent event) {
        // Raw Y is negated so that moving up increases the position on a vertical panel.
        final float position = panel.getOrientation() == LinearLayout.VERTICAL
                ? -event.getRawY() : event.getRawX();
        final float step = dp(number("pref_overlay_sensitivity", "20"));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            swipeStart = position;
        }
        // Truncates toward zero. With a 20 px step, moving from 100 to 50 gives -2.5, so -2 steps:
        // swipeStart moves to 60 and the remaining 10 px carry over.
        final int steps = (int) ((position - swipeStart) / step);
        if (event.getAction() == MotionEvent.ACTION_MOVE && steps != 0) {
            swipeStart += steps * step;
            adjust(steps);
        }
        return false;
    }
}
