/*
 * Checks the controls in the expanded row of a connected simulated light, and the screens they
 * open: brightness, motion switch, rename dialog, PIR details with its duration list, and the
 * timer list with its details screen. Before each test the managers start anew and SIM-1234-1234
 * is scanned and connected through MainActivity. Started screens are only recorded by Robolectric,
 * so the helpers read the next started intent, build that activity and pass its result back by
 * hand. The checks read the light's AumiService, so each control is judged by what it writes to
 * the service.
 */
package ca.bridarex.aumi.ui.activity;

import static ca.bridarex.aumi.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import ca.bridarex.aumi.R;
import ca.bridarex.aumi.sdk.Device;
import ca.bridarex.aumi.sdk.aumi.AumiService;
import ca.bridarex.aumi.sdk.aumi.Color;
import ca.bridarex.aumi.sdk.aumi.Pir;
import ca.bridarex.aumi.sdk.aumi.Rgbi;
import ca.bridarex.aumi.sdk.aumi.Timer;
import ca.bridarex.aumi.sdk.aumi.TimerType;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The controls of a connected simulated light's expanded row, and the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Set up afresh before each test: the main screen, the connected light and its AumiService,
     * which the assertions read.
     */
    private MainActivity _main;
    private Device _device;
    private AumiService _aumi;

    @Before
    public void connect() throws Exception {
        restartProcess();
        _main = startMain();
        _device = scanAndConnect(_main, "SIM-1234-1234");
        _aumi = (AumiService) _device.getService("AumiService");
    }

    @Test
    public void brightnessSliderSetsIntensityAndKeepsColour() {
        // The light starts from a known colour at full intensity, so any change to the colour
        // would show.
        _aumi.setRgbi(new Rgbi(new Color(10, 20, 30), 255));

        ((SeekBar) _main.findViewById(R.id.brightnessSeekBar)).setProgress(100);

        // The slider's progress becomes the intensity, and the colour stays as it was.
        assertEquals(new Rgbi(new Color(10, 20, 30), 100), _aumi.getRgbi());
    }

    @Test
    public void motionSwitchSetsPirEnabledOnly() {
        // The connected light starts with motion detection enabled, so the tap below has to turn
        // it off.
        assertTrue(_aumi.getPir().isEnabled());

        _main.findViewById(R.id.motion_detect_text_toggle).performClick();

        // The tap changes only the enabled flag; the duration of 15 and the empty colour stay.
        assertEquals(new Pir(15, null, false), _aumi.getPir());
    }

    @Test
    public void renameSendsNewNameAndListShowsIt() throws Exception {
        // A long press on the row opens the rename dialog, which is fetched as the latest alert
        // dialog.
        findRow(_main, "SIM-1234-1234").performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.lightName)).setText("Porch");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle of the looper lets the list pick up the new name before it is searched.
        waitFor(() -> true, 0);

        // The new name is read from the service, which shows that the rename was sent to the
        // light.
        assertEquals("Porch", _aumi.getDeviceName());
        assertNotNull(findRow(_main, "Porch"));
    }

    @Test
    public void pirScreenWritesPickedDurationAndAdvancedToPir() throws Exception {
        PirDetailsActivity pir = open(_main, R.id.motion_detect_text, PirDetailsActivity.class);

        pir.findViewById(R.id.txt_duration).performClick();
        // The duration row only records its request, and the same intent is used below to hand the
        // result back.
        Intent request = shadowOf(pir).getNextStartedActivity();
        DurationActivity durations = Robolectric.buildActivity(DurationActivity.class, request).setup().get();
        ListView list = durations.findViewById(R.id.duration_list);
        rowWithText(list, R.id.label, "5 minutes").performClick();
        waitFor(() -> true, 0);
        // The picked row shows its check icon and the old 15-second row hides its own, so only one
        // duration is marked.
        assertEquals(View.VISIBLE, rowWithText(list, R.id.label, "5 minutes").findViewById(R.id.icon).getVisibility());
        assertEquals(View.INVISIBLE, rowWithText(list, R.id.label, "15 seconds").findViewById(R.id.icon).getVisibility());
        durations.onBackPressed();
        // Back press sets the duration screen's result, which is then delivered to the PIR screen
        // by hand, with the request that started it.
        shadowOf(pir).receiveResult(request, Activity.RESULT_OK, shadowOf(durations).getResultIntent());
        // 5 minutes arrives as 300 seconds, and the rest of the PIR record stays unchanged.
        assertEquals(new Pir(300, null, true), _aumi.getPir());

        pir.findViewById(R.id.switch_advanced).performClick();

        // Turning advanced on adds a colour, white at full intensity, and keeps the 300 s
        // duration.
        assertEquals(new Pir(300, new Rgbi(new Color(255, 255, 255), 255), true), _aumi.getPir());
        // 300 seconds are shown in short form as "5m".
        assertEquals("5m", ((TextView) pir.findViewById(R.id.txt_duration_value)).getText().toString());
    }

    @Test
    public void pirScreenWithoutADeviceKeepsAPickedDurationOnScreen() {
        // Only a title is passed and no device, so the screen has no light to write to.
        Intent intent = new Intent().putExtra(PirDetailsActivity.KEY_TITLE, "Porch");
        PirDetailsActivity pir = Robolectric.buildActivity(PirDetailsActivity.class, intent).setup().get();

        pir.findViewById(R.id.txt_duration).performClick();
        Intent request = shadowOf(pir).getNextStartedActivity();
        // The duration travels as a long under KEY_DURATION, and the screen must still show it.
        shadowOf(pir).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(DurationActivity.KEY_DURATION, 300L));

        assertEquals("5m", ((TextView) pir.findViewById(R.id.txt_duration_value)).getText().toString());
    }

    @Test
    public void timerListAddsEditsTogglesDeletesAndStopsAtSix() throws Exception {
        Rgbi rgbi = new Rgbi(new Color(), 128);
        // Four timers at minutes 60, 120, 180 and 240 of the day leave room for exactly two more
        // before the limit of six.
        _aumi.setTimers(new ArrayList<>(Arrays.asList(new Timer(60, TimerType.On, rgbi, true),
                new Timer(120, TimerType.On, rgbi, true), new Timer(180, TimerType.On, rgbi, true),
                new Timer(240, TimerType.Off, rgbi, true))));
        _main.findViewById(R.id.timer).performClick();
        ActivityController<TimerListActivity> screen = Robolectric.buildActivity(TimerListActivity.class,
                shadowOf(_main).getNextStartedActivity()).setup();
        TimerListActivity timers = screen.get();
        ListView list = timers.findViewById(R.id.timerListView);

        // The hours picker index is one less than the hour shown: index 4 with am gives 5:00 am,
        // minute 300; index 8 with pm gives 9:00 pm, (8 + 1 + 12) × 60 = 1260.
        saveDetails(timers, addButton(timers), 4, 0);          // 5:00 am
        saveDetails(timers, addButton(timers), 8, 1);          // 9:00 pm
        assertEquals(Arrays.asList(60, 120, 180, 240, 300, 1260), triggers());

        addButton(timers).performClick();
        // A seventh timer is refused with a toast, and no details screen is started.
        assertEquals("Maximum of 6 timers allowed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(timers).getNextStartedActivity());

        // The list is made anew (a rotation) while the edit is open; the edit still lands.
        rowWithText(list, R.id.time_left_text, "9:00 pm").performClick();
        Intent edit = shadowOf(timers).getNextStartedActivity();
        // recreate builds a new TimerListActivity, so the list is looked up again from the new
        // instance.
        timers = screen.recreate().get();
        list = timers.findViewById(R.id.timerListView);
        // The edit result comes back to the new instance under request code 101: index 0 with pm
        // is 1:00 pm, minute 780, which replaces 1260 in the same place.
        shadowOf(timers).callOnActivityResult(101, Activity.RESULT_OK, details(edit, 0, 1));   // 1:00 pm
        assertEquals(Arrays.asList(60, 120, 180, 240, 300, 780), triggers());

        // The "1:00 am" row is minute 60, the first timer, so its switch turns off timer 0.
        rowWithText(list, R.id.time_left_text, "1:00 am").findViewById(R.id.switchButton).performClick();
        assertFalse(_aumi.getTimers().get(0).isEnabled());

        // Deleting the "4:00 am" row removes minute 240 and keeps the order of the rest.
        rowWithText(list, R.id.time_left_text, "4:00 am").findViewById(R.id.deleteButtonTimer).performClick();
        assertEquals(Arrays.asList(60, 120, 180, 300, 780), triggers());
    }

    @Test
    public void timerDetailsSaveReturnsPickedTimeAndTypeCancelReturnsNone() throws Exception {
        TimerListActivity timers = open(_main, R.id.timer, TimerListActivity.class);

        addButton(timers).performClick();
        // Type index 0, hours index 6, minutes 30 and am should give a trigger of (6 + 1) × 60 +
        // 30 = 450.
        TimerDetailsActivity details = Robolectric.buildActivity(TimerDetailsActivity.class,
                shadowOf(timers).getNextStartedActivity()).setup().get();
        ((NumberPicker) details.findViewById(R.id.timer_type_picker)).setValue(0);
        ((NumberPicker) details.findViewById(R.id.hours_picker)).setValue(6);
        ((NumberPicker) details.findViewById(R.id.minutes_picker)).setValue(30);
        ((NumberPicker) details.findViewById(R.id.am_pm_picker)).setValue(0);
        details.findViewById(R.id.save).performClick();
        Intent result = shadowOf(details).getResultIntent();
        assertEquals(0, result.getIntExtra("timer_type", -1));
        assertEquals(7 * 60 + 30, result.getIntExtra("timer_trigger", -1));
        // Saving finishes the details screen after setting its result.
        assertTrue(details.isFinishing());

        addButton(timers).performClick();
        details = Robolectric.buildActivity(TimerDetailsActivity.class,
                shadowOf(timers).getNextStartedActivity()).setup().get();
        details.findViewById(R.id.cancel).performClick();
        assertTrue(details.isFinishing());
        // Cancel finishes with no result intent and with RESULT_CANCELED.
        assertNull(shadowOf(details).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());
    }

    //** Helpers

    /** Taps a control of the expanded row and starts the screen it asks for. */
    private <T extends Activity> T open(MainActivity main, int controlId, Class<T> screen) throws Exception {
        main.findViewById(controlId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent must name the expected screen class before that screen is built from it.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // One idle of the looper lets the new screen's posted work run before it is used.
        waitFor(() -> true, 0);
        return activity;
    }

    private static View addButton(Activity activity) {
        ArrayList<View> found = new ArrayList<>();
        // The add button is found by its text anywhere in the window, and the first match is
        // taken.
        activity.getWindow().getDecorView().findViewsWithText(found, "+ Add Timer", View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Taps the given control, and saves the details screen that it opens. */
    private void saveDetails(TimerListActivity timers, View control, int hourIndex, int amPm) throws Exception {
        control.performClick();
        Intent request = shadowOf(timers).getNextStartedActivity();
        // The details screen is built and saved by details(), and its result is delivered to the
        // list as if that screen had finished.
        shadowOf(timers).receiveResult(request, Activity.RESULT_OK, details(request, hourIndex, amPm));
        waitFor(() -> true, 0);
    }

    /** Picks an hour and am/pm on the details screen, saves, and gives its result. */
    private static Intent details(Intent request, int hourIndex, int amPm) {
        // The details screen is built from the request the list made, so any extras that the list
        // sent with it are used.
        TimerDetailsActivity details = Robolectric.buildActivity(TimerDetailsActivity.class, request).setup().get();
        ((NumberPicker) details.findViewById(R.id.hours_picker)).setValue(hourIndex);
        ((NumberPicker) details.findViewById(R.id.minutes_picker)).setValue(0);
        ((NumberPicker) details.findViewById(R.id.am_pm_picker)).setValue(amPm);
        // Minutes are fixed at 0, so each saved trigger is a whole hour.
        details.findViewById(R.id.save).performClick();
        return shadowOf(details).getResultIntent();
    }

    private ArrayList<Integer> triggers() {
        ArrayList<Integer> result = new ArrayList<>();
        // The triggers are read from the service in its own order, which shows how the list sorts
        // and replaces timers.
        for (Timer timer : _aumi.getTimers()) result.add(timer.getTimerTrigger());
        return result;
    }

    private static View rowWithText(ListView list, int textId, String text) {
        // The list is laid out by hand first so that its rows exist as children to search.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (text.equals(view.getText().toString())) return list.getChildAt(i);
        }
        // A missing row fails the test at once with the text that was sought.
        throw new AssertionError("no row " + text);
    }
}
