/*
 * Shows one web page in a WebView with JavaScript enabled, keeping the address in mUrl across
 * configuration changes and saved-state restores.
 */
package com.telvilix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.telvilix.R;

public class WebViewFragment extends Fragment {

    private String mUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps mUrl when the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("url", mUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A saved address takes over from one set through setUrl.
        if (savedInstanceState != null && savedInstanceState.containsKey("url")) {
            mUrl = savedInstanceState.getString("url");
        }

        final WebView webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(mUrl);
    }

    /**
     * Must be called before the view is created, since onViewCreated loads whatever mUrl holds
     * then.
     */
    public void setUrl(String url) {
        mUrl = url;
    }
}
