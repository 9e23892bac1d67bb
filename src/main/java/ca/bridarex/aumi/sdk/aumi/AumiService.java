/*
 * Declares the service id and paired getters and setters for device name, Rgbi, Pir and the timer
 * list; each setter reports success as a boolean.
 */
package ca.bridarex.aumi.sdk.aumi;

import java.util.List;

public interface AumiService {
    String SERVICE_ID = "AumiService";

    String getDeviceName();
    boolean setDeviceName(String deviceName);

    Rgbi getRgbi();
    boolean setRgbi(Rgbi rgbi);

    Pir getPir();
    boolean setPir(Pir pir);

    List<Timer> getTimers();
    boolean setTimers(List<Timer> timers);
}
