/*
 * Edits one timer entry handed in through Intent extras and returns it as an activity result
 * instead of writing to a device. onCreate unpacks type, trigger time, colour and brightness into
 * fields, sets up the number-picker dial and other widgets, and _redrawViews shows them. The
 * trigger is kept as minutes since midnight, while the dial shows a 12-hour clock with AM/PM. A
 * colour picker result only updates the field. _setResultAndFinish reads the dial back, converts
 * it to minutes, and returns everything under the same keys it accepts, leaving out colour and
 * brightness when they are unset.
 */
package ca.bridarex.aumi.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import ca.bridarex.aumi.R;
import ca.bridarex.aumi.sdk.aumi.Color;
import ca.bridarex.aumi.sdk.aumi.TimerType;

public class TimerDetailsActivity extends Activity
{
    /**
     * These keys are read in onCreate and written in _setResultAndFinish with the same meaning.
     * For the type, 0 is Off and any other value is On. The trigger is in minutes past midnight,
     * and each colour channel and the brightness are optional.
     */
    public static final String KEY_TITLE = "title";

    public static final String KEY_TIMER_TYPE = "timer_type";
    public static final String KEY_TIMER_TRIGGER = "timer_trigger";
    public static final String KEY_TIMER_COLOR_R = "timer_color_r";
    public static final String KEY_TIMER_COLOR_G = "timer_color_g";
    public static final String KEY_TIMER_COLOR_B = "timer_color_b";
    public static final String KEY_TIMER_BRIGHTNESS = "timer_brightness";

    private static final int COLOR_REQUEST_CODE = 100;
    private static final int SAVE = 0x2;
    private static final int CANCEL = 0x1;

    /**
     * A null colour and a brightness of -1 mean unset. The default trigger of 1260 shows on the
     * dial as 9:00 PM. _initializedTimerDial lets the minutes-to-dial conversion run once, so
     * later redraws keep the user's wheel positions.
     */
    private Color _color = null;
    private int _brightness = -1;
    private int _timerTrigger = 1260;
    private TimerType _timerType = TimerType.On;
    private boolean _initializedTimerDial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_details);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);

        Bundle data = getIntent().getExtras();
        if (data != null)
        {
            String title = data.getString(KEY_TITLE);
            if (title != null)
            {
                setTitle(title);
            }

            if (data.containsKey(KEY_TIMER_TYPE))
            {
                _timerType = data.getInt(KEY_TIMER_TYPE) == 0 ? TimerType.Off : TimerType.On;
            }

            if (data.containsKey(KEY_TIMER_TRIGGER))
            {
                _timerTrigger = data.getInt(KEY_TIMER_TRIGGER);
            }

            int red = -1;
            int blue = -1;
            int green = -1;

            if (data.containsKey(KEY_TIMER_COLOR_R))
            {
                red = data.getInt(KEY_TIMER_COLOR_R);
            }

            if (data.containsKey(KEY_TIMER_COLOR_G))
            {
                green = data.getInt(KEY_TIMER_COLOR_G);
            }

            if (data.containsKey(KEY_TIMER_COLOR_B))
            {
                blue = data.getInt(KEY_TIMER_COLOR_B);
            }

            // -1 marks a missing component; zero is a valid channel value
            if (red >= 0 && green >= 0 && blue >= 0)
            {
                _color = new Color(red, green, blue);
            }

            if (data.containsKey(KEY_TIMER_BRIGHTNESS))
            {
                _brightness = data.getInt(KEY_TIMER_BRIGHTNESS);
            }

            initTimerTypePicker();
            initHourMinutePicker();
            initSingleOptionTextPickers();
            initBrightnessSlider();
            initColorButton();

            // Cancel finishes without setting a result. Save and the home button both return the
            // edited values through _setResultAndFinish.
            View cancelButton = findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });

            View saveButton = findViewById(R.id.save);
            saveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    _setResultAndFinish();
                }
            });

            _redrawViews();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                _setResultAndFinish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is ignored, so any returned Intent replaces the colour, with missing channels
        // reading as 0. Nothing leaves this screen until it returns its result.
        if (requestCode == COLOR_REQUEST_CODE)
        {
            if (data != null)
            {
                int red = data.getIntExtra(ColorWheelActivity.KEY_COLOR_RED, 0);
                int green = data.getIntExtra(ColorWheelActivity.KEY_COLOR_GREEN, 0);
                int blue = data.getIntExtra(ColorWheelActivity.KEY_COLOR_BLUE, 0);

                _color = new Color(red, green, blue);
            }

            _redrawViews();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initTimerTypePicker()
    {
        NumberPicker timerTypePicker = (NumberPicker)findViewById(R.id.timer_type_picker);
        timerTypePicker.setMinValue(0);
        timerTypePicker.setMaxValue(1);
        timerTypePicker.setWrapSelectorWheel(false);
        timerTypePicker.setDisplayedValues(new String[]{"OFF", "ON"});

        // The flag is still false here during onCreate, because only _redrawViews sets it. Index 0
        // shows OFF and 1 shows ON, the same 0/1 that _setResultAndFinish maps to Off and On.
        if (!_initializedTimerDial)
        {
            switch (_timerType)
            {
                case Off:
                    timerTypePicker.setValue(0);
                    break;

                case On:
                    timerTypePicker.setValue(1);
                    break;
            }
        }

        // Changing the type only enables or dims the colour and brightness controls; the stored
        // colour and brightness are kept either way.
        timerTypePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                _redrawAdvancedOptions();
            }
        });
    }

    private void initHourMinutePicker()
    {
        NumberPicker hoursPicker = (NumberPicker)findViewById(R.id.hours_picker);
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(11);
        // Hour index 0 to 11 shows 1 to 12, so the displayed hour is index + 1, which both dial
        // conversions rely on.
        String[] hourDisplay = new String[12];
        for (int i = 0; i < 12; i++)
        {
            hourDisplay[i] = (i + 1) + "";
        }
        hoursPicker.setDisplayedValues(hourDisplay);
        hoursPicker.setWrapSelectorWheel(false);

        NumberPicker minsPicker = (NumberPicker)findViewById(R.id.minutes_picker);
        minsPicker.setMinValue(0);
        minsPicker.setMaxValue(59);
        String[] minuteDisplay = new String[60];
        for (int i = 0; i < 60; i++)
        {
            // Minutes are zero-padded to two digits, so 5 shows as 05 while the picker value stays
            // 5.
            minuteDisplay[i] = i < 10 ? "0" + i : i + "";
        }
        minsPicker.setDisplayedValues(minuteDisplay);
        minsPicker.setWrapSelectorWheel(false);

        NumberPicker amPmPicker = (NumberPicker)findViewById(R.id.am_pm_picker);
        amPmPicker.setMinValue(0);
        amPmPicker.setMaxValue(1);
        amPmPicker.setDisplayedValues(new String[]{"AM", "PM"});
        amPmPicker.setWrapSelectorWheel(false);
    }

    private void initSingleOptionTextPickers()
    {
        initSinglePicker((NumberPicker)findViewById(R.id.in_text_picker), "at");
        initSinglePicker((NumberPicker)findViewById(R.id.hours_text_picker), ":");
    }

    /**
     * A picker whose only value is 0 shows fixed text ("at" or ":") in the same wheel style as the
     * real pickers.
     */
    private void initSinglePicker(NumberPicker picker, String text)
    {
        picker.setMinValue(0);
        picker.setMaxValue(0);
        picker.setDisplayedValues(new String[]{text});
    }

    private void initBrightnessSlider()
    {
        SeekBar seekBar = (SeekBar)findViewById(R.id.brightnessSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Also runs when _redrawViews sets the progress, which copies the same value back
                // into the field.
                _brightness = progress;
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

    private void initColorButton()
    {
        TextView colorButton = (TextView)findViewById(R.id.color_button);
        colorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(TimerDetailsActivity.this, ColorWheelActivity.class);
                i.putExtra(ColorWheelActivity.KEY_TITLE, "Color Selection");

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
        if (!_initializedTimerDial)
        {
            // Splits minutes since midnight into a 12-hour dial. 1260 gives hour 21 and 0 minutes,
            // so 9 PM at hour index 8. A value of 0 gives hour 0, shown as 12 AM (index 11). 750
            // gives hour 12, shown as 12:30 PM, also at index 11.
            int hours = _timerTrigger / 60;
            int minutes = _timerTrigger % 60;
            boolean isAm = true;
            if (hours > 12)
            {
                isAm = false;
                hours -= 12;
            }
            else if (hours == 12)
            {
                isAm = false;
            }
            else if (hours == 0)
            {
                hours = 12;
            }

            NumberPicker hoursPicker = (NumberPicker)findViewById(R.id.hours_picker);
            NumberPicker minsPicker = (NumberPicker)findViewById(R.id.minutes_picker);
            NumberPicker amPmPicker = (NumberPicker)findViewById(R.id.am_pm_picker);

            hoursPicker.setValue(hours - 1);
            minsPicker.setValue(minutes);
            amPmPicker.setValue(isAm ? 0 : 1);

            _initializedTimerDial = true;
        }

        View brightnessSet = findViewById(R.id.brightness_set);
        View brightnessNotSet = findViewById(R.id.brightness_not_set);

        Log.i("Rowan", "Brightness is " + _brightness);
        // The tap handler only acts while the type picker shows ON. A tap then sets full
        // brightness 255 and redraws, which swaps the not-set panel for the slider. The listener
        // is set again on each redraw, replacing the previous one.
        if (_brightness == -1)
        {
            brightnessNotSet.setVisibility(View.VISIBLE);
            brightnessSet.setVisibility(View.GONE);

            brightnessNotSet.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    NumberPicker timerTypePicker = (NumberPicker)findViewById(R.id.timer_type_picker);
                    if (timerTypePicker.getValue() != 0)
                    {
                        _brightness = 255;
                        _redrawViews();
                    }
                }
            });
        }
        else
        {
            SeekBar seekBar = (SeekBar)findViewById(R.id.brightnessSeekBar);
            // Any brightness other than -1 shows the slider; a negative value still places it at
            // 0.
            seekBar.setProgress((_brightness >= 0) ? _brightness : 0);

            brightnessNotSet.setVisibility(View.GONE);
            brightnessSet.setVisibility(View.VISIBLE);
        }

        View colourPreview = findViewById(R.id.color_preview);
        View colourPreviewOff = findViewById(R.id.color_preview_off);

        // INVISIBLE rather than GONE keeps each preview's space in the layout while the two are
        // swapped.
        if (_color == null)
        {
            colourPreview.setVisibility(View.INVISIBLE);
            colourPreviewOff.setVisibility(View.VISIBLE);
        }
        else
        {
            colourPreviewOff.setVisibility(View.INVISIBLE);
            colourPreview.setVisibility(View.VISIBLE);

            colourPreview.getBackground().clearColorFilter();
            colourPreview.getBackground().setColorFilter(
                    android.graphics.Color.rgb(_color.getRed(), _color.getGreen(), _color.getBlue()),
                    PorterDuff.Mode.SRC_ATOP);
        }

        _redrawAdvancedOptions();
    }

    private void _redrawAdvancedOptions()
    {
        View colourPreview = findViewById(R.id.color_preview);
        View colourPreviewOff = findViewById(R.id.color_preview_off);

        NumberPicker timerTypePicker = (NumberPicker)findViewById(R.id.timer_type_picker);
        TextView colorButton = (TextView)findViewById(R.id.color_button);
        SeekBar seekBar = (SeekBar)findViewById(R.id.brightnessSeekBar);
        View brightnessOff = findViewById(R.id.brightness_off);
        TextView brightnessButton = (TextView)findViewById(R.id.brightness_button);
        ImageView smallBrightness = (ImageView)findViewById(R.id.brightness_icon_left);
        ImageView largeBrightness = (ImageView)findViewById(R.id.brightness_icon_right);

        // Picker value 0 (OFF) dims and disables the colour button, slider and brightness button.
        // brightness_off and the previews are only dimmed, and the not-set panel's own handler
        // checks the type itself.
        if (timerTypePicker.getValue() == 0)
        {
            colourPreview.setAlpha(0.5f);
            colourPreviewOff.setAlpha(0.5f);
            colorButton.setEnabled(false);
            colorButton.setAlpha(0.5f);
            seekBar.setEnabled(false);
            seekBar.setAlpha(0.5f);
            smallBrightness.setAlpha(0.5f);
            largeBrightness.setAlpha(0.5f);
            brightnessOff.setAlpha(0.5f);
            brightnessButton.setEnabled(false);
            brightnessButton.setAlpha(0.5f);
        }
        else
        {
            colourPreview.setAlpha(1.0f);
            colourPreviewOff.setAlpha(1.0f);
            colorButton.setEnabled(true);
            colorButton.setAlpha(1.0f);
            seekBar.setEnabled(true);
            seekBar.setAlpha(1.0f);
            brightnessButton.setEnabled(true);
            brightnessButton.setAlpha(1.0f);
            smallBrightness.setAlpha(1.0f);
            largeBrightness.setAlpha(1.0f);
            brightnessOff.setAlpha(1.0f);
        }
    }

    private void _setResultAndFinish()
    {
        // Reverses the dial conversion: index + 1 gives 1 to 12, 12 becomes 0, PM adds 12, then
        // the result is hours × 60 + minutes. For example, index 8 at 00 PM gives 9, then 21, then
        // 1260. 12:30 AM gives 0 hours, so 30. The result is always RESULT_OK.
        NumberPicker timerTypePicker = (NumberPicker)findViewById(R.id.timer_type_picker);
        NumberPicker hoursPicker = (NumberPicker)findViewById(R.id.hours_picker);
        NumberPicker minsPicker = (NumberPicker)findViewById(R.id.minutes_picker);
        NumberPicker amPmPicker = (NumberPicker)findViewById(R.id.am_pm_picker);

        TimerType type = (timerTypePicker.getValue() == 0) ? TimerType.Off : TimerType.On;
        int hours = hoursPicker.getValue() + 1;
        int mins = minsPicker.getValue();

        if (hours == 12)
        {
            hours = 0;
        }

        if (amPmPicker.getValue() == 1)
        {
            hours += 12;
        }

        int timerTrigger = (hours * 60) + mins;

        Intent data = new Intent();
        data.putExtra(KEY_TIMER_TYPE, (type == TimerType.Off ? 0 : 1));
        data.putExtra(KEY_TIMER_TRIGGER, timerTrigger);

        // Colour and brightness extras are added only when set, so their absence means unset,
        // matching how onCreate reads them.
        if (_color != null)
        {
            data.putExtra(KEY_TIMER_COLOR_R, _color.getRed());
            data.putExtra(KEY_TIMER_COLOR_G, _color.getGreen());
            data.putExtra(KEY_TIMER_COLOR_B, _color.getBlue());
        }

        if (_brightness != -1)
        {
            data.putExtra(KEY_TIMER_BRIGHTNESS, _brightness);
        }

        setResult(RESULT_OK, data);

        finish();
    }
}
