/*
 * Extends the calendar date picker with a visible set-time button that opens a radial time picker
 * started at the current hour and minute. The picked time comes back through onTimeSet into
 * setTime, which stores it and rewrites the button text, and callers read it with getHourOfDay and
 * getMinute. The time survives recreation: onSaveInstanceState writes it and onCreate reads it
 * back before the view is built.
 */
package com.quavero.fbha;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.google.firebase.crash.FirebaseCrash;

/**
 * Implementation of the {@link CalendarDatePickerDialogFragment} that also has a {@link Button} to ask for a
 * {@link RadialTimePickerDialogFragment}
 */
public class MyCalendarDatePickerDialogFragment extends CalendarDatePickerDialogFragment implements RadialTimePickerDialogFragment.OnTimeSetListener {

    private static final String FRAG_TAG_TIME_PICKER = "timePickerDialogFragment";
    private static final String KEY_HOUR_OF_DAY = "hourOfDay", KEY_MINUTE = "minute";

    private FragmentManager mFragmentManager;

    /**
     * Defaults to 21 and 30 until restored or picked; onCreateView shows them on the button.
     */
    private int hourOfDay = 21, minute = 30;

    private Button mSetTimeButton;

    private RadialTimePickerDialogFragment rtpd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system may make this fragment again without show, as when the screen turns.
        mFragmentManager = getFragmentManager();
        // A fresh start keeps the defaults; a missing key also falls back to the current value.
        if (savedInstanceState != null) {
            hourOfDay = savedInstanceState.getInt(KEY_HOUR_OF_DAY, hourOfDay);
            minute = savedInstanceState.getInt(KEY_MINUTE, minute);
        }

        // Get a fresh instance of the time picker.
        rtpd = new RadialTimePickerDialogFragment().setOnTimeSetListener(this);
        rtpd.setThemeCustom(R.style.MyCustomBetterPickersRadialTimePickerDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mSetTimeButton = (Button) view.findViewById(R.id.set_time_button);
        mSetTimeButton.setVisibility(View.VISIBLE);
        mSetTimeButton.setOnClickListener(showTimeListener);
        // Runs after the button is found, so the restored or default time appears as its text at
        // once.
        setTime(hourOfDay, minute);
        return view;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Kept so the time button can show the time picker on the same manager; onCreate also
        // sets it.
        this.mFragmentManager = fragmentManager;
        try {
            // Calling show again while already added is skipped; a failure from the library show
            // is reported to crash reporting rather than thrown.
            if (!isAdded()) {
                super.show(fragmentManager, tag);
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    private View.OnClickListener showTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If no fragment manager has been set, the click does nothing.
            if (mFragmentManager != null) {
                // Start from the currently chosen time
                rtpd.setStartTime(hourOfDay, minute);
                rtpd.show(mFragmentManager, FRAG_TAG_TIME_PICKER);
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same keys, so a turned screen keeps the picked time.
        outState.putInt(KEY_HOUR_OF_DAY, hourOfDay);
        outState.putInt(KEY_MINUTE, minute);
    }

    @Override
    public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute) {
        setTime(hourOfDay, minute);
    }

    private void setTime(int hourOfDay, int minute) {
        // getString needs an attached fragment; when detached, the new values are dropped rather
        // than stored, and the case is logged as an exception instead.
        if (isAdded()) {
            this.hourOfDay = hourOfDay;
            this.minute = minute;
            if (mSetTimeButton != null) {
                mSetTimeButton.setText(getString(R.string.my_radial_time_picker_result_value, hourOfDay, minute));
            }
        } else {
            IOUtils.log(FRAG_TAG_TIME_PICKER, new Exception("Fragment MyCalendarDatePickerDialogFragment not attached to Activity"));
        }
    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    public int getMinute() {
        return minute;
    }

}
