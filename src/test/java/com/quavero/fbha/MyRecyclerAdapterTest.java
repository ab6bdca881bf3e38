/*
 * Tests MyRecyclerAdapter directly over a list it shares with the test: fav appends rows to that
 * list, and the adapter filters and extends the same list in place, so assertions read it
 * directly. adapter() must be called after the rows that should exist at construction have been
 * added. The tests cover text filtering, thumbnail visibility, focusing on new and repeated
 * bookmarks and the endless-scroll listener.
 */
package com.quavero.fbha;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.quavero.fbha.object.DBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MyRecyclerAdapterTest {
    /**
     * A plain started Activity is enough to host views and open the store.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final DBHandler db = new DBHandler(activity);
    /**
     * Handed to the adapter, which filters it in place and appends to it.
     */
    final List<Favourite> list = new ArrayList<>();
    MyRecyclerAdapter adapter;

    Favourite fav(String description, String name, String content, String... thumbs) {
        Favourite f = new Favourite("1", "c12345", "100001", name, content, description, "1", thumbs);
        // Ids start at 100 and grow with the list size, so every row gets a distinct id.
        f.setId(list.size() + 100);
        list.add(f);
        return f;
    }

    MyRecyclerAdapter adapter() {
        // The store is scoped to the same user id the rows were made with.
        db.setUserId("100001");
        return adapter = new MyRecyclerAdapter(activity, list, db, null);
    }

    @Test
    public void filterMatchesDescriptionNameOrContent() {
        Favourite a = fav("Trip", "Bob", "x"), b = fav("y", "Tripper", "x"), c = fav("y", "Bob", "a trip"), d = fav("y", "Bob", "x");
        MyRecyclerAdapter.CustomFilter filter = (MyRecyclerAdapter.CustomFilter) adapter().getFilter();
        // performFiltering alone leaves the list untouched; only publishResults applies the
        // result.
        filter.performFiltering("TRIP");
        assertEquals(List.of(a, b, c, d), list);
        // "TRIP" matches the description "Trip", the name "Tripper" and the content "a trip",
        // ignoring case; d matches in none of them.
        filter.publishResults("TRIP", filter.performFiltering("TRIP"));
        assertEquals(List.of(a, b, c), list);
        // An empty query restores all four rows, so the adapter keeps the full list apart from the
        // filtered one.
        filter.publishResults("", filter.performFiltering(""));
        assertEquals(List.of(a, b, c, d), list);
    }

    @Test
    public void otherThumbnailsShownOnlyBesideOtherNames() {
        fav("d", "n", "x", "a", "100001", "b");
        fav("d", "n", "x", "100001");
        fav("d", "n", "x", "a", "100001");
        // One holder is made and rebound for each position, so the same thumbnail views are
        // checked three times.
        FeedListRowHolder row = adapter().onCreateViewHolder(new FrameLayout(activity), 0);
        // Ids besides the user's: a and b for the first row, none for the second and only a for
        // the third; slots 1 and 2 show only for the first row.
        int[] shown = {View.VISIBLE, View.GONE, View.GONE};
        for (int i = 0; i < 3; i++) {
            adapter.onBindViewHolder(row, i);
            assertEquals(shown[i], row.thumbnails[1].getVisibility());
            assertEquals(shown[i], row.thumbnails[2].getVisibility());
        }
    }

    Favourite bookmark() {
        return db.bookmarkItem(activity, "55", "c12345", "Ann", new String[]{"hi"}, "d", new String[]{"55"}, new String[]{"a"});
    }

    @Test
    public void focusOnNewAndExistingBookmark() {
        fav("d", "n", "x", "a");
        adapter();
        // bookmarkItem returns a new Favourite for a message not stored yet.
        Favourite added = bookmark();
        // A new bookmark is appended after the existing row and reported as -1, not as a position.
        assertEquals(-1, adapter.focusOnItem(added));
        assertSame(added, list.get(1));
        // Cleared by hand so the next call can be seen setting the flag again.
        added.setIsRecentlyAdded(false);
        Favourite again = bookmark();
        // Bookmarking the same message again reports the existing row's index and adds nothing;
        // the existing row is flagged as recently added.
        assertEquals(1, adapter.focusOnItem(again));
        assertEquals(2, list.size());
        assertTrue(added.isRecentlyAdded());
        MyRecyclerAdapter.CustomFilter filter = (MyRecyclerAdapter.CustomFilter) adapter.getFilter();
        // The bookmark added earlier is also in the adapter's full copy, so clearing the filter
        // keeps 2 rows.
        filter.publishResults("", filter.performFiltering(""));
        assertEquals(2, list.size());
    }

    @Test
    public void endlessScrollAsksOncePerGrowth() {
        List<Integer> pages = new ArrayList<>();
        RecyclerView view = new RecyclerView(activity);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        view.setLayoutManager(manager);
        fav("d", "n", "x", "a");
        view.setAdapter(adapter());
        EndlessRecyclerOnScrollListener listener = new EndlessRecyclerOnScrollListener(manager) {
            public void onLoadMore(int page) { pages.add(page); }
        };
        // The first scroll with one row asks for page 2, treating page 1 as loaded; the second
        // scroll, with no new rows, does not ask again.
        listener.onScrolled(view, 0, 10);
        listener.onScrolled(view, 0, 10);
        assertEquals(List.of(2), pages);
        // The list grows by one, so the next scroll asks for page 3.
        fav("d", "n", "x", "a");
        listener.onScrolled(view, 0, 10);
        assertEquals(List.of(2, 3), pages);
    }
}
