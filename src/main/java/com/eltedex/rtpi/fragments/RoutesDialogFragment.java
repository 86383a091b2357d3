/*
 * Routes dialog that hosts a RoutesListFragment as a child and uses the close/reset/show action
 * bar. The show button draws routes on the map through the list, and reset clears both the
 * activity's map and the list. Optional route data passed to newInstance is stored under the
 * patterns key and forwarded to the list when the list is first created.
 */
package com.eltedex.rtpi.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.eltedex.rtpi.R;
import com.eltedex.rtpi.model.BusRoute;
import com.eltedex.rtpi.model.Configuration;

import java.util.ArrayList;

public class RoutesDialogFragment extends BaseDialogFragment {
    private RoutesListFragment mRoutesListFragment;

    public static RoutesDialogFragment newInstance(@Nullable ArrayList<BusRoute> data) {
        final RoutesDialogFragment f = new RoutesDialogFragment();
        Bundle args = new Bundle();
        // With null data no arguments are set, and onViewCreated then builds the list without
        // data.
        if (data != null) {
            args.putParcelableArrayList("patterns", data);
            f.setArguments(args);
        }
        return f;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_routes;
    }

    @Override
    public CharSequence getActionBarTitle() {
        return getString(R.string.routes_caption);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());

        // The child list is made only once; when the retained dialog gets its view again, the
        // existing list is invalidated instead.
        if (mRoutesListFragment == null) {
            if (getArguments() != null && getArguments().containsKey("patterns")) {
                mRoutesListFragment =
                        RoutesListFragment.newInstance(true, getArguments().getParcelableArrayList("patterns"));
            } else {
                mRoutesListFragment = RoutesListFragment.newInstance(true);
            }
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // commitAllowingStateLoss lets the replace go through even after the state has been
            // saved.
            transaction.replace(R.id.list_placement, mRoutesListFragment, mRoutesListFragment.TAG).
                    commitAllowingStateLoss();
        } else {
            mRoutesListFragment.invalidate();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.show:
                showRoutesOnMap();
                break;
            case R.id.reset:
                mActivity.resetMap();
                mRoutesListFragment.reset();
                break;
        }

    }

    @Override
    public int getMenuLayoutId() {
        return R.layout.dialog_caption_close_reset_show;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list exists only after onViewCreated; before that, the show-button update is
        // skipped.
        if (mRoutesListFragment != null) {
            mRoutesListFragment.updateShowButtonVisibility();
        }
    }

    public void showRoutesOnMap() {
        mRoutesListFragment.showRoutesOnMap(null);
    }
}
