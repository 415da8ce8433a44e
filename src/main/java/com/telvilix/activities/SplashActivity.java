/*
 * Decides the app's first screen. With a refreshable token it opens the main screen at once.
 * Otherwise it waits 1500 ms on a shared scheduled executor and then picks the welcome, main or
 * login screen.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.util.Persistence;
import com.telvilix.util.Token;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {
    private Future<?> mFuture;
    private boolean mShowWelcome;

    /**
     * Runs on the executor thread, so starting the next screen is posted to the UI thread. Welcome
     * is chosen only when the resource flag is on and onboarding has not yet been shown.
     */
    private final Runnable mMainRunner = () -> {
        final Intent intent;
        if (mShowWelcome && !Persistence.onBoardingShown(SplashActivity.this)) {
            intent = new Intent(SplashActivity.this, WelcomeActivity.class);
        } else {
            Token token = SharedHttpClient.getInstance().getToken();
            // check validity of token
            if (!TextUtils.isEmpty(Persistence.getUserApiId(SplashActivity.this)) && token.isRefreshable()) {
                intent = new Intent(SplashActivity.this, MainActivity.class);
            } else {
                // Login is opened with auto_login set to true when no user api id is stored or the
                // token cannot be refreshed.
                intent = new Intent(SplashActivity.this, LoginActivity.class);
                intent.putExtra("auto_login", true);
            }
        }
        runOnUiThread(() -> {
            startActivity(intent);
            finish();
        });
    };

    @Override
    public void onBackPressed() {
        if (mFuture != null) {
            // Cancelling and purging removes a runner that has not started yet, so leaving with
            // back does not launch another screen 1500 ms later.
            mFuture.cancel(true);
            mFuture = null;
            App.sScheduledExecutor.purge();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShowWelcome = getResources().getBoolean(R.bool.show_welcome);
        if (SharedHttpClient.getInstance().getToken().isRefreshable()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            mFuture = App.sScheduledExecutor.schedule(mMainRunner, 1500, TimeUnit.MILLISECONDS);
        }
        setContentView(R.layout.activity_splash);
    }
}
