/*
 * Runs a search dialog with three tabs, for routes, stops and addresses; each tab is a child list
 * fragment swapped into a single frame. Typing in the search field, which setSearchTextView
 * attaches, starts a query for the selected tab. Routes and stops go through ApiCall and are
 * filtered when the reply arrives, while addresses run a PlacesTask against the Google Places
 * autocomplete service. Clearing the text empties the current list. onViewCreated may click a tab,
 * and a tab click calls setText on the field, so setSearchTextView must have run before that
 * point.
 */
package com.eltedex.rtpi.fragments;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.noveogroup.android.log.Logger;
import com.noveogroup.android.log.LoggerManager;
import com.eltedex.rtpi.R;
import com.eltedex.rtpi.controller.ApiCall;
import com.eltedex.rtpi.controller.SimpleResponseHandler;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.tools.ParserUtil;
import com.eltedex.rtpi.tools.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchDialogFragment extends BaseDialogFragment implements TextWatcher, ActionMode.Callback
{
	private TextView mRoutesButton;
	private TextView mStopsButton;
	private TextView mAddressButton;
	private AutoCompleteTextView mEditText;
	/**
	 * The child fragments are kept across view recreation so their data survives; later
	 * recreations only refresh them.
	 */
	private RoutesListFragment mRoutesFragment;
	private StopsListFragment mStopsFragment;
	private AddressListFragment mAddressFragment;
	/**
	 * The address lookup in progress, or null once it has posted its result; each new lookup
	 * cancels the previous one.
	 */
	private PlacesTask mPlacesTask;
	
	private Logger mLogger = LoggerManager.getLogger(SearchDialogFragment.class);
	
	@Override
	public int getLayoutId()
	{
		return R.layout.dialog_search;
	}
	
	@Override
	public int getMenuLayoutId()
	{
		return R.layout.dialog_caption_search;
	}	
	
	@Override
	public CharSequence getActionBarTitle()
	{
		return "";
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		view.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());
		
		mRoutesButton = (TextView) view.findViewById(R.id.routes_button);
		mStopsButton = (TextView) view.findViewById(R.id.stops_button);
		mAddressButton = (TextView) view.findViewById(R.id.address_button);

		// setBackground exists from Jelly Bean on, and older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			mRoutesButton.setBackground(Configuration.getInstance().getLeftSelectorBg());
			mStopsButton.setBackground(Configuration.getInstance().getMiddleSelectorBg());
			mAddressButton.setBackground(Configuration.getInstance().getRightSelectorBg());
		}
		else
		{
			mRoutesButton.setBackgroundDrawable(Configuration.getInstance().getLeftSelectorBg());
			mStopsButton.setBackgroundDrawable(Configuration.getInstance().getMiddleSelectorBg());
			mAddressButton.setBackgroundDrawable(Configuration.getInstance().getRightSelectorBg());
		}
		
		ColorStateList textColor = Configuration.getInstance().getSelectorTextColor();
		mRoutesButton.setTextColor(textColor);
		mStopsButton.setTextColor(textColor);
		mAddressButton.setTextColor(textColor);
		
		// The routes list is created non-selectable, so it waits for setData instead of
		// subscribing.
		if (mRoutesFragment == null)
			mRoutesFragment = RoutesListFragment.newInstance(false);
		else 
			mRoutesFragment.invalidate();
		
		if (mStopsFragment == null)
			mStopsFragment = StopsListFragment.getInstance(SubscribeType.SEARCH_STOP);
		else 
			mStopsFragment.invalidate();
		
		if (mAddressFragment == null)
			mAddressFragment = new AddressListFragment();
		else 
			mAddressFragment.invalidate();
			
		Util.setTypeface(mActivity, Util.TF_ROBOTO, mRoutesButton, mStopsButton, mAddressButton);
		
		initOnClickListener(mRoutesButton, mStopsButton, mAddressButton);
		
		// With no tab selected, the routes tab is clicked, and onClick then shows its list.
		if (!mRoutesButton.isSelected() && !mStopsButton.isSelected() && !mAddressButton.isSelected())
			mRoutesButton.performClick();
	}
	
	@Override
	public void onClick(View view)
	{
		// Clicking the tab that is already selected does nothing, which avoids replacing the
		// fragment and clearing the text again.
		if (view.isSelected())
			return;
		
		view.setSelected(true);
		switch (view.getId())
		{
		case R.id.routes_button:
			mStopsButton.setSelected(false); 
			mAddressButton.setSelected(false);
			showListFragment(mRoutesFragment);
			mEditText.setText("");
			break;
		case R.id.stops_button:
			mRoutesButton.setSelected(false); 
			mAddressButton.setSelected(false);
			showListFragment(mStopsFragment);
			mEditText.setText("");
			break;
		case R.id.address_button:
			mRoutesButton.setSelected(false); 
			mStopsButton.setSelected(false);
			showListFragment(mAddressFragment);
			mEditText.setText("");
			break;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		hideKeyboard();
		// A place lookup still running would fill a list of a closed dialog.
		if (mPlacesTask != null)
			mPlacesTask.cancel(true);
	}
	
	private void showListFragment(BaseFragment fragment)
	{
		// commitAllowingStateLoss lets the swap go through even after the state has been saved,
		// but then the swap may not be kept when the state is restored.
		getChildFragmentManager().beginTransaction().replace(R.id.search_list_fragment_frame, fragment, fragment.TAG).commitAllowingStateLoss();
	}

	/**
	 * Registers this fragment as the text watcher and as the selection action-mode callback, then
	 * shows the keyboard. onPause removes the watcher again.
	 */
	public void setSearchTextView(AutoCompleteTextView editTextView)
	{
		mEditText = editTextView;
		mEditText.addTextChangedListener(this);
		mEditText.setCustomSelectionActionModeCallback(this);
		
		showKeyboard(mEditText);
		Util.setTypeface(mActivity, Util.TF_ROBOTO, mEditText);
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		// Returning false stops the text-selection action mode from starting, so no copy and paste
		// bar appears.
		return false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode){}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int before, int count){}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		String text = s.toString();
		// Empty text clears the current list without a request: stops and routes get an empty
		// list, and addresses cancel any pending lookup and get an empty adapter.
		if (text.length() == 0)
		{
			if (mStopsButton.isSelected())
				mStopsFragment.setData(new ArrayList<>());
			else if (mRoutesButton.isSelected())
				mRoutesFragment.setData(new ArrayList<>());
			else if (mAddressButton.isSelected())
			{
				if (mPlacesTask != null)
					mPlacesTask.cancel(true);
				List<HashMap<String, String>> result = new ArrayList<HashMap<String,String>>();
				// The "description" key of each map is bound to the single text view of the
				// built-in list row, the same key that PlacesTask fills.
				String[] from = new String[] { "description"};
				int[] to = new int[] { android.R.id.text1 };
				SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), result, android.R.layout.simple_list_item_1, from, to);
				mAddressFragment.setAdapter(simpleAdapter);
			}
			return;
		}
		
		if (mStopsButton.isSelected())
		{
			SimpleResponseHandler responseHandler = new SimpleResponseHandler(){
	
				@Override
				public void success(JSONObject response)
				{
				}
	
				@Override
				public void successArray(JSONArray response)
				{
					// Responses arrive later. This check drops a result if the user has switched
					// to another tab or changed the text in the meantime.
					if (mStopsButton.isSelected() && text.equals(mEditText.getText().toString()))
						mStopsFragment.setData(ParserUtil.parseStops(response));
				}
	
				@Override
				public void fail(String error)
				{
					mLogger.d("Error! " + error);
				}};
			ApiCall.findStops(s.toString(), responseHandler);
			
		}
		else if (mRoutesButton.isSelected())
		{	
			SimpleResponseHandler responseHandler = new SimpleResponseHandler(){
	
				@Override
				public void success(JSONObject response)
				{
				}
	
				@Override
				public void successArray(JSONArray response)
				{
					// Drops a route reply if the tab or the text has changed since the request, as
					// for stops.
					if (mRoutesButton.isSelected() && text.equals(mEditText.getText().toString()))
						mRoutesFragment.setData(ParserUtil.parseRoutes(response));
				}
	
				@Override
				public void fail(String error)
				{
					mLogger.d("Error! " + error);
				}};
			ApiCall.findRoutes(s.toString(), responseHandler);
		}
		else if (mAddressButton.isSelected())
		{
			if (mPlacesTask != null)
				mPlacesTask.cancel(true);
			mPlacesTask = new PlacesTask();
			// THREAD_POOL_EXECUTOR runs the lookup in parallel instead of queuing it behind other
			// AsyncTasks on the default serial executor.
			mPlacesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
		}
	}

	@Override
	public void afterTextChanged(Editable s){}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Stops the watcher from starting queries while the dialog is paused.
		mEditText.removeTextChangedListener(this);
	}
	
	public void intermediateHideKeyboard()
	{
		hideKeyboard(mEditText);
	}
	
	/**
	 * Fetches autocomplete predictions for the typed text off the main thread, then shows their
	 * descriptions in the address list.
	 */
	private class PlacesTask extends AsyncTask<String, Void, List<HashMap<String, String>>>
	{
		@Override
		protected List<HashMap<String, String>> doInBackground(String... params)
		{
			// On any exception, such as a network error, invalid JSON or a missing "predictions"
			// array, the error is only printed and the result stays null or partly filled.
			List<HashMap<String, String>> result = null;
			try
			{
				// The input is URL-encoded as UTF-8 so that spaces and symbols survive in the
				// query string; the key is read from string resources.
				String data = Util.downloadUrl("https://maps.googleapis.com/maps/api/place/autocomplete/json?types=geocode&sensor=false&key=" + getString(R.string.google_places_key) + "&input=" +  URLEncoder.encode(params[0], "utf-8"));
				JSONObject obj = new JSONObject(data);
				JSONArray ar = obj.optJSONArray("predictions");
				result = new ArrayList<HashMap<String, String>>(ar.length());
				for (int i = 0, isize = ar.length(); i < isize; i++)
				{
					JSONObject prediction = ar.optJSONObject(i);
					HashMap<String, String> hm = new HashMap<String, String>();
					
					// Each prediction becomes a map of description, id (stored under "_id") and
					// reference; optString turns a missing field into an empty string.
					hm.put("description", prediction.optString("description"));
					hm.put("_id",prediction.optString("id"));
					hm.put("reference",prediction.optString("reference"));
					
					result.add(hm);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}
		
	    @Override
	    protected void onPostExecute(List<HashMap<String, String>> result)
	    {
	    	// A failed request yields no list; show an empty one instead
	    	if (result == null)
	    		result = new ArrayList<HashMap<String, String>>();
	    	String[] from = new String[] { "description"};
			int[] to = new int[] { android.R.id.text1 };
			SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), result, android.R.layout.simple_list_item_1, from, to);
			mAddressFragment.setAdapter(simpleAdapter);
			// A cancelled task never gets here, because AsyncTask calls onCancelled instead, so
			// this line only clears a task that finished.
			mPlacesTask = null;
	    }
	}
}
