/*
 * Mutable timer entry holding an int trigger, a TimerType, an optional Rgbi and an enabled flag,
 * with a getter and setter for each. It does not override equals or hashCode, so two timers are
 * equal only when they are the same instance.
 */
package ca.bridarex.aumi.sdk.aumi;

public class Timer {

    private int _timerTrigger;
    private TimerType _timerType;
    private Rgbi _rgbi;
    private boolean _enabled;

    /**
     * Defaults are trigger 0, type Off, no Rgbi, and disabled.
     */
    public Timer() {
        _timerTrigger = 0x00;
        _timerType = TimerType.Off;
        _rgbi = null;
        _enabled = false;
    }

    public Timer(int timerTrigger, TimerType timerType, Rgbi rgbi, boolean enabled) {
        _timerTrigger = timerTrigger;
        _timerType = timerType;
        _rgbi = rgbi;
        _enabled = enabled;
    }

    public int getTimerTrigger() {
        return this._timerTrigger;
    }

    public TimerType getTimerType() {
        return this._timerType;
    }

    public Rgbi getRgbi() {
        return this._rgbi;
    }

    public boolean isEnabled() {
        return this._enabled;
    }

    public void setTimerTrigger(int timerTrigger) {
        _timerTrigger = timerTrigger;
    }

    public void setTimerType( TimerType timerType) {
        _timerType = timerType;
    }

    public void setRgbi(Rgbi rgbi) {
        _rgbi = rgbi;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }
}
