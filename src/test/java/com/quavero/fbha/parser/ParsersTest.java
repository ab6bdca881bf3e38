/*
 * Tests of the parsers that turn raw response bodies into chat Message lists: the thread V3,
 * by-datetime, V5, search-context and snippet parsers. Responses are written with single quotes
 * and turned into JSON by q; thread wraps nodes in the o0.data.message_thread.messages.nodes path,
 * and node builds one node from a sender, a time and extra fields. "42" is passed as the own user
 * id, and messages it authored come out as right messages.
 */
package com.quavero.fbha.parser;

import com.github.norlafen.chatmessageview.models.Attachment;
import com.github.norlafen.chatmessageview.models.Message;
import com.quavero.fbha.object.SnippetMessage;
import com.quavero.fbha.task.SearchContextTask;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    /**
     * T/60000 is exactly 25,000,000, so T+1000 and T+2000 share T's minute and T+60000 starts the
     * next one.
     */
    private static final long T = 1500000000000L; // a whole minute in every zone

    private static String q(String s) {
        return s.replace('\'', '"');
    }

    private static String thread(String nodes) {
        return q("{'o0':{'data':{'message_thread':{'messages':{'nodes':[" + nodes + "]}}}}}");
    }

    /**
     * more must start with a comma when it isn't empty, since it is appended after the timestamp
     * field.
     */
    private static String node(String sender, long time, String more) {
        return "{'message_sender':{'id':'" + sender + "'},'snippet':'snip','message_id':'m" + time
                + "','timestamp_precise':'" + time + "'" + more + "}";
    }

    private static List<String> urls(Message m) {
        List<String> urls = new ArrayList<>();
        for (Attachment a : m.getAttachments()) urls.add(a.getUrl());
        return urls;
    }

    @Test
    public void v3HidesRepeatedTimeAndEarlierIconOfSameAuthor() throws Exception {
        // Messages 0 and 1 come from sender 5, messages 2 and 3 from 42. Message 0's first
        // attachment has both previews, and its second has only the small one.
        String nodes = node("5", T, ",'blob_attachments':[{'large_preview':{'uri':'L'},'preview':{'uri':'x'}},{'preview':{'uri':'P'}}]")
                + "," + node("5", T + 1000, ",'sticker':{'url':'S'}")
                + "," + node("42", T + 2000, "") + "," + node("42", T + 60000, "");
        // Only the first line is read, so the trailing non-JSON line is ignored.
        List<Message> m = new PynoParseMessageV3("42", "c", false).buildGotMessages(thread(nodes) + "\r\nnot json");

        // Message 0 shows its time but hides its icon, because the next message has the same
        // author. Message 1, one second later, hides its time and shows the icon, because the
        // author changes after it.
        assertFalse(m.get(0).isHideTime());
        assertFalse(m.get(0).isIconVisible());
        // large_preview wins over preview, giving L rather than x, and the second attachment falls
        // back to P.
        assertEquals(Arrays.asList("L", "P"), urls(m.get(0)));
        assertTrue(m.get(1).isHideTime());
        assertTrue(m.get(1).isIconVisible());
        assertEquals("", m.get(1).getMessageText());
        assertEquals(Arrays.asList("S"), urls(m.get(1)));
        // The time hides within the same minute even when the author changes; at T+60000 it shows
        // again.
        assertTrue(m.get(2).isHideTime());
        assertTrue(m.get(2).isRightMessage());
        assertFalse(m.get(3).isHideTime());
    }

    @Test
    public void v3EmptyGivesNullAndGapsThrow() throws Exception {
        PynoParseMessageV3 p = new PynoParseMessageV3("42", "c", false);
        // Empty input gives null, while a missing message_thread or a node without message_sender
        // throws.
        assertNull(p.buildGotMessages(""));
        assertThrows(JSONException.class, () -> p.buildGotMessages(q("{'o0':{'data':{}}}")));
        assertThrows(JSONException.class, () -> p.buildGotMessages(thread("{'snippet':'s','timestamp_precise':'1'}")));
    }

    @Test
    public void byDatetimeReadsActionsAfterPrefix() throws Exception {
        // The "for (;;);" prefix is cut before parsing. The first action has a body and three
        // attachments; the second has only log_message_body.
        String resp = "for (;;);" + q("{'payload':{'actions':[{'author':'fbid:42','message_id':'a','timestamp':'" + T
                + "','body':'hi','log_message_body':'x','attachments':[{'attach_type':'photo','preview_url':'P'},"
                + "{'attach_type':'sticker','url':'S'},{'attach_type':'file','url':'F'}]},"
                + "{'author':'fbid:7','message_id':'b','timestamp':'" + T + "','log_message_body':'called'}]}}");
        List<Message> m = new QueryMessageByDatetimeParser("42", "c", false).buildGotMessages(resp);

        // "fbid:42" loses its prefix, and body wins over log_message_body.
        assertEquals("42", m.get(0).getUser().getAuthor());
        assertTrue(m.get(0).isRightMessage());
        assertEquals("hi", m.get(0).getMessageText());
        // A photo gives its preview_url, a sticker gives its url, and the file attachment is left
        // out.
        assertEquals(Arrays.asList("P", "S"), urls(m.get(0)));
        assertEquals("called", m.get(1).getMessageText());
    }

    @Test
    public void byDatetimeEndOfHistoryIsEmptyNullPayloadIsNullNoAuthorThrows() throws Exception {
        QueryMessageByDatetimeParser p = new QueryMessageByDatetimeParser("42", "c", false);
        // end_of_history gives an empty list, a null payload gives null, and an action without
        // author throws.
        assertTrue(p.buildGotMessages(q("{'payload':{'end_of_history':true}}")).isEmpty());
        assertNull(p.buildGotMessages(q("{'payload':null}")));
        assertThrows(JSONException.class,
                () -> p.buildGotMessages(q("{'payload':{'actions':[{'message_id':'a','timestamp':'1'}]}}")));
    }

    @Test
    public void v5NeedsTwoLinesAndGivesOneMessagePerAttachment() throws Exception {
        String nodes = node("7", T, ",'message':{'text':'hi'},'blob_attachments':["
                + "{'__typename':'MessageImage','large_preview':{'uri':'A'}},"
                + "{'__typename':'MessageImage','large_preview':{'uri':'B'}},"
                + "{'__typename':'MessageImage','large_preview':{'uri':'C'}}]")
                + "," + node("7", T, ",'__typename':'VideoCallMessage'");
        QueryMessageByDatetimeParserV5 p = new QueryMessageByDatetimeParserV5("42", "c", false);
        // With a single line the result is null; V5 needs a second line, here "\n{}".
        assertNull(p.buildGotMessages(thread(nodes)));

        List<Message> m = p.buildGotMessages(thread(nodes) + "\n{}");
        // Each of the three images becomes its own message, repeating the text "hi" with one url.
        // The video call message has no text, so it shows its snippet.
        assertEquals(4, m.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("hi", m.get(i).getMessageText());
            assertEquals(Arrays.asList("ABC".substring(i, i + 1)), urls(m.get(i)));
        }
        assertEquals("snip", m.get(3).getMessageText());
    }

    @Test
    public void v5DownReadsTheSearchContextAnswer() throws Exception {
        // The task is switched to asking for newer messages before initParams, and the parser then
        // reads the search-context shape payload.mercury_payload.actions.
        SearchContextTask task = new SearchContextTask("123456", false, "mid.1234567", null, "42");
        task.loadNewer(null, "mid.1");
        QueryMessageByDatetimeParserV5 p = new QueryMessageByDatetimeParserV5("42", "c", false);
        p.initParams(task);

        List<Message> m = p.buildGotMessages("for (;;);" + q("{'payload':{'mercury_payload':{'actions':[{'author':"
                + "'fbid:42','message_id':'d','timestamp_precise':'1','message':{'text':'down'}}]}}}"));
        assertEquals("down", m.get(0).getMessageText());
    }

    @Test
    public void searchContextWithoutGraphqlPayloadIsEmpty() throws Exception {
        // A missing or null graphql_payload yields an empty list, not null.
        ParseMessageSearchContextV180125 p = new ParseMessageSearchContextV180125("mid", "c", false, "42");
        assertTrue(p.buildGotMessages(q("{'payload':{}}")).isEmpty());
        assertTrue(p.buildGotMessages(q("{'payload':{'graphql_payload':null}}")).isEmpty());

        Message m = p.buildGotMessages(q("{'payload':{'graphql_payload':[" + node("42", T, ",'message':{'text':'t'}") + "]}}")).get(0);
        // The timestamp comes from timestamp_precise and is kept as text.
        assertEquals(String.valueOf(T), m.getTimestamp());
        assertEquals("t", m.getMessageText());
    }

    @Test
    public void snippetsAreFoundByQueryAndConversation() throws Exception {
        // The third argument true marks a thread, and a null body gives null.
        ParseMessageSearchSnippet p = new ParseMessageSearchSnippet("hi there", "123", true);
        assertNull(p.buildGotMessages(null));
        String resp = q("{'payload':{'search_snippets':{'hi there':{'123':{'snippets':[{'author':'fbid:42',"
                + "'body':'b','message_id':'m','timestamp':'" + T + "'}]}}}}}");

        SnippetMessage s = (SnippetMessage) p.buildGotMessages("for (;;);" + resp).get(0);
        assertEquals("123", s.getConversationId());
        assertTrue(s.isThread());
        assertEquals("m", s.getMessageId());
        // Snippets are looked up under the query text and then the conversation id, so a parser
        // for "hi" finds no entry and throws.
        assertThrows(JSONException.class, () -> new ParseMessageSearchSnippet("hi", "123", true).buildGotMessages(resp));
    }
}
