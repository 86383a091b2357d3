/*
 * Trip-planning screen: the user enters a from address or picks current location, a to address, a
 * time and depart or arrive, and the plan button opens a WebFragment with these values. The chosen
 * time lives in mSelectedTime, set to the date on which the picker was opened plus the picked hour
 * and minute. The depart/arrive pair acts as a two-button toggle whose state is read when
 * planning. Whether the from field is enabled decides between typed text and the LocationHelper
 * position, so the gps and clear buttons switch that state along with the field's padding and the
 * clear button's visibility.
 */
package com.eltedex.rtpi.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.eltedex.rtpi.R;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.tools.LocationHelper;
import com.eltedex.rtpi.tools.Util;
import com.eltedex.rtpi.view.ImageElementView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PlanTripFragment extends BaseFragment  implements TextView.OnEditorActionListener {
    private AutoCompleteTextView mToAddressField;
    private AutoCompleteTextView mFromAddressField;
    private TextView mDateTimeText;
    private TextView mDepartButton;
    private TextView mArriveButton;
    private ImageElementView mClearButton;
    /**
     * Shows only the 24-hour hour and minute, e.g. 14:05; the date part is never shown.
     */
    private SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Starts at creation time and is changed only by the time picker.
     */
    private Calendar mSelectedTime = Calendar.getInstance();

    @Override
    public String getActionBarTitle() {
        // 3 is the drawer action of the trip planner item
        String drawerItemTitle = mActivity.getDrawerItemName(3);
        // Falls back to the string resource when the drawer gives a null or empty name.
        return (drawerItemTitle == null || drawerItemTitle.isEmpty())
                ? getString(R.string.plan_my_trip): drawerItemTitle;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundColor(Configuration.getInstance().getScreenBackgroundColor());

        mFromAddressField = (AutoCompleteTextView)view.findViewById(R.id.from_address_field);
        mToAddressField = (AutoCompleteTextView)view.findViewById(R.id.to_address_field);
        mToAddressField.setOnEditorActionListener(this);
        mFromAddressField.setOnEditorActionListener(this);

        mDateTimeText = (TextView)view.findViewById(R.id.date_time_text);
        mDepartButton = (TextView)view.findViewById(R.id.depart_button);
        mArriveButton = (TextView)view.findViewById(R.id.arrive_button);
        ImageElementView mCurrentLocationButton = (ImageElementView) view.findViewById(R.id.gps_button);
        mClearButton = (ImageElementView)view.findViewById(R.id.clear_button);
        TextView planButton = (TextView)view.findViewById(R.id.plan_button);

        planButton.setTextColor(Configuration.getInstance().getTertiaryTextColor());
        // setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mDepartButton.setBackground(Configuration.getInstance().getLeftSelectorBg());
            mArriveButton.setBackground(Configuration.getInstance().getRightSelectorBg());
            planButton.setBackground(Configuration.getInstance().getButtonBg());
        } else {
            mDepartButton.setBackgroundDrawable(Configuration.getInstance().getLeftSelectorBg());
            mArriveButton.setBackgroundDrawable(Configuration.getInstance().getRightSelectorBg());
            planButton.setBackgroundDrawable(Configuration.getInstance().getButtonBg());
        }
        ColorStateList textColors = Configuration.getInstance().getSelectorTextColor();
        mDepartButton.setTextColor(textColors);
        mArriveButton.setTextColor(textColors);

        // Shows the stored time, so a recreated view keeps the last pick.
        mDateTimeText.setText(mDateTimeFormat.format(mSelectedTime.getTime()));
        initOnClickListener(planButton, mDepartButton, mArriveButton, mCurrentLocationButton,
                mClearButton, view.findViewById(R.id.date_time_text));
        // Selects depart by default on first setup; a reused cached view keeps its earlier
        // selection.
        if (!mDepartButton.isSelected() && !mArriveButton.isSelected()) {
            mDepartButton.performClick();
        }

        Util.setTypeface(mActivity, Util.TF_ROBOTO, mDepartButton, mArriveButton, planButton,
                mFromAddressField, mToAddressField, mDateTimeText);
        Util.setTypeface(view, Util.TF_ROBOTO, R.id.from_caption, R.id.to_caption, R.id.description);

        Util.setColorFilter(Configuration.getInstance().getNavButtonsColor(),
            Configuration.getInstance().getNavButtonsPressedColor(), PorterDuff.Mode.SRC_IN,
                mCurrentLocationButton, mClearButton);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_button:
                // Returns to typed-address mode: re-enabling the field is what makes the plan
                // branch read its text instead of the location.
                mFromAddressField.setText("");
                mFromAddressField.setEnabled(true);
                mFromAddressField.requestFocus();
                showKeyboard(mFromAddressField);
                mClearButton.setVisibility(View.INVISIBLE);
                // Sets the right padding back to the left value, undoing the extra space the gps
                // branch reserves.
                mFromAddressField.setPadding(
                        mFromAddressField.getPaddingLeft(),
                        mFromAddressField.getPaddingTop(),
                        mFromAddressField.getPaddingLeft(), mFromAddressField.getPaddingBottom());
                break;
            case R.id.date_time_text: {
                // The date comes from the moment the picker opens and only hour and minute are
                // chosen, e.g. picking 08:30 gives today at 08:30 even if that time has passed.
                Calendar mcurrentTime = Calendar.getInstance();
                final int year = mcurrentTime.get(Calendar.YEAR);
                final int month = mcurrentTime.get(Calendar.MONTH);
                final int day = mcurrentTime.get(Calendar.DAY_OF_MONTH);
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        mSelectedTime.set(year, month, day, selectedHour, selectedMinute);
                        mDateTimeText.setText(mDateTimeFormat.format(mSelectedTime.getTime()));
                    }
                }, hour, minute, true);
                mTimePicker.setTitle(getString(R.string.select_time));
                mTimePicker.show();
                break;
            }
            case R.id.plan_button:
                String from;
                // A disabled field means current-location mode; the position is formatted as
                // latitude,longitude with six decimals in the US locale, e.g. 53.349800,-6.260300.
                if (mFromAddressField.isEnabled()) {
                    from = mFromAddressField.getText().toString().trim();
                } else {
                    Location location = LocationHelper.getInstance().getLocation();
                    from = String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude());
                }
                String to = mToAddressField.getText().toString().trim();
                // Both values must be non-empty after trimming, otherwise an alert asks for both
                // fields and nothing opens; the depart button's selected state is passed along
                // with the time.
                if (from.length() > 0 && to.length() > 0) {
                    mActivity.showFragment(WebFragment.newInstance(from, to,
                            mSelectedTime.getTimeInMillis(), mDepartButton.isSelected()), true, true);
                } else {
                    new AlertDialog.Builder(mActivity).setMessage(R.string.fill_both_fields)
                            .setPositiveButton(android.R.string.ok, null).create().show();
                }
                break;
            case R.id.depart_button:
                // Clicking an already selected button does nothing, so one of the pair always
                // stays selected.
                if (v.isSelected()) {
                    break;
                }
                v.setSelected(true);
                mArriveButton.setSelected(false);
                break;
            case R.id.arrive_button:
                if (v.isSelected()) {
                    break;
                }
                v.setSelected(true);
                mDepartButton.setSelected(false);
                break;
            case R.id.gps_button:
                // Disabling the field is what marks current-location mode for the plan branch; the
                // text is only a label.
                mFromAddressField.setText(R.string.current_location);
                mFromAddressField.setEnabled(false);
                hideKeyboard(mFromAddressField);
                mClearButton.setVisibility(View.VISIBLE);
                // Reserves right padding for the clear button that has just been made visible.
                mFromAddressField.setPadding(
                        mFromAddressField.getPaddingLeft(),
                        mFromAddressField.getPaddingTop(),
                        getResources().getDimensionPixelSize(R.dimen.icon_space_padding),
                        mFromAddressField.getPaddingBottom());
                break;

        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done hides the keyboard, Next moves focus to the to field from either field, and other
        // actions return false.
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                hideKeyboard();
                return true;
            case EditorInfo.IME_ACTION_NEXT:
                mToAddressField.requestFocus();
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_plan_trip;
    }

    @Override
    public int getMenuLayoutId() {
        return R.layout.action_bar_caption_menu_delete;
    }
}
