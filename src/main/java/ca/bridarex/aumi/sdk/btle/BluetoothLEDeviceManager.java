package ca.bridarex.aumi.sdk.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ca.bridarex.aumi.sdk.Device;
import ca.bridarex.aumi.sdk.aumi.AumiService;
import ca.bridarex.aumi.sdk.base.DeviceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Process-wide singleton, the Bluetooth LE twin of SimulatedDeviceManager. initialize must run
 * before scan results or forgetDevice, because saving reads _context. Scan results arrive on the
 * main thread; GATT connection events arrive on whichever thread the GATT callback runs.
 */
public class BluetoothLEDeviceManager implements DeviceManager {

    // Static Members
    private static final int CONNECTION_TIMEOUT = 5;

    /**
     * A device advertising any one of these is an Aumi light.
     */
    private static final List<UUID> AUMI_SERVICE_UUIDS = Arrays.asList(
            BluetoothLEAumiService.RGBI_SERVICE_UUID,
            BluetoothLEAumiService.NAME_SERVICE_UUID,
            BluetoothLEAumiService.TIME_SERVICE_UUID,
            BluetoothLEAumiService.PIR_SERVICE_UUID,
            BluetoothLEAumiService.TIMER_SERVICE_UUID);

    //** Static Methods

    private static BluetoothLEDeviceManager mInstance = new BluetoothLEDeviceManager();
    public static BluetoothLEDeviceManager getInstance() {
        return mInstance;
    }

    //** Members

    private Context _context;
    private BluetoothLEDeviceManagerDelegate _delegate;

    private  boolean _scanning = false;
    private Map<String, BluetoothLEDevice> _devices = new HashMap<String, BluetoothLEDevice>();

    private ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor();
    private Map<String, ScheduledFuture<?>> _connectionTimeoutTimers = new HashMap<String, ScheduledFuture<?>>();

    //** Constructor

    private BluetoothLEDeviceManager() {

    }

    public void initialize(Context context) {
        // Only the first Context is kept, and devices are loaded just once.
        if (_context == null) {
            _context = context;
            _loadDevices();
        }
    }

    //** Accessors

    public void setDelegate(BluetoothLEDeviceManagerDelegate delegate) { _delegate = delegate; }
    public BluetoothLEDeviceManagerDelegate getDelegate() { return _delegate; }

    //**

    /**
     * True when the phone has a Bluetooth adapter and it is on.
     */
    @Override
    public boolean isAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public boolean isScanning() {
        return _scanning;
    }

    @Override
    public boolean startScanning() {
        if (!isAvailable()) return false;

        Log.i("BluetoothLEDeviceManager","Start Scanning");

        _scanning = BluetoothAdapter.getDefaultAdapter().startLeScan(_scanCallback);

        return _scanning;
    }

    @Override
    public void stopScanning() {
        Log.i("BluetoothLEDeviceManager", "Stop Scanning");

        _scanning = false;

        // The scan is stopped even when the adapter was turned off meanwhile.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.stopLeScan(_scanCallback);
        }
    }

    @Override
    public boolean hasDevice(String deviceId) {
        return _devices.containsKey(deviceId);
    }

    @Override
    public void forgetDevice(String deviceId) {
        _devices.remove(deviceId);
        _saveDevices();
    }

    @Override
    public Device getDevice(String deviceId) {
        return _devices.get(deviceId);
    }

    @Override
    public List<Device> getDevices(String serviceId) {
        List<Device> result = new ArrayList<Device>();

        for (Device device : _devices.values()) {
            // A null serviceId returns every known device.
            if ((serviceId == null) || (device.hasService(serviceId))) {
                result.add(device);
            }
        }

        return result;
    }

    //** Scanning

    private BluetoothAdapter.LeScanCallback _scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice btDevice, int rssi, byte[] scanRecord) {
            BluetoothLEAdvertisedData advertisedData = _parseScanRecord(scanRecord);

            boolean isAumi = false;
            for (UUID serviceUuid : advertisedData.getServiceUuids()) {
                if (AUMI_SERVICE_UUIDS.contains(serviceUuid)) {
                    isAumi = true;
                }
            }
            // Devices that advertise none of the Aumi services are passed over.
            if (!isAumi) return;

            // The device id is its Bluetooth address.
            BluetoothLEDevice device = _devices.get(btDevice.getAddress());

            // Check if this is a new device
            if (device == null) {
                String name = advertisedData.getName() != null ? advertisedData.getName() : btDevice.getName();
                device = new BluetoothLEDevice(btDevice.getAddress(), name, btDevice);
                List<String> serviceIds = new ArrayList<String>();
                serviceIds.add(AumiService.SERVICE_ID);
                device.setServiceIds(serviceIds);
                device.didMoveIntoRange();

                _devices.put(device.getDeviceId(), device);
                _saveDevices();
            } else {
                // A known device gets the BluetoothDevice of this scan and is marked as moved
                // into range
                device.setBtDevice(btDevice);
                device.didMoveIntoRange();
            }

            // Notify of device discoveries
            if (_delegate != null) {
                _delegate.deviceDidMoveInRange(BluetoothLEDeviceManager.this, device);
            }
        }
    };

    /**
     * A scan record is a run of AD structures, each a length byte followed by a type byte and
     * length - 1 bytes of data; a zero length ends it. Types 0x02/0x03 hold 16-bit service UUIDs
     * and 0x06/0x07 128-bit ones, both little-endian; 0x08/0x09 hold the local name.
     */
    private static BluetoothLEAdvertisedData _parseScanRecord(byte[] scanRecord) {
        List<UUID> serviceUuids = new ArrayList<UUID>();
        String name = null;

        ByteBuffer buf = ByteBuffer.wrap(scanRecord);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        while (buf.remaining() > 1) {
            int length = buf.get() & 0xff;
            // A structure running past the end of the record is dropped with the rest.
            if (length == 0 || length > buf.remaining()) break;

            int type = buf.get() & 0xff;
            int end = buf.position() + length - 1;

            if (type == 0x02 || type == 0x03) {
                // A 16-bit UUID stands for 0000xxxx-0000-1000-8000-00805f9b34fb, the Bluetooth
                // base UUID.
                while (buf.position() + 2 <= end) {
                    long shortUuid = buf.getShort() & 0xffff;
                    serviceUuids.add(new UUID((shortUuid << 32) | 0x1000L, 0x800000805f9b34fbL));
                }
            } else if (type == 0x06 || type == 0x07) {
                // The least significant half comes first.
                while (buf.position() + 16 <= end) {
                    long leastSignificantBits = buf.getLong();
                    long mostSignificantBits = buf.getLong();
                    serviceUuids.add(new UUID(mostSignificantBits, leastSignificantBits));
                }
            } else if (type == 0x08 || type == 0x09) {
                byte[] nameBytes = new byte[end - buf.position()];
                buf.get(nameBytes);
                name = new String(nameBytes, Charset.forName("UTF-8"));
            }

            buf.position(end);
        }

        return new BluetoothLEAdvertisedData(serviceUuids, name);
    }

    //** Connection

    /**
     * Starts the connection time-out: unless deviceDidConnect, deviceDidFailToConnect or
     * disconnect comes first, the device fails to connect after CONNECTION_TIMEOUT seconds, on the
     * executor thread.
     */
    public void connect(final BluetoothLEDevice device) {
        // A time-out left from an earlier attempt must not end this one.
        _cancelConnectionTimeout(device);

        Runnable task = new Runnable() {
            public void run() {
                Log.i("BluetoothLEDeviceManager", "Connection timed out: " + device.getDeviceName());
                deviceDidFailToConnect(device);
            }
        };

        synchronized (_connectionTimeoutTimers) {
            _connectionTimeoutTimers.put(device.getDeviceId(), _executor.schedule(task, CONNECTION_TIMEOUT, TimeUnit.SECONDS));
        }
    }

    public void disconnect(BluetoothLEDevice device) {
        _cancelConnectionTimeout(device);
    }

    public void deviceDidConnect(BluetoothLEDevice device) {
        _cancelConnectionTimeout(device);

        device.didConnect();

        if (_delegate != null) {
            _delegate.deviceDidConnect(this, device);
        }
    }

    public void deviceDidFailToConnect(BluetoothLEDevice device) {
        _cancelConnectionTimeout(device);

        device.didFailToConnect();

        if (_delegate != null) {
            _delegate.deviceDidFailToConnect(this, device);
        }
    }

    /**
     * The delegate hears whether the disconnect was asked for, as didDisconnect tells it.
     */
    public void deviceDidDisconnect(BluetoothLEDevice device, String requestedBy) {
        Log.i("BluetoothLEDeviceManager", "Device did disconnect, requested by " + requestedBy);

        boolean requested = device.didDisconnect();

        if (_delegate != null) {
            _delegate.deviceDidDisconnect(this, device, requested);
        }
    }

    private void _cancelConnectionTimeout(BluetoothLEDevice device) {
        synchronized (_connectionTimeoutTimers) {
            ScheduledFuture<?> timer = _connectionTimeoutTimers.remove(device.getDeviceId());
            if (timer != null) {
                timer.cancel(false);
            }
        }
    }

    //** Saved Devices

    private void _loadDevices() {
        boolean hasDevices = false;

        SharedPreferences settings = _context.getSharedPreferences("btle_devices.pref", Context.MODE_PRIVATE);

        String devicesVersion = settings.getString("devicesVersion", null);
        // Only the marker's presence counts; its value is not checked.
        if (devicesVersion != null) {
            hasDevices = true;
        }

        if (hasDevices) {
            String s = settings.getString("devices", null);
            if (s != null) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // A parse error stops the loop; devices read before it stay loaded.
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        BluetoothLEDevice device = BluetoothLEDevice.fromJson(jsonArray.getJSONObject(i));
                        // The device id is its address, so a remembered light can connect before a
                        // scan sees it.
                        if (adapter != null) {
                            device.setBtDevice(adapter.getRemoteDevice(device.getDeviceId()));
                        }
                        _devices.put(device.getDeviceId(), device);
                    }
                } catch (JSONException e) {
                }
            }
        }

        Log.i("BluetoothLEDeviceManager", "Loaded devices: " + _devices.size());
    }

    private void _saveDevices() {
        SharedPreferences settings = _context.getSharedPreferences("btle_devices.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Writes the marker _loadDevices needs before it reads the list.
        editor.putString("devicesVersion", "1.0");

        JSONArray jsonArray = new JSONArray();
        for (Device device : _devices.values()) {
            jsonArray.put(device.toJson());
        }
        editor.putString("devices", jsonArray.toString());

        editor.commit();

        Log.i("BluetoothLEDeviceManager", "Saved devices: " + _devices.size());
    }

    public interface BluetoothLEDeviceManagerDelegate {

        public void deviceDidMoveInRange(BluetoothLEDeviceManager manager, BluetoothLEDevice device);
        public void deviceDidMoveOutOfRange(BluetoothLEDeviceManager manager, BluetoothLEDevice device);

        public void deviceDidConnect(BluetoothLEDeviceManager manager, BluetoothLEDevice device);
        public void deviceDidFailToConnect(BluetoothLEDeviceManager manager, BluetoothLEDevice device);
        public void deviceDidDisconnect(BluetoothLEDeviceManager manager, BluetoothLEDevice device, boolean requested);
    }

}
