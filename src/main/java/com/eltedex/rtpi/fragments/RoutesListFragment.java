/*
 * Shows bus route patterns in a list with sticky headers grouped by service. Data comes from a
 * subscription to the SubscribeController (all routes, or the routes at a stop given in the
 * arguments) or from setData during a search. onViewCreated chooses the source. On the first data,
 * onUpdate builds the adapter, the header and any preset checks; later updates only refresh the
 * rows. In selectable mode rows can be checked, and showRoutesOnMap sends either one tapped
 * pattern or every checked one to a PatternRequester, then clears the checks when it finishes.
 */
package com.eltedex.rtpi.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltedex.rtpi.MainActivity;
import com.eltedex.rtpi.R;
import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.controller.Subscriber;
import com.eltedex.rtpi.model.BusRoute;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.Pattern;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.tools.ModelStorage;
import com.eltedex.rtpi.tools.PatternRequester;
import com.eltedex.rtpi.tools.Util;
import com.eltedex.rtpi.view.ImageElementView;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RoutesListFragment extends BaseFragment implements Subscriber<Pattern>
{
	private RoutesAdapter mAdapter;
	private List<Pattern> mPatterns;
	private StickyListHeadersListView mListView;
	private int mSubscribeType;
	/**
	 * Offset between a pattern index and its list-view position: 0 with no header and 1 once the
	 * selectable header is added, so pattern i sits at position mDelta + i (index 2 is position 3
	 * with a header).
	 */
	private int mDelta;
	/**
	 * Routes to check when the first data arrives, read from the "patterns" argument and matched
	 * to patterns by id.
	 */
	private ArrayList<BusRoute> mSelectedPatterns;
	private View mProgressBar;
	/**
	 * Holds the activity that was current when a request started, so the completion callback hides
	 * the loading dialog through that same reference.
	 */
	private MainActivity mSavedActivity;
	
	/**
	 * Non-selectable instances get the "search" flag, so onViewCreated does not subscribe and the
	 * list waits for setData; selectable instances subscribe to all routes.
	 */
	public static RoutesListFragment newInstance(boolean selectable)
	{
		RoutesListFragment fragment = new RoutesListFragment();
		Bundle args = new Bundle();
		args.putBoolean("selectable", selectable);
		if (!selectable)
			args.putBoolean("search", true);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * No "search" flag is set, so this instance subscribes to routes, and the given routes are
	 * checked once the first data arrives.
	 */
	public static RoutesListFragment newInstance(boolean selectable, ArrayList<BusRoute> patterns)
	{
		RoutesListFragment fragment = new RoutesListFragment();
		Bundle args = new Bundle();
		args.putBoolean("selectable", selectable);
		args.putParcelableArrayList("patterns", patterns);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public int getLayoutId()
	{
		return R.layout.fragment_routes_list;
	}

	@Override
	public int getMenuLayoutId()
	{
		return 0;
	}

	@Override
	public CharSequence getActionBarTitle()
	{
		return getString(R.string.routes_caption);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		view.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());
		
		// The list view is looked up only once; if the view is created again while the field is
		// still set, the stored list is kept and, in selectable mode, the header is added here.
		if (mListView == null)
			mListView = (StickyListHeadersListView) view.findViewById(R.id.sticky_list);
		else if (getArguments().getBoolean("selectable"))
		{
			View header = mActivity.getLayoutInflater().inflate(R.layout.item_routes_header, null, false);
			Util.setTypeface(header, Util.TF_ROBOTO, R.id.message);
			mDelta = 1;
			mListView.addHeaderView(header);
		}
		
		mListView.setDivider(Configuration.getInstance().getListDivider());
		mListView.setDividerHeight(1);
		// A selectable list checks its rows: the preselected routes and the tapped ones.
		mListView.setChoiceMode(getArguments().getBoolean("selectable") ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		
		mActivity.setActionBarViewVisibility(R.id.show, View.INVISIBLE);
		mActivity.setActionBarViewVisibility(R.id.reset, View.INVISIBLE);
		
		mProgressBar = view.findViewById(R.id.progress_bar);
		
		// A "stop" argument subscribes to that stop's routes, other non-search instances subscribe
		// to all routes, and search instances only hide the progress bar. Patterns already
		// received are replayed through onUpdate instead.
		if (mPatterns == null)
		{
			if (getArguments().containsKey("stop"))
			{
				mSubscribeType = SubscribeType.STOP_ROUTES;
				// subscribe returns the controller, forceUpdate asks it for fresh data of this
				// type, and the result comes back through onUpdate.
				SubscribeController.getInstance().subscribe(this).forceUpdate(mSubscribeType, (Stop)getArguments().getParcelable("stop"));
			}
			else if (!getArguments().getBoolean("search", false))
			{
				mSubscribeType = SubscribeType.ROUTES;
				SubscribeController.getInstance().subscribe(this).forceUpdate(mSubscribeType);
			}
			else
				mProgressBar.setVisibility(View.INVISIBLE);
		}
		else 
			onUpdate(mPatterns);
	}

	@Override
	public void onClick(View v){}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unsubscribing stops the controller from calling onUpdate on a destroyed fragment.
		SubscribeController.getInstance().unsubscribe(this);
	}

	@Override
	public int getType()
	{
		// Search instances never set this field, so it stays at its default of 0.
		return mSubscribeType;
	}

	@Override
	public int getExtra()
	{
		return 0;
	}

	@Override
	public void onUpdate(List<Pattern> patterns)
	{
		mPatterns = patterns;
		mProgressBar.setVisibility(View.GONE);
		if (mAdapter == null)
		{
			mAdapter = new RoutesAdapter();
			// Adding the header sets mDelta to 1, which moves every pattern row down by one list
			// position.
			if (getArguments().getBoolean("selectable"))
			{
				View header = mActivity.getLayoutInflater().inflate(R.layout.item_routes_header, null, false);
				Util.setTypeface(header, Util.TF_ROBOTO, R.id.message);
				mDelta = 1;
				mListView.addHeaderView(header);
			}
			mListView.setAdapter(mAdapter);
			
			if (getArguments() != null && getArguments().containsKey("patterns"))
				mSelectedPatterns = getArguments().getParcelableArrayList("patterns");
			
			if (mSelectedPatterns != null)
			{
				// A linear search by id over the selected routes for each pattern; a match checks
				// position mDelta + i, so with a header a match at index 2 checks position 3.
				for (int i = 0, isize = mPatterns.size(); i < isize; i++)
				{
					Pattern pattern = mPatterns.get(i);
					boolean found = false;
					for (int j = 0, jsize = mSelectedPatterns.size(); j < jsize; j++)
					{
						BusRoute selectedPattern = mSelectedPatterns.get(j);
						if (pattern.id == selectedPattern.id)
						{
							found = true;
							break;
						}
					}
					if (found)
					{
						mListView.setItemChecked(mDelta + i, true);
						found = false;
					}
				}
			}
			
			mListView.setOnItemClickListener(mAdapter);
			// Posts one more refresh of the rows to the list's message queue, to run 100 ms later.
			mListView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					mAdapter.notifyDataSetChanged();
				}
			}, 100);
		}
		else 
		{
			mAdapter.notifyDataSetChanged();
			updateShowButtonVisibility();
		}
	}

	private class RoutesAdapter extends BaseAdapter implements StickyListHeadersAdapter, AdapterView.OnItemClickListener
	{
		@Override
		public int getCount()
		{
			// mPatterns is never null here, because the adapter is only created inside onUpdate
			// after the field is set.
			return mPatterns.size();
		}

		@Override
		public Pattern getItem(int position)
		{
			// Positions out of range, such as -1 from a tap on the header, return null instead of
			// throwing.
			if (position < 0 || position >= mPatterns.size())
				return null;
			return mPatterns.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_route, parent, false);
				
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.colorBar = convertView.findViewById(R.id.color_bar);
				viewHolder.scheduleButton = (ImageElementView) convertView.findViewById(R.id.schedule_button);
				
				convertView.setTag(viewHolder);
				
				Util.setListElementBackground(convertView);
				
				Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(),
												Configuration.getInstance().getNavButtonsPressedColor(),
												PorterDuff.Mode.SRC_IN,
												viewHolder.scheduleButton);
				Util.setTypeface(mActivity, Util.TF_ROBOTO, viewHolder.name);
			}
			else
				viewHolder = (ViewHolder)convertView.getTag();
			
			final Pattern pattern = getItem(position);
			viewHolder.name.setText(pattern.name);
			viewHolder.colorBar.setBackgroundColor(pattern.color);
			
			// The schedule button appears only in the stop view and only for patterns with a
			// non-empty schedule link. INVISIBLE keeps its space, and the listener is set again on
			// each bind so that a recycled row opens the pattern it now shows.
			if (getArguments().containsKey("stop") && pattern.scheduleLink != null && !pattern.scheduleLink.isEmpty())
			{
				viewHolder.scheduleButton.setVisibility(View.VISIBLE);
				viewHolder.scheduleButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mActivity.showWeb(pattern.scheduleLink, pattern.name);
					}
				});
			}
			else 
				viewHolder.scheduleButton.setVisibility(View.INVISIBLE);
			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent)
		{
			// Lists for a stop and non-selectable lists get an empty View as header. Other lists
			// show the service name, looked up in ModelStorage by the pattern's serviceId.
			if (getArguments().containsKey("stop") || !getArguments().getBoolean("selectable", true))
				return new View(mActivity);
			
			ServiceViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_service_header, parent, false);
				
				viewHolder = new ServiceViewHolder();
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				
				viewHolder.name.setTextColor(Configuration.getInstance().getMainTextColor());
						
				convertView.setTag(viewHolder);
				
				Util.setTypeface(mActivity, Util.TF_ROBOTO, viewHolder.name);
			}
			else
				viewHolder = (ServiceViewHolder)convertView.getTag();
			
			viewHolder.name.setText(ModelStorage.getInstance().mServices.get(getItem(position).serviceId).name);
			
			return convertView;
		}

		/**
		 * Header ids have to be stable: the same position should always return
		 * the same id.
		 */
		@Override
		public long getHeaderId(int position)
		{
			// Adjacent rows that share a serviceId come under one sticky header.
			return getItem(position).serviceId;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// In selectable mode the position is moved back by one for the header, so a tap on the
			// header maps to -1 and getItem returns null.
			Pattern p = getItem(getArguments().getBoolean("selectable")? position - 1 : position);
			if (p != null)
			{
				showRoutesOnMap(p);
				p.direction = "(direction)";
			}
		}
		private class ViewHolder
		{
			public TextView name;
			public View colorBar;
			public ImageElementView scheduleButton;
		}
		
		private class ServiceViewHolder
		{
			public TextView name;
		}
	}
	
	/**
	 * A non-null pattern requests that one pattern with vehicles shown; null requests each checked
	 * pattern. When the requester finishes, it unchecks all rows, refreshes them, updates the
	 * action buttons and hides the dialog shown here.
	 */
	public void showRoutesOnMap(@Nullable Pattern pattern)
	{
		hideKeyboard();
		mActivity.showLoadingDialog();
		
		mSavedActivity = mActivity;
		
		// A tapped route opens the route screen; the checked ones (the Show button passes null) go
		// onto the landing map.
		PatternRequester requester = new PatternRequester().setMainActivity(mActivity).setShowVehicle(pattern != null).setListener(new PatternRequester.PatternRequesterListener(){
			@Override
			public void onRequestCompleted()
			{
				for (int i = 0, isize = mAdapter.getCount(); i < isize; i++)
				{
					mListView.setItemChecked(mDelta + i, false);
				}
				mAdapter.notifyDataSetChanged();
				updateShowButtonVisibility();
				mSavedActivity.hideLoadingDialog();
			}});
		
		if (getArguments().containsKey("stop"))
			requester.setStop((Stop) getArguments().getParcelable("stop"));
		
		if (pattern != null)
		{
			requester.setSelectedPattern(pattern);
			requester.requestPattern(pattern);
		}
		else
		{
			for (int i = 0, isize = mAdapter.getCount(); i < isize; i++)
			{
				// The checked state is read at list position mDelta + i, and the pattern is then
				// taken at index i.
				if (mListView.getCheckedItemPositions().get(mDelta + i))
					requester.requestPattern(mPatterns.get(i));
			}
		}
	}
	
	/**
	 * Unchecks every row, then on the next loop of the message queue sets the choice mode to none
	 * and back to multiple. It also sets the click listener again and hides the Show and Reset
	 * buttons.
	 */
	public void reset()
	{
		for (int i = 0, isize = mAdapter.getCount(); i < isize; i++)
		{
			mListView.setItemChecked(mDelta + i, false);
		}
		mListView.post(new Runnable(){
			@Override
			public void run()
			{
				mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			}});
		mListView.setOnItemClickListener(mAdapter);
		
		updateShowButtonVisibility();
	}
	
	/**
	 * Ignored until the view has been created, since onUpdate uses the list and the progress bar.
	 */
	public void setData(ArrayList<Pattern> patterns)
	{
		if (mListView == null)
			return;
		
		onUpdate(patterns);
	}
	
	public void invalidate()
	{
		// Does nothing before both the view and the adapter exist.
		if (mListView == null || mAdapter == null)
			return;
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Show and Reset are both visible while at least one row is checked, and both are hidden
	 * otherwise.
	 */
	public void updateShowButtonVisibility()
	{
		if (mActivity == null)
			return;
		
		if (mListView != null && mListView.getCheckedItemCount() > 0)
		{
			mActivity.setActionBarViewVisibility(R.id.show, View.VISIBLE);
			mActivity.setActionBarViewVisibility(R.id.reset, View.VISIBLE);
		}
		else 
		{
			mActivity.setActionBarViewVisibility(R.id.show,  View.INVISIBLE);
			mActivity.setActionBarViewVisibility(R.id.reset,  View.INVISIBLE);
		}
	}
}
