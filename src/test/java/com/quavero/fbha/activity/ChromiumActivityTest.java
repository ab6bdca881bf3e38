/*
 * Robolectric tests of ChromiumActivity, reached from NavigationDrawerActivity by accepting its
 * suggestion dialog. The tests act as the page by calling the web view's "Android" interface.
 * loadBookmark hands the user id, and extractFBDtsg hands the page's own POST body, which releases
 * a waiting task. messageRespondCallback feeds answers back under the task id read from the last
 * loaded script. Answers show as fragments in message_content_view, whose edge rows load older and
 * newer messages. Other tests cover drawer items, link handling, back navigation, the ads offer
 * and error paths.
 */
package com.quavero.fbha.activity;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.norlafen.chatmessageview.models.Message;
import com.quavero.fbha.NavigationDrawerActivity;
import com.quavero.fbha.R;
import com.quavero.fbha.Screens;
import com.quavero.fbha.fragment.MessageViewFragment;
import com.quavero.fbha.fragment.SearchContextFragment;
import com.quavero.fbha.fragment.SearchSnippetFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChromiumActivityTest {
    /**
     * ME is the user id the page hands over, OTHER is the conversation partner, and MID is the
     * message id the search snippet and its context use.
     */
    private static final String ME = "100001234", OTHER = "200002345", MID = "mid.$cccccccccccc";
    /**
     * %3A is the URL-encoded colon between the two ids. The tests expect pages and task ids for
     * OTHER.
     */
    private static final String CONV = "https://m.facebook.com/messages/read/?tid=cid.c." + ME + "%3A" + OTHER;

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** From the launcher to this screen through the mobile-web screen's suggestion. */
    private static ChromiumActivity open() {
        NavigationDrawerActivity web = Screens.start(NavigationDrawerActivity.class);
        // Accepting the suggestion finishes the mobile-web screen and starts this one.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(web.isFinishing());
        return Screens.follow(web, ChromiumActivity.class);
    }

    /** Opens the screen, lets the page hand the user id and navigates it to a conversation. */
    private static ChromiumActivity atConversation() {
        ChromiumActivity a = open();
        // Without this user id, search only shows the try-again toast, as the last test checks.
        page(a).loadBookmark(ME, false);
        ((WebView) a.findViewById(R.id.xwalkview)).loadUrl(CONV);
        return a;
    }

    private static ChromiumActivity.WebAppInterface page(ChromiumActivity a) {
        return Screens.page(a);
    }

    /** The page's own POST, which carries fb_dtsg and a doc_id; returns the id of the task it released. */
    private static String release(ChromiumActivity a) throws Exception {
        // The doc_id must be one the screen accepts: the last test shows that "123456" leaves the
        // task waiting.
        post(a, "1234567890");
        return taskId(a);
    }

    private static void post(ChromiumActivity a, String docId) throws Exception {
        String queries = "{\"o0\":{\"doc_id\":\"" + docId + "\",\"query_params\":{\"id\":\"" + OTHER + "\"}}}";
        // The body is form-encoded like the page's own, with the queries JSON URL-encoded.
        page(a).extractFBDtsg("fb_dtsg=TOKEN&queries=" + URLEncoder.encode(queries, "UTF-8"));
    }

    /** The search action's input dialog, answered with "hello". */
    private static void search(ChromiumActivity a) {
        shadowOf(a).clickMenuItem(R.id.action_search_conversation);
        MaterialDialog input = dialog();
        input.getInputEditText().setText("hello");
        input.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static String taskId(ChromiumActivity a) {
        // Captures the second argument of the callback call in the loaded script, which is the
        // task id. The assertion message is the script itself, so a failure shows what was loaded.
        Matcher m = Pattern.compile("messageRespondCallback\\(xhr\\.responseText, '([^']+)'\\)").matcher(Screens.lastLoaded(a));
        assertTrue(Screens.lastLoaded(a), m.find());
        return m.group(1);
    }

    /**
     * Builds one message node in the shape the answers carry: sender id, text, message id and a
     * millisecond timestamp.
     */
    private static String node(String sender, String text, String id, long ts) {
        return "{\"message_sender\":{\"id\":\"" + sender + "\"},\"message\":{\"text\":\"" + text
                + "\"},\"message_id\":\"" + id + "\",\"timestamp_precise\":\"" + ts + "\"}";
    }

    private static String context(String nodes) {
        // Wraps nodes as a search-context answer, after the "for (;;);" prefix the answers in
        // these tests carry.
        return "for (;;);{\"payload\":{\"graphql_payload\":[" + nodes + "]}}";
    }

    private static Fragment shown(ChromiumActivity a) {
        // Returns null when nothing is shown there, as the error test checks.
        return a.getFragmentManager().findFragmentById(R.id.message_content_view);
    }

    private static ListView rows(ChromiumActivity a, int id) {
        return (ListView) shown(a).getView().findViewById(id);
    }

    private static String text(ListView rows, int position) {
        // Positions 0 and count − 1 are the rows that load older and newer messages, so messages
        // start at position 1.
        return ((Message) rows.getAdapter().getItem(position)).getMessageText();
    }

    @Test
    public void suggestionSwitchOpensThisScreenAndDontAskAgainKeepsItAway() {
        ChromiumActivity a = open();
        assertFalse(a.isFinishing());
        // On opening, the screen loads the message home page.
        assertEquals(a.getString(R.string.message_homes), Screens.lastLoaded(a));

        NavigationDrawerActivity web = Screens.start(NavigationDrawerActivity.class);
        MaterialDialog suggestion = dialog();
        assertTrue(suggestion.isShowing());
        suggestion.setPromptCheckBoxChecked(true);
        // With "don't ask again" checked, declining starts nothing.
        suggestion.getActionButton(DialogAction.NEGATIVE).performClick();
        assertNull(shadowOf(web).getNextStartedActivity());

        int shown = ShadowDialog.getShownDialogs().size();
        Screens.start(NavigationDrawerActivity.class);
        // The next start of the mobile-web screen shows no new dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** Opens the drawer and taps its item that reads {@code title}. */
    private static void tap(ChromiumActivity a, int title) {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        ArrayList<View> found = new ArrayList<>();
        // The text view matches, and the test clicks its parent, the item row.
        a.findViewById(R.id.nav_view).findViewsWithText(found, a.getString(title), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        ((View) found.get(0).getParent()).performClick();
    }

    @Test
    public void drawerItemsOpenMobileWebInfoShareAndExit() {
        ChromiumActivity a = open();
        tap(a, R.string.nav_mobile_web);
        assertTrue(a.isFinishing());
        Screens.follow(a, NavigationDrawerActivity.class);

        // The first screen finished, so a fresh one is built from the same intent for the
        // remaining items.
        a = Robolectric.buildActivity(ChromiumActivity.class, a.getIntent()).setup().get();
        tap(a, R.string.info);
        Screens.follow(a, InfoActivity.class);
        tap(a, R.string.share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(a.isFinishing());
        tap(a, R.string.exit);
        assertTrue(a.isFinishing());
    }

    @Test
    public void outsideLinkOpensInBrowserAndFacebookPagesStay() {
        ChromiumActivity a = open();
        WebView web = (WebView) a.findViewById(R.id.xwalkview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, CONV));
        // Facebook pages stay in the web view; any other link is handed to an outside view intent
        // with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://example.com/"));
        assertEquals("http://example.com/", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void goToDateLoadsMessagesThenOlderAndNewer() throws Exception {
        ChromiumActivity a = atConversation();
        shadowOf(a).clickMenuItem(R.id.action_go_to_date);
        ShadowLooper.idleMainLooper();
        View picker = a.getFragmentManager().findFragmentByTag("fragment_date_picker_name").getView();
        ((DatePicker) picker.findViewById(com.codetroopers.betterpickers.R.id.betterpickers_date_picker)).updateDate(2017, 6, 14);
        picker.findViewById(com.codetroopers.betterpickers.R.id.betterpickers_done_button).performClick();
        ShadowLooper.idleMainLooper();

        // Picking a date first loads the conversation page for OTHER with a desktop user agent.
        // The query script comes only after release.
        assertEquals(a.getString(R.string.message_conversation, OTHER), Screens.lastLoaded(a));
        assertTrue(((WebView) a.findViewById(R.id.xwalkview)).getSettings().getUserAgentString().contains("Windows"));

        String taskId = release(a);
        Calendar c = Calendar.getInstance();
        c.clear();
        // 21:30 is the default time as in the pickers. Here "before" is in milliseconds, inside
        // escaped quotes because the inner query is a JSON string.
        c.set(2017, 6, 14, 21, 30);
        String script = Screens.lastLoaded(a);
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script, script.contains("'https://www.facebook.com/api/graphqlbatch/'"));
        assertTrue(script.contains("\"fb_dtsg\":\"TOKEN\""));
        assertTrue(script.contains("1234567890"));
        assertTrue(script.contains("before\\\":\\\"" + c.getTimeInMillis() + "\\\""));
        assertTrue(taskId.contains(OTHER));

        // The answer has two lines: the message nodes, then a results count.
        String lines = "{\"o0\":{\"data\":{\"message_thread\":{\"messages\":{\"nodes\":[%s]}}}}}\n{\"successful_results\":1}";
        page(a).messageRespondCallback(String.format(lines,
                node(OTHER, "hi", "mid.$aaaaaaaaaaaa", 1500000000000L) + ","
                        + node(ME, "hello", "mid.$bbbbbbbbbbbb", 1500000001000L)), taskId);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, a.findViewById(R.id.message_content_view).getVisibility());
        assertTrue(shown(a) instanceof MessageViewFragment);
        ListView rows = rows(a, R.id.message_view);
        // Two messages plus the two edge rows.
        assertEquals(4, rows.getCount());
        assertEquals("hi", text(rows, 1));
        assertEquals("hello", text(rows, 2));

        rows.performItemClick(null, 0, 0);
        // Tapping the top row asks for 30 older messages under the same task id.
        assertTrue(Screens.lastLoaded(a).contains("message_limit\\\":30"));
        assertEquals(taskId, taskId(a));
        page(a).messageRespondCallback(String.format(lines, node(OTHER, "older", "mid.$999999999999", 1400000000000L)), taskId);
        ShadowLooper.idleMainLooper();
        // The older message goes above "hi", at position 1.
        assertEquals("older", text(rows, 1));

        rows.performItemClick(null, rows.getCount() - 1, 0);
        script = Screens.lastLoaded(a);
        assertTrue(script.contains("search_context.php"));
        // Tapping the bottom row asks search_context for messages after the newest shown, "bbbb".
        assertTrue(script.contains("\"direction\":\"down\""));
        assertTrue(script.contains("\"message_id\":\"mid.$bbbbbbbbbbbb\""));
        page(a).messageRespondCallback(context(node(OTHER, "newer", "mid.$dddddddddddd", 1600000000000L)), taskId);
        ShadowLooper.idleMainLooper();
        // Four messages plus the edge rows; "newer" follows "hello".
        assertEquals(6, rows.getCount());
        assertEquals("newer", text(rows, 4));
    }

    /** Searches "hello" and taps the one snippet in the answer: the context screen shows. */
    private static ChromiumActivity toContext() throws Exception {
        ChromiumActivity a = atConversation();
        search(a);
        // Search first loads the conversation page; the snippet script waits for release.
        assertEquals(a.getString(R.string.message_conversation, OTHER), Screens.lastLoaded(a));

        String taskId = release(a);
        assertTrue(Screens.lastLoaded(a).contains("search_snippets.php"));
        assertTrue(Screens.lastLoaded(a).contains("\"query\":\"hello\""));
        page(a).messageRespondCallback("for (;;);{\"payload\":{\"search_snippets\":{\"hello\":{\"" + OTHER
                + "\":{\"snippets\":[{\"author\":\"fbid:" + OTHER + "\",\"body\":\"hello there\",\"message_id\":\""
                + MID + "\",\"timestamp\":1500000000000}]}}}}}", taskId);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(a) instanceof SearchSnippetFragment);
        ListView snippets = rows(a, R.id.search_snippet_view);
        assertEquals("hello there", text(snippets, 1));

        // The row is built from the adapter rather than taken from the list's children.
        View row = snippets.getAdapter().getView(1, null, snippets);
        row.findViewById(R.id.message_text).performClick();
        String script = Screens.lastLoaded(a);
        assertTrue(script.contains("search_context.php"));
        assertTrue(script.contains("\"message_id\":\"" + MID + "\""));
        page(a).messageRespondCallback(context(node(OTHER, "hello there", MID, 1500000000000L) + ","
                + node(ME, "bye", "mid.$eeeeeeeeeeee", 1500000002000L)), taskId(a));
        ShadowLooper.idleMainLooper();
        assertTrue(shown(a) instanceof SearchContextFragment);
        return a;
    }

    @Test
    public void searchShowsSnippetsAndATappedOneItsContextWhichLoadsOlderAndNewer() throws Exception {
        ChromiumActivity a = toContext();
        ListView rows = rows(a, R.id.message_view);
        assertEquals("hello there", text(rows, 1));
        assertEquals("bye", text(rows, 2));

        rows.performItemClick(null, 0, 0);
        assertTrue(Screens.lastLoaded(a).contains("\"direction\":\"up\""));
        // In the context view the older step goes "up" with a limit of 16.
        assertTrue(Screens.lastLoaded(a).contains("\"limit\":16"));
        rows.performItemClick(null, rows.getCount() - 1, 0);
        assertTrue(Screens.lastLoaded(a).contains("\"direction\":\"down\""));
        // The newer step goes "down" and still carries MID.
        assertTrue(Screens.lastLoaded(a).contains("\"message_id\":\"" + MID + "\""));
    }

    @Test
    public void backStepsFromContextToSnippetsToPageToRatingPrompt() throws Exception {
        ChromiumActivity a = toContext();
        View content = a.findViewById(R.id.message_content_view);

        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(a) instanceof SearchSnippetFragment);
        // The first back press returns from the context to the snippets, and the content area
        // stays visible.
        assertEquals(View.VISIBLE, content.getVisibility());

        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The second hides the content area, leaving the web page.
        assertEquals(View.GONE, content.getVisibility());

        WebView webView = (WebView) a.findViewById(R.id.xwalkview);
        // Goes back through the web history, with 10 presses as a cap.
        for (int i = 0; i < 10 && webView.canGoBack(); i++) {
            a.onBackPressed();
        }
        assertFalse(webView.canGoBack());
        // With no history left, back shows the rating prompt, and declining it finishes the
        // screen.
        a.onBackPressed();
        MaterialDialog rating = dialog();
        assertTrue(rating.isShowing());
        assertEquals(a.getString(R.string.rate_title), rating.getTitleView().getText().toString());
        rating.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void noAdsOfferViewReachesBillingWhichAnswersUnpaid() {
        ChromiumActivity a = open();
        String title = a.getString(R.string.remove_ads);
        // The ads offer shows only on some starts, so the screen is rebuilt, up to 60 times, until
        // the latest dialog is the offer.
        for (int i = 0; i < 60 && !(dialog().isShowing() && title.equals(dialog().getTitleView().getText().toString())); i++) {
            Robolectric.buildActivity(ChromiumActivity.class, a.getIntent()).setup();
        }
        MaterialDialog offer = dialog();
        assertEquals(title, offer.getTitleView().getText().toString());
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        // Under Robolectric, billing reports the purchase as not done.
        assertEquals(a.getString(R.string.purchase_not_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchNeedsAUserATaskWaitsForAValidDocIdAndABadAnswerShowsAnError() throws Exception {
        ChromiumActivity a = open();
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(a).clickMenuItem(R.id.action_search_conversation);
        // Without a user id, the search action shows no dialog, only the toast.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(a.getString(R.string.try_again_with_refresh), ShadowToast.getTextOfLatestToast());

        page(a).loadBookmark(ME, false);
        search(a);
        // With a user id but no conversation page loaded, the search is refused and its dialog
        // closes.
        assertEquals(a.getString(R.string.conversation_undefined), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
        ((WebView) a.findViewById(R.id.xwalkview)).loadUrl(CONV);
        search(a);
        String queued = Screens.lastLoaded(a);
        post(a, "123456");
        // "123456" does not release the queued task: nothing new is loaded.
        assertEquals(queued, Screens.lastLoaded(a));

        // An answer without a payload shows the error toast and leaves no fragment, and the
        // content area stays hidden.
        page(a).messageRespondCallback("for (;;);{}", release(a));
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.error_respond_message), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
        assertNull(shown(a));
        assertEquals(View.GONE, a.findViewById(R.id.message_content_view).getVisibility());
    }
}
