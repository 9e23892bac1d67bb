/*
 * Drives one Bluetooth LE peripheral through its connection lifecycle and routes its GATT traffic
 * to service objects. connect opens a GATT link and registers with the BluetoothLEDeviceManager
 * singleton, and the GATT callback reports connection changes back to that manager. The did*
 * methods update _deviceState and _inRange. Reads, notifications and writes go to the service
 * registered under the first id in _serviceIds, and the delegate is told when data arrives, when
 * data is sent, or when that service finishes its initial exchange. _btDevice must be set before
 * connect is called.
 */
package ca.bridarex.aumi.sdk.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Looper;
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

public class BluetoothLEDevice extends Device {

    /**
     * Restores a device through the protected JSON constructor. _btDevice stays null, so
     * setBtDevice must be called before connect.
     */
    public static BluetoothLEDevice fromJson(JSONObject deviceJson) {
        return new BluetoothLEDevice(deviceJson);
    }

    /**
     * Platform handle that connect uses to open the GATT link; it is null after a JSON restore
     * until setBtDevice is called.
     */
    private BluetoothDevice _btDevice;
    /**
     * GATT client for the current attempt. It is replaced on each connect, and didDisconnect
     * closes it and sets it to null.
     */
    private BluetoothGatt _btGatt;
    /**
     * Services keyed by service id. The map is filled only in connect, and the callbacks look up
     * the entry under _serviceIds.get(0).
     */
    private Map<String, BluetoothLEService> _services = new HashMap<>();
    /**
     * Records whether the device was last seen in range. It decides whether a disconnect or a
     * failed connect ends in Disconnected or OutOfRange.
     */
    private boolean _inRange = false;
    /**
     * Caller name stored by disconnect and passed to the manager when the link actually drops.
     */
    private String _disconnectRequestedBy;

    public BluetoothLEDevice(String deviceId, String deviceName, BluetoothDevice btDevice) {
        super(deviceId, deviceName);
        _btDevice = btDevice;
    }

    protected BluetoothLEDevice(JSONObject deviceJson) {
        super(deviceJson);
    }

    @Override
    public CommunicationMethod getCommunicationMethod() {
        return CommunicationMethod.BluetoothLE;
    }

    @Override
    public Service getService(String serviceId) {
        // Returns null for any id with no registered service, which includes every id before the
        // first connect.
        return _services.get(serviceId);
    }

    public void setBtDevice(BluetoothDevice btDevice) {
        _btDevice = btDevice;
    }

    @Override
    public void connect(Context context) {
        Log.i("BluetoothLEDevice", "Connect to device in state " + _deviceState.name());
        // A connection is started only from Disconnected, Disconnecting or OutOfRange. In
        // Connecting or Connected the call does nothing, so repeated calls do not open duplicate
        // links.
        if (_deviceState == DeviceState.Disconnected
                || _deviceState == DeviceState.Disconnecting
                || _deviceState == DeviceState.OutOfRange) {
            Log.i("BluetoothLEDevice", "Connecting....");
            _deviceState = DeviceState.Connecting;
            // The state is set to Connecting before connectGatt, because didConnect only advances
            // from Connecting. The false argument disables autoConnect. A GATT still open from
            // before is closed first, so that its late callbacks cannot end the new connection.
            if (_btGatt != null) {
                _btGatt.close();
            }
            _btGatt = _btDevice.connectGatt(context, false, _gattCallback);
            // On a null GATT the state stays at Connecting, and the failure is handed to the
            // manager.
            if (_btGatt == null) {
                Log.i("BluetoothLEDevice", "Failed to connect.  No gatt returned!");
                BluetoothLEDeviceManager.getInstance().deviceDidFailToConnect(this);
            }
            else {
                if (hasService(AumiService.SERVICE_ID)) {
                    // A new service object bound to the new GATT replaces the entry left by any
                    // earlier attempt.
                    _services.put(AumiService.SERVICE_ID, new BluetoothLEAumiService(_btGatt));
                }

                // The device registers with the manager only once a GATT exists; the connected
                // event arrives later through _gattCallback.
                BluetoothLEDeviceManager.getInstance().connect(this);
            }
        }
    }

    @Override
    public void didConnect(){
        // The call is ignored unless a connect is pending, so a late connected event does not
        // change any other state. Service discovery is started only here, and its result arrives
        // in onServicesDiscovered.
        if (_deviceState == DeviceState.Connecting) {
            _deviceState = DeviceState.Connected;
            _inRange = true;
            _btGatt.discoverServices();
        }
    }

    @Override
    public void disconnect(String requestedBy){
        Log.i("BluetoothLEDevice", "Disconnect was called: " + _btGatt);
        // Only a live or pending connection is marked Disconnecting and records who asked. That
        // mark is what makes didDisconnect report the drop as requested.
        if (_deviceState == DeviceState.Connecting || _deviceState == DeviceState.Connected) {
            _deviceState = DeviceState.Disconnecting;
            _disconnectRequestedBy = requestedBy;
        }
        Log.i("BluetoothLEDevice", "Disconnect in manager");
        // The manager and the GATT are told in every state, even when no connection was marked.
        BluetoothLEDeviceManager.getInstance().disconnect(this);
        Log.i("BluetoothLEDevice", "Disconnect in manager complete");
        if (_btGatt != null) {
            // This only starts the teardown; the GATT is closed later in didDisconnect, after the
            // disconnected callback.
            _btGatt.disconnect();
        }
        Log.i("BluetoothLEDevice","Disconnect complete");
    }

    @Override
    public boolean didDisconnect(){
        Log.i("BluetoothLEDevice", _deviceName + " didDisconnect was called: " + _btGatt);
        boolean requested = false;
        // A drop counts as requested only if disconnect ran first. For example, a link lost while
        // Connected returns false.
        if (_deviceState == DeviceState.Disconnecting) {
            requested = true;
        }
        // Range decides the resting state: in range gives Disconnected, otherwise OutOfRange.
        // Either way the communication channel must be set up again.
        if (_inRange) {
            _establishedCommunicationChannel = false;
            _deviceState = DeviceState.Disconnected;
        } else {
            _establishedCommunicationChannel = false;
            _deviceState = DeviceState.OutOfRange;
        }
        Log.i("BluetoothLEDevice", "didDisconnect close btGatt " + _btGatt);
        if (_btGatt != null) {
            // Closing and clearing the client makes the next connect open a fresh one.
            _btGatt.close();
            _btGatt = null;
        }
        Log.i("BluetoothLEDevice","didDisconnect complete");

        return requested;
    }

    @Override
    public void didFailToConnect() {
        // We have to close the gatt to clean up some device resources and let us try to connect again.
        if (_btGatt != null) {
            _btGatt.close();
        }
        // As in didDisconnect, range picks Disconnected or OutOfRange.
        if (_inRange) {
            _deviceState = DeviceState.Disconnected;
        } else {
            _deviceState = DeviceState.OutOfRange;
        }
    }

    @Override
    public void didMoveIntoRange() {
        // Only OutOfRange is lifted to Disconnected; a Connecting or Connected device keeps its
        // state.
        if (_deviceState == DeviceState.OutOfRange) {
            _deviceState = DeviceState.Disconnected;
        }
        _inRange = true;
    }

    @Override
    public void didMoveOutOfRange() {
        // Forces OutOfRange from any state, including Connected, and leaves the GATT open.
        _deviceState = DeviceState.OutOfRange;
        _inRange = false;
    }

    public Collection<BluetoothLEService> getServices(){
        return _services.values();
    }

    /**
     * One callback instance serves every GATT this device opens. Connection events go to the
     * manager, and data events go to the first service and the delegate.
     */
    private final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt == null){
                Log.w("BluetoothLEDevice", "onConnectionStateChange called for null gatt");
            } else if (gatt.getDevice() == null){
                Log.w("BluetoothLEDevice", "onConnectionStateChange called for null device");
            } else {
                Log.i("BluetoothLEDevice", "onConnectionStateChange: " + gatt.getDevice().getName() + " " + status + " " + newState);
                // Connection changes go to the manager rather than straight to didConnect or
                // didDisconnect. Any other newState value is only logged.
                if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    Log.i("BluetoothLEDevice", "DID DISCONNECT!");
                    // This must have gotten a disconnect, so we'll report that.
                    BluetoothLEDeviceManager.getInstance().deviceDidDisconnect(BluetoothLEDevice.this, _disconnectRequestedBy);
                    Log.i("BluetoothLEDevice", "DID DISCONNECT2!");
                } else if (newState == BluetoothGatt.STATE_CONNECTED) {
                    Log.i("BluetoothLEDevice", "DID CONNECT!");
                    BluetoothLEDeviceManager.getInstance().deviceDidConnect(BluetoothLEDevice.this);
                    Log.i("BluetoothLEDevice", "DID CONNECT!2");
                }
                Log.i("BluetoothLEDevice","onConnectionStateChange complete");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i("BluetoothLEDevice","Services Ids Discovered " + _serviceIds.size());
            Log.i("BluetoothLEDevice","Services Discovered " + gatt.getServices().size());
            boolean success = false;
            for (BluetoothGattService pService : gatt.getServices()) {

                // success short-circuits the ||, so once one GATT service is accepted the rest are
                // not offered. For example, with services A, B and C where B is accepted, A and B
                // are offered and C is skipped.
                if (success || _services.get(_serviceIds.get(0)).didDiscoverServiceAndCharacteristics(pService)) {
                    success = true;
                }
            }

            Log.i("BluetoothLEDevice","Services Discovered Result: " + success);
            // If no GATT service is accepted, the attempt ends as a failed connect.
            if (!success) {
                BluetoothLEDeviceManager.getInstance().deviceDidFailToConnect(BluetoothLEDevice.this);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.i("BluetoothLEDevice","onCharacteristicRead: " + characteristic);
            // A failed read is only logged; neither the service nor the delegate hears of it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // This depends upon most devices being a single service for now
                boolean beforeInitialCommunication = _services.get(_serviceIds.get(0)).isSendingInitialCommunication();
                _services.get(_serviceIds.get(0)).didReadValueForCharacteristic(characteristic);
                boolean afterInitialCommunication = _services.get(_serviceIds.get(0)).isSendingInitialCommunication();

                // The channel counts as established only on the read that flips
                // isSendingInitialCommunication from true to false, so the delegate hears this
                // once per exchange.
                if(beforeInitialCommunication && !afterInitialCommunication){
                    Log.i("BluetoothLEDevice","Established Communication Channel");
                    _establishedCommunicationChannel = true;
                    if (_delegate != null) {
                        _delegate.establishedCommunicationChannel(BluetoothLEDevice.this);
                    }
                } else {
                    Log.i("BluetoothLEDevice","Did Not Establish Communication Channel");
                }

                // receivedDataFromDevice fires for every successful read. On the read that
                // finished the initial exchange, it fires after establishedCommunicationChannel.
                if (_delegate != null) {
                    _delegate.receivedDataFromDevice(BluetoothLEDevice.this);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.i("BluetoothLEDevice","onCharacteristicChanged: " + characteristic + " main thread = " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
            // Notifications carry no status, so they are always passed on. The same
            // before-and-after check as in onCharacteristicRead detects the end of the initial
            // exchange.
            boolean beforeInitialCommunication = _services.get(_serviceIds.get(0)).isSendingInitialCommunication();
            _services.get(_serviceIds.get(0)).didReceiveUpdateValueForCharacteristic(characteristic);
            boolean afterInitialCommunication = _services.get(_serviceIds.get(0)).isSendingInitialCommunication();

            if(beforeInitialCommunication && !afterInitialCommunication){
                Log.i("BluetoothLEDevice","Established Communication Channel");
                _establishedCommunicationChannel = true;
                if (_delegate != null) {
                    _delegate.establishedCommunicationChannel(BluetoothLEDevice.this);
                }
            } else {
                Log.i("BluetoothLEDevice","Did Not establish Communication Channel");
            }

            if (_delegate != null) {
                _delegate.receivedDataFromDevice(BluetoothLEDevice.this);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            Log.i("BluetoothLEDevice","onCharacteristicWrite: " + characteristic);
            // The service is told of every write, failed or not; only a successful write reaches
            // the delegate.
            _services.get(_serviceIds.get(0)).didWriteValueForCharacteristic(characteristic);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (_delegate != null) {
                    _delegate.sentDataToDevice(BluetoothLEDevice.this);
                }
            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            Log.i("BluetoothLEDevice","onDescriptorRead: " + descriptor);
            // The service sees every descriptor read, and only a successful one reaches the
            // delegate.
            _services.get(_serviceIds.get(0)).didReadValueForDescriptor(descriptor);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (_delegate != null) {
                    _delegate.receivedDataFromDevice(BluetoothLEDevice.this);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            Log.i("BluetoothLEDevice","onDescriptorWrite: " + descriptor);
            // As with reads, the service sees every descriptor write, and only a successful one
            // reaches the delegate.
            _services.get(_serviceIds.get(0)).didWriteValueForDescriptor(descriptor);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (_delegate != null) {
                    _delegate.sentDataToDevice(BluetoothLEDevice.this);
                }
            }
        }
    };
}
