/*
 * Checks the device model through its managers: a saved record loaded back, simulated lights that
 * connect after a delay and keep their values, a late connect that must not revive a dropped link,
 * and the Bluetooth manager's report of whether a disconnect was asked for. Each test first starts
 * the manager singletons anew and reruns the application's start, so no device, delegate or scan
 * carries over from another test.
 */
package ca.bridarex.aumi.sdk;

import static ca.bridarex.aumi.AppTestSupport.*;
import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;

import ca.bridarex.aumi.sdk.aumi.AumiService;
import ca.bridarex.aumi.sdk.aumi.Color;
import ca.bridarex.aumi.sdk.aumi.Rgbi;
import ca.bridarex.aumi.sdk.btle.BluetoothLEDevice;
import ca.bridarex.aumi.sdk.btle.BluetoothLEDeviceManager;
import ca.bridarex.aumi.sdk.simulated.SimulatedDevice;
import ca.bridarex.aumi.sdk.simulated.SimulatedDeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Before
    public void newProcess() throws Exception {
        restartProcess();
    }

    @Test
    public void savedDeviceLoadsWithIdNameAndServices() {
        // A simulated device is written out with toJson and read back by
        // BluetoothLEDevice.fromJson, so the test expects the id, the name and the service list to
        // come through that stored form unchanged.
        SimulatedDevice device = new SimulatedDevice("abc", "Porch");
        device.setServiceIds(Arrays.asList("AumiService"));

        Device loaded = BluetoothLEDevice.fromJson(device.toJson());

        assertEquals("abc", loaded.getDeviceId());
        assertEquals("Porch", loaded.getDeviceName());
        assertTrue(loaded.hasService("AumiService"));
        // hasService matches only ids in the list, so an id that was never set reports false.
        assertFalse(loaded.hasService("Other"));
    }

    @Test
    public void simulatedLightsConnectAfterASecondAndKeepTheirValues() throws Exception {
        SimulatedDeviceManager manager = SimulatedDeviceManager.getInstance();
        manager.startScanning();
        // The simulated scan has to report two lights that offer AumiService within 3 s, or
        // waitFor fails the test.
        waitFor(() -> manager.getDevices("AumiService").size() == 2, 3);

        Device device = manager.getDevice("abc");
        // The clock starts before connectDevice, so the later check measures the whole delay from
        // the request to the connected state.
        long start = System.currentTimeMillis();
        CentralDeviceManager.getInstance().connectDevice(device);
        waitFor(device::isConnected, 3);
        // The connection must take at least 1000 ms; if it came at once, this assertion would
        // fail.
        assertTrue(System.currentTimeMillis() - start >= 1000);

        Rgbi rgbi = new Rgbi(new Color(1, 2, 3), 4);
        ((AumiService) device.getService("AumiService")).setRgbi(rgbi);
        CentralDeviceManager.getInstance().disconnectDevice(device);
        // The channel must drop at the moment of the disconnect call, without waiting for the
        // looper.
        assertFalse(device.hasEstablishedCommunicationChannel());
        CentralDeviceManager.getInstance().connectDevice(device);
        waitFor(device::hasEstablishedCommunicationChannel, 3);

        // The Rgbi set before the disconnect is read back after the reconnect, so the values must
        // live on the device object and not on the link.
        assertEquals(rgbi, ((AumiService) device.getService("AumiService")).getRgbi());

        // A later scan hands on the stored light, the one that connects.
        final List<Device> seen = new ArrayList<Device>();
        // Only deviceDidMoveInRange records anything; the other four callbacks are needed by the
        // interface and left empty.
        manager.setDelegate(new SimulatedDeviceManager.SimulatedDeviceManagerDelegate() {
            public void deviceDidMoveInRange(SimulatedDeviceManager m, SimulatedDevice d) { seen.add(d); }
            public void deviceDidMoveOutOfRange(SimulatedDeviceManager m, SimulatedDevice d) { }
            public void deviceDidConnect(SimulatedDeviceManager m, SimulatedDevice d) { }
            public void deviceDidFailToConnect(SimulatedDeviceManager m, SimulatedDevice d) { }
            public void deviceDidDisconnect(SimulatedDeviceManager m, SimulatedDevice d, boolean r) { }
        });
        manager.startScanning();
        waitFor(() -> seen.size() == 2, 3);
        // assertSame checks that the first light reported is the very object connected earlier,
        // not a new one with the same id.
        assertSame(device, seen.get(0));
    }

    @Test
    public void simulatedLateConnectAfterDisconnectLeavesItDisconnected() {
        SimulatedDevice device = new SimulatedDevice("abc", "A");
        device.connect(RuntimeEnvironment.getApplication());
        // connect only starts the attempt; the device stays in the connecting state until
        // didConnect is called.
        assertTrue(device.isConnecting());

        device.disconnect("test");
        // didConnect arrives after the disconnect, as a late answer to the first request would.
        device.didConnect();

        assertFalse(device.isConnected());
        assertFalse(device.isConnecting());
        // All three states must stay off, so the late answer may not bring back the link or the
        // channel.
        assertFalse(device.hasEstablishedCommunicationChannel());
    }

    @Test
    public void bluetoothDisconnectIsAskedForOnlyAfterADisconnectCall() {
        final List<Boolean> requested = new ArrayList<Boolean>();
        BluetoothLEDeviceManager manager = BluetoothLEDeviceManager.getInstance();
        manager.setDelegate(new BluetoothLEDeviceManager.BluetoothLEDeviceManagerDelegate() {
            public void deviceDidMoveInRange(BluetoothLEDeviceManager m, BluetoothLEDevice d) { }
            public void deviceDidMoveOutOfRange(BluetoothLEDeviceManager m, BluetoothLEDevice d) { }
            public void deviceDidConnect(BluetoothLEDeviceManager m, BluetoothLEDevice d) { }
            public void deviceDidFailToConnect(BluetoothLEDeviceManager m, BluetoothLEDevice d) { }
            // Only the disconnect callback records anything: its flag r, in the order the
            // disconnects are reported.
            public void deviceDidDisconnect(BluetoothLEDeviceManager m, BluetoothLEDevice d, boolean r) { requested.add(r); }
        });
        BluetoothLEDevice device = new BluetoothLEDevice("00:11:22:33:44:55", "A",
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));

        device.connect(RuntimeEnvironment.getApplication());
        // The manager's connect callback is called by hand here, in place of a real link, to put
        // the device into the connected state.
        manager.deviceDidConnect(device);
        assertTrue(device.isConnected());
        // The first drop comes with no prior disconnect call, so its flag should be false.
        manager.deviceDidDisconnect(device, null);

        device.connect(RuntimeEnvironment.getApplication());
        manager.deviceDidConnect(device);
        device.disconnect("test");
        // This drop follows device.disconnect, so its flag should be true.
        manager.deviceDidDisconnect(device, "test");

        // The list holds false then true, one entry per drop in order, which shows the flag
        // depends only on whether disconnect was called first.
        assertEquals(Arrays.asList(false, true), requested);
        assertFalse(device.isConnected());
    }
}
