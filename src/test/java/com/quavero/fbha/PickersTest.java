/*
 * Robolectric tests of the date, time and number pickers on NavigationDrawerActivity. Each test
 * reaches a conversation through atConversation, which hands the page interface a thread-id
 * mapping and finishes the page load so the FAB shows. The tests then find picker fragments by tag
 * after idling the main looper and press their buttons. Results are read from the last URL the
 * shadowed WebView was asked to load.
 */
package com.quavero.fbha;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    private static final String CONV = "https://m.facebook.com/messages/read/?tid=cid.c.111%3A999";

    /** The mobile-web screen on a conversation whose id the page mapped. */
    private static NavigationDrawerActivity atConversation() {
        NavigationDrawerActivity a = Screens.start(NavigationDrawerActivity.class);
        ((NavigationDrawerActivity.WebAppInterface) Screens.page(a)).extractMappingThreadIds("111_222");
        web(a).loadUrl(CONV);
        // Only once the finished load is reported does the FAB become visible, as the next
        // assertion checks.
        shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), CONV);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fhfab).getVisibility());
        onConversation(a);
        return a;
    }

    /** Robolectric's WebView takes a run script for its URL; a real one stays on the page. */
    private static void onConversation(NavigationDrawerActivity a) {
        web(a).loadUrl(CONV);
    }

    private static WebView web(NavigationDrawerActivity a) {
        return (WebView) a.findViewById(R.id.xwalkview);
    }

    private static View shown(NavigationDrawerActivity a, String tag) {
        ShadowLooper.idleMainLooper();
        return a.getFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void dateWithTimeAsksForThatMoment() {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now 15:xx, so a 12-hour Calendar.HOUR would shift the picked times.
        long utcHour = System.currentTimeMillis() / 3600000 % 24;
        // Example: at 10 UTC the offset is (17 % 24 − 12) = +5 hours, so local time is 15:xx. For
        // any UTC hour the offset stays between −12 and +11 hours, and the restore in finally
        // undoes it.
        TimeZone.setDefault(new SimpleTimeZone((int) ((27 - utcHour) % 24 - 12) * 3600000, "PM"));
        try {
            NavigationDrawerActivity a = atConversation();
            a.findViewById(R.id.fhfab).performClick();
            // Reload the conversation so the WebView's current URL is the conversation again
            // before the date button reads it.
            onConversation(a);
            a.findViewById(R.id.fab_by_date).performClick();
            View picker = shown(a, "fragment_date_picker_name");
            Button time = (Button) picker.findViewById(R.id.set_time_button);
            assertEquals(View.VISIBLE, time.getVisibility());
            // The default time is shown on the 24-hour clock.
            assertEquals("21:30", time.getText().toString());

            time.performClick();
            View clock = shown(a, "timePickerDialogFragment");
            TimePicker hm = (TimePicker) clock.findViewById(R.id.betterpickers_time_picker);
            hm.setHour(8);
            hm.setMinute(5);
            clock.findViewById(R.id.betterpickers_done_button).performClick();
            // Hour and minute are zero-padded, so 8 and 5 read 08:05.
            assertEquals("08:05", time.getText().toString());

            ((DatePicker) picker.findViewById(R.id.betterpickers_date_picker)).updateDate(2016, 2, 14);
            // The date set above is 14 March 2016, because the picker's months count from zero.
            // Done loads the conversation page for the mapped id, not the script yet.
            picker.findViewById(R.id.betterpickers_done_button).performClick();
            String page = a.getString(R.string.message_conversation, "222");
            assertEquals(page, Screens.lastLoaded(a));

            // Reporting the conversation page as visited makes the screen load its follow-up
            // script, which carries the picked moment.
            shadowOf(web(a)).getWebViewClient().doUpdateVisitedHistory(web(a), page, false);
            Calendar c = Calendar.getInstance();
            // clear() zeroes seconds and milliseconds, so the expected value is a whole minute,
            // given in epoch seconds as the script writes it.
            c.clear();
            c.set(2016, 2, 14, 8, 5);
            assertTrue(Screens.lastLoaded(a).contains("[222][timestamp]\" : " + c.getTimeInMillis() / 1000 + ","));
            c.set(2016, 2, 14, 21, 30);
            // componentTimeToTimestamp must give the same epoch seconds for the default 21:30 in
            // the current zone.
            assertEquals(c.getTimeInMillis() / 1000, a.componentTimeToTimestamp(2016, 2, 14, 21, 30));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dateDialogKeepsItsTimeAndTimeButtonWhenTheScreenTurns() {
        NavigationDrawerActivity a = atConversation();
        a.findViewById(R.id.fhfab).performClick();
        onConversation(a);
        a.findViewById(R.id.fab_by_date).performClick();
        shown(a, "fragment_date_picker_name").findViewById(R.id.set_time_button).performClick();
        View clock = shown(a, "timePickerDialogFragment");
        ((TimePicker) clock.findViewById(R.id.betterpickers_time_picker)).setHour(8);
        clock.findViewById(R.id.betterpickers_done_button).performClick();

        // The hour was set to 8 and the minute kept its default 30. After recreation the button
        // must still read 08:30 and still open the time dialog.
        a = Screens.turn();
        Button time = (Button) shown(a, "fragment_date_picker_name").findViewById(R.id.set_time_button);
        assertEquals("08:30", time.getText().toString());
        time.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(a.getFragmentManager().findFragmentByTag("timePickerDialogFragment"));
    }

    @Test
    public void numberUnderSevenRefusedFortyFromEndOpened() throws Exception {
        NavigationDrawerActivity a = atConversation();
        // The screen's own; its button is disabled.
        Field field = NavigationDrawerActivity.class.getDeclaredField("mNumberPicker");
        field.setAccessible(true);
        MyNumberPickerBuilder builder = (MyNumberPickerBuilder) field.get(a);
        // Showing the builder directly brings up the number dialog under the tag read below, with
        // the from-beginning switch on.
        builder.show();
        View view = shown(a, "numberPickerDialogFragment");
        SwitchCompat fromBegin = (SwitchCompat) view.findViewById(R.id.from_which);
        assertEquals(View.VISIBLE, fromBegin.getVisibility());
        assertTrue(fromBegin.isChecked());

        EditText number = (EditText) view.findViewById(R.id.betterpickers_number_text);
        String before = Screens.lastLoaded(a);
        number.setText("6");
        view.findViewById(R.id.betterpickers_set_button).performClick();
        // A number under seven is refused: the last loaded URL stays the same.
        assertEquals(before, Screens.lastLoaded(a));

        fromBegin.setChecked(false);
        number.setText("40");
        view.findViewById(R.id.betterpickers_set_button).performClick();
        assertFalse(builder.isFromBegin());
        // With the switch off, 40 becomes a start offset on the conversation URL.
        assertEquals("http://m.facebook.com/messages/read?tid=cid.c.111%3A999&start=40", Screens.lastLoaded(a));
    }
}
