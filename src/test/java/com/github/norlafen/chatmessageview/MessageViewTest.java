/*
 * Robolectric tests that run messages through the two parsers, show them in a MessageViewFragment
 * over a ChromiumActivity, and read each row back as a short string. The test class is itself the
 * LoadingMoreListener and records every request in asked, so the kind and order of loads can be
 * checked. tap clicks a view and reads the intent the activity starts.
 */
package com.github.norlafen.chatmessageview;

import android.content.Intent;
import android.text.TextUtils;
import android.view.*;
import android.widget.TextView;

import com.github.norlafen.chatmessageview.models.Message;
import com.github.norlafen.chatmessageview.views.MessageView;
import com.github.norlafen.chatmessageview.views.itf.LoadingMoreListener;
import com.quavero.fbha.R;
import com.quavero.fbha.activity.ChromiumActivity;
import com.quavero.fbha.fragment.MessageViewFragment;
import com.quavero.fbha.parser.PynoParseMessageV3;
import com.quavero.fbha.parser.QueryMessageByDatetimeParserV5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageViewTest implements LoadingMoreListener {
    private static final String ME = "1001", OTHER = "2002";
    /**
     * 1500000000000 / 60000 = 25000000 exactly, so T opens a minute: +1000 and +2000 stay in that
     * minute, +60000 starts the next.
     */
    private static final long T = 1500000000000L; // a whole minute

    private ChromiumActivity host;
    private final List<String> asked = new ArrayList<>();

    public void doLoadMore(String timestamp, View v) { asked.add("older " + timestamp); }

    public void doLoadNewer(View v, String messageId) { asked.add("newer " + messageId); }

    /**
     * The id is used as message id, snippet and text, so each row's text is its id; more adds
     * extra fields inside the same object.
     */
    private static String node(String sender, String id, long ms, String more) {
        return "{\"message_sender\":{\"id\":\"" + sender + "\"},\"message_id\":\"" + id + "\",\"snippet\":\"" + id
                + "\",\"message\":{\"text\":\"" + id + "\"},\"timestamp_precise\":\"" + ms + "\"" + more + "}";
    }

    /**
     * Nests the nodes under o0, data, message_thread, messages, nodes, followed by a second line
     * holding an empty object.
     */
    private static String response(String... nodes) {
        return "{\"o0\":{\"data\":{\"message_thread\":{\"messages\":{\"nodes\":[" + TextUtils.join(",", nodes)
                + "]}}}}}\r\n{}";
    }

    /** Other's text, my photo and video, other's sticker. */
    private static List<Message> conversation() throws Exception {
        return new QueryMessageByDatetimeParserV5(ME, OTHER, false).buildGotMessages(response(
                node(OTHER, "m1", T, ""),
                node(ME, "m2", T + 60000, ",\"blob_attachments\":[{\"__typename\":\"MessageImage\",\"large_preview\":{\"uri\":\"http://p\"}},"
                        + "{\"__typename\":\"MessageVideo\",\"large_image\":{\"uri\":\"http://i\"},\"playable_url\":\"http://v\"}]"),
                node(OTHER, "m3", T + 120000, ",\"sticker\":{\"url\":\"http://s\"}")));
    }

    /** As RequestHandle shows them: in a MessageViewFragment over the native screen. */
    private MessageView shown(List<Message> messages) {
        // Each call builds a new activity and replaces host, so tap reads intents from the latest
        // screen.
        host = Robolectric.buildActivity(ChromiumActivity.class).setup().get();
        MessageViewFragment fragment = MessageViewFragment.newInstance(messages);
        host.getFragmentManager().beginTransaction().add(R.id.message_content_view, fragment).commitNow();
        return (MessageView) fragment.getView().findViewById(R.id.message_view);
    }

    private static View row(MessageView view, int position) {
        // A null convertView makes every call inflate a fresh row, so recycling never changes a
        // result.
        return view.getAdapter().getView(position, null, view);
    }

    private static boolean visible(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** "text side" (R right row, L left, l icon hidden), " A" per attachment (+V video, +S share), " t" time. */
    private static String describe(View row) {
        View icon = row.findViewById(R.id.message_user_icon);
        StringBuilder s = new StringBuilder(((TextView) row.findViewById(R.id.message_text)).getText())
                .append(icon == null ? " R" : icon.getVisibility() == View.VISIBLE ? " L" : " l");
        ViewGroup box = (ViewGroup) row.findViewById(R.id.message_attachments);
        for (int i = 0; i < box.getChildCount(); i++) {
            View a = box.getChildAt(i);
            s.append(" A").append(visible(a, R.id.video_icon) ? "V" : "").append(visible(a, R.id.share_icon) ? "S" : "");
        }
        return s.append(visible(row, R.id.message_time) ? " t" : "").toString();
    }

    private static List<String> rows(MessageView view) {
        List<String> rows = new ArrayList<>();
        // Skips position 0, the load-older header, and the last position, taken as the load-newer
        // footer.
        for (int i = 1; i < view.getCount() - 1; i++) rows.add(describe(row(view, i)));
        return rows;
    }

    @Test
    public void parsedShownInOrderMineRightRepeatedTimesHidden() throws Exception {
        MessageView view = shown(conversation());
        // m2's photo and video come out as two rows of one attachment each, both with the share
        // icon and only the video with the play icon; m3's sticker is an attachment with neither.
        assertEquals(Arrays.asList("m1 L t", "m2 R AS t", "m2 R AVS t", "m3 L A t"), rows(view));

        view = shown(new PynoParseMessageV3(ME, OTHER, false).buildGotMessages(response(node(OTHER, "a", T, ""),
                node(OTHER, "b", T + 1000, ""), node(ME, "c", T + 2000, ""), node(OTHER, "d", T + 60000, ""))));
        // Within a sender's run, the icon shows only on the run's last message (a hidden, b
        // shown); the time shows only on the first message of each minute (a and d).
        assertEquals(Arrays.asList("a l t", "b L", "c R", "d L t"), rows(view));
    }

    @Test
    public void firstRowLoadsOlderOnTopLastRowNewer() throws Exception {
        MessageView view = shown(conversation());
        view.setLoadMoreListener(this);
        TextView older = (TextView) row(view, 0);
        // Tapping the header starts loadMore, which asks with the oldest message's timestamp, here
        // T.
        view.performItemClick(older, 0, 0);
        assertTrue(view.isLoading());
        assertEquals(host.getString(R.string.chat_loading), older.getText().toString());

        // The two new messages take positions 1 and 2 after the header, pushing m1 to 3.
        List<Message> earlier = Arrays.asList(new Message(), new Message());
        view.prepend(earlier);
        assertFalse(view.isLoading());
        assertSame(earlier.get(1), view.getItemAtPosition(2));
        assertEquals("m1", ((Message) view.getItemAtPosition(3)).getMessageId());

        // The first tap hits the footer and asks for newer after m3; once the footer is removed
        // the last position is m3's row, so the second tap asks nothing.
        view.performItemClick(null, view.getCount() - 1, 0);
        view.setContainNewer(false);
        view.performItemClick(null, view.getCount() - 1, 0);
        assertEquals(Arrays.asList("older " + T, "newer m3"), asked);
    }

    /** Taps a view: what the screen starts, "action data type", or a chooser and what it sends. */
    private String tap(View row, int id) {
        row.findViewById(id).performClick();
        Intent i = shadowOf(host).getNextStartedActivity();
        // Direct intents report action, data and type; a chooser is unwrapped to its inner intent,
        // whose stream extra is reported.
        if (!Intent.ACTION_CHOOSER.equals(i.getAction())) return i.getAction() + " " + i.getData() + " " + i.getType();
        i = i.getParcelableExtra(Intent.EXTRA_INTENT);
        return "chooser " + i.getAction() + " " + i.getParcelableExtra(Intent.EXTRA_STREAM) + " " + i.getType();
    }

    @Test
    public void photoVideoOpenViewerShareIconChooser() throws Exception {
        MessageView view = shown(conversation());
        // Position 1 is m1, so 2 and 3 are m2's photo and video rows.
        View photo = row(view, 2), video = row(view, 3);
        assertEquals(Intent.ACTION_VIEW + " http://p image/*", tap(photo, R.id.message_picture));
        // The video icon opens the playable url, not the preview image.
        assertEquals(Intent.ACTION_VIEW + " http://v video/*", tap(video, R.id.video_icon));
        assertEquals("chooser " + Intent.ACTION_SEND + " http://p image/*", tap(photo, R.id.share_icon));
        assertEquals("chooser " + Intent.ACTION_SEND + " http://v */*", tap(video, R.id.share_icon));
    }
}
