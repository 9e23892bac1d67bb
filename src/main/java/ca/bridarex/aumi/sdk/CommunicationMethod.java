/*
 * Transports a Device reports through getCommunicationMethod; only Bluetooth LE exists.
 */
package ca.bridarex.aumi.sdk;

public enum CommunicationMethod {
    BluetoothLE
}
