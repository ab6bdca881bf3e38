/*
 * Tests of the message tasks' ids, validation and the requests they send. Host implements
 * ExecuteMessageTaskListener, handing out a token and keeping the last script given to doExecute.
 * The static PynoTaskIml.sSendingPostJs template is swapped for "zzzzz|xxxxx|yyyyy" before each
 * test and put back after it. A sent script therefore splits on '|' into url, body and task id,
 * which sent() parses and records.
 */
package com.quavero.fbha.task;

import com.github.norlafen.chatmessageview.models.Message;
import com.quavero.fbha.enums.PynoTaskStatus;
import com.quavero.fbha.inf.ExecuteMessageTaskListener;
import com.quavero.fbha.inf.ParseMessage;
import com.quavero.fbha.parser.PynoParseMessageV3;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import static com.quavero.fbha.enums.PynoTaskStatus.READY;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    private static final String CID = "123456";

    /** The host: hands out the token, keeps the script it is asked to run. */
    static class Host implements ExecuteMessageTaskListener {
        /**
         * An empty token stops execution, as executeNeedsAReadyValidTaskAndAToken checks.
         */
        String token = "TOK", script;
        public void doExecute(String js) { script = js; }
        public void loadUrl(String url, boolean resource) { }
        public void displayMessages(List<Message> list, ParseMessage parser) { }
        public String getFBDtsg() { return token; }
    }

    private final Host host = new Host();
    private String template, url, taskId;

    @Before
    public void setTemplate() {
        template = PynoTaskIml.sSendingPostJs;
        // The template is static, so it must be restored afterwards, or later tests would send
        // this bare template.
        PynoTaskIml.sSendingPostJs = "zzzzz|xxxxx|yyyyy";
    }

    @After
    public void restoreTemplate() {
        PynoTaskIml.sSendingPostJs = template;
    }

    /** The body of the last script run; its url and task id go to fields. */
    private JSONObject sent() throws JSONException {
        String s = host.script;
        // Cleared so that each check reads a new script, and a task that sends nothing leaves
        // null.
        host.script = null;
        // Takes the text between the first '{' and the last '}' and splits it on '|': part 0 is
        // the url, part 1 the body JSON and part 2 the task id.
        String[] parts = s.substring(s.indexOf('{') + 1, s.lastIndexOf('}')).split("\\|");
        url = parts[0];
        taskId = parts[2];
        return new JSONObject(parts[1]);
    }

    private JSONObject sentQuery() throws JSONException {
        // queries is itself a JSON string inside the body, and o0 is the one query in it.
        return new JSONObject(sent().getString("queries")).getJSONObject("o0");
    }

    private int sentLimit() throws JSONException {
        return sentQuery().getJSONObject("query_params").getInt("message_limit");
    }

    @Test
    public void validationAndTaskIds() {
        // Ids read TYPE_____conversation_____flag_____value. A task whose input fails its check
        // has a null id: a five-digit conversation or timestamp for V180125, "mid." with six
        // digits for search context, and a one-letter query for snippets.
        assertEquals("QUERY_BY_DATETIME_____123456_____true_____150000",
                new QueryMessageByDatetimeTask(CID, true, "150000", host, "me").getTaskId());
        assertNull(new QueryMessageByDatetimeTaskV180125("12345", true, "150000", host, "me").getTaskId());
        assertNull(new QueryMessageByDatetimeTaskV180125(CID, true, "15000", host, "me").getTaskId());
        assertEquals("SEARCH_CONTEXT_____123456_____false_____mid.1234567",
                new SearchContextTask(CID, false, "mid.1234567", host, "me").getTaskId());
        assertNull(new SearchContextTask(CID, false, "mid.123456", host, "me").getTaskId());
        assertEquals("SEARCH_____123456_____true_____ab", new SearchSnippetTask(CID, true, "ab", host).getTaskId());
        assertNull(new SearchSnippetTask(CID, true, "a", host).getTaskId());

        // A load task stays queued with no id until setDocId, and its id has no separator after
        // LOAD_BY_DATETIME.
        LoadMessageTask load = new LoadMessageTask(CID, "150000", host, null, new PynoParseMessageV3("me", CID, false));
        assertTrue(load.isQueued());
        assertNull(load.getTaskId());
        load.setDocId("1234567");
        assertTrue(load.isReady());
        assertEquals("LOAD_BY_DATETIME123456_____1234567_____150000", load.getTaskId());
    }

    @Test
    public void v5AsksCumulativeLimitsUpAndSearchContextDown() throws Exception {
        QueryMessageByDatetimeTaskV5 task = new QueryMessageByDatetimeTaskV5(CID, false, "1500000000", host, "me");
        // The doc id has to be given as a parameter, and the status set to READY, before execute
        // sends anything.
        task.updateParam("doc_id", "DOC");
        task.setStatus(READY);
        task.execute();
        assertEquals("DOC", sentQuery().getString("doc_id"));
        assertEquals(task.getTaskId(), taskId);
        task.loadOlder(null);
        // Older pages ask for more each time, 30 and then 45 after the down request, so the
        // downward query leaves the upward limit alone.
        assertEquals(30, sentLimit());

        // Going down switches to search_context.php with the message to start from,
        // other_user_fbid because the flag is false, and limit 10. The next older page goes back
        // to graphqlbatch.
        task.loadNewer(null, "mid.9");
        JSONObject down = sent();
        assertTrue(url.contains("/ajax/mercury/search_context.php"));
        assertEquals("mid.9", down.getString("message_id"));
        assertEquals(CID, down.getString("other_user_fbid"));
        assertEquals(10, down.getInt("limit"));
        assertEquals("down", down.getString("direction"));
        task.loadOlder(null);
        assertEquals(45, sentLimit());
        assertTrue(url.endsWith("/api/graphqlbatch/"));
    }

    @Test
    public void searchContextWidensByTenAPageAndAsksAFailedPageAgain() throws Exception {
        // Flag true sends thread_fbid, and the first request asks for 6 around the message with no
        // direction.
        SearchContextTask task = new SearchContextTask(CID, true, "mid.1234567", host, "me");
        task.setStatus(READY);
        task.execute();
        JSONObject body = sent();
        assertEquals(6, body.getInt("limit"));
        assertEquals("mid.1234567", body.getString("message_id"));
        assertEquals(CID, body.getString("thread_fbid"));
        assertFalse(body.has("direction"));
        task.loadOlder(null);
        assertEquals("up", sent().getString("direction"));
        // After a failed page the next older request asks for 16; only after DONE does it widen by
        // ten to 26.
        task.setStatus(PynoTaskStatus.ERROR);
        task.finishExecute();
        task.loadOlder(null);
        assertEquals(16, sent().getInt("limit"));
        task.setStatus(PynoTaskStatus.DONE);
        task.finishExecute();
        task.loadOlder(null);
        assertEquals(26, sent().getInt("limit"));

        task.loadNewer(null, "mid.9");
        assertEquals("down", sent().getString("direction"));
        // The downward side keeps its own count, and its retry after an error asks for 16 again.
        task.setStatus(PynoTaskStatus.ERROR);
        task.finishExecute();
        task.loadNewer(null, "mid.9");
        assertEquals(16, sent().getInt("limit"));
    }

    @Test
    public void snippetsPageByOffset() throws Exception {
        SearchSnippetTask task = new SearchSnippetTask(CID, false, "hello", host);
        task.setStatus(READY);
        task.execute();
        JSONObject body = sent();
        // Each older page moves snippetOffset on by the limit of 10, from 0 to 10 to 20.
        assertEquals(0, body.getInt("snippetOffset"));
        assertEquals(10, body.getInt("snippetLimit"));
        assertEquals(CID, body.getString("other_user_fbid"));
        assertEquals("hello", body.getString("query"));
        task.loadOlder(null);
        assertEquals(10, sent().getInt("snippetOffset"));
        task.loadOlder(null);
        assertEquals(20, sent().getInt("snippetOffset"));
    }

    @Test
    public void executeNeedsAReadyValidTaskAndAToken() {
        SearchSnippetTask task = new SearchSnippetTask(CID, false, "hello", host);
        // A task that isn't READY stays queued, and an invalid task ends up queued even when set
        // to READY.
        task.execute();
        assertTrue(task.isQueued());
        SearchSnippetTask invalid = new SearchSnippetTask(CID, false, "h", host);
        invalid.setStatus(READY);
        invalid.execute();
        assertTrue(invalid.isQueued());

        // host.script is never cleared in this test, so the final null also shows that the two
        // earlier execute calls sent nothing; with an empty token even a READY valid task sends no
        // script.
        host.token = "";
        task.setStatus(READY);
        task.execute();
        assertNull(host.script);
    }
}
