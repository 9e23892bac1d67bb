/*
 * Holds what every device shares: its identity, service ids, connection state and delegate. The
 * transport itself is left to subclasses. Their manager calls the did* methods as events happen,
 * then tells its own delegate. toJson and the JSON constructor are a pair, and the keys one writes
 * are the keys the other reads.
 */
package ca.bridarex.aumi.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of every device. A new device starts OutOfRange; its manager moves it into range when
 * a scan sees it. Only the id, the name and the service ids are saved by toJson.
 */
public abstract class Device {

    //** Instance Members

    protected String _deviceId;
    protected String _deviceName;
    /**
     * Only subclasses change the state; isConnected and isConnecting just read it.
     */
    protected DeviceState _deviceState = DeviceState.OutOfRange;
    protected boolean _establishedCommunicationChannel = false;
    protected List<String> _serviceIds = new ArrayList<String>();
    protected DeviceDelegate _delegate;

    //** Constructor

    public Device(String deviceId, String deviceName) {
        _deviceId = deviceId;
        _deviceName = deviceName;
    }

    protected Device(JSONObject deviceJson) {
        // A missing key gives null, not an empty string; the state and channel flag keep their
        // starting values because they are never saved.
        _deviceId = deviceJson.optString("deviceId", null);
        _deviceName = deviceJson.optString("deviceName", null);

        JSONArray serviceIds = deviceJson.optJSONArray("serviceIds");
        if (serviceIds != null) {
            for (int i = 0; i < serviceIds.length(); i++) {
                _serviceIds.add(serviceIds.optString(i));
            }
        }
    }

    public JSONObject toJson() {
        JSONObject deviceJson = new JSONObject();
        // A JSONException is swallowed, so the result may lack the key that failed and any after
        // it.
        try {
            deviceJson.put("deviceId", _deviceId);
            deviceJson.put("deviceName", _deviceName);
            deviceJson.put("serviceIds", new JSONArray(_serviceIds));
        } catch (JSONException e) {
        }
        return deviceJson;
    }

    //** Accessors

    public String getDeviceId() { return _deviceId; }
    public String getDeviceName() { return _deviceName; }
    public void setDeviceName(String deviceName) { _deviceName = deviceName; }
    /**
     * The list itself is kept, not copied, so a caller's later changes to it change what
     * hasService answers.
     */
    public void setServiceIds(List<String> serviceIds) { _serviceIds = serviceIds; }
    public DeviceDelegate getDelegate() { return _delegate; }
    public void setDelegate(DeviceDelegate delegate) { _delegate = delegate; }

    public boolean hasService(String serviceId) {
        // Exact match through String.equals, so case counts.
        return _serviceIds.contains(serviceId);
    }

    public boolean isConnected() {
        return _deviceState == DeviceState.Connected;
    }

    public boolean isConnecting() {
        return _deviceState == DeviceState.Connecting;
    }

    public boolean hasEstablishedCommunicationChannel() {
        return _establishedCommunicationChannel;
    }

    //** Device Interface

    public abstract CommunicationMethod getCommunicationMethod();
    public abstract Service getService(String serviceId);

    /**
     * CentralDeviceManager.connectDevice calls this with the Context kept by its initialize.
     */
    public abstract void connect(Context context);
    public abstract void didConnect();
    public abstract void disconnect(String requestedBy);
    /**
     * Returns true when the disconnect was asked for rather than dropped.
     */
    public abstract boolean didDisconnect();
    public abstract void didFailToConnect();
    public abstract void didMoveIntoRange();
    public abstract void didMoveOutOfRange();

    /**
     * Set per device, apart from the managers' delegates, and told about the channel and data
     * traffic rather than range or connection.
     */
    public interface DeviceDelegate {

        public void establishedCommunicationChannel(Device device);
        public void sentDataToDevice(Device device);
        public void receivedDataFromDevice(Device device);
    }
}
