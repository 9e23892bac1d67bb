package ca.bridarex.aumi.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ca.bridarex.aumi.R;
import ca.bridarex.aumi.sdk.CentralDeviceManager;
import ca.bridarex.aumi.sdk.Device;
import ca.bridarex.aumi.sdk.aumi.AumiService;
import ca.bridarex.aumi.sdk.aumi.Color;
import ca.bridarex.aumi.sdk.aumi.Rgbi;
import ca.bridarex.aumi.sdk.aumi.Timer;
import ca.bridarex.aumi.sdk.aumi.TimerType;
import ca.bridarex.aumi.ui.other.SwipeDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *  This activity handles the user interface for Add/Edit'ing Timer schedules.
 */
public class TimerListActivity extends Activity {
    
    /** 
     * Bundle key to find the device ID from the activity intent extras. 
     */
    public static final String KEY_DEVICE_ID = "device_id";
    
    /** 
     * Bundle key to find the title from the activity intent extras. 
     */
    public static final String KEY_TITLE = "title";
    
    private Device _device;
    
    private TimerListAdapter _listAdapter;
    private ListView _listView;
    private TextView _emptyView;
    private List<Timer> _timers;
    
    /**
     * Row position of the timer being edited, set when a row is clicked and read when the edit
     * result arrives; -1 while adding.
     */
    private int _selectedForExpansion = -1;
    
    /**
     * Request codes tell an add result from an edit result in onActivityResult.
     */
    private static final int ADD_TIMER_REQUEST_CODE  = 100;
    private static final int EDIT_TIMER_REQUEST_CODE = 101;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        
        this._timers = new ArrayList<Timer>();
        // An edit result can come back to a new instance, for example after a rotation.
        if (savedInstanceState != null) {
            _selectedForExpansion = savedInstanceState.getInt("selected_for_expansion", -1);
        }
        
        // add backbutton to actionbar (this is not default behavior)
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        
        Bundle data = getIntent().getExtras();
        if (data != null) {

            String title    = data.getString(KEY_TITLE);
            String deviceId = data.getString(KEY_DEVICE_ID);
            
            if (title != null) {
                setTitle(title);
            }

            // our adapter instance
            _listAdapter = new TimerListAdapter(this);
            
            // initialize the list view
            _listView   = (ListView) findViewById(R.id.timerListView);
            _emptyView  = (TextView) findViewById(R.id.empty_view);
            
            _listView.setAdapter(_listAdapter);

            // The adapter, views and device are set only when the intent has extras.
            _device = CentralDeviceManager.getInstance().getDevice(deviceId); 
            // Replaces _timers with the device's timers when the AumiService exists; otherwise the
            // list stays empty.
            _loadData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_for_expansion", _selectedForExpansion);
    }

    /**
     * Handles the click event for the menu. This method is called whenever an item in
     * the action bar is selected. 
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        if (item.getItemId() == android.R.id.home) {
            // finish() closes the screen, and the event is still passed on to super.
            finish();
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result is applied whenever it carries data; resultCode is not checked.
        if (requestCode == ADD_TIMER_REQUEST_CODE && data != null) {
            int typeInt = data.getIntExtra(TimerDetailsActivity.KEY_TIMER_TYPE, 0);
            // 0 means Off and every other value means On.
            TimerType type = (typeInt == 0 ? TimerType.Off: TimerType.On);
            
            int timerTrigger = data.getIntExtra(TimerDetailsActivity.KEY_TIMER_TRIGGER, 0);
            int colorR = 0, colorG = 0, colorB = 0;
            Color color = null;
            
            // A colour is built only when the red extra exists; green and blue then default to 0.
            // Without it the colour stays null.
            if (data.hasExtra(TimerDetailsActivity.KEY_TIMER_COLOR_R)) {
                colorR = data.getIntExtra(TimerDetailsActivity.KEY_TIMER_COLOR_R, 0);
                colorG = data.getIntExtra(TimerDetailsActivity.KEY_TIMER_COLOR_G, 0);
                colorB = data.getIntExtra(TimerDetailsActivity.KEY_TIMER_COLOR_B, 0);
                
                color = new Color(colorR, colorG, colorB);
            }
            
            int intensity = -1;
            if (data.hasExtra(TimerDetailsActivity.KEY_TIMER_BRIGHTNESS)) {
                intensity = data.getIntExtra(TimerDetailsActivity.KEY_TIMER_BRIGHTNESS, 0);
            }
            
            // New timers start enabled.
            this._timers.add(new Timer(timerTrigger, type, new Rgbi(color, intensity), true));

            // Sorting before sending keeps list positions, row tags and the device order the same.
            _sortTimers();
            
            // Without an AumiService the change stays in the local list only.
            AumiService aumi = (AumiService) _device.getService(AumiService.SERVICE_ID);
            if (aumi != null) {
                aumi.setTimers(_timers);
            }
            
            this._reloadViews();
        } else if (requestCode == EDIT_TIMER_REQUEST_CODE && data != null) {
            
            // update the timer in the timers list
            int typeInt = data.getIntExtra(TimerDetailsActivity.KEY_TIMER_TYPE, 0);
            TimerType type = (typeInt == 0 ? TimerType.Off: TimerType.On);
            
            int timerTrigger = data.getIntExtra(TimerDetailsActivity.KEY_TIMER_TRIGGER, 0);
            int colorR = 0, colorG = 0, colorB =0;
            
            Color color = null;
            
            if (data.hasExtra(TimerDetailsActivity.KEY_TIMER_COLOR_R)) {
                colorR = data.getIntExtra(TimerDetailsActivity.KEY_TIMER_COLOR_R, 0);
                colorG = data.getIntExtra(TimerDetailsActivity.KEY_TIMER_COLOR_G, 0);
                colorB = data.getIntExtra(TimerDetailsActivity.KEY_TIMER_COLOR_B, 0);
                
                color = new Color(colorR, colorG, colorB);
            }
            
            // -1 means "no brightness"; getView hides the percentage for it. The rebuilt timer
            // then replaces the entry at _selectedForExpansion, the row position recorded on
            // click, and is always stored as enabled.
            int intensity = -1;
            if (data.hasExtra(TimerDetailsActivity.KEY_TIMER_BRIGHTNESS)) {
                intensity = data.getIntExtra(TimerDetailsActivity.KEY_TIMER_BRIGHTNESS, 0);
            }
            
            // store new timer settings
            this._timers.set(_selectedForExpansion, new Timer(timerTrigger, type, new Rgbi(color, intensity), true));

            // sort and send to device.
            this._sortTimers();
            AumiService aumi = (AumiService) _device.getService(AumiService.SERVICE_ID);
            if (aumi != null) {
                aumi.setTimers(_timers);
            }
            
            // update listview
            this._reloadViews();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        this._reloadViews();
    }

    /**
     * Shows the 'add timer' activity
     * 
     * @param view The view that was clicked.
     */
    public void onAddTimer(View view) {
        
        // at most 6 timers are allowed:
        if (_timers.size() >= 6) {
            // The list holds at most 6 timers; the add screen is not opened at that size.
            Toast.makeText(getApplicationContext(), "Maximum of 6 timers allowed", Toast.LENGTH_LONG).show();
        } else {
            // Clears any earlier edit selection before the add flow starts.
            _selectedForExpansion = -1;
            Intent i = new Intent(this, TimerDetailsActivity.class);
            i.putExtra(TimerDetailsActivity.KEY_TITLE, "Add Timer");
            startActivityForResult(i, ADD_TIMER_REQUEST_CODE);
        }
    }
    
    /**
     * Handles the onOff Switch event. Triggered when the user has switched
     * the switch inside the timer items of the timer list view.
     * 
     * @param view The switch view that was changed.
     * @param isChecked Indicates the new value of the switch (true = on, false = off)
     */
    private void timerOnOffChanged(View view, boolean isChecked) {
        // The tag is the row position set in getView, an index into the sorted list.
        Timer timer = _timers.get((Integer) view.getTag());
        
        AumiService aumi = (AumiService) _device.getService(AumiService.SERVICE_ID);
        if (aumi != null) {
            // The enabled flag changes only when the service exists, so the switch can then show a
            // state the model does not hold.
            timer.setEnabled(isChecked);
            aumi.setTimers(_timers);
        }
        
    }
    
    /**
     * Deletes a timer from the list. Triggered when the user pressed the delete button
     * in the timer item.
     * 
     * @param view The view that was clicked.
     */
    public void deleteButtonClicked(View view) {
        
        Integer viewIndex = (Integer) view.getTag();
        // intValue() makes this call remove(int), deleting by position; passing the Integer itself
        // would select remove(Object) and look for an equal element instead.
        _timers.remove(viewIndex.intValue());

        // sync with aumi
        AumiService aumi = (AumiService) _device.getService(AumiService.SERVICE_ID);
        if (aumi != null) {
            aumi.setTimers(_timers);
        }
        
        this._reloadViews();
    }
    
    /**
     * Load timer data from the Aumi device.
     */
    private void _loadData() {
        // load timers from aumi
        AumiService aumi = (AumiService) _device.getService(AumiService.SERVICE_ID);
        if (aumi != null) {
            List<Timer> timers = aumi.getTimers();
            // Copies into a new list, so later sorting and adding change this list and not the one
            // the service returned.
            _timers = new ArrayList<Timer>();
            
            for(Timer timer : timers) {
                _timers.add(timer);
            }

            // Keeps timers ascending by trigger from the first load on.
            _sortTimers();
        }
        
        Log.i("TimerListActivity", "Found " + this._timers.size() + " timers.");
    }
    
    /**
     * Reloads all subviews. 
     * 
     * <p>
     * 
     * The subviews are the list-view and the empty-view. Called to indicate
     * that the user interface needs to reflect the resource model.
     * 
     * </p>
     */
    private void _reloadViews() {
        // View changes are posted to the main looper, so they take effect on a later main-thread
        // message, not during this call.
        if (this._timers.size() == 0) {
            Handler mainHandler = new Handler(this.getMainLooper());
            Runnable myRunnable = new Runnable() { 
                @Override 
                public void run() {
                    TimerListActivity.this._listView.setVisibility(View.INVISIBLE);
                    TimerListActivity.this._emptyView.setVisibility(View.VISIBLE);
                } 
            }; 
            mainHandler.post(myRunnable);
        } else {
            Handler mainHandler = new Handler(this.getMainLooper());
            Runnable myRunnable = new Runnable() { 
                @Override 
                public void run() {
                    TimerListActivity.this._emptyView.setVisibility(View.INVISIBLE);
                    TimerListActivity.this._listView.setVisibility(View.VISIBLE);
                    
                    // Only the non-empty branch notifies the adapter; the empty case just swaps
                    // which view is visible.
                    TimerListActivity.this._listAdapter.notifyDataSetChanged();
                } 
            }; 
            mainHandler.post(myRunnable);
        }
    }
    
    private void _sortTimers() {
        // Orders by trigger ascending, i.e. by time of day.
        Collections.sort(this._timers, new Comparator<Timer>() {
            @Override
            public int compare(Timer entry1, Timer entry2) {
                if (entry1.getTimerTrigger() < entry2.getTimerTrigger())
                    return -1;
                return 1;
            }
        });

    }
    
    /**
     * List view adapter for the list of timer items.
     * 
     * <p>
     * This list view adapter allows us to provide our own layout of the list items
     * in the list view of the timers.
     * </p>
     */
    public class TimerListAdapter extends BaseAdapter {
        
        private Context _context;
        
        /**
         * Initializes o new instance of the TimerListAdapter class.
         * 
         * @param context The context of this adapter object.
         */
        public TimerListAdapter(Context context) {
            this._context = context;
        }
        
        /**
         * Called to find out how many items are in the list.
         * 
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return TimerListActivity.this._timers.size();
        }

        /**
         *  Gets the data item from the collection associated with this adapter.
         * 
         * @param position The data item position
         */
        @Override
        public Object getItem(int position) {
            return TimerListActivity.this._timers.get(position);
        }

        /**
         * Gets the current row-id. The position is used as the row-id.
         * 
         * @param position The position of the item of which the id is to be returned.
         */
        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change when the list is sorted or an item is removed.
            return position;
        }

        /**
         * Provides a reference to the type of row layout needed.
         * 
         * @param position the position of the row from which to retrieve the view.
         * @param convertView The current row view, or null.
         * @param parent The parent view that holds this row.
         * 
         * @return A view of the selected row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflate a new row view from layout resource file
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(_context);
                convertView = inflater.inflate(R.layout.timer_row, null);
            }
            
            // The row tag holds its position; the click handler reads it to find the timer and set
            // _selectedForExpansion.
            convertView.setTag(position);
            
            Timer entry = TimerListActivity.this._timers.get(position);
            
            
            final Switch onOffButton = (Switch) convertView.findViewById(R.id.switchButton);
            final TextView isOnButton   = (TextView) convertView.findViewById(R.id.timerButton);
            final TextView timeLeftText = (TextView) convertView.findViewById(R.id.time_left_text);
            
            final ImageView brightnessIcon = (ImageView) convertView.findViewById(R.id.brightness_icon);
            final TextView brightnessText = (TextView)convertView.findViewById(R.id.brightness_text);

            if (entry.getTimerType() == TimerType.On) {
                isOnButton.setText("Turn On");
            } else if (entry.getTimerType() == TimerType.Off) {
                isOnButton.setText("Turn Off");
            }
            
            // Hidden first so a recycled row does not keep the brightness views from the timer it
            // showed before.
            brightnessIcon.setVisibility(View.INVISIBLE);
            brightnessText.setVisibility(View.INVISIBLE);

            //set tag for ordering
            onOffButton.setTag(position);
            onOffButton.setChecked(entry.isEnabled());
            // On a recycled row the same listener is still attached from the earlier bind, so the
            // setChecked above can already fire timerOnOffChanged for this position with the
            // stored value, which sends the timers to the device again.
            onOffButton.setOnCheckedChangeListener(timerOnOffListener);
            
            //Time string here
            timeLeftText.setText(_getTimeString(entry.getTimerTrigger()));
            
            if (entry.getTimerType() == TimerType.On && entry.getRgbi() != null && entry.getRgbi().getIntensity()!=-1) {
                brightnessIcon.setVisibility(View.VISIBLE);
                brightnessText.setVisibility(View.VISIBLE);
                // Intensity is on a 0-255 scale shown as a whole percent, e.g. 128 * 100 / 255 =
                // 50%, 255 gives 100%.
                brightnessText.setText((entry.getRgbi().getIntensity()*100)/255 + "%");
            } else {
                brightnessText.setVisibility(View.GONE);
                brightnessIcon.setVisibility(View.GONE);
            }
            
            final View customView = convertView;
            convertView.setOnTouchListener(new SwipeDetector() {
                @Override
                public void onSwipeRight(float x1, float y1, float x2, float y2)
                {
                    RelativeLayout buttonHolder = (RelativeLayout) customView.findViewById(R.id.buttonHolder);
                    LinearLayout.LayoutParams	params = (LinearLayout.LayoutParams) buttonHolder.getLayoutParams();
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    buttonHolder.setLayoutParams(params);
                    
                    RelativeLayout timerHolder = (RelativeLayout) customView.findViewById(R.id.timerHolder);
                    params = (LinearLayout.LayoutParams) timerHolder.getLayoutParams();
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    timerHolder.setLayoutParams(params);
                    
                }
                
                @Override
                public void onSwipeLeft(float x1, float y1, float x2, float y2)
                {
                    RelativeLayout buttonHolder = (RelativeLayout) customView.findViewById(R.id.buttonHolder);
                    LinearLayout.LayoutParams	params = (LinearLayout.LayoutParams) buttonHolder.getLayoutParams();
                    int holderWidth = params.width;
                    // Shifts the row left by the holder's layout width to reveal the delete
                    // button, e.g. width 200 gives margins -200 and 200. The casts need both
                    // holders to sit in a LinearLayout.
                    params.leftMargin = -holderWidth;
                    params.rightMargin = holderWidth;
                    buttonHolder.setLayoutParams(params);
                    
                    RelativeLayout timerHolder = (RelativeLayout) customView.findViewById(R.id.timerHolder);
                    params = (LinearLayout.LayoutParams) timerHolder.getLayoutParams();
                    params.leftMargin = -holderWidth;
                    params.rightMargin = holderWidth;
                    timerHolder.setLayoutParams(params);
                }
            });
            
          //Edit the selected Timer when clicked
            convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(_context, TimerDetailsActivity.class);
					Timer entry = TimerListActivity.this._timers.get((Integer) v.getTag());
					
					// track the selected timer index so we can update the timer
	                // after it has been changed.
					_selectedForExpansion = (Integer) v.getTag();
					
	                
	                i.putExtra(TimerDetailsActivity.KEY_TITLE, "Edit Timer");
	                // Encodes Off as 0 and On as 1, the inverse of the mapping in
	                // onActivityResult.
	                i.putExtra(TimerDetailsActivity.KEY_TIMER_TYPE, (entry.getTimerType() == TimerType.Off ? 0 : 1));
	                i.putExtra(TimerDetailsActivity.KEY_TIMER_TRIGGER, entry.getTimerTrigger());
	                
	                if (entry.getRgbi() != null && entry.getRgbi().getColor() != null) {
	                    i.putExtra(TimerDetailsActivity.KEY_TIMER_COLOR_R, entry.getRgbi().getColor().getRed());
	                    i.putExtra(TimerDetailsActivity.KEY_TIMER_COLOR_G, entry.getRgbi().getColor().getGreen());
	                    i.putExtra(TimerDetailsActivity.KEY_TIMER_COLOR_B, entry.getRgbi().getColor().getBlue());
	                }
	                
	                // Brightness is passed whenever an Rgbi exists, even when it is -1, so the "no
	                // brightness" marker comes back unchanged in the result.
	                if (entry.getRgbi() != null) {
	                    i.putExtra(TimerDetailsActivity.KEY_TIMER_BRIGHTNESS, entry.getRgbi().getIntensity());
	                }
	                
	                startActivityForResult(i, EDIT_TIMER_REQUEST_CODE);
				}
			});
            
            ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.deleteButtonTimer);
            // deleteButtonClicked reads this tag as the index to remove.
            deleteButton.setTag(position);
            
            RelativeLayout buttonHolder = (RelativeLayout) convertView.findViewById(R.id.buttonHolder);
            LinearLayout.LayoutParams	params = (LinearLayout.LayoutParams) buttonHolder.getLayoutParams();
            // Recycled rows may still be swiped open from an earlier bind, so both holders are put
            // back to zero margins on every bind.
            params.leftMargin = 0;
            params.rightMargin = 0;
            buttonHolder.setLayoutParams(params);
            
            RelativeLayout timerHolder = (RelativeLayout) convertView.findViewById(R.id.timerHolder);
            params = (LinearLayout.LayoutParams) timerHolder.getLayoutParams();
            params.leftMargin = 0;
            params.rightMargin = 0;
            timerHolder.setLayoutParams(params);
            
           

            return convertView;
        }

        /**
         * The on off changed listener events
         */
        private  CompoundButton.OnCheckedChangeListener timerOnOffListener = new CompoundButton.OnCheckedChangeListener() {
    
        	/**
        	 * 
        	 * @param buttonView The compound button view whose state has changed.
        	 * @param isChecked The new checked state of buttonView.
        	 */
            @Override
            public void onCheckedChanged(CompoundButton buttonView , boolean isChecked) {
                timerOnOffChanged(buttonView, isChecked);
            }
        };
        
        /**
         * Create a time string from the timer trigger which is in minutes since midnight.
         */
        
        private String _getTimeString(long timerTrigger) {
        	
        	// Trigger is minutes since midnight, shown on a 12-hour clock: 0 gives "12:00 am", 545
        	// gives "9:05 am", 750 gives "12:30 pm", 785 gives hour 13 and "1:05 pm".
        	long hour = timerTrigger/60;
        	long min = timerTrigger%60;
        	
        	String minString = (min<10?"0":"") + min;
        	
        	if (hour>12) {
        		hour -= 12;
        		return (hour) + ":" + minString + " pm";
        	}
        	
        	if (hour == 12) {
        		return "12" + ":" + minString + " pm";
        	} 
        	
        	if (hour == 0) {
        		return "12" + ":" + minString + " am";
        	} 
        	
        	return (hour) + ":" + minString + " am";
        }
    };
}
