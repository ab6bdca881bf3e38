// Stand-in for the betterpickers library (com.codetroopers.betterpickers), which is not served in a
// form these callers fit; written from its callers in this app, on Android's own TimePicker.
package com.codetroopers.betterpickers.radialtimepicker;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.codetroopers.betterpickers.R;

/**
 * Dialog to pick an hour of the day (0-23) and a minute, starting from {@link #setStartTime}. Done hands
 * them to the {@link OnTimeSetListener} and closes the dialog.
 */
public class RadialTimePickerDialogFragment extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute);
    }

    private OnTimeSetListener mCallback;
    private int mHourOfDay, mMinute;

    public RadialTimePickerDialogFragment setOnTimeSetListener(OnTimeSetListener callback) {
        mCallback = callback;
        return this;
    }

    public RadialTimePickerDialogFragment setThemeCustom(int styleRes) {
        setStyle(STYLE_NORMAL, styleRes);
        return this;
    }

    public RadialTimePickerDialogFragment setStartTime(int hourOfDay, int minute) {
        mHourOfDay = hourOfDay;
        mMinute = minute;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.betterpickers_radial_time_picker, container, false);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.betterpickers_time_picker);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(mHourOfDay);
        timePicker.setCurrentMinute(mMinute);
        view.findViewById(R.id.betterpickers_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onTimeSet(RadialTimePickerDialogFragment.this,
                            timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                }
                dismiss();
            }
        });
        return view;
    }
}
