/*
 * Builds a left navigation drawer from the configuration's menu JSON, sizes its rows and logo to
 * fill the screen height, and controls whether the drawers can be used. Each enabled menu entry
 * becomes a DrawerItem with an action code from 0 to 4, and tapping a row passes that code to
 * leftDrawerItemClicked. The inner adapter both renders the rows and subscribes to announcements,
 * keeping an unread count shown on the announcements row and through setAnnouncementCountBadge.
 * Showing a fragment or a dialog also closes the drawers, and mIsDrawersEnabled lets the drawer
 * listener lock the layout again after a drawer opened while disabled is closed.
 */
package com.eltedex.rtpi;

import android.annotation.TargetApi;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.controller.Subscriber;
import com.eltedex.rtpi.fragments.BaseDialogFragment;
import com.eltedex.rtpi.fragments.BaseFragment;
import com.eltedex.rtpi.model.Announcement;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.DrawerItem;
import com.eltedex.rtpi.tools.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseNavigationDrawerActivity extends
		BaseFragmentActionBarActivity {
	private DrawerLayout mDrawerLayout;
	private DrawerItem[] mLeftItems;
	protected LeftDrawerAdapter _leftDrawerAdapter;
	private boolean mIsDrawersEnabled = true;

	@Override
	protected void initActivity(Bundle savedInstanceState,
			Configuration configuration) {
		super.initActivity(savedInstanceState, configuration);
		JSONArray menuArray = Configuration.getInstance().getMenuArray();
		List<DrawerItem> items = new ArrayList<DrawerItem>();
		for (int i = 0; i < menuArray.length(); i++) {
			JSONObject jsonObject = menuArray.optJSONObject(i);
			DrawerItem item = new DrawerItem();
			item.name = jsonObject.optString("name");
			// Entries default to enabled; disabled ones are dropped, so row positions index
			// mLeftItems directly. An unrecognised id leaves the action DrawerItem starts with.
			boolean enabled = jsonObject.optBoolean("enabled", true);
			String id = jsonObject.optString("id");
			switch (id) {
			case "RIDE":
				item.action = 0;
				break;
			case "ANNOUNCEMENTS":
				item.action = 1;
				break;
			case "ALERTS":
				item.action = 2;
				break;
			case "PLAN_MY_TRIP":
				item.action = 3;
				break;
			case "SETTINGS_AND_INFO":
				item.action = 4;
				// The settings entry's display name is also published on Configuration as
				// mSettingsTitle.
				Configuration.getInstance().mSettingsTitle = item.name;
				break;
			}
			if (enabled)
				items.add(item);
		}
		mLeftItems = items.toArray(new DrawerItem[items.size()]);
		int screenHeight = Configuration.getInstance().getScreenHeight();

		TypedArray styledAttributes = getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.actionBarSize });
		int actionBarSize = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();

		// Example: screenHeight 1920 and actionBarSize 112 give listHeight 1920 - 168 = 1752,
		// logoHeight 584, and with 5 items each row is (1752 - 584) / 5 = 233 px.
		int listHeight = screenHeight - actionBarSize * 3 / 2;
		int logoHeight = listHeight / 3;
		int drawerItemHeight = (listHeight - logoHeight) / mLeftItems.length;

		View leftDrawer = findViewById(R.id.left_drawer);
		leftDrawer.setBackgroundColor(configuration.getLeftDrawerBgColor());
		ListView listView = (ListView) leftDrawer
				.findViewById(R.id.left_drawer_list);

		_leftDrawerAdapter = new LeftDrawerAdapter(drawerItemHeight);
		listView.setAdapter(_leftDrawerAdapter);
		Drawable drawerListDivider = Configuration.getInstance()
				.getDrawerListDivider();
		listView.setDivider(drawerListDivider);
		listView.setDividerHeight(1);
		// Runs before the click listener is attached, so this simulated click on row 0 does not
		// reach leftDrawerItemClicked.
		listView.performItemClick(null, 0, 0);
		listView.setOnItemClickListener(_leftDrawerAdapter);

		ImageView logoImageView = (ImageView) leftDrawer
				.findViewById(R.id.left_drawer_logo);

		int resId = getLogoForDarkBG();
		logoImageView.setImageResource(resId);
		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
		bmpOptions.inJustDecodeBounds = true;
		// inJustDecodeBounds fills only outHeight and the other bounds, without allocating the
		// bitmap.
		BitmapFactory.decodeResource(getResources(), resId, bmpOptions);

		// Example: logoHeight 584 and a 300 px bitmap give (284) / 2 / 2 = 71, used as both margin
		// and padding, so the view is 584 - 142 = 442 px tall; a bitmap taller than logoHeight
		// gives 0.
		int padding = Math.max((logoHeight - bmpOptions.outHeight) / 2 / 2, 0);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, logoHeight - padding*2);
		lp.bottomMargin = padding;
		lp.topMargin = padding;
		lp.rightMargin = padding;
		lp.leftMargin = padding;

		logoImageView.setLayoutParams(lp);
		logoImageView.setPadding(padding, padding, padding, padding);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// ARGB colour: a partly transparent black scrim over the content while a drawer is open.
		mDrawerLayout.setScrimColor(0x99000000);
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			public void onDrawerOpened(View drawerView) {
				// A drawer can still be opened in code, e.g. by toggleDrawer, while locked;
				// unlocking lets the user swipe it shut.
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}

			public void onDrawerClosed(View drawerView) {
				// Re-locks only when drawers are disabled and neither side is still open, so
				// closing one of two open drawers keeps the other usable.
				if (!mIsDrawersEnabled
						&& !mDrawerLayout
								.isDrawerOpen(Gravity.LEFT)
						&& !mDrawerLayout
								.isDrawerOpen(Gravity.RIGHT)) {
					mDrawerLayout
							.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			}

			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			public void onDrawerStateChanged(int newState) {

			}
		});
	}

	private int getLogoForDarkBG() {
		int resId = getResources().getIdentifier("logo_for_dark_bg", "drawable",
                getPackageName());
		// getIdentifier returns 0 when the app has no "logo_for_dark_bg" drawable, so the plain
		// logo is used instead.
		return resId==0 ? R.drawable.logo : resId;
	}

	protected abstract void leftDrawerItemClicked(int action);

	public void toggleDrawer(int drawerGravity) {
		hideKeyboard();
		if (mDrawerLayout.isDrawerOpen(drawerGravity)) {
			mDrawerLayout.closeDrawer(drawerGravity);
		} else {
			mDrawerLayout.openDrawer(drawerGravity);
		}
	}

	public boolean closeDrawers() {
		// Reports only whether the left drawer was open before closing, e.g. so a caller can treat
		// back as consumed.
		boolean result = mDrawerLayout.isDrawerOpen(Gravity.LEFT);
		mDrawerLayout.closeDrawers();
		return result;
	}

	public void enableDrawers() {
		mIsDrawersEnabled = true;
		// Together with disableDrawers, keeps mIsDrawersEnabled and the lock mode in step; the
		// listener reads the flag later.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public void disableDrawers() {
		mIsDrawersEnabled = false;
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	protected abstract void setAnnouncementCountBadge(int count);

	private class LeftDrawerAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener, Subscriber<Announcement> {
		private int mItemHeight;
		private int mAnnouncementsCount;

		public LeftDrawerAdapter(int itemHeight) {
			// Negative heights are clamped to 0 before being used as the row height.
			mItemHeight = Math.max(itemHeight, 0);
		}

		@Override
		public int getType() {
			// Identifies this adapter as an announcements subscriber; onUpdate receives the
			// Announcement list.
			return SubscribeType.ANNOUNCEMENTS;
		}

		@Override
		public int getExtra() {
			return 0;
		}

		protected String getItemName(int position) {
			return mLeftItems[position].name;
		}

		@Override
		public int getCount() {
			return mLeftItems.length;
		}

		/**
		 * The item is simply its position, which indexes mLeftItems.
		 */
		@Override
		public Integer getItem(int position) {
			return position;
		}

		private class ViewHolder {
			TextView itemName;
			TextView counter;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated, coloured, sized and given fonts once; recycled rows reuse the
			// ViewHolder kept in their tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_drawer, parent, false);
				holder = new ViewHolder();
				holder.itemName = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.itemName.setTextColor(Configuration.getInstance()
						.getLeftDrawerTextColor());
				holder.counter = (TextView) convertView
						.findViewById(R.id.counter);
				holder.counter.setTextColor(Configuration.getInstance()
						.getLeftDrawerTextColor());
				convertView.setTag(holder);
				Util.setLeftDrawerElementBackground(convertView);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, mItemHeight));
				Util.setTypeface(BaseNavigationDrawerActivity.this,
						Util.TF_ROBOTO, holder.itemName,
						holder.counter);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.itemName.setText(getItemName(position));
			// Action 1 is the ANNOUNCEMENTS entry; the counter shows only with unread items, and
			// the badge is refreshed each time that row is drawn.
			if (mLeftItems[position].action == 1 && mAnnouncementsCount > 0) {
				holder.counter.setText("" + mAnnouncementsCount);
				holder.counter.setVisibility(View.VISIBLE);
				setAnnouncementCountBadge(mAnnouncementsCount);
			} else {
				// INVISIBLE rather than GONE keeps the counter's space so row text does not shift.
				holder.counter.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int which,
				long id) {
			// The clicked position maps 1:1 to mLeftItems because only enabled items were added.
			leftDrawerItemClicked(mLeftItems[which].action);
		}

		@Override
		public void onUpdate(List<Announcement> notifications) {
			// Reset before counting so repeated updates do not accumulate; e.g. three
			// announcements with one read and one deleted give 1.
			mAnnouncementsCount = 0;
			for (Announcement announcement : notifications) {
				if (!announcement.isRead() && !announcement.isDeleted()) {
					mAnnouncementsCount++;
				}
			}
			setAnnouncementCountBadge(mAnnouncementsCount);
			// Redraws the rows so the announcements counter picks up the new count.
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns the first enabled item with that action, or "" when none matches, including a
	 * disabled entry.
	 */
	public String getDrawerItemName(int action) {
		for (DrawerItem item : mLeftItems) {
			if (item.action == action) {
				return item.name;
			}
		}
		return "";
	}

	@Override
	public void showFragment(BaseFragment newFragment,
			boolean saveToBackPressExecuter, boolean isForward) {
		super.showFragment(newFragment, saveToBackPressExecuter, isForward);
		// Any navigation through showFragment leaves both drawers closed.
		closeDrawers();
	}

	@Override
	public void showDialog(BaseDialogFragment dialog) {
		super.showDialog(dialog);
		closeDrawers();
	}
}
