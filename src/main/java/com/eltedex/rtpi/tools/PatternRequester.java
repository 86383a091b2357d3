/*
 * Gathers what is needed to draw one or more route patterns. Each requestPattern call subscribes
 * through SubscribeController for the pattern's waypoints, its stops and, when vehicles are shown,
 * its vehicles. Each subscriber removes itself on its first update, adds its data to lists shared
 * by all calls on this instance and lowers a pending counter. Once every counter is back at zero,
 * checkAndSendDataToMap hands the gathered routes, vehicles and stops to MainActivity and then
 * notifies the listener. The setters return this for chaining, and the vehicle flag must be set
 * before requestPattern because it is read at request time.
 */
package com.eltedex.rtpi.tools;

import com.noveogroup.android.log.Logger;
import com.noveogroup.android.log.LoggerManager;
import com.eltedex.rtpi.MainActivity;
import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.controller.Subscriber;
import com.eltedex.rtpi.model.BusRoute;
import com.eltedex.rtpi.model.Pattern;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.model.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class PatternRequester {

	private MainActivity mActivity;
	private Logger mLogger = LoggerManager.getLogger(PatternRequester.class);

	private ArrayList<BusRoute> mRoutesToSend;
	private List<Vehicle> vehiclesToSend;
	private List<Stop> mStopsToSend;
	/**
	 * These count outstanding subscriptions of each kind, and data is delivered only when all
	 * three are zero.
	 */
	private int mPendingRouteRequests, mPendingStopRequests, mPendingVehicleRequests;
	/**
	 * This is the vehicle id passed to showRoute; it stays -1 unless setVehicleId is called.
	 */
	private int mVehicleId = -1;
	/**
	 * Chooses both whether vehicles are requested and which MainActivity method receives the data.
	 */
	private boolean mShowVehicles;
	private Pattern mSelectedPattern = null;
	private PatternRequesterListener mListener;
	private Stop mStop;
	
	public interface PatternRequesterListener {
		public void onRequestCompleted();
	}
	
	/**
	 * Starts with no gathered data and all pending counters at zero.
	 */
	public PatternRequester() {
		if (mRoutesToSend != null) {
			mRoutesToSend.clear();
		}
		if (vehiclesToSend != null) {
			vehiclesToSend.clear();
		}
		if (mStopsToSend != null) {
			mStopsToSend.clear();
		}

		mPendingRouteRequests = 0;
		mPendingStopRequests = 0;
		mPendingVehicleRequests = 0;
	}

	public void requestPattern(final Pattern pattern) { 
		{ // Pattern request:

			// Set this so that we could be sure the stop and pattern requests
			// have ended when sending
			// the parsed data to the activity's markers
			mPendingRouteRequests++;
			
			mLogger.d("Requesting pattern...");
			SubscribeController.getInstance().subscribe(
				new Subscriber<String>() {
					public int getExtra() {
						return pattern.id;
					}
					public void onUpdate(List<String> list) {
						mLogger.d("Received pattern.");
						// Unsubscribing first makes this subscriber one-shot, so later refreshes
						// do not add the same route again.
						SubscribeController.getInstance().unsubscribe(this);
						if (mRoutesToSend == null) mRoutesToSend = new ArrayList<BusRoute>();
						
						// The route takes the pattern's id, color and name, an empty direction,
						// and the received strings as its waypoints.
						BusRoute route = new BusRoute(pattern.id, pattern.color, pattern.name, "", (ArrayList<String>) list);
						mRoutesToSend.add(route);
						
						{ // Pattern request assumed to be done
							mPendingRouteRequests--;
							checkAndSendDataToMap();
						}
					}
					public int getType() {
						return SubscribeType.ROUTE_WAYPOINTS;
					}
				}
			).forceUpdate(SubscribeType.ROUTE_WAYPOINTS, pattern.id);
		}
		
		{ // Stop request:
			mPendingStopRequests++;
			mLogger.d("Requesting stops...");
			SubscribeController.getInstance().subscribe(
					new Subscriber<Stop>() {
						public int getExtra() {
							return pattern.id;
						}
						@SuppressWarnings("deprecation")
						public void onUpdate(List<Stop> list) {
							mLogger.d("Received stops.");
							SubscribeController.getInstance().unsubscribe(this);
							
							// The first stop list received becomes the shared list itself, and its
							// stops are tagged with this pattern's color.
							if (mStopsToSend == null) {
								// This is the first set of stops to send, no need to merge them with older
								int size = list.size();
								for (int i = 0; i < size; i++) {
									list.get(i).colors.add(pattern.color);
								}
								mStopsToSend = list;
							} else {
								// Start to merge the data...
								int size = list.size();
								// When an incoming stop's id already exists, it only adds this
								// pattern's color to the existing stop; otherwise it is tagged and
								// appended. Example: pattern A with stops 1 and 2, then pattern B
								// with stops 2 and 3, gives 1 [A], 2 [A, B], 3 [B].
								for (int i = 0; i < size; i++) {
									Stop fromPattern = list.get(i);
									int size2 = mStopsToSend.size();
									boolean added = false;
									for (int j = 0; j < size2; j++) {
										Stop toSend = mStopsToSend.get(j);
										if (toSend.id == fromPattern.id) {
											// Stop already present, only add this pattern's color
											added = true;
										}
										if (added) {
											toSend.colors.add(pattern.color);
											// Searching stops at the first match, so each incoming
											// stop adds its color only once.
											break;
										}
									}
									if (!added) {
										// No match found for adding this stop, let's add it as a new stop
										fromPattern.colors.add(pattern.color);
										mStopsToSend.add(fromPattern);
									}
								}
								
								// MERGER FINISHED
							}
							
							{ // Stop request assumed to be done
								mPendingStopRequests--;
								checkAndSendDataToMap();
							}
						}
						public int getType() {
							return SubscribeType.ROUTE_STOPS;
						}
					}
				).forceUpdate(SubscribeType.ROUTE_STOPS, pattern.id);
		}

		if (mShowVehicles) {
			mPendingVehicleRequests++;
			mLogger.d("Requesting vehicles..");
			SubscribeController.getInstance().subscribe(
					new Subscriber<Vehicle>() {
						public int getExtra() {
							return pattern.id;
						}
						public void onUpdate(List<Vehicle> list) {
							mLogger.d("received vehicles.");
							SubscribeController.getInstance().unsubscribe(this);
							// The first vehicle list is adopted as is, and vehicles from later
							// patterns are appended with no duplicate check.
							if (vehiclesToSend == null) vehiclesToSend = list;
							else vehiclesToSend.addAll(list);
							
							{ // Vehicle request assumed to be done
								mPendingVehicleRequests--;
								checkAndSendDataToMap();
							}
						}
						public int getType() {
							return SubscribeType.ROUTE_VEHICLE;
						}
					}
				).forceUpdate(SubscribeType.ROUTE_VEHICLE, pattern.id);
		}
	}

	private void checkAndSendDataToMap() {
		// Returns while any reply of any kind is still outstanding. Lists that never received data
		// are passed on as null.
		if (mPendingRouteRequests > 0 || mPendingStopRequests > 0 || mPendingVehicleRequests > 0) { // not everything has completed yet
			return;
		}
		// mShowVehicles is read again here, so changing it between request and reply changes which
		// method receives the data.
		if (mShowVehicles) {
			mActivity.showRoute(mStop, mSelectedPattern, mVehicleId, mRoutesToSend, vehiclesToSend, mStopsToSend);
		} else {
			mActivity.sendToMap(mRoutesToSend, vehiclesToSend, mStopsToSend);
		}
		// The listener is told only after the activity has the data.
		if (mListener != null) {
			mListener.onRequestCompleted();
		}
	}

	public PatternRequester setShowVehicle(boolean showVehicles) {
		mShowVehicles = showVehicles;
		return this;
	}

	public PatternRequester setMainActivity(MainActivity mainActivity) {
		mActivity = mainActivity;
		return this;
	}
	
	public PatternRequester setSelectedPattern(Pattern selectedPattern) {
		mSelectedPattern  = selectedPattern;
		return this;
	}

	public PatternRequester setListener(PatternRequesterListener listener) {
		mListener = listener;
		return this;
	}

	public PatternRequester setStop(Stop stop) {
		mStop = stop;
		return this;
	}

	public PatternRequester setVehicleId(int vehicleId) {
		mVehicleId = vehicleId;
		return this;
	}
	
}
