/*
 * Declares the per-user favourites store: the caller sets a user id, then adds, removes, clears,
 * pages, searches, bookmarks and updates Favourite items through these methods. DBHandler
 * implements it over SQLite.
 */
package com.quavero.fbha.inf;

import android.content.Context;

import com.quavero.fbha.Favourite;

import java.util.ArrayList;

public interface DataAction {

    // user id
    void setUserId(String userId);
    String getUserId();
    boolean isValidatedUser();

    // action
    void addFavorite(Context context, Favourite fav);
    void removeFavorite(Context context, Favourite fav);
    void clear(Context context);
    ArrayList<Favourite> getFavorites(Context context);
    /**
     * In DBHandler, a null last item starts paging from the beginning.
     */
    ArrayList<Favourite> getFavoritesFollowBy(Context context, Favourite last);
    ArrayList<Favourite> getFavoritesByQuery(Context context, String query);
    boolean isBookmarked(Context context, String name, String where);
    Favourite bookmarkItem(Context context, String name, String where,
                           String userName, String[] contents, String description, String[] timeStamps, String[] thumbs);
    void updateFavourite(Context context, Favourite fav);
    boolean checkBookmarkPossibility(Context context);
}
