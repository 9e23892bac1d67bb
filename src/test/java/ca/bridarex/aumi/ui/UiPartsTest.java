/*
 * Exercises three pieces of the interface: the colour wheel screen setting a connected light's
 * colour by touch, a left swipe on a list row that opens a delete button and then forgets the
 * light, and the analytics log written when MainActivity resumes. Each test starts the managers
 * anew, and touches are sent as single MotionEvents to views that are measured and laid out by
 * hand.
 */
package ca.bridarex.aumi.ui;

import static ca.bridarex.aumi.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.bridarex.aumi.R;
import ca.bridarex.aumi.sdk.CentralDeviceManager;
import ca.bridarex.aumi.sdk.Device;
import ca.bridarex.aumi.sdk.aumi.AumiService;
import ca.bridarex.aumi.sdk.aumi.Color;
import ca.bridarex.aumi.sdk.aumi.Rgbi;
import ca.bridarex.aumi.ui.activity.ColorWheelActivity;
import ca.bridarex.aumi.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UiPartsTest {

    @Before
    public void newProcess() throws Exception {
        restartProcess();
    }

    /**
     * Builds a one-point event whose down time and event time are both now, with no meta state,
     * dispatches it through the view's touch handling and then recycles it.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void touchOnWheelSetsLightColourKeepingIntensity() throws Exception {
        MainActivity main = startMain();
        Device device = scanAndConnect(main, "SIM-1234-1234");
        AumiService aumi = (AumiService) device.getService("AumiService");
        // The intensity of 100 is set here so the later checks can show that a touch on the wheel
        // keeps it.
        aumi.setRgbi(new Rgbi(new Color(), 100));

        main.findViewById(R.id.color).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The colour button only records an intent, so the wheel screen is built from that intent
        // by hand.
        ColorWheelActivity activity = Robolectric.buildActivity(ColorWheelActivity.class, intent).setup().get();
        View wheel = activity.findViewById(R.id.colorPicker);
        // At 400 by 400 the wheel's centre is at (200, 200), and x 399 is at its right edge.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 400, 400);

        touch(wheel, MotionEvent.ACTION_DOWN, 200, 200);
        // A touch at the centre gives white, since the centre has no saturation.
        assertEquals(new Color(255, 255, 255), aumi.getRgbi().getColor());
        // Past the wheel's edge at 3 o'clock: clamped to full saturation of hue 0.
        touch(wheel, MotionEvent.ACTION_MOVE, 399, 200);
        assertEquals(new Rgbi(new Color(255, 0, 0), 100), aumi.getRgbi());
    }

    @Test
    public void leftSwipeThenDeleteForgetsLight() throws Exception {
        MainActivity main = startMain();
        // The connected light only serves the end of the test; the row worked on belongs to
        // SIM-1234-1234, which stays disconnected.
        scanAndConnect(main, "SIM-5678-5678");
        Device device = deviceNamed("SIM-1234-1234");
        // Back to the window's own layout (findRow's differs), which the swipe's relayout keeps.
        ExpandableListView list = main.findViewById(R.id.aumi_list);
        list.requestLayout();
        // With the condition already true and 0 seconds, waitFor idles the main looper once and
        // returns, which lets the requested layout run.
        waitFor(() -> true, 0);
        View row = list.getChildAt(0);
        // The first row of the list must be SIM-1234-1234, so the swipe below lands on it.
        assertEquals(device.getDeviceName(), ((TextView) row.findViewById(R.id.aumi_text)).getText().toString());

        // The finger moves from x 300 to 50 while y moves only from 20 to 25, which reads as a
        // left swipe.
        touch(row, MotionEvent.ACTION_DOWN, 300, 20);
        touch(row, MotionEvent.ACTION_MOVE, 200, 22);
        touch(row, MotionEvent.ACTION_UP, 50, 25);
        waitFor(() -> true, 0);
        // The swipe opened the delete button and was not also taken as a tap that connects.
        View buttonHolder = row.findViewById(R.id.buttonHolder);
        // A negative left margin slides the button holder left, which brings the delete button
        // into view.
        assertTrue(((LinearLayout.LayoutParams) buttonHolder.getLayoutParams()).leftMargin < 0);
        assertFalse(device.isConnecting() || device.isConnected());

        row.findViewById(R.id.deletebutton).performClick();
        waitFor(() -> true, 0);

        // The delete removes the light from the manager as well as from the list.
        assertNull(CentralDeviceManager.getInstance().getDevice(device.getDeviceId()));
        assertNull(findRow(main, "SIM-1234-1234"));
        // The light connected below moved up with its open controls, and a tap on it closes it.
        assertTrue(list.isGroupExpanded(0));
        findRow(main, "SIM-5678-5678").performClick();
        // The tap on the expanded row of the connected light disconnects it.
        assertFalse(deviceNamed("SIM-5678-5678").isConnected());
    }

    @Test
    public void resumingMainLogsPageMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup already runs the first resume, so the log is cleared to count only the resume that
        // follows.
        ShadowLog.clear();

        controller.pause().resume();

        // Exactly one "Page: Main" entry under that tag, so a single resume logs the page once.
        assertEquals(1, ShadowLog.getLogsForTag("AnalyticsManager").stream()
                .filter(log -> log.msg.equals("Page: Main")).count());
    }
}
