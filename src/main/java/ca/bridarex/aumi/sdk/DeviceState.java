/*
 * Connection states held by Device; only Connected and Connecting have their own tests there.
 */
package ca.bridarex.aumi.sdk;

public enum DeviceState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting,
    OutOfRange
}
