/*
 * Shows one announcement's link title and text on a details screen. newInstance copies both
 * strings from the Announcement into the fragment arguments and onViewCreated reads them back from
 * there, so the fragment keeps no reference to the Announcement and must be created through
 * newInstance.
 */
package com.eltedex.rtpi.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eltedex.rtpi.R;
import com.eltedex.rtpi.model.Announcement;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.tools.Util;

public class AnnouncementFragment extends BaseFragment {
    /**
     * Arguments set here are kept by the framework when the fragment is recreated.
     */
    public static AnnouncementFragment newInstance(Announcement announcement) {
        AnnouncementFragment fragment = new AnnouncementFragment();
        Bundle args = new Bundle();
        args.putString("text", announcement.getText());
        args.putString("link_title", announcement.getLinkTitle());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getActionBarTitle() {
        return getString(R.string.details);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());
        TextView routeName = (TextView) view.findViewById(R.id.route_name);
        TextView text = (TextView) view.findViewById(R.id.text);
        // The link title fills the view with the route_name id from the layout.
        routeName.setText(getArguments().getString("link_title"));
        text.setText(getArguments().getString("text"));
        Util.setTypeface(mActivity, Util.TF_ROBOTO, routeName, text);
    }

    @Override
    public void onClick(final View v) {
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_announcement;
    }

    @Override
    public int getMenuLayoutId() {
        return R.layout.action_bar_caption_back;
    }
}
