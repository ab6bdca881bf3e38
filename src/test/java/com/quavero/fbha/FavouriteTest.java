/*
 * Unit checks on small parsing and formatting helpers: date text for a stored timestamp, matching
 * a bookmark against a message, deduplicated thumbnails going through DBHandler, query-string
 * splitting, user ids taken from author strings and the media types and previews of attachments.
 * Each test stands alone, and only the thumbnail test touches the database.
 */
package com.quavero.fbha;

import com.github.norlafen.chatmessageview.models.Attachment;
import com.github.norlafen.chatmessageview.models.User;
import com.quavero.fbha.object.DBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FavouriteTest {

    @Test
    public void dateAndExist() {
        // GregorianCalendar months count from zero, so the 6 here is the seventh month.
        long t = new GregorianCalendar(2017, 6, 14, 15, 5).getTimeInMillis();
        assertEquals("July 14, 2017 at 3:05 PM", Favourite.getDate("" + t));
        // Text that is not a number, and null, both come back as "---" rather than throwing.
        assertEquals("---", Favourite.getDate("abc"));
        assertEquals("---", Favourite.getDate(null));

        // The seventh argument lists several message timestamps separated by ';'; the first
        // argument is the bookmark's own timestamp.
        Favourite f = new Favourite("2", "c12345", "1", "Ann", "x", "d", "1;22;3", new String[]{"a"});
        // "22" matches an entry in the ';' list and "2" matches the bookmark's own timestamp;
        // either counts only together with the same conversation id.
        assertTrue(f.exist("22", "c12345"));
        assertTrue(f.exist("2", "c12345"));
        assertFalse(f.exist("22", "c54321"));
        // An empty timestamp or a null conversation id never matches.
        assertFalse(f.exist("", "c12345"));
        assertFalse(f.exist("22", null));
    }

    @Test
    public void thumbnailsStoredAndReadBack() {
        DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
        // The thumbnail ids hold a duplicate "b".
        Favourite f = new Favourite("1", "c12345", "1", "Ann", "x", "d", "1", new String[]{"b", "a", "b"});
        db.addFavourite(f);
        String[] read = db.getFavouriteByKeys("1", "c12345").getThumbnails();
        // Sorted because the order of the stored ids is not kept; only the set {a, b}, duplicate
        // dropped, is checked.
        Arrays.sort(read);
        assertArrayEquals(new String[]{"a", "b"}, read);
    }

    @Test
    public void splitQuery() throws Exception {
        // "c" has no '=' and "=z" has an empty key, so both are dropped; "d=" keeps its key with
        // an empty value.
        Map<String, String> m = IOUtils.splitQuery("b=2&a=1&a=x+y%21&c&=z&d=");
        // Keys keep the order they first appear in, and the repeated key "a" keeps its first
        // position.
        assertEquals(Arrays.asList("b", "a", "d"), Arrays.asList(m.keySet().toArray()));
        // The later value of "a" replaces the earlier one, and it is URL-decoded: '+' becomes a
        // space and %21 becomes '!'.
        assertEquals("x y!", m.get("a"));
        assertEquals("", m.get("d"));
    }

    @Test
    public void userIdFromAuthor() {
        // The id is the last ':'-separated part of the author string; the second argument marks
        // the current user, whose name is "me".
        User me = new User("fbid:42:100001", true);
        assertEquals("100001", me.getUserId());
        assertEquals("me", me.getName());
        assertEquals("100002", new User("100002", false).getUserId());
        // A string with nothing between its colons gives a null id.
        assertNull(new User(":::", false).getUserId());
    }

    Attachment attachment(String type) {
        Attachment a = new Attachment("u");
        a.setPreviewUrl("p");
        if (type != null) a.setAttachType(type);
        return a;
    }

    /**
     * Without a type an attachment is treated as a sticker; images preview from their own URL,
     * while video and audio preview from the separate preview URL.
     */
    @Test
    public void attachmentTypes() {
        Attachment sticker = attachment(null);
        assertEquals("u", sticker.getPreviewUrl());
        assertFalse(sticker.isShowActionButtons());
        assertEquals("*/*", sticker.getDataType());
        Attachment photo = attachment("MessageImage");
        assertEquals("u", photo.getPreviewUrl());
        assertTrue(photo.isShowActionButtons());
        assertEquals("image/*", photo.getDataType());
        assertEquals("image/*", photo.getShareDataType());
        Attachment video = attachment("MessageVideo");
        assertEquals("p", video.getPreviewUrl());
        assertEquals("video/*", video.getDataType());
        assertEquals("*/*", video.getShareDataType());
        Attachment audio = attachment("MessageAudio");
        assertEquals("p", audio.getPreviewUrl());
        assertEquals("video/*", audio.getDataType());
        Attachment file = attachment("MessageFile");
        assertNull(file.getPreviewUrl());
        assertEquals("*/*", file.getDataType());
    }
}
