// Stand-in for the betterpickers library (com.codetroopers.betterpickers), which is not served in a
// form these callers fit; written from its callers in this app, on Android's own DatePicker.
package com.codetroopers.betterpickers.calendardatepicker;

import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.codetroopers.betterpickers.R;

import java.util.Calendar;

/**
 * Dialog to pick a day within the range given to {@link #setDateRange}. Done hands the picked day to the
 * {@link OnDateSetListener} and closes the dialog. Its view also holds a hidden button with id
 * {@code set_time_button} that a subclass may show.
 */
public class CalendarDatePickerDialogFragment extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener mCallback;
    private int mFirstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
    private MonthAdapter.CalendarDay mMinDate, mMaxDate;

    public CalendarDatePickerDialogFragment setOnDateSetListener(OnDateSetListener listener) {
        mCallback = listener;
        return this;
    }

    /**
     * @param firstDayOfWeek a day as {@link Calendar#SUNDAY} ... {@link Calendar#SATURDAY}
     */
    public CalendarDatePickerDialogFragment setFirstDayOfWeek(int firstDayOfWeek) {
        mFirstDayOfWeek = firstDayOfWeek;
        return this;
    }

    public CalendarDatePickerDialogFragment setThemeCustom(int styleRes) {
        setStyle(STYLE_NORMAL, styleRes);
        return this;
    }

    /**
     * @param minDate first day that may be picked, or null for no limit
     * @param maxDate last day that may be picked, or null for no limit
     */
    public CalendarDatePickerDialogFragment setDateRange(MonthAdapter.CalendarDay minDate, MonthAdapter.CalendarDay maxDate) {
        mMinDate = minDate;
        mMaxDate = maxDate;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.betterpickers_calendar_date_picker, container, false);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.betterpickers_date_picker);
        if (Build.VERSION.SDK_INT >= 21) {
            datePicker.setFirstDayOfWeek(mFirstDayOfWeek);
        } else {
            datePicker.getCalendarView().setFirstDayOfWeek(mFirstDayOfWeek);
        }
        if (mMinDate != null) {
            datePicker.setMinDate(millis(mMinDate, 0, 0, 0, 0));
        }
        if (mMaxDate != null) {
            datePicker.setMaxDate(millis(mMaxDate, 23, 59, 59, 999));
        }
        view.findViewById(R.id.betterpickers_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onDateSet(CalendarDatePickerDialogFragment.this,
                            datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                }
                dismiss();
            }
        });
        return view;
    }

    private static long millis(MonthAdapter.CalendarDay day, int hour, int minute, int second, int milli) {
        Calendar c = Calendar.getInstance();
        c.set(day.year, day.month, day.day, hour, minute, second);
        c.set(Calendar.MILLISECOND, milli);
        return c.getTimeInMillis();
    }
}
