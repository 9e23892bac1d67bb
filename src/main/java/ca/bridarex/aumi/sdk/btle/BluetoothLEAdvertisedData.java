/*
 * Holds the service UUID list and the name taken from a Bluetooth LE advertisement; the list is
 * kept by reference as passed.
 */
package ca.bridarex.aumi.sdk.btle;

import java.util.List;
import java.util.UUID;

public class BluetoothLEAdvertisedData {
    private List<UUID> _serviceUuids;
    private String _name;

    public BluetoothLEAdvertisedData(List<UUID> serviceUuids, String name){
        _serviceUuids = serviceUuids;
        _name = name;
    }

    public List<UUID> getServiceUuids(){
        return _serviceUuids;
    }

    public String getName(){
        return _name;
    }
}
