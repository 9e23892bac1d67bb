/*
 * Holds the Aumi service state of a simulated device in memory: a device name, an Rgbi, a Pir and
 * a timer list live in fields, each getter returns its field, and each setter stores its argument
 * and returns true without contacting any device.
 */
package ca.bridarex.aumi.sdk.simulated;

import android.util.Log;

import ca.bridarex.aumi.sdk.aumi.AumiService;
import ca.bridarex.aumi.sdk.aumi.Pir;
import ca.bridarex.aumi.sdk.aumi.Rgbi;
import ca.bridarex.aumi.sdk.aumi.Timer;

import java.util.ArrayList;
import java.util.List;

public class SimulatedAumiService implements SimulatedService, AumiService {

    private String _deviceName;
    private Rgbi _rgbi = new Rgbi();
    private List<Timer> _timers = new ArrayList<Timer>();
    private Pir _pir = new Pir();

    public SimulatedAumiService(String deviceName) {
        Log.i("SimulatedAumiService", "Aumi Service Constructed");
        _deviceName = deviceName;
    }

    @Override
    public String getId() {
        return SERVICE_ID;
    }

    @Override
    public String getDeviceName() {
        return _deviceName;
    }

    @Override
    public Rgbi getRgbi() {
        return _rgbi;
    }

    @Override
    public List<Timer> getTimers() {
        return _timers;
    }

    @Override
    public Pir getPir() {
        return _pir;
    }

    @Override
    public boolean setDeviceName(String deviceName) {
        _deviceName = deviceName;
        return true;
    }

    @Override
    public boolean setRgbi(Rgbi rgbi) {
        _rgbi = rgbi;
        return true;
    }

    @Override
    public boolean setTimers(List<Timer> timers) {
        // Copies the incoming list, so later changes the caller makes to its own list don't alter
        // the stored timers; getTimers, though, hands out the stored list itself.
        _timers = new ArrayList<Timer>(timers);
        return true;
    }

    @Override
    public boolean setPir(Pir pir) {
        _pir = pir;
        return true;
    }
}
