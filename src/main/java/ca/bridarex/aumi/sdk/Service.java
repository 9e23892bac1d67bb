package ca.bridarex.aumi.sdk;

/**
 * A service that a device offers, found under its id.
 */
public interface Service {
    String getId();
}
