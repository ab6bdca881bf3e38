/*
 * Keeps each user's bookmarked messages as one Gson-encoded JSON array in a private preferences
 * file, keyed by user id. Every change reads the whole list with getFavorites, edits it in memory
 * and writes it back with saveFavorites, so mUserId decides which list is touched. Entries are
 * matched by timestamp and conversation id through Favourite.exist.
 */
package com.quavero.fbha.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.quavero.fbha.Favourite;
import com.quavero.fbha.inf.DataAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreference implements DataAction{

    /**
     * Also serves as the preference key; a null or empty id makes getFavorites return null.
     */
    protected String mUserId;
    public static final String FAVORITES = "Product_Favorite";

    public SharedPreference(String userId){
        super();
        mUserId = userId;
    }


    @Override
    public void setUserId(String id){
        mUserId = id;
    }

    @Override
    public String getUserId(){
        return mUserId;
    }

    /**
     * Replaces the stored list in full, and commit writes synchronously.
     */
    public void saveFavorites(Context context, List<Favourite> favorites) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = context.getSharedPreferences(FAVORITES,
                Context.MODE_PRIVATE);
        editor = settings.edit();
        Gson gson = new Gson();
        String jsonFavorites = gson.toJson(favorites);
        editor.putString(mUserId, jsonFavorites);
        editor.commit();
    }

    /**
     * Appends without a duplicate check; bookmarkItem does that check first.
     */
    @Override
    public void addFavorite(Context context, Favourite favourite) {
        List<Favourite> favorites = getFavorites(context);
        if (favorites == null)
            favorites = new ArrayList<Favourite>();
        favorites.add(favourite);
        saveFavorites(context, favorites);
    }

    /**
     * Only the first match is removed, and both it and the argument are flagged as not recently
     * added. Nothing is written when no match is found.
     */
    @Override
    public void removeFavorite(Context context, Favourite favourite) {
        ArrayList<Favourite> favorites = getFavorites(context);
        Favourite bookmark = null;
        if (favorites != null) {
            for(Favourite tmp: favorites){
                if(tmp.exist(favourite.getTimeStamp(),favourite.getConversationId())){
                    tmp.setIsRecentlyAdded(false);
                    favourite.setIsRecentlyAdded(false);
                    bookmark = tmp;
                    break;
                }
            }
        }
        if(bookmark!=null){
            favorites.remove(bookmark);
            saveFavorites(context, favorites);

        }
    }

    /**
     * Returns a new mutable copy, or null when the user id is empty or nothing is saved under it.
     */
    @Override
    public ArrayList<Favourite> getFavorites(Context context) {
        if(mUserId!=null&&mUserId.length()>0){
            SharedPreferences settings;
            List<Favourite> favorites;
            settings = context.getSharedPreferences(FAVORITES,
                    Context.MODE_PRIVATE);
            if (settings.contains(mUserId)) {
                String jsonFavorites = settings.getString(mUserId, null);
                Gson gson = new Gson();
                Favourite[] favoriteItems = gson.fromJson(jsonFavorites,
                        Favourite[].class);
                favorites = Arrays.asList(favoriteItems);
                return new ArrayList<Favourite>(favorites);
            }
        }
        return null;
    }

    @Override
    public boolean isBookmarked(Context context,String timestamp,String conversationId){
        ArrayList<Favourite> favorites = getFavorites(context);
        boolean value = false;
        if(favorites!=null){
            for(Favourite fav:favorites){
                if(fav.exist(timestamp,conversationId)){
                    value= true;
                    break;
                }
            }
        }
        return value;
    }

    @Override
    public void clear(Context context) {
        SharedPreferences settings;
        settings = context.getSharedPreferences(FAVORITES,
                Context.MODE_PRIVATE);
        settings.edit().clear().commit();
    }

    /**
     * Ids of six or more characters pass; "12345" fails.
     */
    @Override
    public boolean isValidatedUser() {
        return !TextUtils.isEmpty(mUserId)&&mUserId.length()>5;
    }

    @Override
    public boolean checkBookmarkPossibility(Context context) {
        return true;
    }


    /**
     * Returns the stored match if one exists, flagged as not recently added. Otherwise it joins
     * messages with newlines and attachment URLs with ';', then saves and returns a new favourite
     * flagged as recently added.
     */
    @Override
    public Favourite bookmarkItem(Context context,String timestamp, String conversationId, String senderName, String[] messages,
                            String convName, String[] attachmentUrls, String[] img){
        ArrayList<Favourite> favorites = getFavorites(context);
        Favourite found = null;
        if(favorites!=null) {
            for(Favourite fav:favorites){
                if(fav.exist(timestamp,conversationId)){
                    found = fav;
                    found.setIsRecentlyAdded(false);
                    break;
                }
            }

        }
        if(found==null){
            String message = TextUtils.join("\n", messages);
            String imgs =  TextUtils.join(";", attachmentUrls);
            found = new Favourite(timestamp,conversationId,mUserId,senderName,message,convName,imgs,img);
            found.setIsRecentlyAdded(true);
            addFavorite(context, found);
        }
        return found;
    }

    /**
     * The new entry goes in at the match's index, which shifts the match up by one, and the match
     * is then removed as an object. Without a match the entry is appended, and the list is created
     * if none was stored.
     */
    @Override
    public void updateFavourite(Context context, Favourite favourite) {
        ArrayList<Favourite> favorites = getFavorites(context);
        Favourite bookmark = null;
        String time = favourite.getTimeStamp();
        String cid = favourite.getConversationId();
        if (favorites != null) {
            for(Favourite tmp: favorites){
                if(tmp.exist(time,cid)){
                    bookmark = tmp;
                    bookmark.setIsRecentlyAdded(false);
                    break;
                }
            }
        } else {
            favorites = new ArrayList<Favourite>();
        }
        if(bookmark!=null){
            int index = favorites.indexOf(bookmark);
            favorites.add(index,favourite);
            favorites.remove(bookmark);
        }else{
            favorites.add(favourite);
        }
        saveFavorites(context, favorites);
    }

    @Override
    public ArrayList<Favourite> getFavoritesByQuery(Context context, String whereClause) {
        return null;
    }

    @Override
    public ArrayList<Favourite> getFavoritesFollowBy(Context context, Favourite fav) {
        return null;
    }


}
