/*
 * Shows and edits a device's Pir settings: how long it stays on, plus an optional colour and
 * brightness. onCreate looks up the device by its id extra and copies its Pir's duration, enabled
 * flag and Rgbi into fields. It then wires the widgets and redraws. Each edit updates those fields
 * and calls _saveToDevice; edits come from the switch, the slider, or a result from the colour or
 * duration screen. _saveToDevice rebuilds a whole Pir from the fields and hands it to the device's
 * AumiService. A null _color with a _brightness of -1 means no colour override, and _redrawViews
 * derives every widget's state from that pair.
 */
package ca.bridarex.aumi.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import ca.bridarex.aumi.R;
import ca.bridarex.aumi.sdk.CentralDeviceManager;
import ca.bridarex.aumi.sdk.Device;
import ca.bridarex.aumi.sdk.aumi.AumiService;
import ca.bridarex.aumi.sdk.aumi.Color;
import ca.bridarex.aumi.sdk.aumi.Pir;
import ca.bridarex.aumi.sdk.aumi.Rgbi;

public class PirDetailsActivity extends Activity
{
    /**
     * Extra keys read in onCreate; the title is optional and only replaces the screen title when
     * present.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_DEVICE_ID = "device_id";

    /**
     * Request codes that onActivityResult uses to tell the colour picker's result apart from the
     * duration picker's.
     */
    private static final int COLOR_REQUEST_CODE = 100;
    private static final int DURATION_REQUEST_CODE = 101;

    /**
     * A null _color and a _brightness of -1 mean unset, and an Rgbi is only built when both are
     * set. _duration stays at 15 unless the device's Pir supplies a value.
     */
    private Color _color = null;
    private int _brightness = -1;
    private long _duration = 15;
    /**
     * Read from the device and written back unchanged in every save, since no widget on this
     * screen changes it.
     */
    private boolean _enabled = false;

    private Device _device;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pir_details);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);

        // Widgets are wired and drawn only inside this block, so an Intent with no extras leaves
        // the layout without listeners.
        Bundle data = getIntent().getExtras();
        if (data != null)
        {
            String title = data.getString(KEY_TITLE);
            if (title != null)
            {
                setTitle(title);
            }

            Log.i("Rowan", "Here1");
            // Without the id extra, _device stays null and edits only change this screen. With an
            // id that CentralDeviceManager cannot resolve, the screen closes at once.
            if (data.containsKey(KEY_DEVICE_ID))
            {
                _device = CentralDeviceManager.getInstance().getDevice(data.getString(KEY_DEVICE_ID));
                if (_device == null)
                {
                    Log.i("Rowan", "Here2");
                    finish();
                    return;
                }

                Log.i("Rowan", "Here3");
                AumiService aumiService = (AumiService)_device.getService(AumiService.SERVICE_ID);
                if (aumiService != null)
                {
                    Log.i("Rowan", "Here4" + aumiService.getPir().getRgbi());
                    Log.i("Rowan", "Here4" + (aumiService.getPir().getRgbi() == null ? null : aumiService.getPir().getRgbi().getColor()));
                    // Colour and intensity come from the same Rgbi, so they are either both set or
                    // both left at their sentinels (null and -1). This keeps the advanced switch
                    // consistent with them.
                    _color = (aumiService.getPir().getRgbi() == null ? null : aumiService.getPir().getRgbi().getColor());
                    _brightness = (aumiService.getPir().getRgbi() == null ? -1 : aumiService.getPir().getRgbi().getIntensity());
                    _duration = (aumiService.getPir().getDuration());
                    _enabled = (aumiService.getPir().isEnabled());
                }
            }


            // Listeners are attached before _redrawViews because its setChecked and setProgress
            // calls fire them when the widget state changes. Opening a device that has an Rgbi can
            // therefore save the loaded values straight back.
            initDuration();
            initAdvanced();
            initBrightness();
            initColor();

            _redrawViews();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == COLOR_REQUEST_CODE)
        {
            if (data != null)
            {
                int red = data.getIntExtra(ColorWheelActivity.KEY_COLOR_RED, 0);
                int green = data.getIntExtra(ColorWheelActivity.KEY_COLOR_GREEN, 0);
                int blue = data.getIntExtra(ColorWheelActivity.KEY_COLOR_BLUE, 0);

                _color = new Color(red, green, blue);
                _saveToDevice();
            }

            _redrawViews();
        }
        else if (requestCode == DURATION_REQUEST_CODE)
        {
            if (data != null)
            {
                _duration = data.getLongExtra(DurationActivity.KEY_DURATION, 2);
                _saveToDevice();
            }

            _redrawViews();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initDuration()
    {
        TextView durationButton = (TextView)findViewById(R.id.txt_duration);
        durationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(PirDetailsActivity.this, DurationActivity.class);
                // A stored duration of 0 is offered to the duration picker as 2.
                i.putExtra(DurationActivity.KEY_DURATION, _duration == 0 ? 2 : _duration);
                startActivityForResult(i, DURATION_REQUEST_CODE);
            }
        });
    }

    private void initAdvanced()
    {
        Switch advancedSwitch = (Switch)findViewById(R.id.switch_advanced);
        advancedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Turning the switch on with nothing set seeds white at full brightness 255; an
                // existing colour and brightness are kept. Turning it off clears both to their
                // sentinels, so the saved Pir carries a null Rgbi.
                if (isChecked)
                {
                    if (_color == null && _brightness == -1)
                    {
                        _color = new Color(255, 255, 255);
                        _brightness = 255;
                    }
                }
                else
                {
                    _color = null;
                    _brightness = -1;
                }

                _saveToDevice();

                _redrawViews();
            }
        });
    }

    private void initBrightness()
    {
        SeekBar seekBar = (SeekBar)findViewById(R.id.seek_brightness);
        // fromUser is ignored, so programmatic setProgress calls also land here. Every step of a
        // drag sends a full Pir to the device.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                _brightness = progress;
                _saveToDevice();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
    }

    private void initColor()
    {
        TextView colorButton = (TextView)findViewById(R.id.txt_color);
        colorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(PirDetailsActivity.this, ColorWheelActivity.class);
                i.putExtra(ColorWheelActivity.KEY_TITLE, "Color Selection");

                // With no colour set, only the title extra is sent to the picker.
                if (_color != null)
                {
                    i.putExtra(ColorWheelActivity.KEY_COLOR_RED, _color.getRed());
                    i.putExtra(ColorWheelActivity.KEY_COLOR_GREEN, _color.getGreen());
                    i.putExtra(ColorWheelActivity.KEY_COLOR_BLUE, _color.getBlue());
                }

                startActivityForResult(i, COLOR_REQUEST_CODE);
            }
        });
    }

    private void _redrawViews()
    {
        _redrawDuration();
        // The switch is on only when both colour and brightness are set. The colour and brightness
        // sections are each shown from their own half of that pair.
        _redrawAdvancedOptions((_color != null && _brightness != -1));
        _redrawColor((_color != null));
        _redrawBrightness((_brightness != -1));
    }

    private void _redrawDuration()
    {
        TextView durationTextView = (TextView)findViewById(R.id.txt_duration_value);
        // Durations above 300 show "Stay On", and above 60 whole minutes by integer division. For
        // example, 301 gives Stay On, 300 gives 5m, 90 gives 1m, and 60 gives 60s.
        durationTextView.setText((_duration > 300) ? "Stay On" : _duration > 60 ? _duration / 60 + "m" : _duration + "s");
    }

    private void _redrawAdvancedOptions(boolean checked)
    {
        Switch advancedSwitch = (Switch)findViewById(R.id.switch_advanced);
        advancedSwitch.setChecked(checked);
    }

    private void _redrawColor(boolean selectable)
    {
        Log.i("Rowan", "Color is " + _color);

        View color = findViewById(R.id.vw_color);
        TextView colorButton = (TextView)findViewById(R.id.txt_color);
        View colorPreview = findViewById(R.id.vw_color_preview);

        if (selectable)
        {
            color.setVisibility(View.VISIBLE);
            colorButton.setEnabled(true);
            colorButton.setAlpha(1.0f);
            colorPreview.setAlpha(1.0f);
        }
        else
        {
            color.setVisibility(View.GONE);
            colorButton.setEnabled(false);
            colorButton.setAlpha(0.5f);
            colorPreview.setAlpha(0.5f);
        }

        // The filter is cleared and reapplied on each redraw. With no colour, the preview is
        // tinted white, the same colour the switch seeds.
        colorPreview.getBackground().clearColorFilter();
        if (_color != null)
        {
            colorPreview.getBackground().setColorFilter(
                    android.graphics.Color.rgb(_color.getRed(), _color.getGreen(), _color.getBlue()),
                    PorterDuff.Mode.SRC_ATOP);
        }
        else
        {
            colorPreview.getBackground().setColorFilter(
                    android.graphics.Color.rgb(255, 255, 255),
                    PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void _redrawBrightness(boolean selectable)
    {
        View brightness = findViewById(R.id.vw_brightness);
        SeekBar seekBar = (SeekBar)findViewById(R.id.seek_brightness);
        ImageView seekBarImageLeft = (ImageView)findViewById(R.id.img_brightness_icon_left);
        ImageView seekBarImageRight = (ImageView)findViewById(R.id.img_brightness_icon_right);

        if (selectable)
        {
            brightness.setVisibility(View.VISIBLE);

            seekBar.setEnabled(true);
            seekBar.setAlpha(1.0f);
            seekBarImageLeft.setAlpha(1.0f);
            seekBarImageRight.setAlpha(1.0f);
        }
        else
        {
            brightness.setVisibility(View.GONE);

            seekBar.setEnabled(false);
            seekBar.setAlpha(0.5f);
            seekBarImageLeft.setAlpha(0.5f);
            seekBarImageRight.setAlpha(0.5f);
        }

        // Unset brightness leaves the slider where it was, so no progress callback or save is
        // triggered from here.
        if (_brightness != -1)
        {
            seekBar.setProgress(_brightness);
        }
    }

    private void _saveToDevice()
    {
        AumiService aumiService = (_device == null ? null : (AumiService)_device.getService(AumiService.SERVICE_ID));

        // The Rgbi is null unless both halves are set. For example, colour white with brightness
        // -1 saves no colour override at all.
        Rgbi rgbi = ((_color != null && _brightness != -1) ? (new Rgbi(_color, _brightness)) : null);
        Log.i("Rowan", "Save: " + rgbi);

        Pir pir = new Pir(_duration, rgbi, _enabled);
        // Without a device or its AumiService the change stays on this screen only.
        if (aumiService != null)
        {
            aumiService.setPir(pir);
        }
    }
}
