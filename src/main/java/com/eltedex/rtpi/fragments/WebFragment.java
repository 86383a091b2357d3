package com.eltedex.rtpi.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eltedex.rtpi.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows a web page in the app. Links followed on the page open in the same view, and the action
 * bar's progress view shows while a page loads.
 */
public class WebFragment extends BaseFragment {
    private static final String TRIP_PLANNER_URL = "https://maps.google.com/maps";

    /**
     * A null title falls back to the trip planner's name.
     */
    public static WebFragment newInstance(String url, String title) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Transit directions from one address (or "lat,lon") to another, departing or arriving at the
     * given time.
     */
    public static WebFragment newInstance(String from, String to, long timeMillis, boolean depart) {
        Date time = new Date(timeMillis);
        // appendQueryParameter encodes each value, so spaces and commas in addresses are safe.
        String url = Uri.parse(TRIP_PLANNER_URL).buildUpon()
                .appendQueryParameter("saddr", from)
                .appendQueryParameter("daddr", to)
                .appendQueryParameter("dirflg", "r")
                .appendQueryParameter("ttype", depart ? "dep" : "arr")
                .appendQueryParameter("date", new SimpleDateFormat("MM/dd/yy", Locale.US).format(time))
                .appendQueryParameter("time", new SimpleDateFormat("HH:mm", Locale.US).format(time))
                .build().toString();
        return newInstance(url, null);
    }

    @Override
    public CharSequence getActionBarTitle() {
        String title = getArguments().getString("title");
        return title != null ? title : getString(R.string.plan_my_trip);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        WebView webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Page callbacks can come after the fragment has left its activity.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (mActivity != null) {
                    mActivity.tryShowNavigationProgress();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mActivity != null) {
                    mActivity.tryHideNavigationProgress();
                }
            }
        });
        webView.loadUrl(getArguments().getString("url"));
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_webview;
    }

    @Override
    public int getMenuLayoutId() {
        return R.layout.action_bar_caption_back;
    }
}
