/*
 * Shows a color wheel and pushes each picked color straight to a device's light service, then
 * hands the final color back to the caller as the activity result. The caller's extras supply the
 * title, an optional device id and a starting color. Wheel picks and the five preset buttons all
 * go through onColorChange, which updates _color and the device. Back and the up arrow both call
 * _setResultAndFinish, which returns whatever _color holds at that moment.
 */
package ca.bridarex.aumi.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import ca.bridarex.aumi.R;
import ca.bridarex.aumi.sdk.CentralDeviceManager;
import ca.bridarex.aumi.sdk.Device;
import ca.bridarex.aumi.sdk.aumi.AumiService;
import ca.bridarex.aumi.sdk.aumi.Color;
import ca.bridarex.aumi.sdk.aumi.Rgbi;
import ca.bridarex.aumi.ui.view.ColorWheelView;

public class ColorWheelActivity extends Activity implements ColorWheelView.ColorWheelViewDelegate {
    // Public Constants
    public static final String KEY_TITLE = "title";
    public static final String KEY_DEVICE_ID = "device_id";
    /**
     * The same three color keys name both the incoming starting color and the returned result.
     */
    public static final String KEY_COLOR_RED = "color_r";
    public static final String KEY_COLOR_GREEN = "color_g";
    public static final String KEY_COLOR_BLUE = "color_b";

    // Properties
    private Device _device;
    /**
     * Last color picked; it starts as the incoming color, or white, and is what the result
     * carries.
     */
    private Color _color;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colorwheel);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);

        this.setTitle("Color Selection");

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            String title = bundle.getString(KEY_TITLE);
            String deviceId = null;
            // White is the starting color when the caller passes no color.
            int red = 255;
            int green = 255;
            int blue = 255;

            if (bundle.containsKey(KEY_DEVICE_ID))
                deviceId = bundle.getString(KEY_DEVICE_ID);

            // Only the red key is checked; if it is present, green and blue are read too, and
            // Bundle.getInt gives 0 for either one that is absent.
            if (bundle.containsKey(KEY_COLOR_RED)) {
                red = bundle.getInt(KEY_COLOR_RED);
                blue = bundle.getInt(KEY_COLOR_BLUE);
                green = bundle.getInt(KEY_COLOR_GREEN);
            }

            if (title != null)
                this.setTitle(title);

            ColorWheelView colorWheel = (ColorWheelView) findViewById(R.id.colorPicker);
            colorWheel.setColor(red, green, blue);
            colorWheel.setDelegate(this);

            // Without a device id, _device stays null and picks change only the returned color,
            // not any light.
            if (deviceId != null)
                _device = CentralDeviceManager.getInstance().getDevice(deviceId);

            _color = new Color(red, green, blue);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before the back navigation finishes the activity, so the caller
        // receives the chosen color.
        this._setResultAndFinish();
        super.onBackPressed();
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow returns the same result as the back key.
        if (item.getItemId() == android.R.id.home)
            this._setResultAndFinish();
     
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onColorChange(ColorWheelView view, Color color) {
        _color = color;

        if (_device != null) {
            // A device that lacks this service yields null, and the pick then only updates _color.
            AumiService aumi = (AumiService)_device.getService(AumiService.SERVICE_ID);
            if (aumi != null) {
                // Keeps the light's current intensity and replaces only its color.
                Rgbi rgbi = new Rgbi(color, aumi.getRgbi().getIntensity());
                aumi.setRgbi(rgbi);
            }
        }
    }

    // Event Handlers
    public void onColor1(View view) {
        // Each preset moves the wheel to its color and then calls onColorChange with a null view,
        // so presets update _color and the device the same way a wheel pick does.
        ColorWheelView colorWheel = (ColorWheelView) findViewById(R.id.colorPicker);
        colorWheel.setColor(0xFE, 0x00, 0x00);
        this.onColorChange(null, new Color(0xFE, 0x00, 0x00));
    }

    public void onColor2(View view) {
        ColorWheelView colorWheel = (ColorWheelView) findViewById(R.id.colorPicker);
        colorWheel.setColor(0x00, 0xFE, 0x00);
        this.onColorChange(null, new Color(0x00, 0xFE, 0x00));
    }

    public void onColor3(View view) {
        ColorWheelView colorWheel = (ColorWheelView) findViewById(R.id.colorPicker);
        colorWheel.setColor(0x00, 0x00, 0xFE);
        this.onColorChange(null, new Color(0x00, 0x00, 0xFE));
    }

    public void onColor4(View view) {
        ColorWheelView colorWheel = (ColorWheelView) findViewById(R.id.colorPicker);
        colorWheel.setColor(0xFE, 0xFE, 0x00);
        this.onColorChange(null, new Color(0xFE, 0xFE, 0x00));
    }

    public void onColor5(View view) {
        ColorWheelView colorWheel = (ColorWheelView) findViewById(R.id.colorPicker);
        colorWheel.setColor(0xFE, 0xFE, 0xFE);
        this.onColorChange(null, new Color(0xFE, 0xFE, 0xFE));
    }

    // Private Methods
    private void _setResultAndFinish() {
        // The three channels go back under the same keys the caller used to pass the starting
        // color.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(KEY_COLOR_RED, _color.getRed());
        returnIntent.putExtra(KEY_COLOR_GREEN, _color.getGreen());
        returnIntent.putExtra(KEY_COLOR_BLUE, _color.getBlue());
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
