/*
 * Holds three int color channels and is compared by value: equals and hashCode use all three, and
 * toString joins them with commas. There are no setters.
 */
package ca.bridarex.aumi.sdk.aumi;

public class Color {

    private int _red;
    private int _green;
    private int _blue;

    public Color() {
        _red = 0x00;
        _green = 0x00;
        _blue = 0x00;
    }

    public int getRed() {
        return _red;
    }

    public int getGreen() {
        return _green;
    }

    public int getBlue() {
        return _blue;
    }

    /**
     * Values are stored as given, with no range check, so negatives or values above 0xFF pass
     * through.
     */
    public Color(int red, int green, int blue) {
        _red = red;
        _green = green;
        _blue = blue;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class match is required, so a subclass instance never equals a Color.
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        Color test = (Color) obj;
        return    _red == test._red
                && _green == test._green
                && _blue == test._blue;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + _red;
        // Blue is mixed in before green. Equality is unaffected because equals compares all three,
        // but reordering changes the hash values.
        hash = 31 * hash + _blue;
        hash = 31 * hash + _green;
        return hash;
    }

    @Override
    public String toString() {
        // Example: new Color(255, 0, 16) prints as 255,0,16.
        return _red + "," + _green + "," + _blue;
    }
}
