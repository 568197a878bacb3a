package it.madein.beaconattitude.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.madein.beaconattitude.R;

/**
 * The web screen. The URL and the title are static, so callers set them before showing it.
 */
public class WebFragment extends BaseFragment {

    public static String mUrl;
    public static String mAttitudeText;

    /**
     * A single shared instance, created lazily by getInstance, so the same fragment object is
     * reused every time.
     */
    private static WebFragment fragment = null;

    public static WebFragment getInstance() {
        if (fragment == null) {
            fragment = new WebFragment();
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);

        WebView web_view = (WebView) view.findViewById(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen rather than in an external browser.
        web_view.setWebViewClient(new WebViewClient());
        // mUrl and mAttitudeText are read only when the view is created, so changing them later
        // affects only the next view.
        web_view.loadUrl(mUrl);

        mActivity.setTitle(mAttitudeText);
        return view;
    }
}
