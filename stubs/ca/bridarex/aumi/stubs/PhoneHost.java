package ca.bridarex.aumi.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import ca.bridarex.aumi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone: Robolectric hosts the app as a phone would. The application from the
 * manifest starts, the launcher's activity is launched as Android launches it, then the steps of
 * -Dsteps run one by one (comma separated: light, scan, tap NAME, swipe NAME, delete NAME) and the
 * screen is printed after each. "light" switches the stand-in Aumi light on.
 */
@RunWith(RobolectricTestRunner.class)
// The phone's screen, at which the window lays itself out and is printed.
@Config(qualifiers = "w1080dp-h1920dp")
public class PhoneHost {

    private Activity _activity;
    private int _toasts = 0;

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        _activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        _show("start", 0);

        for (String step : System.getProperty("steps", "").split(",")) {
            step = step.trim();
            String name = step.contains(" ") ? step.substring(step.indexOf(' ') + 1) : "";
            if (step.equals("light")) {
                StandInAumiLight.switchOn("AA:BB:CC:DD:EE:01", "Aumi-Kitchen");
                _show(step, 0);
            } else if (step.equals("scan")) {
                _activity.findViewById(R.id.scan_devices_btn).performClick();
                _show(step, 6);
            } else if (step.startsWith("tap ")) {
                _row(name).performClick();
                _show(step, 4);
            } else if (step.startsWith("swipe ")) {
                View row = _row(name);
                long now = SystemClock.uptimeMillis();
                row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 900, 50, 0));
                row.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 500, 50, 0));
                row.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 50, 0));
                _show(step, 0);
            } else if (step.startsWith("delete ")) {
                _row(name).findViewById(R.id.deletebutton).performClick();
                _show(step, 1);
            }
        }
    }

    private View _row(String name) {
        ExpandableListView list = _activity.findViewById(R.id.aumi_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.aumi_text);
            if (text != null && name.equals(text.getText().toString())) return list.getChildAt(i);
        }
        throw new IllegalArgumentException("No row shows " + name);
    }

    /** Lets the app run for the given seconds, then prints what the screen shows. */
    private void _show(String step, double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        View root = _activity.getWindow().getDecorView();

        StringBuilder screen = new StringBuilder("== " + step + " == " + _activity.getTitle() + "\n");
        _print(root, screen);
        if (ShadowToast.shownToastCount() > _toasts) {
            _toasts = ShadowToast.shownToastCount();
            screen.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        System.out.println(screen);
    }

    private void _print(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Right of its parent is off screen, as a row's delete button is until a left swipe.
        if (view.getParent() instanceof View && view.getLeft() >= ((View) view.getParent()).getWidth()) return;
        if (view instanceof Switch) {
            screen.append(((Switch) view).isChecked() ? "  [switch on]\n" : "  [switch off]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("  ").append(((TextView) view).getText()).append("\n");
        } else if (view instanceof SeekBar) {
            screen.append("  [slider ").append(((SeekBar) view).getProgress()).append("/255]\n");
        } else if (view instanceof ProgressBar) {
            screen.append("  (connecting...)\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                _print(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
