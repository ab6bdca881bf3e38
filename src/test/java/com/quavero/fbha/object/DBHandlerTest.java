/*
 * Robolectric tests of DBHandler as the favourites store of the current user. Each test first
 * calls setUserId, then writes favourites and reads them back by count, by pages, by text query
 * and by bookmark lookup. fav builds a Favourite directly for addFavorite and addFavourite, while
 * bookmark goes through bookmarkItem, which returns null when it refuses a row.
 */
package com.quavero.fbha.object;

import android.content.Context;

import com.quavero.fbha.Favourite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final DBHandler db = new DBHandler(ctx);

    /**
     * The stamp goes in both the first and seventh positions, and the third and fourth arguments
     * are fixed to "100001" and "Ann".
     */
    Favourite fav(String stamp, String conv, String description, String content) {
        return new Favourite(stamp, conv, "100001", "Ann", content, description, stamp, new String[]{"a"});
    }

    Favourite bookmark(String stamp) {
        // The array {"10", stamp} holds the ids that isBookmarked later matches, so
        // bookmark("1000") answers to both "10" and "1000" in conversation c12345.
        return db.bookmarkItem(ctx, stamp, "c12345", "Ann", new String[]{"hi"}, "d", new String[]{"10", stamp}, new String[]{"a"});
    }

    @Test
    public void userIdValidation() {
        // A bare four-digit id is refused and getUserId stays null, while "a:123" is kept with its
        // colon dropped; "12345" is stored but not validated, and "100001" is validated.
        db.setUserId("1234");
        assertNull(db.getUserId());
        db.setUserId("a:123");
        assertEquals("a123", db.getUserId());
        db.setUserId("12345");
        assertFalse(db.isValidatedUser());
        db.setUserId("100001");
        assertTrue(db.isValidatedUser());

        // Even an unvalidated id can bookmark, and the count is read per user id.
        db.setUserId("abc12345");
        assertNotNull(bookmark("1000"));
        assertEquals(1, db.getFavorites(ctx).size());
        assertEquals(1, db.getFavouritesCount("abc12345"));
    }

    @Test
    public void pagesOfHundredById() {
        db.setUserId("100001");
        // Foreign user "100002" takes id 1, so the current user's 150 rows get ids 2 to 151. The
        // first page then holds ids 2 to 101, and the page after row 101 holds the last 50,
        // starting at 102.
        db.addFavourite(new Favourite("1", "c12345", "100002", "Bob", "x", "x", "1", new String[]{"a"}));
        for (int i = 0; i < 150; i++) db.addFavorite(ctx, fav("" + i, "c12345", "d", "x"));
        List<Favourite> first = db.getFavoritesFollowBy(ctx, null);
        assertEquals(100, first.size());
        assertEquals(2, first.get(0).getId());
        List<Favourite> next = db.getFavoritesFollowBy(ctx, first.get(99));
        assertEquals(50, next.size());
        assertEquals(102, next.get(0).getId());
    }

    @Test
    public void queryMatchesDescriptionOrContent() {
        db.setUserId("100001");
        // "tom's" must match without regard to case, in description or content and with the
        // apostrophe, so "Toms" and "Tom" miss. Results keep insertion order, and an empty query
        // returns every row.
        db.addFavorite(ctx, fav("1", "c12345", "Tom's trip", "x"));
        db.addFavorite(ctx, fav("2", "c12345", "y", "about TOM'S car"));
        db.addFavorite(ctx, fav("3", "c12345", "Toms", "Tom"));
        List<Favourite> found = db.getFavoritesByQuery(ctx, "tom's");
        assertEquals(2, found.size());
        assertEquals("1", found.get(0).getTimeStamp());
        assertEquals("2", found.get(1).getTimeStamp());
        assertEquals(3, db.getFavoritesByQuery(ctx, "").size());
    }

    @Test
    public void bookmarkLimitReadBackAndRemove() {
        db.setUserId("100001");
        Favourite first = bookmark("1000");
        assertTrue(first.isRecentlyAdded());
        assertTrue(db.isBookmarked(ctx, "10", "c12345"));
        assertFalse(db.isBookmarked(ctx, "99", "c12345"));
        assertFalse(db.isBookmarked(ctx, "1000", "c54321"));
        // Nineteen more make twenty rows for this user, so the twenty-first, "2000", is refused
        // with null.
        for (int i = 1; i < 20; i++) assertNotNull(bookmark("" + (1000 + i)));
        assertNull(bookmark("2000"));
        assertEquals(20, db.getFavoritesFollowBy(ctx, null).size());

        // Bookmarking a stamp again returns the stored row with the same id, no longer marked
        // recently added.
        Favourite stored = bookmark("1000");
        assertEquals(first.getId(), stored.getId());
        assertFalse(stored.isRecentlyAdded());
        assertEquals("100001", stored.getUserId());
        assertEquals("Ann", stored.getName());

        // After removal no c12345 row may match "1000", even with a second row under that stamp,
        // while the row in c99999 still matches.
        db.addFavourite(fav("1000", "c12345", "copy", "x"));
        db.addFavourite(fav("1000", "c99999", "other", "x"));
        db.removeFavorite(ctx, stored);
        assertFalse(db.isBookmarked(ctx, "1000", "c12345"));
        assertTrue(db.isBookmarked(ctx, "1000", "c99999"));
    }
}
