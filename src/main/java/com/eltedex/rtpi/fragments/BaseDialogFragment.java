/*
 * Base for full-screen dialog fragments hosted by MainActivity. It inflates the subclass layout
 * once, fills a stub in it with the subclass's action-bar layout, colours and wires that bar from
 * the Configuration singleton, and routes bar clicks either to the activity's dismissDialog
 * (close) or to the subclass's onClick. The instance is retained, so the inflated view is cached
 * and handed back on later onCreateView calls. mActivity is set between onAttach and onDetach and
 * is used by most helpers, so they need the fragment attached. Subclasses supply the layout ids,
 * the title and their own onViewCreated setup.
 */
package com.eltedex.rtpi.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltedex.rtpi.MainActivity;
import com.eltedex.rtpi.R;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.tools.Util;
import com.eltedex.rtpi.view.ImageElementView;

public abstract class BaseDialogFragment extends DialogFragment implements View.OnClickListener{
    protected MainActivity mActivity;
    /**
     * Subclasses can clear this to make onResume skip setting the window's soft input mode.
     */
    protected boolean mIsPrepared = true;
    private View mCachedView;
    private View mActionBar;
    public boolean isDisabled=false;
    /**
     * Set by onStop and read by the next onStart, which then hides the dialog.
     */
    private boolean isStopped = false;

    public abstract int getLayoutId();
    public abstract CharSequence getActionBarTitle();
    public abstract void onViewCreated(View view, Bundle savedInstanceState);
    public abstract int getMenuLayoutId();

    /**
     * Shared listener for every view passed to initOnClickListener: the close button dismisses
     * through the activity, and all other ids are forwarded to the subclass's onClick.
     */
    private View.OnClickListener mBaseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.close) {
                mActivity.dismissDialog();
            } else {
                BaseDialogFragment.this.onClick(view);
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflated only once; because the instance is retained, a later call reuses the same view
        // and action bar, so their state survives.
        if (mCachedView == null){
            mCachedView = mActivity.getLayoutInflater().inflate(getLayoutId(), container, false);
            initActionBar(mCachedView);
        } else {
            // Remove mCachedView from its parent
            ViewGroup parent = (ViewGroup) mCachedView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
        return mCachedView;
    }

    /**
     * Expects the layout to contain a ViewStub with id action_bar_stub whose inflated layout has a
     * view with id action_bar.
     */
    private void initActionBar(View view)
    {
        ViewStub stub = (ViewStub) view.findViewById(R.id.action_bar_stub);
        stub.setLayoutResource(getMenuLayoutId());
        stub.inflate();

        mActionBar = view.findViewById(R.id.action_bar);
        mActionBar.setBackgroundColor(Configuration.getInstance().getActionBarBgColor());
        int resource = getMenuLayoutId();

        // Cases fall through on purpose: the two caption layouts with extra buttons also get the
        // title setup, the search layout skips the title but still gets the search field and close
        // button, and any other layout returns with no close button wired.
        switch (resource) {
            case R.layout.dialog_caption_close_reset_show:
            case R.layout.action_bar_caption_back_stops: {
                if (resource == R.layout.dialog_caption_close_reset_show) {
                    TextView showButton = (TextView) mActionBar.findViewById(R.id.show);
                    ImageElementView resetButton = (ImageElementView) mActionBar.findViewById(R.id.reset);

                    Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(),
                            Configuration.getInstance().getNavButtonsPressedColor(), PorterDuff.Mode.SRC_IN, resetButton);

                    initOnClickListener(showButton, resetButton);
                } else {
                    ImageElementView routeStopsButton = (ImageElementView) mActionBar.findViewById(R.id.route_stops);
                    Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(),
                            Configuration.getInstance().getNavButtonsPressedColor(), PorterDuff.Mode.SRC_IN, routeStopsButton);

                    initOnClickListener(routeStopsButton);
                }
            }
            // falls through to set up the title
            case R.layout.dialog_caption_close: {
                TextView title = (TextView) mActionBar.findViewById(R.id.title);
                title.setText(getActionBarTitle());
                title.setTextColor(Configuration.getInstance().getActionBarTextColor());
                Util.setTypeface(mActivity, Util.TF_ROBOTO, title);
                break;
            }
            case R.layout.dialog_caption_search:
                break;
            default:
                return;
        }
        // Hands the bar's search field to SearchDialogFragment; other subclasses skip this step.
        if (this instanceof SearchDialogFragment) {
            AutoCompleteTextView auto = (AutoCompleteTextView) mActionBar.findViewById(R.id.search_field);
            SearchDialogFragment search = (SearchDialogFragment) this;
            search.setSearchTextView(auto);
        }

        ImageElementView closeButton = (ImageElementView) mActionBar.findViewById(R.id.close);
        Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(),
                Configuration.getInstance().getNavButtonsPressedColor(), PorterDuff.Mode.SRC_IN, closeButton);

        initOnClickListener(closeButton);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance is what keeps mCachedView alive across activity recreation.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Placeholder content; DialogFragment puts the view from onCreateView into the dialog
        // later.
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dg = new Dialog(getActivity());
        dg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dg.setContentView(layout);
        dg.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // A transparent background plus a MATCH_PARENT window layout, set after setContentView,
        // make the dialog cover the whole window.
        dg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dg;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException if the host is not MainActivity.
        mActivity = (MainActivity) activity;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public void initOnClickListener(View view) {
        view.setOnClickListener(mBaseOnClickListener);
    }

    public void initOnClickListener(View... views) {
        for (View v : views) {
            v.setOnClickListener(mBaseOnClickListener);
        }
    }

    public void hideKeyboard() {
        if (mActivity == null) {
            return;
        }
        // Uses the activity window's token rather than one from this dialog's views.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void showKeyboard(final View view) {
        final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Deferred by posting to the view's message queue instead of running at once.
        view.post(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(view, 0);
            }
        });
    }

    protected void hideKeyboard(View view) {
        // Does nothing once the fragment is removed or detached, so a late call cannot reach a
        // null mActivity.
        if (!isAdded() || mActivity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // After a stop, the restarted dialog is hidden rather than shown again; a first start
        // leaves it visible.
        if (isStopped) {
            getDialog().hide();
        }
        isStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsPrepared) {
            return;
        }
        // Pan mode shifts the window instead of resizing it when the keyboard appears.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Does nothing before initActionBar has run or when the bar has no view with that id.
     */
    public void setActionBarViewVisibility(int id, int visibility) {
        if (mActionBar == null) {
            return;
        }
        View view = mActionBar.findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
