/*
 * Base activity that hides the action bar at creation, swaps fragments into one placement
 * container with slide animations, and sends the back key through the current fragment first.
 * currentFragment and currentDialogFragment are the shared state. showFragment replaces the
 * fragment, parks any open dialog on the outgoing fragment and shows again any dialog parked on
 * the incoming one. showDialog records the dialog it shows so the same one is not shown twice.
 * Back is first offered to the fragment, then to the fragment's stored back fragment, and only
 * then to the default activity behaviour.
 */
package com.eltedex.rtpi;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.eltedex.rtpi.fragments.BaseDialogFragment;
import com.eltedex.rtpi.fragments.BaseFragment;
import com.eltedex.rtpi.model.Configuration;

public abstract class BaseFragmentActionBarActivity extends FragmentActivity {
	protected BaseFragment currentFragment;
	protected BaseDialogFragment currentDialogFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the window exists when subclasses extend initActivity with
		// the Configuration singleton.
		initActivity(savedInstanceState, Configuration.getInstance());
	}

	/**
	 * Runs FragmentActivity's onCreate without initActivity, for subclasses that must skip that
	 * setup.
	 */
	protected void onCreateFall(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void initActivity(Bundle savedInstanceState,
			Configuration configuration) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.hide();
	}

	@Override
	public void onBackPressed() {
		// The fragment may consume back itself; only when it declines (or there is none) does
		// navigation happen here.
		if (currentFragment == null || !currentFragment.onBackPressed()) {
			if (currentFragment != null && currentFragment.hasBackFragment()) {
				BaseFragment fragment = currentFragment;
				boolean addToBackStack = false;
				// Going back uses the backward animation and does not record a back link, then
				// clears the old fragment's link so a later back from it does not return to the
				// same place again.
				showFragment(currentFragment.getBackFragment(), addToBackStack,
						false);
				fragment.setBackFragment(null);
			} else {
				super.onBackPressed();
			}
		}
	}

	protected abstract void initActionBarViewId(int viewId);
	
	public void setActionBarCustomViewId(int viewId) {
		// Zero is treated as no layout, leaving the action bar untouched.
		if (viewId == 0)
			return;
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(viewId);
			// Called after setCustomView so the subclass can find views inside the newly inflated
			// custom layout.
			initActionBarViewId(viewId);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
		}
	}

	@SuppressLint("NewApi")
	public void showFragment(BaseFragment newFragment,
			boolean saveToBackPressExecuter, boolean isForward) {
		// Showing the fragment already on screen does nothing, not even hiding the keyboard.
		if (newFragment == currentFragment) {
			return;
		}

		hideKeyboard();
		if (saveToBackPressExecuter) {
			// Stores the outgoing fragment as the back target that onBackPressed later returns to.
			newFragment.setBackFragment(currentFragment);
		}

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// Forward enters from the right and leaves to the left; backward is the mirror, e.g. the
		// back path passes isForward false.
		transaction.setCustomAnimations(
				isForward ? R.anim.right_in : R.anim.left_in,
				isForward ? R.anim.left_out : R.anim.right_out);
		// commitAllowingStateLoss lets the replace go through even after the activity state has
		// been saved, at the cost of it not being restored.
		transaction
				.replace(R.id.fragment_placement, newFragment, newFragment.TAG)
				.commitAllowingStateLoss();

		// A dialog open over the outgoing fragment is parked on it and hidden, so it is not left
		// showing over the new fragment, and is shown again when that fragment comes back.
		if (currentFragment != null && currentDialogFragment != null) {
			currentFragment.pushDialog(currentDialogFragment);
			currentDialogFragment.getDialog().hide();
			currentDialogFragment = null;
		}

		// Set before pullDialog so the revived dialog is tracked against the fragment now on
		// screen.
		currentFragment = newFragment;
		BaseDialogFragment dialog = currentFragment.pullDialog();
		if (dialog != null) {
			dialog.getDialog().show();
			currentDialogFragment = dialog;
		}
	}

	public void showDialog(BaseDialogFragment dialog) {
		// Re-showing the tracked dialog is skipped, so it is not added to the fragment manager
		// twice.
		if (dialog == currentDialogFragment)
			return;

		currentDialogFragment = dialog;
		currentDialogFragment.show(getSupportFragmentManager(),
				dialog.getTag());
	}

	public void showActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.show();
	}

	protected void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		View view = getWindow().getDecorView();
		IBinder binder = view.getWindowToken();
		// Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
		inputManager.hideSoftInputFromWindow(binder, 0);
	}
}
