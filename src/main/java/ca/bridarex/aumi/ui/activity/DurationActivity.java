/*
 * Lets the user choose one of six fixed durations from a list, marks the current one with a
 * checkmark and returns it to the caller on back or up. The starting value comes from the caller's
 * extras and is kept in the saved state when the screen is recreated. Tapping a row stores that
 * row's value in _duration and reloads the list. The adapter's getView then redraws every row,
 * comparing each value with _duration to decide where the checkmark goes.
 */
package ca.bridarex.aumi.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ca.bridarex.aumi.R;

public class DurationActivity extends Activity {
    // Public Constants
    public static final String KEY_TITLE = "title";
    public static final String KEY_DURATION = "duration";

    // Properties
    private long _duration;
    private ListView _listView;
    private DurationArrayAdapter _listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duration);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        _listView = (ListView) findViewById(R.id.duration_list);

        // Row values are shown as seconds: 300 shows as 5 minutes, and 1440, being above 300,
        // shows as Stay On.
        _listAdapter = new DurationArrayAdapter(this,
                                                new Long[]{5L, 15L, 30L, 60L, 300L, 1440L});

        _listView.setAdapter(_listAdapter);
        this.setTitle("Duration Selection");

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            String title = bundle.getString(KEY_TITLE);

            if (title != null)
                this.setTitle(title);

            // With no duration extra the value is 2, which matches no row, so no row shows a
            // checkmark.
            _duration = bundle.getLong(KEY_DURATION, 2L);
        }
        // A row tapped before the screen was made anew, for example by a rotation, stays picked.
        if (savedInstanceState != null) {
            // If nothing was saved under the key, the value read from the extras is kept.
            _duration = savedInstanceState.getLong(KEY_DURATION, _duration);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current pick so onCreate can restore it after the screen is recreated.
        outState.putLong(KEY_DURATION, _duration);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows on every resume so the checkmark follows _duration.
        _reloadViews();
    }

    @Override
    public void onBackPressed() {
        _setResultAndFinish();
        super.onBackPressed();
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            _setResultAndFinish();
     
        return super.onOptionsItemSelected(item);
    }

    // Private Methods
    private void _setResultAndFinish()
    {
        Intent returnIntent = new Intent();
        // The result carries _duration even when the user tapped no row, so the caller gets back
        // its own value or the default 2.
        returnIntent.putExtra(KEY_DURATION, _duration);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
        // Returns true with no items inflated, so the menu has nothing to show.
        return true;
    }

    private void _reloadViews() {
        // The refresh is posted to the main looper, so it runs as a later message, after the click
        // handler that asked for it has returned.
        Handler handler = new Handler(this.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                _listAdapter.notifyDataSetChanged();
            }
        });
    }

    // List adapter for the duration rows
    private class DurationArrayAdapter extends ArrayAdapter<Long> {
        private final Context _context;
        private final Long[] _values;

        public DurationArrayAdapter(Context context, Long[] values) {
            // The resource id is unused, because getView inflates its own row layout.
            super(context, -1, values);
            _context = context;
            _values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater =
                        (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.duration_row, parent, false);
            rowView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag set below holds the row's own value, so the click reads which
                        // duration was tapped.
                        _duration = (Long)view.getTag();
                        _reloadViews();
                    }
                }
            );
            
            TextView textView = (TextView)rowView.findViewById(R.id.label);
            ImageView imageView = (ImageView)rowView.findViewById(R.id.icon);
            Long duration = _values[position];
            rowView.setTag(duration);

            // 1440 gives Stay On, 300 gives 5 minutes, 60 gives 60 seconds and 15 gives 15
            // seconds.
            if (duration > 300)
                textView.setText("Stay On");
            else if (duration > 60)
                textView.setText((duration / 60) + " minutes");
            else
                textView.setText(duration + " seconds");
          
            // The boxed Long is unboxed here, so values are compared rather than object identity.
            if (_duration == duration) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.checkmark);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so labels stay lined up
                // across rows.
                imageView.setVisibility(View.INVISIBLE);
            }

            return rowView;
        }
    }
}
