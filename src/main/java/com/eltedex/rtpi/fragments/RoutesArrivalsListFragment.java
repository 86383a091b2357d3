/*
 * Shows the routes that serve one stop, each as a list row holding a swipeable pager of that
 * route's upcoming arrivals. When the view is created, the fragment subscribes to
 * SubscribeController for STOP_ROUTES with the "stop" argument. onUpdate then builds one
 * ArrivalLinkedView per pattern and binds them through RoutesAdapter. A row bound near the visible
 * range requests its own arrivals, and each answer re-sorts the rows. A per-row Timer resets the
 * row to NOT_STARTED every 20 seconds so the next bind asks again. Tapping a row or an arrival
 * page requests that pattern through PatternRequester.
 */
package com.eltedex.rtpi.fragments;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltedex.rtpi.MainActivity;
import com.eltedex.rtpi.R;
import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.controller.Subscriber;
import com.eltedex.rtpi.model.Arrival;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.Pattern;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.tools.PatternRequester;
import com.eltedex.rtpi.tools.Util;
import com.eltedex.rtpi.view.ImageElementView;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RoutesArrivalsListFragment extends BaseFragment implements Subscriber<Pattern>, ArrivalsUpdated {
	/**
	 * Holds the activity captured when a pattern request starts, so the completion callback hides
	 * the loading dialog on that same instance.
	 */
	private MainActivity	mSavedActivity;

	@SuppressLint ("SimpleDateFormat")
	private SimpleDateFormat			mArrivalTimeFormat	= new SimpleDateFormat("hh:mm a", Locale.US);
	/**
	 * Reused for each page: it is reset to the current time, then moved forward by the arrival's
	 * seconds.
	 */
	private Calendar					mArrivalTimeCalendar;
	/**
	 * Built in onViewCreated and given to the pager of every newly inflated row, so rows must not
	 * be inflated before that.
	 */
	private RelativeLayout.LayoutParams	mParams;

	private StickyListHeadersListView	mListView;
	private RoutesAdapter				mAdapter;
	private View						mProgressBar;
	/**
	 * Count of header views in the list, 0 or 1. It is subtracted from list positions on click and
	 * added when clearing checked items.
	 */
	private int							mDelta;
	/**
	 * One entry per pattern from the last onUpdate, kept in the order set by onArrivalsUpdated;
	 * null until the first update.
	 */
	private List<ArrivalLinkedView>	mPatternArrivals;
	/**
	 * Reported through getType. It is set to STOP_ROUTES only when a "stop" argument exists;
	 * otherwise it keeps the int default 0.
	 */
	private int							mSubscribeType;

	/**
	 * Serves as both the first delay and the repeat interval of each row's refresh timer.
	 */
	private static final int			UPDATE_PERIOD	= 20000;	// 1000 = 1 sec

	/**
	 * "selectable" picks multi-choice mode and adds the header row. "stop" drives the subscription
	 * and is also read by the arrival requests, the finish broadcast, the map request and the
	 * schedule button check.
	 */
	public static RoutesArrivalsListFragment newInstance(boolean selectable, Stop stop) {
		RoutesArrivalsListFragment fragment = new RoutesArrivalsListFragment();

		Bundle args = new Bundle();
		args.putBoolean("selectable", selectable);
		args.putParcelable("stop", stop);
		fragment.setArguments(args);

		return fragment;
	}

	public RoutesArrivalsListFragment() {
		mArrivalTimeCalendar = Calendar.getInstance();
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_routes_list;
	}

	@Override
	public int getMenuLayoutId() {
		return 0;
	}

	@Override
	public CharSequence getActionBarTitle() {
		return getString(R.string.routes_caption);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());
		// On the first call the list is only looked up. On a later call the existing list is kept,
		// and for a selectable list another header is inflated here with mDelta set to 1.
		if (mListView == null) {
			mListView = (StickyListHeadersListView) view.findViewById(R.id.sticky_list);
		} else if (getArguments().getBoolean("selectable")) {
			View header = mActivity.getLayoutInflater().inflate(R.layout.item_routes_header, null, false);
			Util.setTypeface(header, Util.TF_ROBOTO, R.id.message);
			mDelta = 1;
			mListView.addHeaderView(header);
		}

		mListView.setDividerHeight(0);
		boolean isSelectable = getArguments().getBoolean("selectable");
		// Multiple choice lets getCheckedItemCount drive the show and reset buttons in
		// updateShowButtonVisibility; both start hidden.
		mListView.setChoiceMode(isSelectable ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
		mActivity.setActionBarViewVisibility(R.id.show, View.INVISIBLE);
		mActivity.setActionBarViewVisibility(R.id.reset, View.INVISIBLE);

		mProgressBar = view.findViewById(R.id.progress_bar);

		// Without a stop nothing is subscribed, so onUpdate is not reached from here and the
		// progress bar stays visible.
		if (getArguments().containsKey("stop")) {
			this.mSubscribeType = SubscribeType.STOP_ROUTES;
			SubscribeController.getInstance().subscribe(this).forceUpdate(mSubscribeType, (Stop) getArguments().getParcelable("stop"));
		}

		// pager height: text rows plus top and bottom padding
		mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.fake_text_rows_size)
						+ 2 * getResources().getDimensionPixelSize(R.dimen.list_item_padding));
		// With a 60 px text rows size and 8 px padding, each pager would be 60 + 2 * 8 = 76 px
		// tall, placed below the indicator.
		mParams.addRule(RelativeLayout.BELOW, R.id.arrivals_indicator);
	}

	/**
	 * Stops the refresh timer of every row. A row that is not running returns at once, so calling
	 * this twice does no harm.
	 */
	public void pauseUpdate() {
		boolean needsToPause = mPatternArrivals != null && mPatternArrivals.size() != 0;
		if (needsToPause) {
			int size = mPatternArrivals.size();
			for (int i = 0; i < size; i++) {
				mPatternArrivals.get(i).pauseUpdate();
			}
		}
	}

	/**
	 * Restarts timers only for rows whose index lies in the visible range; rows off screen stay
	 * paused until updateArrivalViewState binds them.
	 */
	public void resumeUpdate() {
		boolean needsToResume = mPatternArrivals != null && mPatternArrivals.size() != 0;
		if (needsToResume) {
			int size = mPatternArrivals.size();
			for (int i = 0; i < size; i++) {
				ArrivalLinkedView view = mPatternArrivals.get(i);
				// Skips rows that were never bound to a view, and skips everything while the list
				// has no laid-out rows (last visible position below 0).
				if (view.mView == null || mListView.getLastVisiblePosition() < 0)
					continue;

				if (view.mPosition >= mListView.getFirstVisiblePosition() && view.mPosition <= mListView.getLastVisiblePosition()) {
					view.resumeUpdate();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		pauseUpdate();
	}

	@Override
	public void onResume() {
		super.onResume();

		resumeUpdate();
	}

	@Override
	public int getExtra() {
		return 0;
	}

	@Override
	public int getType() {
		return mSubscribeType;
	}

	@Override
	public void onUpdate(List<Pattern> patterns) {
		// Every update rebuilds all rows, so per-row state, timers and pager selection start over.
		// The rows replaced stop their timers first.
		pauseUpdate();
		mPatternArrivals = new ArrayList<ArrivalLinkedView>(patterns.size());
		int size = patterns.size();
		for (int i = 0; i < size; i++) {
			// Each row starts with its index as mPosition and with this fragment as the callback
			// run after its arrivals arrive.
			mPatternArrivals.add(new ArrivalLinkedView(i, patterns.get(i), this));
		}

		// hide loading indicator
		mProgressBar.setVisibility(View.GONE);

		// check if creating adapter for the first time
		if (mAdapter == null) {
			mAdapter = new RoutesAdapter();

			// add header for selectable list
			if (getArguments().getBoolean("selectable")) {
				// The header is added before setAdapter, so it is already in place when the
				// adapter is attached.
				View header = mActivity.getLayoutInflater().inflate(R.layout.item_routes_header, null, false);
				Util.setTypeface(header, Util.TF_ROBOTO, R.id.message);
				mDelta = 1;
				mListView.addHeaderView(header);
			}

			mListView.setAdapter(mAdapter);
			// The adapter doubles as the click listener, so row taps reach
			// RoutesAdapter.onItemClick.
			mListView.setOnItemClickListener(mAdapter);
			// With more than one route, the list height is fixed to twice the first row's
			// unconstrained height, so a 150 px row gives a 300 px list. Building that measuring
			// row also binds row 0, which can start its arrival request.
			if (mPatternArrivals.size() > 1) {
				View myItem = mAdapter.getView(0, null, mListView);
				myItem.measure(0, 0);
				int totalHeight = myItem.getMeasuredHeight() * 2;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, totalHeight);
				mListView.setLayoutParams(params);
			}
			
			// After 100 ms the rows are refreshed and STOP_ROUTES_UPDATE_FINISH is sent with the
			// stop's id, which needs the "stop" argument.
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
					SubscribeController.getInstance().sendUpdate(SubscribeType.STOP_ROUTES_UPDATE_FINISH, ((Stop) getArguments().getParcelable("stop")).id, null);
				}
			}, 100);
		} else {
			// Later updates keep the adapter and header and only swap the rows, then sync the
			// action bar buttons with the checked count.
			mAdapter.notifyDataSetChanged();
			updateShowButtonVisibility();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the STOP_ROUTES subscription. The per-row arrival subscribers unsubscribe
		// themselves when their answer arrives.
		SubscribeController.getInstance().unsubscribe(this);
	}

	/**
	 * Backs the sticky list and handles its clicks. Every row has header id 0 and a blank header
	 * view, so all rows sit under a single empty header.
	 */
	private class RoutesAdapter extends BaseAdapter implements StickyListHeadersAdapter, AdapterView.OnItemClickListener {

		/**
		 * Child views of a route row, kept as the row's tag and read back by
		 * updateArrivalViewState.
		 */
		private class ViewHolder {
			TextView					name;
			View						colorBar;
			ImageElementView			scheduleButton;
			CirclePageIndicator	indicator;
			ViewPager				pager;
			View						loadingProgress;
			TextView					loadingMessage;
		}

		@Override
		public int getCount() {
			return mPatternArrivals.size();
		}

		@Override
		public ArrivalLinkedView getItem(int position) {
			return mPatternArrivals.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the holder of a recycled row. It records the row view on its ArrivalLinkedView
		 * before updateArrivalViewState sets the loading, message or pager state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_route_arrivals, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.colorBar = convertView.findViewById(R.id.color_bar);
				holder.scheduleButton = (ImageElementView) convertView.findViewById(R.id.schedule_button);
				holder.pager = (ViewPager) convertView.findViewById(R.id.arrivals_pager);
				holder.indicator = (CirclePageIndicator) convertView.findViewById(R.id.arrivals_indicator);
				holder.loadingProgress = convertView.findViewById(R.id.arrivals_progress);
				holder.loadingMessage = (TextView) convertView.findViewById(R.id.arrivals_message);
				// Every row pager shares the one mParams instance built in onViewCreated.
				holder.pager.setLayoutParams(mParams);

				convertView.setTag(holder);
				// Tints the schedule button with the configured normal and pressed colors.
				Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(), Configuration.getInstance().getNavButtonsPressedColor(), PorterDuff.Mode.SRC_IN, holder.scheduleButton);
				Util.setTypeface(mActivity, Util.TF_ROBOTO, holder.name, holder.loadingMessage);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ArrivalLinkedView arrivalView = getItem(position);
			arrivalView.mView = convertView;

			updateArrivalViewState(position, arrivalView);

			final Pattern pattern = arrivalView.mRoute;

			holder.name.setText(pattern.name);
			holder.colorBar.setBackgroundColor(pattern.color);

			// The schedule button shows only when a stop is set and the pattern has a non-empty
			// schedule link. INVISIBLE keeps its space, and the listener is set again on each bind
			// so it opens the current pattern's link.
			if (!getArguments().containsKey("stop") || pattern.scheduleLink == null || pattern.scheduleLink.isEmpty()) {
				holder.scheduleButton.setVisibility(View.INVISIBLE);
			} else {
				holder.scheduleButton.setVisibility(View.VISIBLE);
				holder.scheduleButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mActivity.showWeb(pattern.scheduleLink, pattern.name);
					}
				});
			}

			return convertView;
		}

		/**
		 * A new blank view is made on each call; with a constant header id, only one header is
		 * ever shown.
		 */
		@Override
		public View getHeaderView(int position, View potentialView, ViewGroup parent) {
			return new View(mActivity);
		}

		@Override
		public long getHeaderId(int position) {
			return 0;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mLogger.d("Item clicked: " + position);
			// The position counts the header of a selectable list, so mDelta is taken off; a tap on
			// the header itself opens nothing.
			if (position < mDelta)
				return;
			Pattern route = getItem(position - mDelta).mRoute;
			
			showRoutesOnMap(route);
			route.direction = "(direction)";
		}
	}

	/**
	 * Closes any open dialog and shows loading, then asks PatternRequester for the route with its
	 * stop, the selected pattern and, if one is known, a live vehicle id. On completion all checks
	 * are cleared and the dialog is hidden on the saved activity.
	 */
	public void showRoutesOnMap(Pattern route) {
		mActivity.dismissDialog();
		mActivity.showLoadingDialog();
		mSavedActivity = mActivity;
		PatternRequester requester = new PatternRequester().setMainActivity(mActivity).setShowVehicle(true).setListener(new PatternRequester.PatternRequesterListener() {
			@Override
			public void onRequestCompleted() {
				int count = mAdapter.getCount();
				for (int i = 0; i < count; i++) {
					// List positions count the header, so route row i sits at list position mDelta
					// + i.
					mListView.setItemChecked(mDelta + i, false);
				}
				mAdapter.notifyDataSetChanged();
				mSavedActivity.hideLoadingDialog();
				
			}
		});
		
		requester.setStop((Stop) getArguments().getParcelable("stop"));
		
		// Gives -1 when no live arrival for this route is known, and then no vehicle id is set.
		int vehicleId = getFirstVehicleId(route);

	
		if (vehicleId > -1) {
			requester.setVehicleId(vehicleId);
		}

		requester.setSelectedPattern(route);
		requester.requestPattern(route);

	}

	@Override
	public void onArrivalsUpdated() {
		// Uses ArrivalLinkedView.compareTo: rows with arrivals come first, soonest first arrival
		// leading, then rows without any, by name.
		Collections.sort(mPatternArrivals);
		// Each row takes its new index, which the visibility checks compare with the list's.
		for (int i = 0; i < mPatternArrivals.size(); i++)
			mPatternArrivals.get(i).mPosition = i;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing until both the list and its adapter exist.
	 */
	public void invalidate() {
		if (mListView == null || mAdapter == null) {
			return;
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the show and reset buttons only while at least one row is checked; it does nothing
	 * when the fragment has no activity.
	 */
	public void updateShowButtonVisibility() {
		if (mActivity == null) {
			return;
		}

		if (mListView != null && mListView.getCheckedItemCount() > 0) {
			mActivity.setActionBarViewVisibility(R.id.show, View.VISIBLE);
			mActivity.setActionBarViewVisibility(R.id.reset, View.VISIBLE);
		} else {
			mActivity.setActionBarViewVisibility(R.id.show, View.INVISIBLE);
			mActivity.setActionBarViewVisibility(R.id.reset, View.INVISIBLE);
		}
	}

	/**
	 * A row goes from NOT_STARTED through askForArrivals to LOADING, then to LOADED or NOT_FOUND.
	 * The timer resets it to NOT_STARTED, and pausing while LOADING does the same.
	 */
	private enum ArrivalState {
		NOT_STARTED,
		LOADING,
		LOADED,
		NOT_FOUND
	}

	/**
	 * Called on each bind. It starts the timer of a visible row, then either requests arrivals or
	 * shows the progress bar, the no-predictions message or the pager.
	 */
	private void updateArrivalViewState(final int position, final ArrivalLinkedView arrivalView) {
		if (arrivalView.mView == null) {
			return;
		}

		// mPosition is the row's list index, compared with the list's visible range; an idle
		// visible row gets its timer started.
		if (arrivalView.mPosition >= mListView.getFirstVisiblePosition() && arrivalView.mPosition <= mListView.getLastVisiblePosition() && !arrivalView.mIsResumed) {
			arrivalView.resumeUpdate();
		}

		// Only rows within one place of the visible range go on. With rows 3 to 6 visible,
		// positions 2 to 7 proceed and the others leave their views as they are.
		if (position < mListView.getFirstVisiblePosition() - 1 || position > mListView.getLastVisiblePosition() + 1)
			return;

		RoutesAdapter.ViewHolder holder = (RoutesAdapter.ViewHolder) arrivalView.mView.getTag();
		switch (arrivalView.mState) {
		// The request sets LOADING, and the case falls through on purpose so the progress bar
		// shows at once.
		case NOT_STARTED:
			arrivalView.askForArrivals();
		case LOADING:
			holder.loadingProgress.setVisibility(View.VISIBLE);
			holder.loadingMessage.setVisibility(View.INVISIBLE);
			holder.pager.setVisibility(View.INVISIBLE);
			holder.indicator.setVisibility(View.INVISIBLE);
			break;
		case NOT_FOUND:
			holder.loadingProgress.setVisibility(View.INVISIBLE);
			holder.loadingMessage.setVisibility(View.VISIBLE);
			holder.loadingMessage.setText(R.string.no_predictions_message);
			holder.pager.setVisibility(View.INVISIBLE);
			holder.indicator.setVisibility(View.INVISIBLE);
			break;
		case LOADED:
			holder.loadingProgress.setVisibility(View.INVISIBLE);
			holder.loadingMessage.setVisibility(View.INVISIBLE);
			// The pager adapter is created once per answer and reused on rebinds, each bind giving it
			// the row's position, which sorting changes. mSelection then restores the page the user
			// was on.
			if (arrivalView.mPagerAdapter != null)
				arrivalView.mPagerAdapter.mPosition = position;
			holder.pager.setAdapter(arrivalView.mPagerAdapter != null ? arrivalView.mPagerAdapter : (arrivalView.mPagerAdapter = new ArrivalsPagerAdapter(position, arrivalView.mArrivals)));
			holder.pager.setVisibility(View.VISIBLE);
			holder.indicator.setViewPager(holder.pager);
			holder.indicator.setVisibility(View.VISIBLE);
			// Records the page the user swipes to, so the next bind and the next answer restore
			// it.
			holder.indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int pos) {
					arrivalView.mSelection = pos;
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			holder.pager.setCurrentItem(arrivalView.mSelection);
			break;
		default:
			break;
		}
	}

	/**
	 * Per-route row state: the arrivals fetched, load state, refresh timer and selected page.
	 * mPosition is the row's index in the list, renewed when the rows are sorted.
	 */
	private class ArrivalLinkedView implements Comparable<ArrivalLinkedView> {
		public Pattern				mRoute;
		public int					mPosition;
		public View					mView;

		/**
		 * A new Timer, with its own thread, is made on each resume; pauseUpdate cancels it and
		 * clears both references.
		 */
		private Timer				mUpdateTimer;
		public TimerTask			mUpdateTask;

		/**
		 * Empty until the first answer, then replaced by the list the answer delivers.
		 */
		public List<Arrival>		mArrivals		= new ArrayList<Arrival>();

		public ArrivalState			mState			= ArrivalState.NOT_STARTED;
		public ArrivalsUpdated		mArrivalsUpdated;
		/**
		 * Set to null on each new answer, so the next LOADED bind builds a pager over the new
		 * arrivals.
		 */
		public ArrivalsPagerAdapter	mPagerAdapter;
		public int					mSelection;

		/**
		 * True while a refresh timer is scheduled; pauseUpdate uses it to skip rows that are
		 * already stopped.
		 */
		private boolean				mIsResumed		= false;

		public ArrivalLinkedView(int position, Pattern route, ArrivalsUpdated arrivalsUpdated) {
			mPosition = position;
			mRoute = route;
			mArrivalsUpdated = arrivalsUpdated;
		}

		/**
		 * Marks the row LOADING and subscribes a one-shot listener for ARRIVALS, keyed by the stop
		 * id and the route id, then forces a fetch whose answer arrives in onUpdate.
		 */
		public void askForArrivals() {
			mState = ArrivalState.LOADING;

			SubscribeController.getInstance().subscribe(new Subscriber<Arrival>() {
				@Override
				public int getExtra() {
					return SubscribeController.getArrivalsKey(((Stop) getArguments().getParcelable("stop")).id, mRoute.id);
				}

				@Override
				public int getType() {
					return SubscribeType.ARRIVALS;
				}

				@Override
				public void onUpdate(List<Arrival> arrivals) {
					// Unsubscribing first means only one answer is handled per request; the next
					// refresh makes a new subscriber.
					SubscribeController.getInstance().unsubscribe(this);
					mArrivals = arrivals;
					mPagerAdapter = null;
					mState = mArrivals.size() == 0 ? ArrivalState.NOT_FOUND : ArrivalState.LOADED;
					// These pauseUpdate and resumeUpdate calls are the row's own, not the
					// fragment's. A visible row redraws and starts its timer, while a row off
					// screen stops its timer.
					if (mPosition >= mListView.getFirstVisiblePosition() && mPosition <= mListView.getLastVisiblePosition()) {
						mAdapter.notifyDataSetChanged();
						if (!mIsResumed) {
							resumeUpdate();
						}
					} else {
						pauseUpdate();
					}

					// Lets the fragment re-sort all rows now that this row's arrival count or
					// first arrival time may have changed.
					mArrivalsUpdated.onArrivalsUpdated();
				}
			}).forceUpdate(SubscribeType.ARRIVALS, (Stop) getArguments().getParcelable("stop"), mRoute.id);
		}

		/**
		 * If a timer was running and the row is still LOADING, the row goes back to NOT_STARTED so
		 * the next bind requests again.
		 */
		public void pauseUpdate() {
			if (!mIsResumed) {
				return;
			}

			mIsResumed = false;

			if (mUpdateTask != null) {
				mUpdateTask.cancel();
				mUpdateTimer.cancel();
				mUpdateTask = null;
				mUpdateTimer = null;

				if (mState == ArrivalState.LOADING) {
					mState = ArrivalState.NOT_STARTED;
				}
			}
		}

		/**
		 * Calling pauseUpdate first keeps at most one timer per row.
		 */
		public void resumeUpdate() {
			pauseUpdate();

			mIsResumed = true;

			mUpdateTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread at 20 s, 40 s and so on after resume. The adapter
					// refresh is posted to the UI thread, and the rebind there starts a new
					// request for rows near the visible range.
					mState = ArrivalState.NOT_STARTED;
					if (mActivity == null) {
						return;
					}

					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			};

			mUpdateTimer = new Timer();
			mUpdateTimer.schedule(mUpdateTask, UPDATE_PERIOD, UPDATE_PERIOD);
		}

		@Override
		public int compareTo(@NonNull ArrivalLinkedView another) {
			if (another.mArrivals.size() == 0 && mArrivals.size() == 0) {
				return mRoute.name.compareTo(another.mRoute.name);
			} else if (another.mArrivals.size() > 0 && mArrivals.size() == 0) {
				return 1;
			} else if (another.mArrivals.size() == 0) {
				return -1;
			} else {
				return Double.compare(mArrivals.get(0).secondsToArrival, another.mArrivals.get(0).secondsToArrival);
			}
		}
	}

	/**
	 * One page per arrival of a single route. mPosition is the route row's index, set at creation
	 * and again on each bind.
	 */
	public class ArrivalsPagerAdapter extends PagerAdapter {
		private int				mPosition;
		private List<Arrival>	mArrivals;

		private class ViewHolder {
			ImageElementView	busIcon;
			ImageElementView	scheduleIcon;
			TextView			name;
			TextView			patternName;
			TextView			loadText;
			TextView			arrivalIn;
			TextView			arrivalTime;
		}

		public ArrivalsPagerAdapter(int position, List<Arrival> arrivals) {
			mPosition = position;
			mArrivals = arrivals;
		}

		@Override
		public int getCount() {
			return mArrivals.size();
		}

		public Arrival getItem(int position) {
			return mArrivals.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.item_arrival, container, false);
			container.addView(view);
			view.setClickable(false);
			view.setFocusable(false);
			// Setting a click listener makes the view clickable again, so taps reach this listener
			// despite setClickable(false).
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is identified by the position given at its last bind, passed on as a
					// list position, after the header.
					mAdapter.onItemClick(null, null, mDelta + mPosition, 0);
				}
			});
			ViewHolder holder = new ViewHolder();
			holder.busIcon = (ImageElementView) view.findViewById(R.id.bus_icon);
			holder.scheduleIcon = (ImageElementView) view.findViewById(R.id.schedule_icon);
			holder.name = (TextView) view.findViewById(R.id.bus_route_name);
			holder.patternName = (TextView) view.findViewById(R.id.pattern_name);
			holder.loadText = (TextView) view.findViewById(R.id.passenger_load_text);
			holder.arrivalIn = (TextView) view.findViewById(R.id.arrival_in);
			holder.arrivalTime = (TextView) view.findViewById(R.id.arrival_time);
			// Setting the top byte forces full alpha, so 0x80336699 becomes 0xff336699.
			holder.arrivalIn.setTextColor(Configuration.getInstance().getListSelectedColor() | 0xff000000);
			holder.arrivalTime.setTextColor(Configuration.getInstance().getListSelectedColor() | 0xff000000);

			view.setTag(holder);
			Util.setListElementBackground(view);
			Util.setTypeface(mActivity, Util.TF_ROBOTO, holder.name, holder.patternName, holder.loadText, holder.arrivalIn, holder.arrivalTime);
			Util.setTypeface(mActivity, Util.TF_ROBOTO, Typeface.ITALIC, holder.loadText);

			// force full opacity on configured colors
			int colorToSet = Configuration.getInstance().getListSelectedColor() & 0xffffff | 0xff000000;
			Util.setColorFilter(colorToSet, colorToSet, PorterDuff.Mode.MULTIPLY, holder.busIcon);
			colorToSet = Configuration.getInstance().getNavButtonsColor() & 0xffffff | 0xff000000;
			Util.setColorFilter(colorToSet, colorToSet, PorterDuff.Mode.MULTIPLY, holder.scheduleIcon);

			Arrival arrival = getItem(position);

			// A scheduled prediction shows the scheduled-time label; a live one shows the
			// vehicle's name in the bus number text.
			holder.name.setText(arrival.scheduledPrediction ? getString(R.string.scheduled_time) : getString(R.string.bus_no, arrival.vehicle.name));
			// A direction that is null, blank or the literal "null" is left out; otherwise the
			// text reads "name (direction)".
			if (arrival.pattern.direction == null || arrival.pattern.direction.trim().length() <= 0 || "null".equals(arrival.pattern.direction)) {
				holder.patternName.setText(arrival.pattern.name);
			} else {
				holder.patternName.setText(String.format(Locale.US, "%s (%s)", arrival.pattern.name, arrival.pattern.direction));
			}

			// Scheduled predictions get a light background and the schedule icon, and never show a
			// passenger load.
			if (arrival.scheduledPrediction) {
				view.setBackgroundColor(0xFFFAFAFA);
				holder.busIcon.setVisibility(View.INVISIBLE);
				holder.scheduleIcon.setVisibility(View.VISIBLE);
				holder.loadText.setVisibility(View.GONE);
			} else {
				view.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());
				holder.busIcon.setVisibility(View.VISIBLE);
				holder.scheduleIcon.setVisibility(View.INVISIBLE);
				// A load of exactly 0.0 hides the load text.
				if (arrival.vehicle.passengerLoad == 0.0) {
					holder.loadText.setVisibility(View.GONE);
				} else {
					holder.loadText.setVisibility(View.VISIBLE);
					// The percentage is rounded up to a multiple of 5: a load of 0.42 gives 42,
					// then 45, while 0.40 stays 40.
					int load = Math.round(arrival.vehicle.passengerLoad * 100);
					int mod = load % 5;
					if (mod > 0) {
						load += 5 - mod;
					}
					holder.loadText.setText(getString(R.string.current_load, load));
				}
			}

			// Whole minutes are split into hours and minutes. 3725 s gives 62 min, shown as "1 hr
			// 2 mins"; 3600 s shows "1 hr"; 30 s shows "<1 min".
			int time = arrival.secondsToArrival / 60;
			int hours = time / 60;
			time = time % 60;

			StringBuilder builder = new StringBuilder();
			if (hours > 0) {
				builder.append(hours);
				builder.append(hours == 1 ? " hr" : " hrs");
			}

			if (time == 0 && builder.length() == 0) {
				builder.append("<1 min");
			} else if (time > 0) {
				if (builder.length() > 0) {
					builder.append("  ");
				}
				builder.append(time);
				builder.append(time == 1 ? " min" : " mins");
			}

			holder.arrivalIn.setText(builder.toString());

			// The clock time is now plus secondsToArrival, printed as hours, minutes and AM/PM,
			// for example "03:45 PM".
			mArrivalTimeCalendar.setTimeInMillis(System.currentTimeMillis());
			mArrivalTimeCalendar.add(Calendar.SECOND, arrival.secondsToArrival);
			holder.arrivalTime.setText(mArrivalTimeFormat.format(mArrivalTimeCalendar.getTime()));

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key object is the page view itself, so reference equality decides; the tag check
			// follows once the references are equal.
			return view == ((View) object) && view.getTag() == ((View) object).getTag();
		}
	}

	/**
	 * Finds the first row with this pattern's id and arrivals, and returns the vehicle id of its
	 * first live (not scheduled) arrival in list order. Otherwise it returns -1, including before
	 * any update.
	 */
	public int getFirstVehicleId(Pattern route) {
		if (mPatternArrivals == null || mPatternArrivals.size() == 0)
			return -1;

		int size = mPatternArrivals.size();
		for (int i = 0; i < size; i++) {
			ArrivalLinkedView view = mPatternArrivals.get(i);

			if (view.mRoute.id == route.id && view.mArrivals != null) {
				int sizeArrivals = view.mArrivals.size();
				for (int j = 0; j < sizeArrivals; j++) {
					Arrival arrival = view.mArrivals.get(j);
					if (!arrival.scheduledPrediction) {
						return arrival.vehicle.id;
					}
				}
			}
		}

		return -1;
	}

	@Override
	public void onClick(View v) {
	}

}
