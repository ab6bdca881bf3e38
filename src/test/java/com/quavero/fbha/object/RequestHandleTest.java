/*
 * Robolectric tests of RequestHandle run in a ChromiumActivity whose user id is "100001". They
 * cover picking the other person's id out of a read url, a group-thread request that first loads
 * the conversation page and builds its script only once a body yields an fb_dtsg token and a valid
 * doc id, and a reply for an unknown task. sFBDtsg is static, so it is cleared after each test to
 * keep a captured token from reaching the next one.
 */
package com.quavero.fbha.object;

import android.app.Dialog;

import com.quavero.fbha.R;
import com.quavero.fbha.Screens;
import com.quavero.fbha.activity.ChromiumActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RequestHandleTest {
    private static final String READ = "https://m.facebook.com/messages/read/?tid=";
    private ChromiumActivity host;
    private RequestHandle handle;

    @Before
    public void start() {
        host = Robolectric.buildActivity(ChromiumActivity.class).setup().get();
        DBHandler user = new DBHandler(host);
        user.setUserId("100001");
        handle = new RequestHandle(host, user);
    }

    @After
    public void forgetToken() {
        RequestHandle.sFBDtsg = null;
    }

    /**
     * Single quotes become double so JSON can be written inline; for example {'o0':1} is sent as
     * queries=%7B%22o0%22%3A1%7D.
     */
    private static String body(String token, String queries) throws Exception {
        return "fb_dtsg=" + token + "&queries=" + URLEncoder.encode(queries.replace('\'', '"'), "UTF-8");
    }

    @Test
    public void conversationIdIsTheOtherPersons() {
        // A lone id is returned as it is. With two ids joined by an encoded colon, the one that
        // isn't the user's is returned, whichever side it is on.
        assertEquals("300003", handle.getConversationIDIfExist(READ + "cid.c.300003"));
        assertEquals("200002", handle.getConversationIDIfExist(READ + "cid.c.100001%3A200002"));
        assertEquals("200002", handle.getConversationIDIfExist(READ + "cid.c.200002%3A100001"));
    }

    @Test
    public void groupThreadTaskWaitsForTokenAndValidDocId() throws Exception {
        handle.queryByTimeStamp("1500000000", READ + "cid.g.400004");
        String conversation = "https://www.facebook.com/messages/t/400004";
        assertEquals(conversation, Screens.lastLoaded(host));

        // Refused in turn: an empty token, key o1 instead of o0, no query_params, empty
        // query_params, a six-digit doc id, and no queries at all.
        String[] refused = {
                body("", "{'o0':{'doc_id':'1234567','query_params':{'id':'1'}}}"),
                body("TK", "{'o1':{'doc_id':'1234567','query_params':{'id':'1'}}}"),
                body("TK", "{'o0':{'doc_id':'1234567'}}"),
                body("TK", "{'o0':{'doc_id':'1234567','query_params':{}}}"),
                body("TK", "{'o0':{'doc_id':'123456','query_params':{'id':'1'}}}"),
                "fb_dtsg=TK"};
        for (String refusedBody : refused) {
            handle.extractFBDtsg(refusedBody);
            // Runs posted main-thread work, so a task started by mistake would have replaced the
            // loaded page before the check.
            ShadowLooper.idleMainLooper();
            assertEquals(refusedBody, conversation, Screens.lastLoaded(host));
        }

        // The accepted body makes the script carry the task id in single quotes, the token as JSON
        // and the doc id.
        handle.extractFBDtsg(body("TK", "{'o0':{'doc_id':'1234567','query_params':{'id':'1'}}}"));
        ShadowLooper.idleMainLooper();
        String script = Screens.lastLoaded(host);
        assertTrue(script.contains("'QUERY_BY_DATETIME_____400004_____true_____1500000000'"));
        assertTrue(script.contains("\"fb_dtsg\":\"TK\""));
        assertTrue(script.contains("1234567"));
    }

    @Test
    public void replyForUnknownTaskOnlyHidesTheWaitingDialog() {
        handle.queryByTimeStamp("1500000000", READ + "cid.c.100001%3A200002");
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());

        // When the task id matches nothing, the waiting dialog must close and no message fragment
        // may appear.
        handle.messageRespondCallback("{\"payload\":null}", "unknown");
        ShadowLooper.idleMainLooper();
        assertFalse(waiting.isShowing());
        assertNull(host.getFragmentManager().findFragmentById(R.id.message_content_view));
    }
}
