/*
 * Value object pairing a long duration, an optional Rgbi and an enabled flag, compared by value. A
 * null Rgbi is allowed, and toString prints it as null.
 */
package ca.bridarex.aumi.sdk.aumi;

import ca.bridarex.aumi.sdk.base.EqualsUtil;

public class Pir {

    private long _duration;
    private Rgbi _rgbi;
    private boolean _enabled;

    /**
     * Defaults are duration 0x0F, no Rgbi, and enabled.
     */
    public Pir() {
        _duration = 0x0F;
        _rgbi = null;
        _enabled = true;
    }

    public Pir(long duration, Rgbi rgbi, boolean enabled) {
        _duration = duration;
        _rgbi = rgbi;
        _enabled = enabled;
    }

    public long getDuration() {
        return _duration;
    }

    public Rgbi getRgbi() {
        return _rgbi;
    }

    public boolean isEnabled() {
        return _enabled;
    }

// Object Overrides

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        Pir test = (Pir) obj;
        return    _duration == test._duration
                && EqualsUtil.areEqual(_rgbi, test._rgbi)
                && _enabled == test._enabled;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Only duration feeds the hash, which stays consistent with equals because equal objects
        // share a duration. The cast keeps only the low 32 bits, so durations that differ by a
        // multiple of 2^32 get the same hash.
        hash = 31 * hash + (int)_duration;
        return hash;
    }

    @Override
    public String toString() {
        return
                "Duration: " + _duration
                        + "; Rgbi: " + (_rgbi == null ? "null" : _rgbi.toString())
                        + "; Enabled: " + _enabled;
    }
}
