package ca.bridarex.aumi.sdk.base;

import ca.bridarex.aumi.sdk.Device;

import java.util.List;

/**
 * The base interface for all device managers
 */
public interface DeviceManager {

    boolean isAvailable();
    boolean startScanning();
    void stopScanning();
    boolean isScanning();

    boolean hasDevice(String deviceId);
    Device getDevice(String deviceId);
    /**
     * Devices are filtered by service id here, not by device id.
     */
    List<Device> getDevices(String serviceId);

    void forgetDevice(String deviceId);
}
