package com.telvilix;

import android.content.Context;
import android.content.Intent;

import com.telvilix.activities.SplashActivity;
import com.telvilix.cloud.StandInCloud;
import com.telvilix.testing.AppHost;
import com.telvilix.util.Persistence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would, under Robolectric as its host (README.md: not part of the test run):
 * the stand-in cloud on 127.0.0.1, the cloud setting pointed at it, then SplashActivity and the app's own
 * flow for start.seconds (default 10); prints what the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInCloud cloud = StandInCloud.start(Integer.getInteger("start.port", 8443));
        try {
            Context context = RuntimeEnvironment.getApplication();
            Persistence.saveEnvironment(context, cloud.getBaseUrl());
            AppHost host = new AppHost();
            host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            host.run(Integer.getInteger("start.seconds", 10) * 1000L);
            System.out.println("Screen: " + host.current().getClass().getSimpleName());
            for (String text : host.visibleTexts()) {
                System.out.println("  " + text);
            }
            try {
                host.screenshot("target/screen.png");
                System.out.println("Screenshot: target/screen.png");
            } catch (Throwable e) {
                System.out.println("No screenshot: " + e);
            }
        } finally {
            cloud.stop();
        }
    }
}
