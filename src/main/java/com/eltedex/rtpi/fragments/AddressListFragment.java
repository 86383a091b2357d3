/*
 * Shows a list of address search results and turns a tapped result into map coordinates. The
 * adapter is supplied through setAdapter once the view exists, and each of its items must be a
 * HashMap holding a "reference" entry. A tap shows a loading dialog and starts LocationTask on the
 * thread pool, which asks the Places details web service about that reference and reads the
 * result's geometry location. Back on the main thread the task hides the loading dialog and, only
 * when coordinates came back, dismisses the dialog and opens the map at them.
 */
package com.eltedex.rtpi.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.eltedex.rtpi.R;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.tools.Util;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class AddressListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private BaseAdapter mAdapter;
    private ListView mListView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setDivider(Configuration.getInstance().getListDivider());
        mListView.setDividerHeight(1);
        // The shared list layout carries a progress bar; it is hidden at once because this screen
        // loads nothing itself and only shows what setAdapter provides.
        view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Does nothing when called before onViewCreated, and then the adapter is not kept either. The
     * click listener is registered only together with the adapter, so onItemClick can rely on
     * mAdapter being set.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (mListView == null) {
            return;
        }
        mListView.setAdapter(mAdapter = adapter);
        mListView.setOnItemClickListener(this);
    }

    public void invalidate() {
        // Skipped quietly when either the view or the adapter is not yet set.
        if (mListView != null && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String reference = (String) ((HashMap) mAdapter.getItem(position)).get("reference");
        mActivity.showLoadingDialog();
        new LocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reference);
    }

    @Override
    public CharSequence getActionBarTitle() {
        return "";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_stops_list;
    }

    @Override
    public int getMenuLayoutId() {
        return 0;
    }

    private class LocationTask extends AsyncTask<String, Void, LatLng> {
        @Override
        protected LatLng doInBackground(String... params) {
            try {
                StringBuilder sb = new StringBuilder("https://maps.googleapis.com/maps/api/place/details/").append("json?");
                sb.append("reference=").append(params[0]);
                sb.append("&sensor=false&key=").append(getString(R.string.google_places_key));
                sb.append("&input=").append(URLEncoder.encode(params[0], "utf-8"));
                // A missing result, geometry or location object makes the chained calls throw
                // NullPointerException, which the catch turns into a null result; a missing lat or
                // lng becomes NaN.
                JSONObject json = new JSONObject(Util.downloadUrl(sb.toString())).optJSONObject("result");
                json = json.optJSONObject("geometry").optJSONObject("location");
                return new LatLng(json.optDouble("lat"), json.optDouble("lng"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(LatLng result) {
            // The loading dialog is hidden on every outcome; on a null result nothing else
            // happens, so the user stays on the list.
            mActivity.hideLoadingDialog();
            if (result != null) {
                mActivity.dismissDialog();
                mActivity.showMap(result);
            }
        }
    }
}
