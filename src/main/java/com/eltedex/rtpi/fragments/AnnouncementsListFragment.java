/*
 * Shows a list of announcements that either come in as a fixed "data" argument or arrive through
 * SubscribeController after this fragment subscribes in onViewCreated. Each onUpdate drops deleted
 * entries, binds or refreshes the adapter, and can open the announcement named by the "id"
 * argument. For subscribed lists, a long press switches the list to multiple choice;
 * deleteSelection marks the checked rows deleted, writes their flags through DaoUtil and pushes
 * the stored list back through the controller, and doneSelection returns to tap mode. Tapping an
 * item opens it, and for subscribed lists it also saves the item as read and records analytics.
 */
package com.eltedex.rtpi.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltedex.rtpi.R;
import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.controller.Subscriber;
import com.eltedex.rtpi.model.Announcement;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.tools.DaoUtil;
import com.eltedex.rtpi.tools.FlurryHelper;
import com.eltedex.rtpi.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class AnnouncementsListFragment extends BaseFragment implements DataSelectable, Subscriber<Announcement> {

    private ListView mListView;
    private AnnouncementsAdapter mAdapter;
    private List<Announcement> mAnnouncements;
    private View mProgressBar;


    /**
     * The "id" argument is matched against the loaded announcements in onUpdate and removed once
     * it is found.
     */
    public static AnnouncementsListFragment newInstance(int announcementId) {
        AnnouncementsListFragment fragment = new AnnouncementsListFragment();
        Bundle args = new Bundle();
        args.putInt("id", announcementId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A "data" argument gives a read-only list: there is no subscription, no long-press selection
     * and no saving of the read state.
     */
    public static AnnouncementsListFragment newInstance(ArrayList<Announcement> announcements) {
        AnnouncementsListFragment fragment = new AnnouncementsListFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", announcements);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_stops_list;
    }

    @Override
    public int getMenuLayoutId() {
        return R.layout.action_bar_caption_menu_delete;
    }

    @Override
    public CharSequence getActionBarTitle() {
        return mActivity.getDrawerItemName(1);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public int getType() {
        return SubscribeType.ANNOUNCEMENTS;
    }

    @Override
    public int getExtra() {
        return 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());
        mListView = (ListView) view.findViewById(R.id.list);
        mProgressBar = view.findViewById(R.id.progress_bar);
        // A fixed list is shown at once; otherwise the progress bar stays until the forced update
        // reaches onUpdate.
        if (getArguments() != null && getArguments().containsKey("data")) {
            ArrayList<Announcement> announcements = (ArrayList<Announcement>) getArguments().getSerializable("data");
            onUpdate(announcements);
        } else {
            SubscribeController.getInstance().subscribe(this).forceUpdate(SubscribeType.ANNOUNCEMENTS);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the subscribe made in onViewCreated.
        SubscribeController.getInstance().unsubscribe(this);
    }

    /**
     * List positions index mAnnouncements directly, because the adapter serves that list in order
     * and uses the position as the item id.
     */
    @Override
    public void deleteSelection() {
        int count = 0;
        for (int i = 0; i < mAnnouncements.size(); i++) {
            if (mListView.isItemChecked(i)) {
                count++;
                Announcement announcement = mAnnouncements.get(i);
                announcement.setDeleted(true);
            }
        }
        // The stored list is re-read, and each stored item whose id matches a displayed one takes
        // both its deleted and its read flag, so read state set in this session is saved too; the
        // next onUpdate then filters out the deleted entries.
        if (count > 0) {
            ArrayList<Announcement> data = (ArrayList<Announcement>) DaoUtil.getAnnouncements();
            for (int i = 0, lengthI = data.size(); i < lengthI; i++) {
                Announcement announcement = data.get(i);
                for (int j = 0, lengthJ = mAnnouncements.size(); j < lengthJ; j++) {
                    Announcement displayedAnnouncement = mAnnouncements.get(j);
                    if (displayedAnnouncement.getId().equals(announcement.getId())) {
                        announcement.setDeleted(displayedAnnouncement.isDeleted());
                        announcement.setRead(displayedAnnouncement.isRead());
                        DaoUtil.insertOrUpdate(announcement);
                        break;
                    }
                }
            }
            SubscribeController.getInstance().tryToSendUpdate(SubscribeType.ANNOUNCEMENTS, data);
        }
    }

    @Override
    public void doneSelection() {
        // Every row is unchecked first; the switch back to no-choice mode is posted, so it runs
        // after this call returns.
        mListView.clearChoices();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mListView.setItemChecked(i, false);
        }
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }
        });
        // Restores the tap handler that the long-press handler removed.
        mListView.setOnItemClickListener(mAdapter);
    }

    @Override
    public void onUpdate(List<Announcement> announcements) {
        // Deleted entries are removed in place from the list passed in, and i-- rechecks the slot
        // the next element shifted into: for [A, B(deleted), C], B goes at i=1, i drops to 0, and
        // then C is checked at index 1.
        mProgressBar.setVisibility(View.INVISIBLE);
        mAnnouncements = announcements;
        for (int i = 0; i < mAnnouncements.size(); i++) {
            if (mAnnouncements.get(i).isDeleted()) {
                mAnnouncements.remove(i);
                i--;
            }
        }
        boolean needShowAnnouncement = (getArguments() != null && getArguments().containsKey("id"));
        if (mAdapter == null) {
            mAdapter = new AnnouncementsAdapter();
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(mAdapter);
            // Only subscribed lists get long-press selection.
            if (getArguments() == null || !getArguments().containsKey("data")) {
                mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Selection starts only if the activity shows its action menu; returning
                        // false leaves the long press unhandled.
                        if (mActivity.tryShowActionMenu()) {
                            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                            mListView.setItemChecked(position, true);
                            mListView.setOnItemClickListener(null);
                            return true;
                        }
                        return false;
                    }
                });
            }

            // Besides the bind above, the adapter is refreshed once more 100 ms later.
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            }, 100);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        // The "id" argument is removed when it is found, so later updates do not open the item
        // again; the tap is replayed through the adapter's click handler on a posted runnable, and
        // the splash is then hidden.
        if(needShowAnnouncement) {
            final int id = getArguments().getInt("id");
            for (int i = 0, length = mAnnouncements.size(); i < length; i++) {
                if (mAnnouncements.get(i).getId() == id) {
                    getArguments().remove("id");
                    final int number = i;
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.onItemClick(mListView, mListView.getChildAt(number), number, number);
                            mActivity.hideSplash();
                        }
                    });
                }
            }
        }
    }

    /**
     * Reads mAnnouncements live, so any change to it must be followed by notifyDataSetChanged.
     */
    private class AnnouncementsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return mAnnouncements.size();
        }

        @Override
        public Announcement getItem(int position) {
            return mAnnouncements.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_announcement, parent, false);
                holder = new ViewHolder();
                holder.caption = (TextView) convertView.findViewById(R.id.caption);
                holder.info = (TextView) convertView.findViewById(R.id.info);
                convertView.setTag(holder);
                Util.setListElementBackground(convertView);
                Util.setTypeface(mActivity, Util.TF_ROBOTO,
                        holder.caption, holder.info);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Announcement announcement = getItem(position);
            // Unread titles are shown in bold by one StyleSpan over the whole string.
            if (announcement.isRead()) {
                holder.caption.setText(announcement.getLinkTitle());
            } else {
                SpannableString spanString = new SpannableString(announcement.getLinkTitle());
                spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
                holder.caption.setText(spanString);
            }
            holder.info.setText(announcement.getText());
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Announcement announcement = getItem(position);
            mActivity.showAnnouncement(announcement);
            // Only subscribed lists save the read flag; the matching stored copy takes the flags,
            // is written, and the full stored list is sent to subscribers.
            if (getArguments() == null || !getArguments().containsKey("data")) {
                announcement.setRead(true);
                ArrayList<Announcement> data = (ArrayList<Announcement>) DaoUtil.getAnnouncements();
                int announcementsCount = data.size();
                int readAnnouncementsCount = 0;
                // The count starts at the stored size and loses one for each read item found
                // before the match, where the loop stops. For example, with stored items [read,
                // unread, clicked, read], the counts become 3 and 1.
                for (Announcement displayedAnnouncement : data) {
                    if (announcement.getId().equals(displayedAnnouncement.getId())) {
                        displayedAnnouncement.setDeleted(announcement.isDeleted());
                        displayedAnnouncement.setRead(true);
                        DaoUtil.insertOrUpdate(displayedAnnouncement);
                        break;
                    } else if (displayedAnnouncement.isRead()) {
                        announcementsCount--;
                        readAnnouncementsCount++;
                    }
                }
                FlurryHelper.generalAnnouncementRead(announcement.getId(), announcementsCount, readAnnouncementsCount);
                SubscribeController.getInstance().tryToSendUpdate(SubscribeType.ANNOUNCEMENTS, data);
            } else {
                // Fixed "data" lists only log the analytics event.
                FlurryHelper.routeAnnouncementRead(announcement.getId());
            }
        }

        /**
         * Cached on each row through setTag, so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView caption;
            TextView info;
        }
    }

}
