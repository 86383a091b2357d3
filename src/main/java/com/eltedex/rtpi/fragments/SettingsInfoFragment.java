/*
 * Shows the configured settings and info entries as a list with sticky section headers, and opens
 * a link or an email composer when an entry is tapped. onViewCreated splits the configuration's
 * item list into header entries and row entries, and tags each row with the id of its section
 * header. The inner adapter then maps each row back to its header through that id and the header's
 * index. Link entries launch a view intent, and email entries open a send chooser, with a device
 * report body for the dev_email address.
 */
package com.eltedex.rtpi.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltedex.rtpi.R;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.SettingsItem;
import com.eltedex.rtpi.tools.Util;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SettingsInfoFragment extends BaseFragment
{
    /**
     * Row entries only, once onViewCreated has removed the headers; each row's id is set to its
     * section header's id.
     */
    private ArrayList<SettingsItem> mItems;
    /**
     * Header entries in list order; a header's index here is the header id the adapter reports.
     */
    private ArrayList<SettingsItem> mHeaderItems;

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_settings_info;
    }

    @Override
    public int getMenuLayoutId()
    {
        return R.layout.action_bar_caption_menu_delete;
    }

    @Override
    public CharSequence getActionBarTitle()
    {
        return Configuration.getInstance().mSettingsTitle;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        view.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());
        final StickyListHeadersListView listView = (StickyListHeadersListView) view.findViewById(R.id.sticky_list);
        listView.setDivider(Configuration.getInstance().getListDivider());
        listView.setDividerHeight(1);

        mItems = Configuration.getInstance().getSettingsItems();
        // Null when no settings were ever stored (a configuration may lack them); nothing is
        // listed then.
        if(mItems == null)
            mItems = new ArrayList<SettingsItem>();
        // Stays null until the first header is met, so rows before any header keep a null id.
        String currentHeaderId = null;
        mHeaderItems = new ArrayList<SettingsItem>();
        // Items with an id are section headers; following items inherit the header's id
        for(int i = 0, count = mItems.size(); i < count; i++, count = mItems.size())
        {
            SettingsItem item = mItems.get(i);
            if(mItems.get(i).id != null)
            {
                currentHeaderId = item.id;
                // Removing shifts later items down, so i is stepped back and the loop re-reads
                // count to examine the new item at the same index. Example: [A(id a), x, y, B(id
                // b), z] ends with headers [A, B] and rows [x(a), y(a), z(b)].
                mHeaderItems.add(mItems.remove(i));
                i--;
            }
            else
                item.id = currentHeaderId;
        }

        // One adapter supplies both rows and headers and also handles taps.
        SettingsAdapter adapter = new SettingsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
    }


    /**
     * Rows come from mItems and headers from mHeaderItems; consecutive rows with equal header ids
     * share one sticky header.
     */
    private class SettingsAdapter extends BaseAdapter implements StickyListHeadersAdapter, AdapterView.OnItemClickListener
    {
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent)
        {
            final ViewHolder holder;
            // Inflation and typeface setup happen only for a new view; a recycled view keeps them
            // and carries its holder in its tag.
            if(convertView == null)
            {

                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_settings_header, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.title);

                Util.setTypeface(mActivity, Util.TF_ROBOTO, holder.title);

                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            // getHeaderId returns an index into mHeaderItems, so it converts straight back to the
            // header entry.
            holder.title.setText(mHeaderItems.get((int) getHeaderId(position)).title);

            return convertView;
        }

        @Override
        public long getHeaderId(int position)
        {
            SettingsItem item = getItem(position);
            // Linear search for the header whose id equals the row's id; a row with a null id or
            // no matching header falls back to 0, the first header.
            for(int i = 0, count = mHeaderItems.size(); i < count; i++)
                if(mHeaderItems.get(i).id.equals(item.id))
                    return i;
            return 0;
        }

        @Override
        public int getCount()
        {
            return mItems.size();
        }

        @Override
        public SettingsItem getItem(int position)
        {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ViewHolder holder;
            if(convertView == null)
            {

                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_settings, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.title);
                convertView.setTag(holder);

                convertView.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());
                Util.setListElementBackground(convertView);
                Util.setTypeface(mActivity, Util.TF_ROBOTO, holder.title);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            holder.title.setText(mItems.get(position).title);
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            SettingsItem item = getItem(i);
            // A non-empty link takes precedence over an email address; the view intent starts only
            // when some installed activity resolves it, so an unhandled link does nothing.
            if(item.link != null && item.link.length() > 0)
            {
                Uri uri = Uri.parse(item.link);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(it.resolveActivity(getActivity().getPackageManager()) != null)
                    startActivity(it);
            }
            else if(item.email != null)
            {
                Intent email = new Intent(Intent.ACTION_SEND);
                // The rfc822 type marks the content as an email message for the chooser.
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_SUBJECT, item.title);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{item.email});
                String dev = getString(R.string.dev_email);
                // Only the dev_email address gets a prefilled body with app name, device model and
                // OS version; other addresses get subject and recipient only.
                if(item.email.equals(dev))
                    email.putExtra(Intent.EXTRA_TEXT, getEmailText());
                startActivity(Intent.createChooser(email, getString(R.string.send_email)));
            }
        }

        private String getEmailText()
        {
            // The template is filled in order with the app name, the device model and the version
            // text.
            return String.format(getString(R.string.activity_email_template), getAppNameString(getActivity()), getDeviceInfoString(), getAndroidVersionString());
        }

        private String getAppNameString(Context context)
        {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            final int labelRes = applicationInfo.labelRes;
            // labelRes 0 means the label was given as a plain string rather than a resource, so
            // nonLocalizedLabel is used.
            return labelRes == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(labelRes);
        }

        private String getDeviceInfoString()
        {
            return Build.MODEL;
        }

        private String getAndroidVersionString()
        {
            // For example, SDK_INT 19 with RELEASE "4.4.2" gives "Android SDK: 19 (4.4.2)".
            return String.format("Android SDK: %s (%s)", Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
        }

        private class ViewHolder
        {
            TextView title;
        }
    }

    @Override
    public void onClick(View v)
    {

    }
}
