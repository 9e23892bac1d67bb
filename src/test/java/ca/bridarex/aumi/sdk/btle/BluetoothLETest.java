/*
 * Drives the Bluetooth LE side from scan to GATT writes. StandInAumiLight answers at a given
 * address, and the tests check the bytes each characteristic holds after the app has worked. The
 * tests cover a full scan and connect through MainActivity, with the initial reads, the clock
 * write, the notification request and a brightness change. They also cover scan records that are
 * or are not Aumi, a connect that times out, and PIR and timer records sent and then read back on
 * a quick reconnect.
 */
package ca.bridarex.aumi.sdk.btle;

import static ca.bridarex.aumi.AppTestSupport.*;
import static ca.bridarex.aumi.sdk.btle.BluetoothLEAumiService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import ca.bridarex.aumi.R;
import ca.bridarex.aumi.sdk.CentralDeviceManager;
import ca.bridarex.aumi.sdk.Device;
import ca.bridarex.aumi.sdk.aumi.AumiService;
import ca.bridarex.aumi.sdk.aumi.Color;
import ca.bridarex.aumi.sdk.aumi.Pir;
import ca.bridarex.aumi.sdk.aumi.Rgbi;
import ca.bridarex.aumi.sdk.aumi.Timer;
import ca.bridarex.aumi.sdk.aumi.TimerType;
import ca.bridarex.aumi.stubs.StandInAumiLight;
import ca.bridarex.aumi.ui.activity.MainActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLETest {

    @Before
    public void newProcess() throws Exception {
        restartProcess();
    }

    @Test
    public void scanConnectAndBrightnessGoOverGattToTheLight() throws Exception {
        // The light is switched on before the activity starts, so the scan started from the list
        // can find it.
        StandInAumiLight light = StandInAumiLight.switchOn("AA:BB:CC:DD:EE:01", "Aumi-Kitchen");
        MainActivity activity = startMain();

        Device device = scanAndConnect(activity, "Aumi-Kitchen");

        // Because a device at a real address answered, the manager has to be the Bluetooth one,
        // not the simulated one.
        assertTrue(device instanceof BluetoothLEDevice);
        // The initial reads brought the light's own state; the initial writes set its clock.
        AumiService service = (AumiService) device.getService(AumiService.SERVICE_ID);
        // These values come from the light's own state through the initial reads, not from app
        // defaults.
        assertEquals(new Rgbi(new Color(254, 254, 254), 128), service.getRgbi());
        assertEquals(new Pir(15, null, true), service.getPir());
        // The time characteristic holds a little-endian long of seconds since the epoch; the
        // assert allows 10 s between the write and this read.
        long clock = ByteBuffer.wrap(light.value(TIME_CHARACTERISTIC_UUID)).order(ByteOrder.LITTLE_ENDIAN).getLong();
        assertEquals(System.currentTimeMillis() / 1000, clock, 10);
        // The light was asked to notify colour changes.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, light.value(CLIENT_CHARACTERISTIC_CONFIG_UUID));

        // The list is laid out by hand so that its rows exist as child views to search.
        ExpandableListView list = activity.findViewById(R.id.aumi_list);
        layout(list);
        SeekBar slider = null;
        // The loop keeps the last row that has a brightness slider; only the expanded controls of
        // the connected light should have one.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.brightnessSeekBar) != null) {
                slider = list.getChildAt(i).findViewById(R.id.brightnessSeekBar);
            }
        }
        slider.setProgress(200);

        // Byte 3 of the RGBI record is the intensity, so the wait ends once the value 200 from the
        // slider has reached the light.
        waitFor(() -> light.value(RGBI_CHARACTERISTIC_UUID)[3] == (byte) 200, 3);
        // The colour bytes stay at 254 and only the intensity changes, so the slider writes the
        // whole record with the colour it already had.
        assertArrayEquals(new byte[] {(byte) 254, (byte) 254, (byte) 254, (byte) 200}, light.value(RGBI_CHARACTERISTIC_UUID));
    }

    @Test
    public void onlyAumiRecordsAddALightAndOneThatNeverAnswersFailsAfterTheTimeout() throws Exception {
        BluetoothLEDeviceManager manager = BluetoothLEDeviceManager.getInstance();
        // The adapter has to be enabled for startScanning to return true.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(manager.startScanning());
        // The test feeds records straight into the one LE scan callback that startScanning
        // registered, so no real radio is needed.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();

        // Flags, the battery service (16-bit 0x180F), the name "Belt", then the zero padding.
        scan.onLeScan(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02"), -60,
                new byte[] {2, 0x01, 0x06, 3, 0x03, 0x0F, 0x18, 5, 0x09, 'B', 'e', 'l', 't', 0, 0, 0});
        // Flags, the timer service as a 128-bit UUID (little-endian), the name "Porch".
        scan.onLeScan(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:03"), -60,
                new byte[] {2, 0x01, 0x06, 17, 0x07, (byte) 0xfb, 0x34, (byte) 0x9b, 0x5f, (byte) 0x80, 0, 0, (byte) 0x80,
                        0, 0x10, 0, 0, 0, 0x05, 0, 0, 6, 0x09, 'P', 'o', 'r', 'c', 'h'});

        // The first record names no Aumi service, so the manager must not add that address.
        assertFalse(manager.hasDevice("AA:BB:CC:DD:EE:02"));
        Device device = manager.getDevice("AA:BB:CC:DD:EE:03");
        assertEquals("Porch", device.getDeviceName());
        // The record's 128-bit timer service is enough for the device to be listed as offering
        // AumiService.SERVICE_ID.
        assertTrue(device.hasService(AumiService.SERVICE_ID));

        // No light answers at that address.
        long start = System.currentTimeMillis();
        // Nothing answers at this address, so the attempt can end only through its timeout.
        CentralDeviceManager.getInstance().connectDevice(device);
        assertTrue(device.isConnecting());
        waitFor(() -> !device.isConnecting(), 6);
        // Connecting must last at least 5000 ms, and waitFor allows 6 s, so the timeout has to
        // fall between 5 and 6 s.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertFalse(device.isConnected());
    }

    @Test
    public void pirAndTimersReachTheLightInTheirRecordsAndComeBackOnAQuickReconnect() throws Exception {
        StandInAumiLight light = StandInAumiLight.switchOn("AA:BB:CC:DD:EE:04", "Aumi-Hall");
        BluetoothLEDeviceManager manager = BluetoothLEDeviceManager.getInstance();
        manager.startScanning();
        // This test scans through the manager directly, without MainActivity.
        waitFor(() -> manager.hasDevice("AA:BB:CC:DD:EE:04"), 3);
        Device device = manager.getDevice("AA:BB:CC:DD:EE:04");
        CentralDeviceManager.getInstance().connectDevice(device);
        waitFor(device::hasEstablishedCommunicationChannel, 5);
        AumiService service = (AumiService) device.getService(AumiService.SERVICE_ID);

        // On with duration 0 goes out as 2 s; no colour goes out as 0xFF.
        service.setPir(new Pir(0, new Rgbi(null, 40), true));
        // now is taken in whole seconds before setTimers, so the next 07:30 cannot fall before it.
        long now = System.currentTimeMillis() / 1000;
        service.setTimers(Arrays.asList(new Timer(450, TimerType.On, new Rgbi(new Color(255, 0, 9), 255), true),
                new Timer(1200, TimerType.Off, new Rgbi(new Color(1, 2, 3), 50), false)));
        // Byte 12 of a timer record is its red byte, after the 8-byte time and the 4-byte period;
        // waiting for -1 there means the second timer, which has no colour, has arrived.
        waitFor(() -> light.value(TIMER_CHARACTERISTIC_UUIDS.get(1))[12] == -1, 3);

        // The PIR record must hold the duration with 0 raised to 2, then 0xFF for each missing
        // colour byte, then intensity 40 and enabled 1.
        assertArrayEquals(new byte[] {2, 0, 0, 0, -1, -1, -1, 40, 1}, light.value(PIR_CHARACTERISTIC_UUID));
        // Time (next 07:30 local, in UTC seconds), period, red (255 goes out as 254), green, blue,
        // intensity, enabled; an Off timer has intensity 0 and no colour.
        ByteBuffer on = ByteBuffer.wrap(light.value(TIMER_CHARACTERISTIC_UUIDS.get(0))).order(ByteOrder.LITTLE_ENDIAN);
        long time = on.getLong();
        // The time is the next 07:30, so it lies within one day (86400 s) after now.
        assertTrue(time >= now && time <= now + 86400);
        // Adding the zone offset turns UTC seconds into local seconds; dividing by 60 and taking
        // the remainder by 1440 gives the minute of the day, which must be 450 (7 × 60 + 30).
        assertEquals(450, (time + TimeZone.getDefault().getOffset(time * 1000) / 1000) / 60 % 1440);
        // The period after the time is 86400 s, so the timer repeats daily.
        assertEquals(86400, on.getInt());
        assertArrayEquals(new byte[] {(byte) 254, 0, 9, (byte) 254, 1}, Arrays.copyOfRange(on.array(), 12, 17));
        // In the Off timer record the colour bytes are 0xFF, the intensity is 0 and enabled is 0.
        assertArrayEquals(new byte[] {-1, -1, -1, 0, 0}, Arrays.copyOfRange(light.value(TIMER_CHARACTERISTIC_UUIDS.get(1)), 12, 17));

        // Off and on again at once: the new connection holds, and the timers are read back before
        // the channel counts as established.
        final List<List<Timer>> timersAtChannel = new ArrayList<>();
        device.setDelegate(new Device.DeviceDelegate() {
            public void establishedCommunicationChannel(Device d) {
                // The timers are captured at the callback itself, so they show what was read
                // before the channel counted as established.
                timersAtChannel.add(((AumiService) d.getService(AumiService.SERVICE_ID)).getTimers());
            }
            public void sentDataToDevice(Device d) { }
            public void receivedDataFromDevice(Device d) { }
        });
        CentralDeviceManager.getInstance().disconnectDevice(device);
        // The reconnect is requested right after the disconnect, with no wait between the two
        // calls.
        CentralDeviceManager.getInstance().connectDevice(device);
        // The wait ends on the first channel callback, and the timers it captured are checked
        // below.
        waitFor(() -> timersAtChannel.size() == 1, 5);
        assertTrue(device.isConnected());
        List<Timer> timers = timersAtChannel.get(0);
        assertEquals(2, timers.size());
        assertEquals(450, timers.get(0).getTimerTrigger());
        assertEquals(TimerType.On, timers.get(0).getTimerType());
        assertEquals(1200, timers.get(1).getTimerTrigger());
        // Both timers come back in the order written, with their triggers and types read from the
        // light.
        assertEquals(TimerType.Off, timers.get(1).getTimerType());
    }
}
