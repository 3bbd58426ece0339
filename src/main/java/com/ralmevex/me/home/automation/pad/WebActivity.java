package com.ralmevex.me.home.automation.pad;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the gateway's own web page for the advanced settings. It is a fragment laid over the
 * pager; the back key pops it.
 */
public class WebActivity extends Fragment {
    private static final String KEY_URL = "url";

    /**
     * The URL travels in the arguments so it survives the framework recreating the fragment, which
     * a constructor parameter would not.
     */
    public static WebActivity newInstance(String url) {
        WebActivity fragment = new WebActivity();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // The gateway asks for the same account as its other requests.
                handler.proceed("admin", NetworkManager.password);
            }
        });
        // The arguments exist only when the fragment was built through newInstance.
        webView.loadUrl(getArguments().getString(KEY_URL));
        return webView;
    }
}
