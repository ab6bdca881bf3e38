// Stand-in for the betterpickers library (com.codetroopers.betterpickers), which is not served in a
// form these callers fit; written from its callers in this app. Only CalendarDay is used.
package com.codetroopers.betterpickers.calendardatepicker;

/**
 * Holder of {@link CalendarDay}, the day type that {@link CalendarDatePickerDialogFragment#setDateRange} takes.
 */
public class MonthAdapter {

    /**
     * One day: the year, the month (0-based, as {@link java.util.Calendar#MONTH}) and the day of the month.
     */
    public static class CalendarDay {
        final int year;
        final int month;
        final int day;

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }
}
