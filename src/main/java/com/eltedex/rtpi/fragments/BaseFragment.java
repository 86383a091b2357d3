/*
 * Base for the app's screen fragments hosted by MainActivity. It inflates and caches the subclass
 * layout, records whether the fragment is nested in another fragment, and on resume asks the
 * activity to show the subclass's action-bar layout and sets pan mode for the keyboard. It also
 * keeps a back-fragment link and a one-slot holder for a dialog, plus toast and keyboard helpers
 * that use mActivity and so need the fragment attached.
 */
package com.eltedex.rtpi.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.noveogroup.android.log.Logger;
import com.noveogroup.android.log.LoggerManager;
import com.eltedex.rtpi.MainActivity;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * The subclass's simple name, used as the logger tag and also usable as a fragment tag, as
     * RoutesDialogFragment does.
     */
    public final String TAG = getClass().getSimpleName();
    protected final Logger mLogger = LoggerManager.getLogger(TAG);
    protected MainActivity mActivity;
    protected boolean mIsPrepared = true;
    private BaseDialogFragment currentDialogFragment;
    private View mCachedView;
    private BaseFragment mBackFragment;
    protected boolean isNested = false;
    public static final int PERM_LOCATION = 11;

    public abstract int getLayoutId();
    public abstract CharSequence getActionBarTitle();
    public abstract void onViewCreated(View view, Bundle savedInstanceState);
    public abstract int getMenuLayoutId();

    public BaseFragment getBackFragment() {
        return mBackFragment;
    }

    public void setBackFragment(BaseFragment backFragment) {
        this.mBackFragment = backFragment;
    }

    public boolean hasBackFragment() {
        return (mBackFragment != null);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflated once and reused when the retained instance gets a new view; the reused view is
        // first removed from its old parent.
        if (mCachedView == null){
            mCachedView = mActivity.getLayoutInflater().inflate(getLayoutId(), container, false);
        } else {
            // Remove mCachedView from its parent
            ViewGroup parent = (ViewGroup) mCachedView.getParent();
            if (parent != null) {
                parent.removeView(mCachedView);
            }
        }
        return mCachedView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setRetainInstance throws IllegalStateException for a fragment nested in another
        // fragment; catching it marks this one as nested so onResume leaves the activity's action
        // bar alone.
        try {
            setRetainInstance(true);
        } catch (IllegalStateException e) {
            isNested = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public void initOnClickListener(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    public void makeToast(String string) {
        Toast toast = Toast.makeText(mActivity, string, Toast.LENGTH_LONG);
        toast.show();
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void showKeyboard(final View view) {
        final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsPrepared) {
            return;
        }
        // Only top-level fragments set the activity's action-bar layout.
        if (!isNested) {
            mActivity.setActionBarCustomViewId(getMenuLayoutId());
        }
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * By default this hides the keyboard and reports false to the caller.
     */
    public boolean onBackPressed() {
        hideKeyboard();
        return false;
    }

    protected void onLocationPermissionGranted() { }

    /**
     * Single slot: a new push replaces any dialog already held.
     */
    public void pushDialog(BaseDialogFragment dg)
    {
        currentDialogFragment = dg;
    }

    /**
     * Returns the held dialog and clears the slot, so a second pull returns null until the next
     * push.
     */
    public BaseDialogFragment pullDialog()
    {
        BaseDialogFragment result = currentDialogFragment;

        currentDialogFragment = null;

        return result;
    }
}
