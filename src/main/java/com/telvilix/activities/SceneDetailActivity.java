/*
 * Hosts a SceneDetailFragment for the device and scene named in the intent extras, below a toolbar
 * and a TabLayout that the fragment can reach through getTabs. While the activity is started, a
 * local broadcast receiver listens for "ACTION_INSUFFICIENT_RESOURCES" and shows a non-cancelable
 * alert only when the broadcast's device id matches this screen's. The result defaults to
 * RESULT_CANCELED.
 */
package com.telvilix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.telvilix.R;
import com.telvilix.fragments.panels.helix.scenes.SceneDetailFragment;

public class SceneDetailActivity extends BaseActivity {

    private String mDeviceId;

    private TabLayout mTabs;
    /**
     * Broadcasts with no action, a different action, no device id or another device's id are
     * ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                return;

            if (action.equals("ACTION_INSUFFICIENT_RESOURCES")) {
                String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
                // The id check means several device screens can share the broadcast while only the
                // matching one shows the dialog.
                if (!TextUtils.isEmpty(deviceId) && deviceId.equals(mDeviceId))
                    new AlertDialog.Builder(SceneDetailActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.insufficient_resources_title)
                            .setMessage(
                                    R.string.insufficient_resources_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
            }
        }
    };

    /**
     * Returns null until onCreate has run; the hosted fragment is expected to fill it.
     */
    public TabLayout getTabs() {
        return mTabs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        setContentView(R.layout.activity_tabbed_title);
        // Setting RESULT_CANCELED up front means any exit without a later setResult reports
        // cancellation to the caller.
        setResult(RESULT_CANCELED);

        // Set a Toolbar to replace the ActionBar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Show the Up button in the ActionBar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mTabs = findViewById(R.id.item_tabs);

        FragmentManager fm = getSupportFragmentManager();
        SceneDetailFragment fragment = (SceneDetailFragment) fm.findFragmentById(R.id.content_detail);

        Intent intent = getIntent();
        // The device id always comes from the intent, not from saved state, and is read before the
        // fragment is created so it can be passed on.
        mDeviceId = intent.getStringExtra("EXTRA_DEVICE_ID");

        // A restored fragment is reused, so recreation does not add a second one.
        if (fragment == null) {
            // Create the detail fragment
            // A missing scene extra passes -1 to the fragment.
            int sceneId = intent.getIntExtra("EXTRA_SCENE_ID", -1);
            fragment = new SceneDetailFragment();
            fragment.setDeviceId(mDeviceId);
            fragment.setSceneId(sceneId);
            // commitAllowingStateLoss avoids the exception a normal commit throws once instance
            // state has been saved.
            fm.beginTransaction()
                    .replace(R.id.content_detail, fragment, "scene_detail")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_INSUFFICIENT_RESOURCES");
        // Registered in onStart and removed in onStop, so the alert can only appear while the
        // activity is started.
        mBroadcastMan.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }
}
