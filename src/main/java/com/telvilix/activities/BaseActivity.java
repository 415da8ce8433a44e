package com.telvilix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.util.Self;

/**
 * Base of every screen that needs a signed-in user (or demo mode).
 *
 * Without a session, onCreate opens the login screen and finishes, so subclasses check
 * isFinishing() right after super.onCreate. Every such screen also closes when
 * "ACTION_LOGIN_NEEDED" is broadcast on logout. The up arrow acts as the back button.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String STATE_SELF = "self";

    protected LocalBroadcastManager mBroadcastMan;

    private boolean mReceiverRegistered;

    private final BroadcastReceiver mLoginNeededReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * A session exists in demo mode, or when a refreshable token is held.
     */
    private static boolean hasSession() {
        return App.sDemoMode || SharedHttpClient.getInstance().getToken().isRefreshable();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastMan = LocalBroadcastManager.getInstance(this);

        // After the process was killed the signed-in user is gone with it. The copy saved with the
        // screen is put back, so screens reading App.sSelf keep working until the next sync.
        if (App.sSelf == null && savedInstanceState != null) {
            Self self = savedInstanceState.getParcelable(STATE_SELF);
            if (self != null) {
                App.sSelf = self;
            }
        }

        if (!hasSession()) {
            Intent login = new Intent(this, LoginActivity.class);
            login.putExtra("reLogin", true);
            // Nothing behind the login screen is usable without a session.
            login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(login);
            finish();
            return;
        }

        mBroadcastMan.registerReceiver(mLoginNeededReceiver, new IntentFilter("ACTION_LOGIN_NEEDED"));
        mReceiverRegistered = true;
    }

    @Override
    protected void onDestroy() {
        if (mReceiverRegistered) {
            mBroadcastMan.unregisterReceiver(mLoginNeededReceiver);
            mReceiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Up goes through onBackPressed, so screens that guard leaving (unsaved changes, wizard steps)
     * guard the up arrow the same way.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        if (App.sSelf != null) {
            outState.putParcelable(STATE_SELF, App.sSelf);
        }
        super.onSaveInstanceState(outState);
    }
}
