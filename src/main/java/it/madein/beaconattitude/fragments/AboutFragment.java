/*
 * Shows the about screen: onCreateView inflates the layout, gives both description text views the
 * same font and size through FontUtil, and sets the activity title.
 */
package it.madein.beaconattitude.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.madein.beaconattitude.R;
import it.madein.beaconattitude.utils.FontUtil;

public class AboutFragment extends BaseFragment {

    private static AboutFragment fragment = null;

    /**
     * Creates the fragment on first use and keeps it in the static field, so every later call
     * returns that same object.
     */
    public static AboutFragment getInstance() {
        if (fragment == null) {
            fragment = new AboutFragment();
        }
        return fragment;
    }

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        initView(view);
        mActivity.setTitle(getString(R.string.title_about_str));
        return view;
    }

    private void initView(View v) {
        TextView text_ita_desc = (TextView) v.findViewById(R.id.text_ita_desc);
        TextView text_eng_desc = (TextView) v.findViewById(R.id.text_eng_desc);

        FontUtil.setFont_AvenirRoman(text_ita_desc, FontUtil.FONT_ABOUT_SIZE);
        FontUtil.setFont_AvenirRoman(text_eng_desc, FontUtil.FONT_ABOUT_SIZE);
    }
}
