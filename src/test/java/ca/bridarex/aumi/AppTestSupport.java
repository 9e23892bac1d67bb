package ca.bridarex.aumi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ca.bridarex.aumi.sdk.CentralDeviceManager;
import ca.bridarex.aumi.sdk.Device;
import ca.bridarex.aumi.sdk.btle.BluetoothLEDeviceManager;
import ca.bridarex.aumi.sdk.simulated.SimulatedDeviceManager;
import ca.bridarex.aumi.ui.AumiApplication;
import ca.bridarex.aumi.ui.activity.MainActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared steps of the app's tests: a new process start, waiting on the app's own threads, and a
 * simulated light scanned and connected through MainActivity.
 */
public final class AppTestSupport {

    /**
     * The managers are process-wide singletons; a test starts them anew, as a new process would,
     * then runs the application's start on the same stored preferences.
     */
    public static void restartProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[] {SimulatedDeviceManager.class,
                BluetoothLEDeviceManager.class, CentralDeviceManager.class}) {
            Constructor<?> constructor = singleton.getDeclaredConstructor();
            constructor.setAccessible(true);
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, constructor.newInstance());
        }
        ((AumiApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    public static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static void waitFor(BooleanSupplier condition, double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        assertTrue("condition not met in " + seconds + " s", condition.getAsBoolean());
    }

    /** The group row of MainActivity's list that shows the given name, or null. */
    public static View findRow(MainActivity activity, String name) {
        ExpandableListView list = activity.findViewById(R.id.aumi_list);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.aumi_text);
            if (text != null && name.equals(text.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Scans until the scan has ended, so no scan outlives its test, and finds the light listed. */
    public static void scan(MainActivity activity, String name) throws InterruptedException {
        Button scanButton = activity.findViewById(R.id.scan_devices_btn);
        scanButton.performClick();
        waitFor(() -> scanButton.getText().toString().equals("Scan for Aumi"), 10);
        assertNotNull(findRow(activity, name));
    }

    /** Scans, taps the light's row and waits for its channel and its expanded controls. */
    public static Device scanAndConnect(MainActivity activity, String name) throws InterruptedException {
        scan(activity, name);
        findRow(activity, name).performClick();
        waitFor(() -> {
            Device device = deviceNamed(name);
            ExpandableListView list = activity.findViewById(R.id.aumi_list);
            return device.hasEstablishedCommunicationChannel() && list.isGroupExpanded(
                    CentralDeviceManager.getInstance().getDevices("AumiService").indexOf(device));
        }, 10);
        return deviceNamed(name);
    }

    public static Device deviceNamed(String name) {
        for (Device device : CentralDeviceManager.getInstance().getDevices(null)) {
            if (name.equals(device.getDeviceName())) return device;
        }
        return null;
    }
}
