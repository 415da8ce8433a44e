/*
 * Shows the clip list for one camera and day. onCreate sets up the toolbar, reads date, device id,
 * serial number and time zone from the launching intent, passes them to the list fragment and
 * places it in the detail container. The intent is read on every creation, including recreation.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.cameras.ClipListFragment;

import java.util.TimeZone;

public class ClipListActivity extends BaseActivity {

    /**
     * Intent extra: serial number
     */
    public static final String EXTRA_SERIAL_NUMBER = "serial_number";

    /**
     * Intent extra: device id
     */
    public static final String EXTRA_DEVICE_ID = "deviceId";

    /**
     * Intent extra: expected date
     */
    public static final String EXTRA_DATE = "date";

    /**
     * Intent extra: time zone
     */
    public static final String EXTRA_TIMEZONE = "timezone";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing())
            return;

        setContentView(R.layout.activity_device_detail);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        //noinspection ConstantConditions
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        // Without a date extra, the list defaults to the current time in milliseconds.
        long date = intent.getLongExtra(EXTRA_DATE, System.currentTimeMillis());
        // Appending an empty string makes deviceId non-null even when the extra is absent.
        String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID) + "";
        String serialNumber = intent.getStringExtra(EXTRA_SERIAL_NUMBER);
        // TimeZone.getTimeZone returns GMT for an id it does not recognize.
        TimeZone timeZone = TimeZone.getTimeZone(intent.getStringExtra(EXTRA_TIMEZONE));

        FragmentManager fragmentManager = getSupportFragmentManager();
        ClipListFragment fragment =
                (ClipListFragment) fragmentManager.findFragmentById(R.id.content_detail);
        // A restored fragment is reused rather than rebuilt. The setters below run either way, so
        // it holds the current intent's values.
        if (fragment == null) {
            fragment = new ClipListFragment();
        }

        fragment.setDate(date);
        fragment.setDeviceId(deviceId);
        fragment.setSerialNumber(serialNumber);
        fragment.setTimeZone(timeZone);

        fragmentManager.beginTransaction()
                .replace(R.id.content_detail, fragment,
                        "clips_list")
                .commitAllowingStateLoss();
    }
}
