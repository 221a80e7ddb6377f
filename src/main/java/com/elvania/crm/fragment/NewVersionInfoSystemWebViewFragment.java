/*
 * Builds a WebView in code, turns on JavaScript and loads the URL that newInstance put into the
 * arguments. With no arguments or no URL the WebView stays blank. Every new view builds and loads
 * a fresh WebView, so the page reloads each time the view is recreated.
 */
package com.elvania.crm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elvania.crm.widget.XWebViewClient;

/**
 * Shows the page about the newest version (its URL given to newInstance) in the system WebView.
 */
public class NewVersionInfoSystemWebViewFragment extends Fragment {

    /**
     * This key is shared between newInstance, which writes the URL, and onCreateView, which reads
     * it back.
     */
    private static final String ARG_URL = "url";

    private WebView webView;

    public static NewVersionInfoSystemWebViewFragment newInstance(String url) {
        NewVersionInfoSystemWebViewFragment fragment = new NewVersionInfoSystemWebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new XWebViewClient());
        // The URL comes from the arguments, not from a field, so it survives the fragment being
        // recreated.
        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Destroying the WebView releases its resources once the view is gone. Clearing the
            // field drops the reference, and the next onCreateView assigns a new one.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
