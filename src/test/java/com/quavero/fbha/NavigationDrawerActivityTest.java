/*
 * Robolectric tests of the main screen: the web view, the floating button menu, the two drawers,
 * back handling and ads. The ScriptsRunInPage shadow gives the web view real history and records
 * javascript: URLs as scripts instead of navigating, so tests can check which bridge calls a page
 * was asked to make. visit replays a page load through the web view client's callbacks, settle
 * finishes drawer animations, and bookmark and answer build the stored rows and page replies the
 * bridge methods consume. Most tests call the page bridge (WebAppInterface) directly to stand in
 * for the page's JavaScript.
 */
package com.quavero.fbha;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.norlafen.chatmessageview.models.Message;
import com.github.norlafen.chatmessageview.views.MessageView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.quavero.fbha.activity.InfoActivity;
import com.quavero.fbha.object.DBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NavigationDrawerActivityTest.ScriptsRunInPage.class)
public class NavigationDrawerActivityTest {
    private static final String ME = "100001";
    /**
     * The five sub-buttons that the main button spreads out; each one's margins are compared
     * before and after expanding.
     */
    private static final int[] SUBS = {R.id.fab_by_date, R.id.first_message_fab, R.id.fab_by_number, R.id.bookmark_fab, R.id.fab_search};
    private static final String CONVERSATION = "https://m.facebook.com/messages/read/?tid=cid.c.100001%3A100002";

    @Test
    public void startShowsToolbarAndLoadsMessagesHome() {
        NavigationDrawerActivity screen = Screens.start(NavigationDrawerActivity.class);

        assertFalse(screen.isFinishing());
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        // The first address loaded is the messages-home string resource.
        assertEquals(screen.getString(R.string.message_homes), Screens.lastLoaded(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.message_view).getVisibility());
    }

    @Test
    public void mappedConversationShowsMainButtonWhoseMenuSpreadsAndShowsBookmarkStatus() {
        NavigationDrawerActivity screen = Screens.start(NavigationDrawerActivity.class);
        NavigationDrawerActivity.WebAppInterface page = Screens.page(screen);
        View fab = screen.findViewById(R.id.fhfab);
        // On a conversation page the screen first asks the page, by script, for its thread id
        // mapping.
        visit(screen, CONVERSATION);
        assertTrue(((ScriptsRunInPage) shadowOf(webView(screen))).scripts.contains("Android.extractMappingThreadIds("));
        // The main button stays hidden until a mapping has been reported.
        assertEquals(View.GONE, fab.getVisibility());

        page.extractMappingThreadIds("100001_100002");
        // Visited again after the mapping arrives, the same page now shows the main button.
        visit(screen, CONVERSATION);
        assertEquals(View.VISIBLE, fab.getVisibility());
        String[] was = new String[5];
        for (int i = 0; i < 5; i++) was[i] = margins(screen, SUBS[i]);
        fab.performClick();
        // Expanding changes every sub-button's right or bottom margin, and it asks the page for
        // the current message's bookmark status.
        for (int i = 0; i < 5; i++) assertNotEquals(was[i], margins(screen, SUBS[i]));
        assertTrue(Screens.lastLoaded(screen).contains("Android.loadBookmarkStatusByJs("));

        bookmark(screen, "1500000000000");
        FloatingActionButton bookmark = (FloatingActionButton) screen.findViewById(R.id.bookmark_fab);
        // A timestamp that matches the stored bookmark shows the filled icon; the next call with
        // another timestamp shows the plain one.
        page.loadBookmarkStatusByJs(1500000000000L, "hi", CONVERSATION, new String[0], new long[0], new long[0]);
        assertEquals(R.drawable.ic_bookmarked, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        page.loadBookmarkStatusByJs(1500000001000L, "yo", CONVERSATION, new String[0], new long[0], new long[0]);
        assertEquals(R.drawable.ic_bookmark, shadowOf(bookmark.getDrawable()).getCreatedFromResId());

        FloatingActionButton unavailable = (FloatingActionButton) screen.findViewById(R.id.first_message_fab);
        // This sub-button only toasts a not-implemented message and is tinted apart from the
        // others.
        unavailable.performClick();
        assertEquals(screen.getString(R.string.implementing), ShadowToast.getTextOfLatestToast());
        assertEquals(0xFFCCCCCC, unavailable.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void buttonBuiltAtAnAngleTakesItsListenerAndSpreads() {
        NavigationDrawerActivity screen = Screens.start(NavigationDrawerActivity.class);
        View search = screen.findViewById(R.id.fab_search);
        String[] clicked = {null};
        // The constructor looks up the existing view by id and attaches the given listener to it;
        // expanding and clicking that view must run the listener.
        MyFloatingActionButton button = new MyFloatingActionButton(screen, R.id.fab_search, 0.5f,
                v -> clicked[0] = "clicked", (FloatingActionButton) screen.findViewById(R.id.fhfab));
        button.expand();
        search.performClick();
        assertEquals("clicked", clicked[0]);
    }

    @Test
    public void pageShowsMainButtonFromItsBridgeThreadAndOutsideLinksOpenInBrowser() throws Exception {
        NavigationDrawerActivity screen = Screens.start(NavigationDrawerActivity.class);
        NavigationDrawerActivity.WebAppInterface page = Screens.page(screen);
        Throwable[] thrown = {null};
        // The call is made from a separate thread, as calls from page script would be; anything it
        // throws is kept and checked after join.
        Thread bridge = new Thread(() -> {
            try {
                page.showFab(0);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        bridge.start();
        bridge.join();
        // Lets work the call posted to the main thread run before visibility is checked.
        ShadowLooper.idleMainLooper();
        assertNull(thrown[0]);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fhfab).getVisibility());

        WebView webView = webView(screen);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Pages of the same site stay in the web view; any other address is refused there and
        // opened with ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(webView, CONVERSATION));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/a?b=1"));
        assertView(screen, "https://example.com/a?b=1");
    }

    @Test
    public void dateJumpPostsItsTimestampAndShowsMessagesWithOlderOnTop() {
        NavigationDrawerActivity screen = Screens.start(NavigationDrawerActivity.class);
        NavigationDrawerActivity.WebAppInterface page = Screens.page(screen);
        page.extractMappingThreadIds("100001_100002");
        visit(screen, CONVERSATION);
        page.loadBookmark(ME, false);
        screen.findViewById(R.id.fhfab).performClick();
        screen.findViewById(R.id.fab_by_date).performClick();
        ShadowLooper.idleMainLooper();
        View picker = screen.getFragmentManager().findFragmentByTag("fragment_date_picker_name").getView();
        ((DatePicker) picker.findViewById(com.codetroopers.betterpickers.R.id.betterpickers_date_picker)).updateDate(2017, 6, 14);
        // Done loads the conversation string resource filled with the other participant's id,
        // 100002, taken from the mapping.
        picker.findViewById(com.codetroopers.betterpickers.R.id.betterpickers_done_button).performClick();
        String desktop = screen.getString(R.string.message_conversation, "100002");
        assertEquals(desktop, Screens.lastLoaded(screen));

        WebView webView = webView(screen);
        // Once that page joins the history, a post script is loaded carrying the chosen day at
        // 21:30 as whole seconds.
        shadowOf(webView).getWebViewClient().doUpdateVisitedHistory(webView, desktop, false);
        long at = new GregorianCalendar(2017, 6, 14, 21, 30).getTimeInMillis() / 1000;
        String post = Screens.lastLoaded(screen);
        assertTrue(post.contains("ajax.post4message(data)") && post.contains("[timestamp]\" : " + at + ","));

        // Two messages give 3 items, so position 0 sits above the messages and the oldest message
        // is at position 1.
        page.messageRespondCallback(answer(1500000000000L, 1500000060000L));
        MessageView messages = (MessageView) screen.findViewById(R.id.message_view);
        assertEquals(View.VISIBLE, messages.getVisibility());
        assertEquals(3, messages.getCount());
        assertEquals("m1500000000000", ((Message) messages.getItemAtPosition(1)).getMessageText());
        // Tapping position 0 posts again with the first shown message's timestamp, asking for
        // earlier ones.
        messages.performItemClick(null, 0, 0);
        assertTrue(Screens.lastLoaded(screen).contains("[timestamp]\" : 1500000000000,"));
        // The older reply is inserted above the existing messages at position 1, giving 4 items.
        page.messageRespondCallback(answer(1400000000000L));
        assertEquals(4, messages.getCount());
        assertEquals("m1400000000000", ((Message) messages.getItemAtPosition(1)).getMessageText());
    }

    @Test
    public void drawerItemsOpenBookmarksInfoStoreShareAndExit() {
        NavigationDrawerActivity screen = Screens.start(NavigationDrawerActivity.class);
        DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        // The bookmarks item opens the end-side drawer.
        select(screen, R.id.nav_gallery);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));

        select(screen, R.id.nav_info);
        // The info item starts InfoActivity; its two buttons each open a fixed string resource
        // with ACTION_VIEW.
        InfoActivity info = Screens.follow(screen, InfoActivity.class);
        info.findViewById(R.id.facebook).performClick();
        assertView(info, screen.getString(R.string.facebook_url));
        info.findViewById(R.id.play_store).performClick();
        assertView(info, screen.getString(R.string.pyno_url));

        // Rate, share and exit: a store link for the app's own package, a chooser carrying the app
        // link, and finishing the activity.
        select(screen, R.id.nav_like);
        assertView(screen, "market://details?id=com.quavero.fbha");
        select(screen, R.id.nav_share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(screen.getString(R.string.pyno_url), send.getStringExtra(Intent.EXTRA_TEXT));
        select(screen, R.id.nav_exit);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void toolbarButtonsLogoutAndBackSteps() {
        NavigationDrawerActivity screen = Screens.start(NavigationDrawerActivity.class);
        NavigationDrawerActivity.WebAppInterface page = Screens.page(screen);
        WebView webView = webView(screen);
        DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        screen.findViewById(R.id.btn_refresh).performClick();
        // Refresh reloads the current page exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        visit(screen, CONVERSATION);
        screen.findViewById(R.id.btn_message_home).performClick();
        assertEquals(screen.getString(R.string.message_homes), webView.getUrl());
        visit(screen, CONVERSATION);

        bookmark(screen, "15");
        page.loadBookmark(ME, true);
        RecyclerView.Adapter list = ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter();
        assertEquals(1, list.getItemCount());
        // Starting a logout page empties the loaded bookmark list.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://m.facebook.com/logout.php?h=1", null);
        assertEquals(0, list.getItemCount());
        drawer.openDrawer(GravityCompat.START, false);
        // Opening the start drawer asks the page, by script, to load the bookmarks for its user
        // id.
        assertTrue(Screens.lastLoaded(screen).contains("Android.loadBookmark(userId"));

        View menu = screen.findViewById(R.id.fab_group);
        screen.findViewById(R.id.fhfab).performClick();
        settle(drawer);
        // Back first closes the button menu, leaving both drawers open.
        screen.onBackPressed();
        assertFalse(menu.isClickable());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START) && drawer.isDrawerOpen(GravityCompat.END));
        // Later presses close the start drawer, then the end drawer, then step back in the web
        // history to messages home, and only after that finish the activity.
        screen.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        screen.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        screen.onBackPressed();
        assertEquals(screen.getString(R.string.message_homes), webView.getUrl());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void drawerAdLoadsEveryThirdOpeningAndInterstitialShowsEverySecondCall() {
        NavigationDrawerActivity screen = Screens.start(NavigationDrawerActivity.class);
        DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        TextView ad = (TextView) screen.findViewById(R.id.ad_view);
        assertEquals("Ad", ad.getText().toString());
        StringBuilder loads = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            ((NativeExpressAdView) ad).destroy();
            drawer.openDrawer(GravityCompat.START, false);
            loads.append(ad.getText().length());
            drawer.closeDrawer(GravityCompat.START, false);
        }
        // Openings 1 and 4 load, so loading happens on every third opening, starting with the
        // first.
        assertEquals("2002", loads.toString());

        StringBuilder shows = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            screen.showInterstitial();
            shows.append(ShadowLog.getLogsForTag("InterstitialAd").size());
        }
        // The logged show count rises on the 2nd and 4th calls only.
        assertEquals("0112", shows.toString());
    }

    /** The web view gets to a page: load, then the client's page callbacks. */
    private static void visit(Activity screen, String url) {
        WebView webView = webView(screen);
        webView.loadUrl(url);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Replays the client callbacks in the order a real load makes them: started, history
        // update, finished.
        client.onPageStarted(webView, url, null);
        client.doUpdateVisitedHistory(webView, url, false);
        client.onPageFinished(webView, url);
        // Runs what the callbacks posted, such as showing the main button or loading scripts.
        ShadowLooper.idleMainLooper();
    }

    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.xwalkview);
    }

    /** Robolectric draws no frames: end a drawer's slide as its frames would. */
    private static void settle(DrawerLayout drawer) {
        // Advances the clock a full second so the drawer's slide is over, then computeScroll lands
        // it and the last idle runs the open or close listeners.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
    }

    private static void select(NavigationDrawerActivity screen, int item) {
        NavigationView nav = (NavigationView) screen.findViewById(R.id.nav_view);
        // Calls the activity's handler directly with the menu item, as a tap in the navigation
        // view would.
        screen.onNavigationItemSelected(nav.getMenu().findItem(item));
    }

    private static void assertView(Activity from, String page) {
        // Takes the next started intent, so each call checks the launch that follows it in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(page, intent.getDataString());
    }

    /** My bookmark of CONVERSATION's message at that timestamp, in the app's store. */
    private static void bookmark(Activity screen, String timestamp) {
        DBHandler db = new DBHandler(screen);
        db.setUserId(ME);
        // Saved under the conversation's decoded thread id and authored by ME, so status checks on
        // CONVERSATION can find it.
        db.bookmarkItem(screen, timestamp, "cid.c.100001:100002", "Ann", new String[]{"hi"}, "", new String[]{timestamp}, new String[]{ME});
    }

    private static String margins(Activity screen, int id) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) screen.findViewById(id).getLayoutParams();
        // Right and bottom margins joined into one string, so a change to either one makes the two
        // strings differ.
        return lp.rightMargin + "," + lp.bottomMargin;
    }

    /** The page's JSON answer to the post script: one message of mine at each timestamp. */
    private static String answer(long... timestamps) {
        StringBuilder actions = new StringBuilder();
        for (long ts : timestamps) {
            if (actions.length() > 0) actions.append(',');
            // Each message is authored by ME, has the body "m" + timestamp so tests can find it,
            // and carries no attachments.
            actions.append("{\"author\":\"fbid:" + ME + "\",\"body\":\"m" + ts + "\",\"timestamp\":" + ts + ",\"attachments\":[]}");
        }
        return "{\"payload\":{\"actions\":[" + actions + "]}}";
    }

    /** As in a real WebView, a page joins the history and a javascript: URL runs in the page it is on. */
    @Implements(WebView.class)
    public static class ScriptsRunInPage extends ShadowWebView {
        /**
         * The script of the last call, or null once an ordinary page is loaded.
         */
        private String script;
        /**
         * Every script loaded so far, joined end to end, for contains() checks.
         */
        String scripts = "";

        @Override
        @Implementation
        protected void loadUrl(String url) {
            // Scripts are recorded but do not navigate, so the current page and its history stay
            // as they were.
            script = url.startsWith("javascript:") ? url : null;
            if (script != null) scripts += url;
            else {
                super.loadUrl(url);
                // Pushed by hand so that back in the activity finds earlier pages.
                pushEntryToHistory(url);
            }
        }

        @Override
        public String getLastLoadedUrl() {
            // Reports the last script while one is pending, so Screens.lastLoaded sees what was
            // run in the page.
            return script != null ? script : super.getLastLoadedUrl();
        }
    }
}
