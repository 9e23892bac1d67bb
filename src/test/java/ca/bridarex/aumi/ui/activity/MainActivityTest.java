/*
 * Robolectric tests that drive MainActivity through its scan button, row taps and lifecycle, and
 * check view visibility, button text, toasts and the simulated lights' connection state. Every
 * test starts from restartProcess, so state from one test does not reach the next unless a test
 * calls it again itself, as the last test does.
 */
package ca.bridarex.aumi.ui.activity;

import static ca.bridarex.aumi.AppTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import ca.bridarex.aumi.R;
import ca.bridarex.aumi.sdk.CentralDeviceManager;
import ca.bridarex.aumi.sdk.Device;
import ca.bridarex.aumi.sdk.simulated.SimulatedDeviceManager;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void newProcess() throws Exception {
        restartProcess();
    }

    @Test
    public void startShowsEmptyViewAndScanButton() throws Exception {
        // The simulated device manager's delegate must be the central manager before the activity
        // starts.
        assertSame(CentralDeviceManager.getInstance(), SimulatedDeviceManager.getInstance().getDelegate());

        MainActivity activity = startMain();
        waitFor(() -> true, 0);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.aumi_list).getVisibility());
        assertEquals("Scan for Aumi", ((Button) activity.findViewById(R.id.scan_devices_btn)).getText().toString());
    }

    @Test
    public void scanListsBothSimulatedLightsAndCountsThem() throws Exception {
        MainActivity activity = startMain();
        Button scanButton = activity.findViewById(R.id.scan_devices_btn);

        // A click during a scan must not start a second scan, since exactly one toast, counting 2
        // devices, is expected afterwards.
        scanButton.performClick();
        assertEquals("Scanning...", scanButton.getText().toString());
        scanButton.performClick();

        // The scan's toast marks its end, and the button text is restored by then.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 6);

        assertNotNull(findRow(activity, "SIM-1234-1234"));
        assertNotNull(findRow(activity, "SIM-5678-5678"));
        assertEquals("Found 2 new devices", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Scan for Aumi", scanButton.getText().toString());

        // Each scan's timer thread ends with it.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        // The thread snapshot is taken before this click, so any thread the new scan starts fails
        // containsAll until it has ended, within 2 of waitFor's units.
        scanButton.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2, 6);
        waitFor(() -> threads.containsAll(Thread.getAllStackTraces().keySet()), 2);
    }

    @Test
    public void tapConnectsAndExpandsTapAgainCollapsesAnotherSwitches() throws Exception {
        // Built through a controller rather than startMain so the test can pause, stop and destroy
        // the activity at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ExpandableListView list = activity.findViewById(R.id.aumi_list);
        scan(activity, "SIM-5678-5678");

        findRow(activity, "SIM-1234-1234").performClick();
        Device first = deviceNamed("SIM-1234-1234");
        // Connecting starts within the click itself, before anything is awaited.
        assertTrue(first.isConnecting());
        waitFor(() -> true, 0);
        assertEquals(View.VISIBLE, findRow(activity, "SIM-1234-1234").findViewById(R.id.progress_bar).getVisibility());
        // Group 0 is the SIM-1234-1234 row, which expands only after the connection completes.
        waitFor(() -> list.isGroupExpanded(0), 5);
        assertTrue(first.hasEstablishedCommunicationChannel());

        // A tap on the expanded row collapses it and disconnects at once, with no waiting.
        findRow(activity, "SIM-1234-1234").performClick();
        assertFalse(list.isGroupExpanded(0));
        assertFalse(first.isConnected());

        findRow(activity, "SIM-1234-1234").performClick();
        waitFor(() -> list.isGroupExpanded(0), 5);
        // Tapping a second row disconnects and collapses the first at once, while group 1 expands
        // only once its light connects.
        findRow(activity, "SIM-5678-5678").performClick();
        assertFalse(first.isConnected());
        assertFalse(list.isGroupExpanded(0));
        waitFor(() -> list.isGroupExpanded(1), 5);
        assertTrue(deviceNamed("SIM-5678-5678").isConnected());

        // A closed list no longer hears from the light it connected.
        controller.pause().stop().destroy();
        assertNull(deviceNamed("SIM-5678-5678").getDelegate());
    }

    @Test
    public void lightSeenAtOneStartIsListedAtTheNext() throws Exception {
        scan(startMain(), "SIM-1234-1234");

        // No scan follows the restart, so both rows must come from what the earlier start saw.
        restartProcess();
        MainActivity activity = startMain();
        waitFor(() -> true, 0);

        assertNotNull(findRow(activity, "SIM-1234-1234"));
        assertNotNull(findRow(activity, "SIM-5678-5678"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }
}
