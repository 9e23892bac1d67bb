/*
 * Singleton that simulates device discovery and connection and keeps known devices in
 * SharedPreferences. initialize must run first with a Context, because loading and every save use
 * that Context. startScanning schedules one scan pass after CONNECT_DURATION seconds, which
 * registers two fixed devices and reports them to the delegate. SimulatedDevice.connect and
 * disconnect call back into this manager: a connect completes on its own thread after the same
 * delay, and a disconnect completes at once.
 */
package ca.bridarex.aumi.sdk.simulated;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ca.bridarex.aumi.sdk.Device;
import ca.bridarex.aumi.sdk.aumi.AumiService;
import ca.bridarex.aumi.sdk.base.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class SimulatedDeviceManager implements DeviceManager {

    // Static Members
    private static final int CONNECT_DURATION = 1;
    private static final int CONNECTION_TIMEOUT = 5;

    //** Static Methods

    private static SimulatedDeviceManager mInstance = new SimulatedDeviceManager();
    /**
     * The one instance is built when the class loads, and the constructor is private, so every
     * caller goes through here.
     */
    public static SimulatedDeviceManager getInstance() {
        return mInstance;
    }

    //** Members

    private Context _context;
    private SimulatedDeviceManagerDelegate _delegate;

    private  boolean _scanning = false;
    // Scan results change it on the scan thread while the UI thread reads it.
    private Map<String, SimulatedDevice> _devices = new ConcurrentHashMap<String, SimulatedDevice>();

    /**
     * Single-thread scheduler, so scan passes run one after another; two quick startScanning calls
     * give two passes in order.
     */
    private ScheduledExecutorService _scanExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor();
    private Map<String, ScheduledFuture<?>> _connectionTimeoutTimers = new HashMap<String, ScheduledFuture<?>>();

    //** Constructor

    private SimulatedDeviceManager() {

    }

    public void initialize(Context context) {
        // Only the first Context is kept and devices load once; later calls do nothing.
        if (_context == null) {
            _context = context;
            _loadDevices();
        }
    }

    //** Accessors

    public void setDelegate(SimulatedDeviceManagerDelegate delegate) { _delegate = delegate; }
    public SimulatedDeviceManagerDelegate getDelegate() { return _delegate; }

    //**

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isScanning() {
        return _scanning;
    }

    @Override
    public boolean startScanning() {
        if (!isAvailable()) return false;

        Log.i("SimulatedDeviceManager","Start Scanning");

        _scanning = true;

        // Schedules a single pass, so scanning is not repeated; the pass never checks _scanning,
        // so a stopScanning call before it fires does not stop it.
        _scanExecutor.schedule(_scanResult, CONNECT_DURATION, TimeUnit.SECONDS);

        return true;
    }

    @Override
    public void stopScanning() {
        if (!isAvailable()) return;

        Log.i("SimulatedDeviceManager", "Stop Scanning");

        _scanning = false;
    }

    @Override
    public boolean hasDevice(String deviceId) {
        return _devices.containsKey(deviceId);
    }

    @Override
    public void forgetDevice(String deviceId) {
        _devices.remove(deviceId);
        // Saving after each removal keeps the stored list in step with the map.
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
            // A null serviceId returns every known device; otherwise only devices that list that
            // service id are returned.
            if ((serviceId == null) || (device.hasService(serviceId))) {
                result.add(device);
            }
        }

        return result;
    }

    //** Simulation Methods

    private Runnable _scanResult = new Runnable() {

        @Override
        public void run() {
            Log.i("SimulatedDeviceManager","Scan Results");

            // Create simulated device
            SimulatedDevice deviceA = new SimulatedDevice("abc", "SIM-1234-1234");
            List<String> serviceIdsA = new ArrayList<String>();
            serviceIdsA.add(AumiService.SERVICE_ID);
            deviceA.setServiceIds(serviceIdsA);
            deviceA.didMoveIntoRange();

            // Check if this is a new device
            if (!hasDevice(deviceA.getDeviceId())) {
                _devices.put(deviceA.getDeviceId(), deviceA);
                _saveDevices();
            } else {
                // Mark the stored device as moved into range; it is the one handed on
                deviceA = _devices.get(deviceA.getDeviceId());
                deviceA.didMoveIntoRange();
            }

            // Notify of device discoveries
            if (_delegate != null) {
                _delegate.deviceDidMoveInRange(SimulatedDeviceManager.this, deviceA);
            }

            // Create another simulated device
            SimulatedDevice deviceB = new SimulatedDevice("xyz", "SIM-5678-5678");
            List<String> serviceIdsB = new ArrayList<String>();
            serviceIdsB.add(AumiService.SERVICE_ID);
            deviceB.setServiceIds(serviceIdsB);
            deviceB.didMoveIntoRange();

            // Check if this is a new device
            if (!hasDevice(deviceB.getDeviceId())) {
                _devices.put(deviceB.getDeviceId(), deviceB);
                _saveDevices();
            } else {
                // Mark the stored device as moved into range; it is the one handed on
                deviceB = _devices.get(deviceB.getDeviceId());
                deviceB.didMoveIntoRange();
            }

            // Notify of device discoveries
            if (_delegate != null) {
                _delegate.deviceDidMoveInRange(SimulatedDeviceManager.this, deviceB);
            }

        }

    };

    public void connect(final SimulatedDevice device) {
        // Each connect gets its own scheduler thread; completion runs there after CONNECT_DURATION
        // seconds, and the thread then ends.
        ScheduledExecutorService worker =
                Executors.newSingleThreadScheduledExecutor();

        Runnable task = new Runnable() {
            public void run() {
                // Runs on the worker thread after the delay. didConnect only moves a device still
                // in Connecting to Connected, yet both delegates are told either way.
                device.didConnect();

                if (_delegate != null) {
                    _delegate.deviceDidConnect(SimulatedDeviceManager.this, device);
                }

                if (device.getDelegate() != null) {
                    device.getDelegate().establishedCommunicationChannel(device);
                }
            }
        };
        worker.schedule(task, CONNECT_DURATION, TimeUnit.SECONDS);
        // shutdown still lets the task already scheduled run, then the thread ends; no new work
        // can be added.
        worker.shutdown();
    }

    public void disconnect(final SimulatedDevice device) {
        // Completes on the caller's thread with no delay, and always reports the disconnect as
        // requested, whatever didDisconnect returns.
        device.didDisconnect();
        if (_delegate != null) {
            _delegate.deviceDidDisconnect(this, device, true);
        }
    }

    private void _loadDevices() {
        boolean hasDevices = false;

        // Uses the same file and keys as _saveDevices; the devicesVersion key shows that a save
        // has happened.
        SharedPreferences settings = _context.getSharedPreferences("sim_devices.pref", Context.MODE_PRIVATE);

        String devicesVersion = settings.getString("devicesVersion", null);
        if (devicesVersion != null) {
            hasDevices = true;
        }

        if (hasDevices) {
            String s = settings.getString("devices", null);
            if (s != null) {
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    // Each saved object is rebuilt through SimulatedDevice.fromJson and keyed by
                    // its device id.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        SimulatedDevice device = SimulatedDevice.fromJson(jsonArray.getJSONObject(i));
                        _devices.put(device.getDeviceId(), device);
                    }
                } catch (JSONException e) {
                }
            }
        }

        Log.i("SimulatedDeviceManager", "Loaded devices: " + _devices.size());
    }

    private void _saveDevices() {
        // Rewrites the whole device list each time, as a JSON array built from each device's
        // toJson output.
        SharedPreferences settings = _context.getSharedPreferences("sim_devices.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("devicesVersion", "1.0");

        JSONArray jsonArray = new JSONArray();
        for (Device device : _devices.values()) {
            jsonArray.put(device.toJson());
        }
        editor.putString("devices", jsonArray.toString());

        // commit writes synchronously, so the calling thread (the scan thread, for scan results)
        // waits for the disk.
        editor.commit();

        Log.i("SimulatedDeviceManager", "Saved devices: " + _devices.size());
    }

    /**
     * Callbacks sent to the app. Only the move-in-range, connect and disconnect callbacks are
     * called here, from the scan thread, a connect worker thread or the caller's thread.
     */
    public interface SimulatedDeviceManagerDelegate {

        public void deviceDidMoveInRange(SimulatedDeviceManager manager, SimulatedDevice device);
        public void deviceDidMoveOutOfRange(SimulatedDeviceManager manager, SimulatedDevice device);

        public void deviceDidConnect(SimulatedDeviceManager manager, SimulatedDevice device);
        public void deviceDidFailToConnect(SimulatedDeviceManager manager, SimulatedDevice device);
        public void deviceDidDisconnect(SimulatedDeviceManager manager, SimulatedDevice device, boolean requested);
    }

}
