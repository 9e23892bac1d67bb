package ca.bridarex.aumi.sdk.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import ca.bridarex.aumi.sdk.Service;

/**
 * A service carried over GATT. BluetoothLEDevice hands each GATT callback on to it.
 */
public interface BluetoothLEService extends Service {

    boolean isSendingInitialCommunication();

    /**
     * Returns true once the service has found all that it needs among the discovered services.
     */
    boolean didDiscoverServiceAndCharacteristics(BluetoothGattService service);

    void didReadValueForCharacteristic(BluetoothGattCharacteristic characteristic);
    void didReceiveUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic);
    void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic);
    void didReadValueForDescriptor(BluetoothGattDescriptor descriptor);
    void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor);

    boolean doDisconnectCommunication();
}
