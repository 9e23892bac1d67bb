/*
 * Lists the devices that offer the Aumi service in an expandable list, with one group row per
 * device and a single child row of controls. From it the user can scan for devices, connect,
 * rename, delete and adjust them. The activity registers itself as delegate of the
 * CentralDeviceManager singleton and of each device that connects. Those callbacks update the
 * selected index and call _reloadViews, which posts view updates to the main looper so callers on
 * any thread can use it. Only one row is selected at a time: clicking a row connects its device,
 * and the row expands once the device reports an established communication channel. Row widgets
 * carry their group position as a tag, which the click, slider and switch handlers use to index
 * into _devices.
 */
package ca.bridarex.aumi.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ca.bridarex.aumi.R;
import ca.bridarex.aumi.analytics.AnalyticsManager;
import ca.bridarex.aumi.sdk.CentralDeviceManager;
import ca.bridarex.aumi.sdk.Device;
import ca.bridarex.aumi.sdk.aumi.AumiService;
import ca.bridarex.aumi.sdk.aumi.Color;
import ca.bridarex.aumi.sdk.aumi.Pir;
import ca.bridarex.aumi.sdk.aumi.Rgbi;
import ca.bridarex.aumi.ui.other.SwipeDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity implements  CentralDeviceManager.CentralDeviceManagerDelegate , Device.DeviceDelegate{

    // Amount of time in seconds to search for devices
    private static final long SCAN_DURATION = 5;
    private Button _scanButton;
    private ExpandableListView _listView;
    private TextView _emptyView;
    /**
     * Device list behind the adapter. _loadData replaces the whole reference, and group positions,
     * the selection and all view tags are indexes into this list.
     */
    private List<Device> _devices = new ArrayList<Device>();
    /**
     * Group position of the one selected row, or -1 when none is selected. A row can be selected
     * without being expanded yet, while its device is still connecting or waiting for its channel.
     */
    private int _selectedForExpansion = -1;
    private DeviceListAdapter _listAdapter;
    /**
     * Size of _devices when the current scan began, so that _doneScanning can report how many
     * devices were added during it.
     */
    private int _deviceCountForScan = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _scanButton = (Button) findViewById(R.id.scan_devices_btn);

        _listView = (ExpandableListView) findViewById(R.id.aumi_list);
        _emptyView = (TextView) findViewById(R.id.empty_view);

        _listAdapter = new DeviceListAdapter(this);
        _listView.setAdapter(_listAdapter);

        // Returning true consumes the click, so the list never toggles a group by itself;
        // expansion follows only _onGroupClicked and the connection callbacks.
        _listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                _onGroupClicked(groupPosition);
                return true;
            }
        });

        // The delegate is registered before the list is loaded, so devices that come into range
        // from here on reach deviceDidMoveInRange.
        CentralDeviceManager.getInstance().setDelegate(this);

        _loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove central device manager delegate
        CentralDeviceManager.getInstance().setDelegate(null);
        // Remove the device delegate that connecting set to this activity
        for(Device device : _devices){
            // Only delegates that point at this activity are cleared; any other delegate a device
            // holds is left in place.
            if(device.getDelegate() == this){
                device.setDelegate(null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsManager.getInstance().trackPage("Main");

        // Refresh the list
        _reloadViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void onScanDevices(View view) {

        // A press while the manager reports a scan in progress is ignored, so the button label and
        // the start count stay as they were.
        if(!CentralDeviceManager.getInstance().isScanning()) {
            _scanButton.setText("Scanning...");

            // Example: with 3 devices known here and 5 once the scan ends, _doneScanning reports 2
            // new devices.
            _deviceCountForScan = _devices.size();

            CentralDeviceManager.getInstance().startScanning();
            // _doneScanning runs on this worker thread after SCAN_DURATION seconds, which is why
            // it posts its UI work to the main looper. The thread ends once it has run.
            ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
            worker.schedule(new Runnable() {
                @Override
                public void run() {
                    _doneScanning();
                }
            }, SCAN_DURATION, TimeUnit.SECONDS);
            // shutdown only refuses new tasks; under the executor's default policy the already
            // scheduled _doneScanning still runs after the delay.
            worker.shutdown();
        }
    }

    public void colourButtonClicked(View theButton ){

        // The tag is the group position set in getChildView, so it picks this row's device out of
        // _devices.
        Device device =  _devices.get((int) theButton.getTag());
        AumiService aumiService = (AumiService) device.getService(AumiService.SERVICE_ID);

        Intent i = new Intent(this, ColorWheelActivity.class);
        i.putExtra(ColorWheelActivity.KEY_TITLE, device.getDeviceName());
        i.putExtra(ColorWheelActivity.KEY_DEVICE_ID, device.getDeviceId());

        // The device's current colour is passed as three separate integer extras, alongside its
        // name and id.
        i.putExtra(ColorWheelActivity.KEY_COLOR_RED, aumiService.getRgbi().getColor().getRed());
        i.putExtra(ColorWheelActivity.KEY_COLOR_BLUE, aumiService.getRgbi().getColor().getBlue());
        i.putExtra(ColorWheelActivity.KEY_COLOR_GREEN, aumiService.getRgbi().getColor().getGreen());

        startActivity(i);
    }

    public void motionButtonClicked(View theButton ){

        Device device =  _devices.get((int) theButton.getTag());

        Intent i = new Intent(this, PirDetailsActivity.class);
        i.putExtra(PirDetailsActivity.KEY_TITLE, device.getDeviceName());
        i.putExtra(PirDetailsActivity.KEY_DEVICE_ID, device.getDeviceId());

        startActivity(i);
    }
    public void timerButtonClicked(View theButton ){

        Device device =  _devices.get((int) theButton.getTag());

        Intent i = new Intent(this, TimerListActivity.class);
        i.putExtra(TimerListActivity.KEY_TITLE, device.getDeviceName());
        i.putExtra(TimerListActivity.KEY_DEVICE_ID, device.getDeviceId());

        startActivity(i);
    }

    public void deleteButtonClicked(View theButton ){

        // The delete button is tagged with its group position in getGroupView, so this is the
        // device of the row it sits on.
        Device device =  _devices.get((int) theButton.getTag());

        // Disconnect the device then forget it in the central device manager
        CentralDeviceManager.getInstance().disconnectDevice(device);
        CentralDeviceManager.getInstance().forgetDevice(device);

        // The selection follows its device: it ends with it, or moves up with it when a device
        // above it goes, and its row stays expanded as it was.
        int index = _devices.indexOf(device);
        // Read before anything collapses, because the collapse below would hide whether the row
        // was open.
        boolean expanded = _selectedForExpansion >= 0 && _listView.isGroupExpanded(_selectedForExpansion);
        // Example: with row 3 selected and expanded, deleting row 1 collapses 3, moves the
        // selection to 2, and after removal re-expands 2, the same device. Deleting row 3 itself
        // clears the selection to -1. Deleting row 5 leaves selection 3 untouched.
        if(index <= _selectedForExpansion){
            _listView.collapseGroup(_selectedForExpansion);
            _selectedForExpansion = (index == _selectedForExpansion ? -1 : _selectedForExpansion - 1);
        }

        // Remove device from devices array
        _devices.remove(device);

        // Runs after the removal, so expandGroup uses the already shifted position.
        if(expanded && _selectedForExpansion >= index){
            _listView.expandGroup(_selectedForExpansion);
        }

        // Reload the views
        _reloadViews();
    }

    private void brightnessChanged(View control, int currentValue ){

        // The slider's tag is its group position. Only the intensity is replaced and the current
        // colour is kept: progress 40 sends new Rgbi(color, 40).
        AumiService aumiService = (AumiService) _devices.get((int) control.getTag()).getService(AumiService.SERVICE_ID);

        if(aumiService != null){
            Color color = aumiService.getRgbi().getColor();
            aumiService.setRgbi(new Rgbi(color, currentValue));
        }
    }

    private void motionDetectionChanged(View control, boolean isOn ){

        AumiService aumiService = (AumiService) _devices.get((int) control.getTag()).getService(AumiService.SERVICE_ID);

        if(aumiService != null){
            // Duration and the Pir's colour are copied from the current setting, so only the
            // on/off flag changes.
            long duration = aumiService.getPir().getDuration();
            Rgbi rgbi = aumiService.getPir().getRgbi();
            aumiService.setPir(new Pir(duration, rgbi, isOn));
        }
    }

    private void _onGroupClicked(int index){


        // Nothing selected yet. A disconnected device starts connecting and its row expands later
        // in establishedCommunicationChannel. A connected device with a channel expands at once. A
        // connected device still waiting for its channel is only selected.
        if(_selectedForExpansion == -1){
            _selectedForExpansion = index;

            Device device = _devices.get(index);

            // If it is not connected then connect to it
            if(!device.isConnected()){
                CentralDeviceManager.getInstance().connectDevice(device);
            }
            // If it is already connected and the communication channel is established then expand it
            else if(device.isConnected() && device.hasEstablishedCommunicationChannel()){
                _listView.expandGroup(_selectedForExpansion);
            }

        }
        // Shrink the current selection
        else if(_selectedForExpansion == index){
            // Clicking the selected row again disconnects its device, collapses the row and clears
            // the selection.
            Device device = _devices.get(_selectedForExpansion);

            CentralDeviceManager.getInstance().disconnectDevice(device);

            _listView.collapseGroup(_selectedForExpansion);
            _selectedForExpansion = -1;
        }
        // Shrink the current selection, and expand at the selected index instead
        else{
            // Another row is selected: its device is disconnected and its row collapsed before the
            // clicked row becomes selected. In this branch a connected device expands without
            // checking for an established channel.
            Device device = _devices.get(_selectedForExpansion);

            CentralDeviceManager.getInstance().disconnectDevice(device);

            _listView.collapseGroup(_selectedForExpansion);
            _selectedForExpansion = index;

            Device device2 = _devices.get(index);

            // If it is not already connected then call connectDevice on it
            if(!device2.isConnected()){
                CentralDeviceManager.getInstance().connectDevice(device2);
            }
            else{
                _listView.expandGroup(_selectedForExpansion);
            }
        }

        // Redraws the arrows and progress bars, which depend on the selection and on each device's
        // connection state.
        _reloadViews();
    }

    private void _doneScanning(){
        CentralDeviceManager.getInstance().stopScanning();

        final int devicesFound = _devices.size() - _deviceCountForScan;

        // Make this function run on the main thread
        Handler mainHandler = new Handler(this.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Restores the label that onScanDevices replaced while scanning.
                _scanButton.setText("Scan for Aumi");

                // The plural follows the count: 1 gives "Found 1 new device", while 0 or 2 give
                // "devices".
                Toast infoToast = Toast.makeText(getApplicationContext(), "Found " + devicesFound + " new device" + (devicesFound == 1 ? "" : "s"), Toast.LENGTH_LONG);
                infoToast.show();
            }
        });

    }

    private void _loadData(){
        // Replaces the list reference rather than editing the list, so the adapter must be
        // notified afterwards, as deviceDidMoveInRange does.
        _devices = CentralDeviceManager.getInstance().getDevices(AumiService.SERVICE_ID);
        Log.i("MainActivity", "Found " + _devices.size() + " devices.");
    }

    private void _reloadViews(){
        // Each branch posts its work to the main looper, so device callbacks on other threads may
        // call this; the views change only when the post runs.
        if(_devices.size() == 0){
            // Make this function run on the main thread
            Handler mainHandler = new Handler(this.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    _listView.setVisibility(View.INVISIBLE);
                    _emptyView.setVisibility(View.VISIBLE);
                }
            });
        }
        else{
            // Make this function run on the main thread
            Handler mainHandler = new Handler(this.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    _emptyView.setVisibility(View.INVISIBLE);
                    _listView.setVisibility(View.VISIBLE);
                    _listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    // Central Manager Delegate Method
    @Override
    public void deviceDidConnect(CentralDeviceManager centralDeviceManager, Device device){
        // From here on this activity receives the device's channel and data callbacks, which drive
        // expansion and refresh; onDestroy and deviceDidDisconnect clear the delegate again.
        device.setDelegate(this);
    }
    @Override
    public void deviceDidFailToConnect(CentralDeviceManager centralDeviceManager, Device device){

        // Only a failure of the selected device clears the selection, so the next click on that
        // row enters the first case of _onGroupClicked again.
        if(_selectedForExpansion >= 0){
            int index = _devices.indexOf(device);

            if(index == _selectedForExpansion){
                _listView.collapseGroup(_selectedForExpansion);
                _selectedForExpansion = -1;
            }
        }
        // Make this function run on the main thread
        Handler mainHandler = new Handler(this.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                Toast errorToast = Toast.makeText(getApplicationContext(), "Failed to connect to device.  Please try again.", Toast.LENGTH_LONG);
                errorToast.show();
            }
        });

        _reloadViews();
    }
    @Override
    public void deviceDidMoveInRange(CentralDeviceManager centralDeviceManager, Device device){

        // Need to re-load data, on the main thread and with the list told at once: a layout
        // between the two would find the list's size changed and throw.
        Handler mainHandler = new Handler(this.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _loadData();
                _listAdapter.notifyDataSetChanged();

                // _reloadViews posts again, so the switch between list and empty view happens in a
                // later main-thread pass.
                _reloadViews();
            }
        });
    }
    @Override
    public void deviceDidMoveOutOfRange(CentralDeviceManager centralDeviceManager, Device device){

        // Not handled
    }
    @Override
    public void deviceDidDisconnect(CentralDeviceManager centralDeviceManager, Device device, boolean disconnecting){

        // Clearing the delegate stops channel and data callbacks for this device; the selection is
        // left as it is.
        device.setDelegate(null);
    }

    // Device Delegate Methods
    @Override
    public void establishedCommunicationChannel(Device device){
        // Only the device that is still selected gets expanded; a channel established for a row
        // the user has since left is ignored.
        if(_selectedForExpansion >= 0){
            int index = _devices.indexOf(device);

            if(index == _selectedForExpansion){
                Log.i("MainActivity", "Expand");

                // Make this function run on the main thread
                Handler mainHandler = new Handler(this.getMainLooper());
                // The posted runnable reads _selectedForExpansion when it runs, not when it is
                // posted.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Expand device's accessory services
                        _listView.expandGroup(_selectedForExpansion);
                    }
                });
                _reloadViews();
            }
        }
    }
    @Override
    public void sentDataToDevice(Device device){

    }
    @Override
    public void receivedDataFromDevice(Device device){

        // Rebinds all rows after each data update from a device, so the child controls are read
        // from the service again.
        _reloadViews();
    }



    /**
     * Inner, non-static adapter: it reads the activity's _devices and _selectedForExpansion
     * directly and calls the activity's handlers. Each listener field is one instance shared by
     * every row, and it tells rows apart by the tag of the view it receives.
     */
    public class DeviceListAdapter extends BaseExpandableListAdapter {

        private Context _context;

        private CompoundButton.OnCheckedChangeListener motionOnOffListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                motionDetectionChanged(buttonView, isChecked);
            }
        };

        private SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brightnessChanged(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        private View.OnClickListener timerListener = new  View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timerButtonClicked(view);
            }
        };

        private View.OnClickListener  colorListener = new  View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colourButtonClicked(view);
            }
        };

        private View.OnClickListener  motionDetectListener = new  View.OnClickListener() {
            @Override
            public void onClick(View view) {
                motionButtonClicked(view);
            }
        };


        public DeviceListAdapter(Context context){
            _context = context;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, as getGroupId and getChildId show, and they shift when a
            // device is removed, so they are not declared stable.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Device device = _devices.get(groupPosition);

            // Rows are recycled, so every tag, listener and margin below is set again on each bind
            // rather than only on inflation.
            if(convertView == null){
                convertView = LayoutInflater.from(_context).inflate(R.layout.lightlist_groupitem, null);
            }

            // The row's own tag is read by its click and long-click listeners to find its device.
            convertView.setTag(groupPosition);

            TextView lightNameEditText = (TextView) convertView.findViewById(R.id.aumi_text);

            lightNameEditText.setTag(groupPosition);
            lightNameEditText.setTypeface(null, Typeface.BOLD);
            lightNameEditText.setText(device.getDeviceName());

            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            // The spinner shows while the device is connecting, and also while it is connected but
            // still waiting for its communication channel.
            progressBar.setVisibility(device.isConnecting() || (device.isConnected() && !device.hasEstablishedCommunicationChannel()) ? View.VISIBLE : View.INVISIBLE);

            ImageView arrowIconView = (ImageView) convertView.findViewById(R.id.arrow_icon);
            // The arrow turns 90 degrees only for the selected row whose device is connected.
            arrowIconView.setRotation(groupPosition == _selectedForExpansion && device.isConnected() ? 90 : 0);


            final View customView = convertView;
            // A right swipe resets both holders' margins to 0. A left swipe shifts both left by
            // the button holder's width: a width of 80 gives margins of -80 left and 80 right.
            convertView.setOnTouchListener(new SwipeDetector() {

                @Override
                public void onSwipeRight(float x1, float y1, float x2,
                        float y2) {
                    RelativeLayout buttonHolder = (RelativeLayout) customView.findViewById(R.id.buttonHolder);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonHolder.getLayoutParams();
                    params.leftMargin = 0;
                    params.rightMargin = 0;

                    buttonHolder.setLayoutParams(params);

                    RelativeLayout controlHolder = (RelativeLayout) customView.findViewById(R.id.controlHolder);
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) controlHolder.getLayoutParams();
                    params2.leftMargin = 0;
                    params2.rightMargin = 0;

                    controlHolder.setLayoutParams(params2);
                }

                @Override
                public void onSwipeLeft(float x1, float y1, float x2,
                        float y2) {

                    RelativeLayout buttonHolder = (RelativeLayout) customView.findViewById(R.id.buttonHolder);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonHolder.getLayoutParams();
                    params.leftMargin = -params.width;
                    params.rightMargin = params.width;

                    buttonHolder.setLayoutParams(params);

                    // Both holders shift by the width of the button holder
                    RelativeLayout controlHolder = (RelativeLayout) customView.findViewById(R.id.controlHolder);
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) controlHolder.getLayoutParams();
                    params2.leftMargin = -params.width;
                    params2.rightMargin = params.width;

                    controlHolder.setLayoutParams(params2);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _onGroupClicked((int) v.getTag());
                }
            });

            // A long press opens a rename dialog. It also starts a connection when the device is
            // neither connected nor connecting, since the new name is written to the device only
            // through its service while connected.
            convertView.setOnLongClickListener( new View.OnLongClickListener(){

                @Override
                public boolean onLongClick(View v) {

                    LayoutInflater li = LayoutInflater.from(_context);
                    View promptsView = li.inflate(R.layout.prompts, null, false);

                    final Device device = _devices.get((int) v.getTag());

                    // If it is not connected then connect to it
                    if(!device.isConnected() && !device.isConnecting()){
                        CentralDeviceManager.getInstance().connectDevice(device);
                    }

                    final EditText userInput = (EditText) promptsView.findViewById(R.id.lightName);

                    userInput.setText(device.getDeviceName());

                    new AlertDialog.Builder(_context).setMessage("Rename your Aumi Light")  .setView(promptsView).setCancelable(false)  .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {

                            boolean success = false;

                            // The name is written to the device only if it is connected when Ok is
                            // pressed and has the Aumi service. The local name is set either way,
                            // and a failed write shows the toast instead of a refresh.
                            if(device.isConnected()){
                                AumiService aumiService = (AumiService) device.getService(AumiService.SERVICE_ID);

                                if(aumiService != null){
                                    aumiService.setDeviceName(userInput.getText().toString());
                                    success = true;
                                }
                            }

                            device.setDeviceName(userInput.getText().toString());

                            if(!success){
                                // Make this function run on the main thread
                                Handler mainHandler = new Handler(getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Toast errorToast = Toast.makeText(getApplicationContext(), "Failed to connect to device.  Please try again.", Toast.LENGTH_LONG);
                                        errorToast.show();
                                    }
                                });
                            }
                            else{
                                _reloadViews();
                            }

                        }
                    }).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    }).show();

                    return true;
                }

            });

            ImageButton deleteButton = (ImageButton) customView.findViewById(R.id.deletebutton);

            deleteButton.setTag(groupPosition);

            // Margins are reset on each bind, so a recycled row never keeps the swiped offset it
            // had for another device.
            RelativeLayout buttonHolder = (RelativeLayout) customView.findViewById(R.id.buttonHolder);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonHolder.getLayoutParams();
            params.leftMargin = 0;
            params.rightMargin = 0;

            buttonHolder.setLayoutParams(params);

            RelativeLayout controlHolder = (RelativeLayout) customView.findViewById(R.id.controlHolder);
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) controlHolder.getLayoutParams();
            params2.leftMargin = 0;
            params2.rightMargin = 0;

            controlHolder.setLayoutParams(params2);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every device has exactly one child, its row of controls.
            return 1;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if(convertView == null){
                LayoutInflater inflater = LayoutInflater.from(_context);
                convertView = inflater.inflate(R.layout.lightlist_childitem, null);
            }

            Device device = _devices.get(groupPosition);

            // Only with an established channel are the controls bound to the device's values and
            // enabled, otherwise they are only disabled.
            if(device.isConnected() && device.hasEstablishedCommunicationChannel()){
                AumiService aumiService = (AumiService) device.getService(AumiService.SERVICE_ID);
                int currentBrightness = aumiService.getRgbi().getIntensity();
                boolean isMotionDetectionEnabled = aumiService.getPir().isEnabled();
                int colorRed = aumiService.getRgbi().getColor().getRed();
                int colorGreen = aumiService.getRgbi().getColor().getGreen();
                int colorBlue = aumiService.getRgbi().getColor().getBlue();

                View timerButton = convertView.findViewById(R.id.timer);
                View colorButton = convertView.findViewById(R.id.color);
                View colourView = convertView.findViewById(R.id.color_preview);
                View motionDetectText = convertView.findViewById(R.id.motion_detect_text);
                SeekBar brightnessSlider = (SeekBar) convertView.findViewById(R.id.brightnessSeekBar);
                Switch motionSwitch = (Switch) convertView.findViewById(R.id.motion_detect_text_toggle);

                timerButton.setEnabled(true);
                colorButton.setEnabled(true);
                motionDetectText.setEnabled(true);
                motionSwitch.setEnabled(true);
                brightnessSlider.setEnabled(true);

                // Tags are set before the slider and switch get their values, so any change
                // callback fired by setProgress or setChecked resolves to this row's device.
                timerButton.setTag(groupPosition);
                colorButton.setTag(groupPosition);
                motionDetectText.setTag(groupPosition);
                brightnessSlider.setTag(groupPosition);
                motionSwitch.setTag(groupPosition);

                timerButton.setOnClickListener(timerListener);
                colorButton.setOnClickListener(colorListener);
                motionDetectText.setOnClickListener(motionDetectListener);
                brightnessSlider.setProgress(currentBrightness);
                brightnessSlider.setOnSeekBarChangeListener(sliderListener);
                motionSwitch.setOnCheckedChangeListener(motionOnOffListener);
                // The listener is attached before setChecked, so a change of state here calls
                // motionDetectionChanged with the device's own current flag.
                motionSwitch.setChecked(isMotionDetectionEnabled);

                // Clearing first and then tinting with SRC_ATOP colours the preview's background
                // in the device's current RGB.
                colourView.getBackground().clearColorFilter();
                colourView.getBackground().setColorFilter(android.graphics.Color.rgb(colorRed, colorGreen, colorBlue), PorterDuff.Mode.SRC_ATOP);
            }
            else{
                View timerButton = convertView.findViewById(R.id.timer);
                View colorButton = convertView.findViewById(R.id.color);
                SeekBar brightnessSlider = (SeekBar) convertView.findViewById(R.id.brightnessSeekBar);
                Switch motionSwitch = (Switch) convertView.findViewById(R.id.motion_detect_text_toggle);

                timerButton.setEnabled(false);
                colorButton.setEnabled(false);
                motionSwitch.setEnabled(false);
                brightnessSlider.setEnabled(false);
            }

            return convertView;
        }

        @Override
        public int getGroupCount() {
            return _devices.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child holds no data of its own; getChildView reads everything from the device.
            return "details";
        }

        @Override
        public Object getGroup(int groupPosition) {
            // The group object is the device's name.
            return _devices.get(groupPosition).getDeviceName();
        }



    }
}
