/*
 * Value object combining a Color with an int intensity, compared by value. The color may be null:
 * hashCode skips it and toString prints it as null.
 */
package ca.bridarex.aumi.sdk.aumi;

import ca.bridarex.aumi.sdk.base.EqualsUtil;

public class Rgbi {
    private Color _color;
    private int _intensity;

    /**
     * Defaults to color 0,0,0 at intensity 0xFF.
     */
    public Rgbi() {
        _color = new Color();
        _intensity = 0xFF;
    }

    /**
     * Both values are stored as given, with no range check.
     */
    public Rgbi(Color color, int intensity) {
        _color = color;
        _intensity = intensity;
    }

    public Color getColor() {
        return _color;
    }

    public int getIntensity() {
        return _intensity;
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
        Rgbi test = (Rgbi) obj;
        return    EqualsUtil.areEqual(_color, test._color)
                && _intensity == test._intensity;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // A null color leaves hash at 7 before intensity is mixed in. For example, intensity 255
        // gives 31*7+255 = 472.
        if (_color != null) {
            hash = 31 * hash + _color.hashCode();
        }
        hash = 31 * hash + _intensity;
        return hash;
    }

    @Override
    public String toString() {
        return
                "Color: " + (_color == null ? "null" : _color.toString())
                        + "; Intensity: " + _intensity;
    }
}
