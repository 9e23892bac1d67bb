/*
 * Marker type for the services a SimulatedDevice holds; it adds no members.
 */
package ca.bridarex.aumi.sdk.simulated;

import ca.bridarex.aumi.sdk.Service;

public interface SimulatedService extends Service {
}
