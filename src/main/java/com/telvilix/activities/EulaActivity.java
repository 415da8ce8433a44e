/*
 * Shows the end-user agreement in a WebView and records the user's answer. onCreate caps the font
 * scale, loads the agreement page from a string resource with JavaScript enabled, and keeps the
 * accept button disabled until the page finishes loading. Both buttons share one click handler
 * that saves the answer, opens the next screen and finishes. Back presses are ignored, so the
 * screen can be left only through one of the two buttons.
 */
package com.telvilix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telvilix.R;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.util.Persistence;

/**
 * Shows the EULA; the accept button is enabled once the page has loaded.
 * Rejecting clears the credentials and returns to the login screen.
 */
public class EulaActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "EulaActivity";

    private Button mAccept;
    private AlertDialog mAlert;

    // Caps the font scale at the default so the WebView text is not
    // enlarged beyond the designed size.
    private void adjustFontScale(Configuration configuration) {
        // Only scales above 1 are changed. A scale of 1.3 on a density of 2.0 becomes 1, giving
        // scaledDensity 2.0 instead of 2.6.
        if (configuration.fontScale > 1) {
            configuration.fontScale = 1;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    private class OurWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            mAccept.setEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        // Any other view is treated as accept; only the reject and accept buttons register this
        // listener.
        if (view.getId() == R.id.reject) {
            Persistence.saveEulaAccepted(this, false);
            Persistence.clearCredentials(this);

            if (SharedWebSocket.getInstance().isConnected())
                SharedWebSocket.getInstance().shutdown();

            startActivity(new Intent(this, LoginActivity.class));
            // finish removes this screen from the back stack, so going back from the next screen
            // does not return here.
            finish();
        } else {
            Persistence.saveEulaAccepted(this, true);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, so the capped scale is in place when the layout and
        // WebView are inflated.
        adjustFontScale(getResources().getConfiguration());

        setContentView(R.layout.activity_eula);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        WebView webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The custom client is set before loadUrl, so onPageFinished is received for the agreement
        // page.
        webView.setWebViewClient(new OurWebViewClient());

        Button button = findViewById(R.id.reject);
        button.setOnClickListener(this);

        mAccept = findViewById(R.id.accept);
        mAccept.setEnabled(false);
        mAccept.setOnClickListener(this);

        webView.loadUrl(getString(R.string.eula_url));
    }

    @Override
    protected void onDestroy() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        super.onDestroy();
    }

    /**
     * Left empty so the back key does not close the agreement without an answer.
     */
    @Override
    public void onBackPressed() {

    }

}
