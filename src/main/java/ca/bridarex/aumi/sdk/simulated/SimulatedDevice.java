/*
 * Simulates a Bluetooth LE device whose connection state moves through DeviceState values with no
 * radio traffic. connect sets Connecting, creates a SimulatedAumiService when the device lists the
 * Aumi service id, and passes itself to the SimulatedDeviceManager singleton, which later calls
 * didConnect. disconnect goes through the same manager, which calls didDisconnect at once. The
 * _inRange flag, set by the range callbacks, decides whether a lost or failed connection ends in
 * Disconnected or OutOfRange.
 */
package ca.bridarex.aumi.sdk.simulated;

import android.content.Context;
import android.util.Log;

import ca.bridarex.aumi.sdk.CommunicationMethod;
import ca.bridarex.aumi.sdk.Device;
import ca.bridarex.aumi.sdk.DeviceState;
import ca.bridarex.aumi.sdk.Service;
import ca.bridarex.aumi.sdk.aumi.AumiService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SimulatedDevice extends Device  {

    //** Static Methods

    public static SimulatedDevice fromJson(JSONObject deviceJson) {
        return new SimulatedDevice(deviceJson);
    }

    //** Instance Members

    private Map<String, SimulatedService> _services = new HashMap<String, SimulatedService>();
    /**
     * Remembered range state; didDisconnect and didFailToConnect read it to choose between
     * Disconnected and OutOfRange.
     */
    private boolean _inRange = false;

    //** Constructor

    public SimulatedDevice(String deviceId, String deviceName) {
        super(deviceId, deviceName);
    }

    protected SimulatedDevice(JSONObject deviceJson) {
        super(deviceJson);
    }

    //** Device Interface

    @Override
    public CommunicationMethod getCommunicationMethod() {
        return CommunicationMethod.BluetoothLE;
    }

    @Override
    public Service getService(String serviceId) {
        return _services.get(serviceId);
    }

    @Override
    public void connect(Context context) {
        // Only an idle device starts a connection, so a second connect while Connecting or
        // Connected does nothing.
        if ((_deviceState == DeviceState.Disconnected) || (_deviceState == DeviceState.OutOfRange)) {
            Log.i("SimulatedDevice", "Connect");
            _deviceState = DeviceState.Connecting;

            // The service object is created once and kept across reconnects, so settings stored in
            // it survive a disconnect.
            if (hasService(AumiService.SERVICE_ID) && !_services.containsKey(AumiService.SERVICE_ID)) {
                _services.put(AumiService.SERVICE_ID, new SimulatedAumiService(_deviceName));
            }

            SimulatedDeviceManager.getInstance().connect(this);
        }
    }

    @Override
    public void didConnect() {
        if (_deviceState == DeviceState.Connecting) {
            _deviceState = DeviceState.Connected;

            _inRange = true;
            _establishedCommunicationChannel = true;
        }
    }

    @Override
    public void disconnect(String requestedBy) {
        if ((_deviceState == DeviceState.Connecting) || (_deviceState == DeviceState.Connected)) {
            _deviceState = DeviceState.Disconnecting;
        }

        SimulatedDeviceManager.getInstance().disconnect(this);
    }

    @Override
    public boolean didDisconnect() {
        // Read before the state is overwritten: true only when disconnect had first moved the
        // device from Connecting or Connected to Disconnecting.
        boolean disconnecting = _deviceState == DeviceState.Disconnecting;

        if (_inRange) {
            _deviceState = DeviceState.Disconnected;
        } else {
            _deviceState = DeviceState.OutOfRange;
        }

        _establishedCommunicationChannel = false;

        return disconnecting;
    }

    @Override
    public void didFailToConnect() {
        if (_inRange) {
            _deviceState = DeviceState.Disconnected;
        } else {
            _deviceState = DeviceState.OutOfRange;
        }

        _establishedCommunicationChannel = false;
    }

    @Override
    public void didMoveIntoRange() {
        if (_deviceState == DeviceState.OutOfRange) {
            _deviceState = DeviceState.Disconnected;
        }

        _inRange = true;
    }

    @Override
    public void didMoveOutOfRange() {
        // Leaving range overrides any state, Connected included, and leaves the
        // communication-channel flag as it was.
        _deviceState = DeviceState.OutOfRange;

        _inRange = false;
    }

    //** Methods

    public Collection<SimulatedService> getServices() { return _services.values(); }


}
