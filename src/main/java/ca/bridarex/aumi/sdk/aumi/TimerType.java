/*
 * Two-valued timer type; Off is the Timer default.
 */
package ca.bridarex.aumi.sdk.aumi;

public enum TimerType {
    Off,
    On
}
