/*
 * Gathers the simulated and Bluetooth LE device managers behind one set of calls. Scanning, lookup
 * and forgetting loop over both managers in a fixed order. Each manager's events come back through
 * the two delegate interfaces and go out to the single CentralDeviceManagerDelegate, with this
 * object passed as the manager. initialize must run before connectDevice, since the Context it
 * keeps is what connect receives. It must also run before any event can arrive, because it is what
 * makes this object the delegate of both managers.
 */
package ca.bridarex.aumi.sdk;

import android.content.Context;

import ca.bridarex.aumi.sdk.base.DeviceManager;
import ca.bridarex.aumi.sdk.btle.BluetoothLEDevice;
import ca.bridarex.aumi.sdk.btle.BluetoothLEDeviceManager;
import ca.bridarex.aumi.sdk.simulated.SimulatedDevice;
import ca.bridarex.aumi.sdk.simulated.SimulatedDeviceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that joins every device manager and hands their events on to one
 * delegate.
 */
public class CentralDeviceManager implements SimulatedDeviceManager.SimulatedDeviceManagerDelegate,
        BluetoothLEDeviceManager.BluetoothLEDeviceManagerDelegate {

    //** Static Methods

    private static CentralDeviceManager mInstance = new CentralDeviceManager();
    public static CentralDeviceManager getInstance() {
        return mInstance;
    }

    //** Members

    private Context _context;
    /**
     * Only one listener is held; a later setDelegate replaces it, and while it is null every event
     * is dropped rather than queued.
     */
    private CentralDeviceManagerDelegate _delegate;
    private List<DeviceManager> _managers = new ArrayList<DeviceManager>();

    //** Constructor

    private CentralDeviceManager() {
        // The simulated manager is listed first, so its devices come first in getDevices, and it
        // wins in getDevice when both managers hold the same id.
        _managers.add(SimulatedDeviceManager.getInstance());
        _managers.add(BluetoothLEDeviceManager.getInstance());
    }

    public void initialize(Context context) {
        // Kept only to hand to Device.connect; until this runs, connectDevice passes null.
        _context = context;

        SimulatedDeviceManager.getInstance().initialize(context);
        SimulatedDeviceManager.getInstance().setDelegate(this);

        BluetoothLEDeviceManager.getInstance().initialize(context);
        BluetoothLEDeviceManager.getInstance().setDelegate(this);
    }

    //** Accessors

    public void setDelegate(CentralDeviceManagerDelegate delegate) { _delegate = delegate; }

    //** Scanning

    public void startScanning() {
        for (DeviceManager manager : _managers) {
            // A manager that is not available, such as one whose Bluetooth adapter is off, is
            // skipped, so isScanning may still be false after this call.
            if (manager.isAvailable()) {
                manager.startScanning();
            }
        }
    }

    public void stopScanning() {
        // Every manager is told to stop, available or not, so a scan begun before the adapter went
        // off is still ended.
        for (DeviceManager manager : _managers) {
            manager.stopScanning();
        }
    }

    public boolean isScanning() {
        // True as soon as any one manager is scanning.
        for (DeviceManager manager : _managers) {
            if (manager.isScanning()) {
                return true;
            }
        }
        return false;
    }

    //** Devices

    public List<Device> getDevices(String serviceId) {
        List<Device> result = new ArrayList<Device>();
        for (DeviceManager manager : _managers) {
            // A null serviceId is passed on unchanged; the Bluetooth LE manager then returns all
            // of its devices.
            result.addAll(manager.getDevices(serviceId));
        }
        return result;
    }

    public Device getDevice(String deviceId) {
        // The first manager holding the id answers; null when none does.
        for (DeviceManager manager : _managers) {
            if (manager.hasDevice(deviceId)) {
                return manager.getDevice(deviceId);
            }
        }
        return null;
    }

    public void connectDevice(Device device) {
        // No manager is called here; the device's own connect does the work.
        device.connect(_context);
    }

    public void disconnectDevice(Device device) {
        // The fixed text is the requestedBy value, naming this manager as the one that asked.
        device.disconnect("CentralDeviceManager");
    }

    public void forgetDevice(Device device) {
        for (DeviceManager manager : _managers) {
            // Every manager holding the id forgets it, not only the first; the Bluetooth LE
            // manager also rewrites its saved list.
            if (manager.hasDevice(device.getDeviceId())) {
                manager.forgetDevice(device.getDeviceId());
            }
        }
    }

    //** Simulated Device Manager Delegate

    @Override
    public void deviceDidMoveInRange(SimulatedDeviceManager manager, SimulatedDevice device) {
        // The source manager is swapped for this one, so the delegate tells a simulated event from
        // a Bluetooth LE one only by the device's type.
        if (_delegate != null) _delegate.deviceDidMoveInRange(this, device);
    }

    @Override
    public void deviceDidMoveOutOfRange(SimulatedDeviceManager manager, SimulatedDevice device) {
        if (_delegate != null) _delegate.deviceDidMoveOutOfRange(this, device);
    }

    @Override
    public void deviceDidConnect(SimulatedDeviceManager manager, SimulatedDevice device) {
        if (_delegate != null) _delegate.deviceDidConnect(this, device);
    }

    @Override
    public void deviceDidFailToConnect(SimulatedDeviceManager manager, SimulatedDevice device) {
        if (_delegate != null) _delegate.deviceDidFailToConnect(this, device);
    }

    @Override
    public void deviceDidDisconnect(SimulatedDeviceManager manager, SimulatedDevice device, boolean requested) {
        if (_delegate != null) _delegate.deviceDidDisconnect(this, device, requested);
    }

    //** Bluetooth LE Device Manager Delegate

    @Override
    public void deviceDidMoveInRange(BluetoothLEDeviceManager manager, BluetoothLEDevice device) {
        if (_delegate != null) _delegate.deviceDidMoveInRange(this, device);
    }

    @Override
    public void deviceDidMoveOutOfRange(BluetoothLEDeviceManager manager, BluetoothLEDevice device) {
        if (_delegate != null) _delegate.deviceDidMoveOutOfRange(this, device);
    }

    @Override
    public void deviceDidConnect(BluetoothLEDeviceManager manager, BluetoothLEDevice device) {
        if (_delegate != null) _delegate.deviceDidConnect(this, device);
    }

    @Override
    public void deviceDidFailToConnect(BluetoothLEDeviceManager manager, BluetoothLEDevice device) {
        if (_delegate != null) _delegate.deviceDidFailToConnect(this, device);
    }

    @Override
    public void deviceDidDisconnect(BluetoothLEDeviceManager manager, BluetoothLEDevice device, boolean requested) {
        // For Bluetooth LE, requested is the value the device's didDisconnect returned, passed
        // through unchanged.
        if (_delegate != null) _delegate.deviceDidDisconnect(this, device, requested);
    }

    /**
     * Each method receives this central manager, never the manager that raised the event.
     */
    public interface CentralDeviceManagerDelegate {

        public void deviceDidMoveInRange(CentralDeviceManager manager, Device device);
        public void deviceDidMoveOutOfRange(CentralDeviceManager manager, Device device);

        public void deviceDidConnect(CentralDeviceManager manager, Device device);
        public void deviceDidFailToConnect(CentralDeviceManager manager, Device device);
        public void deviceDidDisconnect(CentralDeviceManager manager, Device device, boolean requested);
    }
}
