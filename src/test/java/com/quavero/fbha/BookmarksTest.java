/*
 * Exercises the bookmark list of NavigationDrawerActivity under Robolectric by calling the page
 * bridge the way a loaded page would, then reading the rows on screen and the rows stored through
 * DBHandler. Each test starts from setUp's fresh screen and a store scoped to user 100001. mark,
 * type and the swipe test change state, and every such change is followed by idle before anything
 * is read back. The tests cover loading in pages of 100, storing a bookmark once under a cap of
 * 20, search filtering, the per-row actions and the swipe that reveals them.
 */
package com.quavero.fbha;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quavero.fbha.object.DBHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * Conversation address whose tid query parameter, once percent-decoded (%3A becomes ':'),
     * equals TID; the row-click test checks that round trip.
     */
    static final String URL = "https://m.facebook.com/messages/read/?tid=cid.c.100001%3A100002";
    static final String TID = "cid.c.100001:100002";
    /**
     * Base timestamp in milliseconds; tests add small offsets to it so bookmarks sort in the order
     * they are made.
     */
    static final long T = 1500000000000L;
    NavigationDrawerActivity screen;
    NavigationDrawerActivity.WebAppInterface page;
    RecyclerView list;
    EditText searchBox;
    DBHandler db;

    @Before
    public void setUp() {
        screen = Screens.start(NavigationDrawerActivity.class);
        page = Screens.page(screen);
        list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        searchBox = (EditText) screen.findViewById(R.id.search_box);
        // Opened on the screen's context, so it reads and writes the same store as the activity
        // under test.
        db = new DBHandler(screen);
        // Stored rows are scoped to this user id; the row saved for 100009 in the first test must
        // never appear in the list.
        db.setUserId("100001");
    }

    /** The page, showing conversation {@code name}, bookmarks the message {@code text} after {@code quote}. */
    void mark(long ts, String name, String text, String quote) {
        WebView web = (WebView) screen.findViewById(R.id.xwalkview);
        // The reported page title becomes the bookmark's name; the second test reads "Ann" back
        // from the stored row.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, name);
        // The two arrays form a thread of the quote and then the text, one millisecond apart, by
        // two authors; the stored content comes out as quote + "\n" + text, e.g. "why\nhello".
        page.bookmarkOrUnbookmark(ts, text, URL, new String[]{quote, text}, new long[]{ts - 1, ts}, new long[]{100001, 100002});
        idle();
    }

    /** Runs the list filter's thread, then the main looper. */
    void idle() {
        // List filtering runs on a separate looper thread named "Filter"; only a live one is
        // idled, because a finished thread has no work left.
        for (Looper l : ShadowLooper.getAllLoopers())
            if (l.getThread().getName().equals("Filter") && l.getThread().isAlive()) shadowOf(l).idle();
        // Idled after the filter thread, because the filter posts its results back to the main
        // looper and they only reach the list here.
        ShadowLooper.idleMainLooper();
    }

    void type(String text) {
        searchBox.setText(text);
        idle();
    }

    /** Titles of the rows on screen. */
    String shown() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            s.append(i > 0 ? "," : "").append(((TextView) row(i).findViewById(R.id.title)).getText());
        return s.toString();
    }

    View row(int i) {
        return list.getChildAt(i);
    }

    /**
     * Advances the main clock by one second so a pending snackbar is shown; returns null when no
     * snackbar view is in the window.
     */
    String snackbar() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView t = (TextView) screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /**
     * Builds a row as the store keeps it: the fifth argument is the content, the sixth the
     * description that shows as the row title, and the seventh the message timestamp(s).
     */
    static Favourite stored(String ts, String userId, String title) {
        return new Favourite(ts, TID, userId, "Ann", "why", title, ts, new String[]{"100002"});
    }

    @Test
    public void pageReportsUserAndListLoadsItsBookmarksByHundreds() {
        // Saved under a different user, so it must be left out of every count below.
        db.addFavourite(stored("1", "100009", "other user's"));
        for (int i = 0; i < 105; i++) db.addFavourite(stored("" + (T + i), "100001", "d" + i));
        ImageView avatar = (ImageView) screen.findViewById(R.id.ic_avarta);
        Object before = avatar.getDrawable();

        // With false nothing is listed (0 rows), yet the user's avatar image is still replaced.
        page.loadBookmark("100001", false);
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertNotSame(before, avatar.getDrawable());

        // With true the first page of 100 rows is loaded, oldest first, so d0 heads the list.
        page.loadBookmark("100001", true);
        idle();
        assertEquals(100, list.getAdapter().getItemCount());
        assertEquals("d0", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        // Scrolling far past the end lets the list's endless-scroll listener ask for the next
        // page; only the 5 rows left are added, giving 105.
        list.scrollBy(0, 100000);
        idle();
        assertEquals(105, list.getAdapter().getItemCount());
    }

    @Test
    public void bookmarkStoresOnceShowsStoredAndStopsPastLimit() {
        page.loadBookmark("100001", false);
        mark(T, "Ann", "hello", "why");
        DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        // Robolectric draws no frames, so the drawer's slide is finished by 20 steps of 50 ms,
        // each followed by computeScroll.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        // Making a bookmark opens the end-side drawer that holds the list.
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        List<Favourite> all = db.getFavorites(screen);
        assertEquals(1, all.size());
        Favourite a = all.get(0);
        // One concatenation checks six fields at once: timestamp, conversation id, user id, page
        // title as name, message text as description and quote plus text as content.
        assertEquals("" + T + TID + "100001Annhellowhy\nhello", a.getTimeStamp() + a.getConversationId() + a.getUserId() + a.getName() + a.getDescription() + a.getContent());
        assertEquals("hello", shown());

        // With the list filtered to another bookmark, Show brings the stored one in from the database.
        mark(T + 1000, "Bob", "bye", "fine");
        type("bye");
        assertEquals("bye", shown());
        // Same timestamp and conversation as the first mark, so nothing new is stored and a
        // snackbar reports it instead.
        mark(T, "Ann", "hello", "why");
        assertEquals(screen.getString(R.string.already_bookmark), snackbar());
        // The snackbar's action appends the stored duplicate to the filtered list, giving
        // "bye,hello", while the store stays at 2 rows.
        screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals("bye,hello", shown());
        assertEquals("Ann", ((TextView) row(1).findViewById(R.id.description)).getText().toString());
        assertEquals(2, db.getFavorites(screen).size());

        // i runs from 2 to 19, adding 18 bookmarks to the 2 already made, which is exactly 20.
        for (int i = 2; i < 20; i++) mark(T + 1000 * i, "Ann", "m" + i, "q");
        assertEquals(20, db.getFavorites(screen).size());
        // The 21st bookmark is refused: a snackbar shows and the store stays at 20.
        mark(T + 100000, "Ann", "one too many", "q");
        assertEquals(screen.getString(R.string.wait_updating_verion), snackbar());
        assertEquals(20, db.getFavorites(screen).size());
    }

    @Test
    public void searchFiltersRowsDoneSearchesStoreAndEmptyBoxReloads() {
        page.loadBookmark("100001", false);
        mark(T, "Ann", "hello", "why");
        mark(T + 1000, "Bob", "bye", "fine");
        // Matching ignores case: "HEL" finds "hello" and "bob" finds the row named Bob.
        type("HEL");
        assertEquals("hello", shown());
        type("bob");
        assertEquals("bye", shown());
        // "why" occurs only in the quote, so content is searched too.
        type("why");
        assertEquals("hello", shown());

        // Stored directly, so it is in the database but not among the loaded rows.
        db.addFavourite(stored("" + (T + 2000), "100001", "gamma"));
        type("gam");
        // Typing filters only the loaded rows, so "gam" matches nothing yet.
        assertEquals("", shown());
        // The Done key searches the store itself and brings in "gamma".
        searchBox.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("gamma", shown());

        // Clearing the box restores the rows loaded before the search, without "gamma".
        type("");
        assertEquals("hello,bye", shown());
        // Done on an empty box loads every stored row, now three.
        searchBox.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("hello,bye,gamma", shown());
        db.addFavourite(stored("" + (T + 3000), "100001", "delta"));
        // Refresh reads the store again and picks up "delta", added behind the list's back: 4
        // rows.
        screen.findViewById(R.id.btn_list_refresh).performClick();
        idle();
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void rowOpensSharesEditsAndDeletesItsBookmark() {
        page.loadBookmark("100001", false);
        mark(T, "Ann", "hello", "why");
        mark(T + 1000, "Bob", "bye", "fine");

        // Tapping a row's body loads that conversation with the bookmark's timestamp as
        // first_message_timestamp.
        row(0).findViewById(R.id.contentLayout).performClick();
        Uri opened = Uri.parse(Screens.lastLoaded(screen));
        assertEquals(TID, opened.getQueryParameter("tid"));
        assertEquals("" + T, opened.getQueryParameter("first_message_timestamp"));

        // Sharing goes through a chooser whose wrapped send intent carries the name, the formatted
        // date and the content.
        row(0).findViewById(R.id.open_in_new).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(screen.getString(R.string.share_content, "Ann", Favourite.getDate("" + T), "why\nhello"),
                send.getStringExtra(Intent.EXTRA_TEXT));

        row(0).findViewById(R.id.star).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View save = dialog.getActionButton(DialogAction.POSITIVE);
        EditText title = (EditText) dialog.getCustomView().findViewById(R.id.title_input);
        // A title made only of spaces keeps Save disabled; any other text enables it.
        title.setText("  ");
        assertFalse(save.isEnabled());
        title.setText("Trip");
        assertTrue(save.isEnabled());
        // Saving writes the new title as the description both on screen and in the store.
        save.performClick();
        idle();
        assertEquals("Trip,bye", shown());
        assertEquals("Trip", db.getFavorites(screen).get(0).getDescription());

        // Trash removes the row from the list and from the store and reports it in a snackbar;
        // only "bye" is left.
        row(0).findViewById(R.id.trash).performClick();
        assertEquals(screen.getString(R.string.deleted_favourite), snackbar());
        assertEquals("bye", shown());
        List<Favourite> left = db.getFavorites(screen);
        assertEquals(1, left.size());
        assertEquals("bye", left.get(0).getDescription());
    }

    @Test
    public void swipingRowFromRightShowsItsActions() {
        page.loadBookmark("100001", false);
        mark(T, "Ann", "hello", "why");
        View row = row(0);
        // The row must be as wide as the list for the right-edge touch point to hit the row.
        assertEquals(list.getWidth(), row.getWidth());
        View bottom = row.findViewWithTag("Bottom2");
        // The touch starts 10 px inside the right edge at mid-height.
        float x = row.getWidth() - 10, y = row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The finger moves 30, 120 and then 250 px to the left and lifts there, with events 10 ms
        // apart.
        float[] xs = {x, x - 30, x - 120, x - 250, x - 250};
        for (int i = 0; i < actions.length; i++)
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], xs[i], y, 0));

        assertTrue(bottom.getWidth() > 0);
        // Once open, the content is shifted left by the revealed view's full width, within half a
        // pixel.
        assertEquals(-bottom.getWidth(), row.findViewById(R.id.contentLayout).getTranslationX(), 0.5f);
    }
}
