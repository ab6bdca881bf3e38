/*
 * Robolectric tests of how QueryFragment subclasses merge new messages into mMessages, depending
 * on which load the task last made. Older messages go on top and newer ones at the end, with
 * empty, null and repeated ids dropped. A task that made neither load replaces the list. Snippets
 * are kept newest first.
 */
package com.quavero.fbha.fragment;

import com.github.norlafen.chatmessageview.models.Message;
import com.quavero.fbha.R;
import com.quavero.fbha.activity.ChromiumActivity;
import com.quavero.fbha.task.QueryMessageByDatetimeTaskV5;
import com.quavero.fbha.task.SearchSnippetTask;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class QueryFragmentTest {

    private static List<Message> messages(String... ids) {
        List<Message> list = new ArrayList<>();
        // Only the id is set, since the merge goes by id.
        for (String id : ids) list.add(new Message.Builder().setMessageId(id).build());
        return list;
    }

    private static List<String> ids(QueryFragment fragment) {
        List<String> ids = new ArrayList<>();
        for (Message m : fragment.mMessages) ids.add(m.getMessageId());
        return ids;
    }

    /** Shows the fragment over the native-messenger screen, as RequestHandle does. */
    private static <F extends QueryFragment> F shown(F fragment) {
        ChromiumActivity host = Robolectric.buildActivity(ChromiumActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its view exists before addMessages.
        host.getFragmentManager().beginTransaction().add(R.id.message_content_view, fragment).commitNow();
        return fragment;
    }

    @Test
    public void olderGoOnTopNewerAtTheEndWithoutRepeats() {
        MessageViewFragment fragment = shown(MessageViewFragment.newInstance(messages("c", "d")));
        QueryMessageByDatetimeTaskV5 task = new QueryMessageByDatetimeTaskV5("123456", false, "1500000000", null, "me");

        task.loadOlder(null);
        // After loadOlder, "a" and "b" go in front. The empty id and the repeated "c" are dropped.
        fragment.addMessages(messages("a", "b", "", "c"), task);
        assertEquals(Arrays.asList("a", "b", "c", "d"), ids(fragment));

        task.loadNewer(null, "d");
        // After loadNewer, the repeated "d", the null and the second "e" are dropped.
        fragment.addMessages(messages("d", "e", null, "e", "f"), task);
        assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f"), ids(fragment));

        QueryMessageByDatetimeTaskV5 center = new QueryMessageByDatetimeTaskV5("123456", false, "1500000000", null, "me");
        // This task made no older or newer load, so its messages replace the list.
        fragment.addMessages(messages("x", "y"), center);
        assertEquals(Arrays.asList("x", "y"), ids(fragment));
    }

    @Test
    public void snippetsAreKeptNewestFirst() {
        SearchSnippetFragment fragment = SearchSnippetFragment.newInstance(messages("a", "b", "c"));
        // newInstance reverses the given order.
        assertEquals(Arrays.asList("c", "b", "a"), ids(fragment));

        SearchSnippetTask task = new SearchSnippetTask("123456", false, "hi", null);
        task.loadOlder(null);
        // The older snippets d and e go in front, reversed, and the repeated "a" is dropped.
        shown(fragment).addMessages(messages("d", "e", "a"), task);
        assertEquals(Arrays.asList("e", "d", "c", "b", "a"), ids(fragment));
    }
}
