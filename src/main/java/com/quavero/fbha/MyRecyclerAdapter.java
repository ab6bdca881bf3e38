/*
 * Binds favourites to swipeable rows and keeps two lists: the shown list and a full copy that the
 * text filter reads. Data comes from DataAction through refresh, loadByQuery, loadMoreByLastItem
 * and focusOnItem. Each of these changes the shown list in place and then calls
 * notifyDataSetChanged. Row clicks go to the OnFavouriteListener for viewing and editing, and to
 * the favourite itself for sharing; deletion is handled here and through DataAction. CustomFilter
 * builds its matches away from the main thread and swaps them into the shown list in
 * publishResults.
 */
package com.quavero.fbha;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;
import com.quavero.fbha.inf.DataAction;
import com.quavero.fbha.inf.OnFavouriteListener;

import java.util.ArrayList;
import java.util.List;

/**
 * feedItemList is the visible, possibly filtered list and is the caller's own list, changed in
 * place. allFavourites is the unfiltered copy that filtering reads from, so both must change
 * together.
 */
public class MyRecyclerAdapter extends RecyclerView.Adapter<FeedListRowHolder> implements Filterable {
    private List<Favourite> feedItemList;

    private Context mContext;
    private Activity mNavigationDrawerActivity;
    private OnFavouriteListener mFavouriteListener;
    private final DataAction mDataAction;
    private List<Favourite> allFavourites;
    private CustomFilter mFilter;

    public MyRecyclerAdapter(Context context, List<Favourite> feedItemList, DataAction dataAction, OnFavouriteListener lis) {
        this.feedItemList = feedItemList;
        allFavourites = new ArrayList<>();
        allFavourites.addAll(feedItemList);
        this.mContext = context;
        // The context is cast to Activity, so passing any other kind of Context throws
        // ClassCastException here.
        this.mNavigationDrawerActivity = (Activity) mContext;
        this.mFavouriteListener= lis;
        this.mDataAction = dataAction;
        mFilter = new CustomFilter(this);
    }

    @Override
    public long getItemId(int position) {
        // Uses the favourite's own id when the list and entry exist, and otherwise falls back to
        // the base adapter's id.
        Favourite favourite = feedItemList!=null ? feedItemList.get(position):null;
        return favourite!=null ? favourite.getId() : super.getItemId(position);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public FeedListRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.favourite_row, viewGroup, false);
        return new FeedListRowHolder(v);
    }

    @Override
    public void onBindViewHolder(FeedListRowHolder mainHolder, final int position) {
        // A position past the end of the list is skipped rather than throwing
        // IndexOutOfBoundsException.
        if(position >= feedItemList.size()){
            return;
        }

        final Favourite favourite = feedItemList.get(position);
        ArrayList<String> names = getThumbnail(favourite);
        // Extra avatar slots are shown only when there are at least two names; with a single name,
        // slots 1 and up are set to GONE.
        int otherThumbnailsVisibility = names!=null && names.size()> 1 ? View.VISIBLE : View.GONE;
        if (names!=null && names.size()>0){
            // The avatar URL is built by putting the name into the avatar_url format string. A
            // placeholder shows while the image loads, and an error icon shows if it fails.
            Picasso.with(mContext)
                    .load(mContext.getString(R.string.avatar_url,names.get(0)))
                    .error(R.drawable.ic_error_outline_splash_24dp)
                    .placeholder(R.drawable.ic_bookmark_splash_24dp)
                    .into(mainHolder.thumbnails[0]);
            for(int i=1;i< mainHolder.thumbnails.length;i++){
                mainHolder.thumbnails[i].setVisibility(otherThumbnailsVisibility);
                if (otherThumbnailsVisibility==View.VISIBLE){
                    Picasso.with(mContext)
                            .load(mContext.getString(R.string.avatar_url,names.get(i)))
                            .error(R.drawable.ic_error_outline_splash_24dp)
                            .placeholder(R.drawable.ic_bookmark_splash_24dp)
                            .into(mainHolder.thumbnails[i]);
                }
            }
        }
        mainHolder.title.setText(favourite.getDescription());
        mainHolder.description.setText(favourite.getName());
        mainHolder.time.setText(favourite.getTime());
// Drag From right
        mainHolder.favouriteRow.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Dragging from the right reveals the child tagged "Bottom2", which stays laid down
        // beneath the sliding row.
        mainHolder.favouriteRow.addDrag(SwipeLayout.DragEdge.Right, mainHolder.favouriteRow.findViewWithTag("Bottom2"));
        // One listener serves all four targets and chooses its action by view id. It captures this
        // row's favourite and position from bind time.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()){
                    case R.id.contentLayout:
                        if(MyRecyclerAdapter.this.mFavouriteListener!=null) MyRecyclerAdapter.this.mFavouriteListener.onViewFavouriteContent(favourite);
                        break;
                    case R.id.open_in_new:
                        favourite.shareContent(mNavigationDrawerActivity);
                        break;
                    case R.id.trash:
                        // Removes the row by its bound position and removes the same object from
                        // the full copy. It then deletes the favourite from storage and redraws
                        // the whole list.
                        feedItemList.remove(position);
                        if (allFavourites != null && allFavourites.size() > 0) {
                            allFavourites.remove(favourite);
                        }
                        mDataAction.removeFavorite(mNavigationDrawerActivity,favourite);
                        notifyDataSetChanged();
                        Snackbar.make(v, R.string.deleted_favourite,Snackbar.LENGTH_LONG).show();
                        break;
                    case R.id.star:
                        if(MyRecyclerAdapter.this.mFavouriteListener!=null) MyRecyclerAdapter.this.mFavouriteListener.onEditFavourite(favourite);
                        break;
                }
            }
        };
        mainHolder.favouriteRow.findViewById(R.id.open_in_new).setOnClickListener(click);
        mainHolder.favouriteRow.findViewById(R.id.trash).setOnClickListener(click);
        mainHolder.favouriteRow.findViewById(R.id.star).setOnClickListener(click);
        mainHolder.contentLayout.setOnClickListener(click);

        // A recently added favourite gets a background that fades over 2000 ms. The flag is
        // cleared here, so the next bind shows the plain bottom border.
        if (favourite.isRecentlyAdded()){
            mainHolder.contentLayout.setBackgroundResource(R.drawable.bg_transition_color);
            TransitionDrawable fade = (TransitionDrawable)mainHolder.contentLayout.getBackground();
            fade.startTransition(2000);
            favourite.setIsRecentlyAdded(false);
        }else{
            mainHolder.contentLayout.setBackgroundResource(R.drawable.bg_border_bottom);
        }

    }
    /**
     * Returns null when the user id is missing or shorter than 3 characters, and then no avatars
     * load. Otherwise it drops the user's own id and adds it back at the end when zero or more
     * than one names remain. With user u: [u, a] gives [a]; [u, a, b] gives [a, b, u]; [u] gives
     * [u].
     */
    private ArrayList<String> getThumbnail(Favourite favourite){
        String account = mDataAction.getUserId();
        if(account==null || account.length() < 3){
            return null;
        }
        String[]names = favourite.getThumbnails();
        ArrayList<String> result = new ArrayList<>();
        for (int i=0;i<names.length;i++){
            if (!account.equals(names[i])){
                result.add(names[i]);
            }
        }
        if (result.size() > 1 || result.size()==0){
            result.add(account);
        }
        return result;
    }
    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Only the shown list is replaced. A null or empty result leaves the current rows, and the
     * filter's full copy is not changed.
     */
    public void loadByQuery(String query) {
        ArrayList<Favourite> favourites = mDataAction.getFavoritesByQuery(mNavigationDrawerActivity,query);
        if (favourites!=null && favourites.size()>0){
            feedItemList.clear();
            feedItemList.addAll(favourites);
            notifyDataSetChanged();
        }
    }
    public void addDataSet(ArrayList<Favourite> dataSet) {

    }
    /**
     * A null dataSet empties both lists. The full copy is rebuilt from the shown list, so the two
     * match afterwards.
     */
    public void updateDataSet(ArrayList<Favourite> dataSet) {
        feedItemList.clear();
        if (dataSet != null) {
            feedItemList.addAll(dataSet);
        }
        allFavourites.clear();
        allFavourites.addAll(feedItemList);
        notifyDataSetChanged();
    }

    public void refresh() {
        ArrayList<Favourite> dataSet = mDataAction.getFavorites(mNavigationDrawerActivity);
        updateDataSet(dataSet);
    }

    /**
     * Adds or flags the favourite in both lists. The return value is the index of an entry that
     * already had the same id, or -1 when the favourite was appended, because add2List then
     * returns null and indexOf(null) finds nothing in a list without null entries.
     */
    public int focusOnItem(Favourite newFav) {
        Favourite existingFav = add2List(feedItemList, newFav);
        add2List(allFavourites, newFav);
        notifyDataSetChanged();
        return feedItemList.indexOf(existingFav);
    }
    /**
     * The first entry with a matching getId is flagged as recently added and returned. If none
     * matches, the new favourite is flagged and appended, and null is returned.
     */
    private Favourite add2List(List<Favourite> feedItemList, Favourite fav){
        Favourite existingFav=null;
        for(Favourite f : feedItemList){
            if (f.getId()==fav.getId()){
                existingFav=f;
                existingFav.setIsRecentlyAdded(true);
                break;
            }
        }
        if (existingFav==null){
            fav.setIsRecentlyAdded(true);
            feedItemList.add(fav);
        }else{
            existingFav.setIsRecentlyAdded(true);
        }
        return existingFav;
    }
    /**
     * Fetches the page that follows the last shown favourite and appends it to both lists. With
     * cleanBeforeLoad, both lists are emptied first, so the anchor passed to DataAction is null.
     * Returns the anchor that was used.
     */
    public Favourite loadMoreByLastItem(boolean cleanBeforeLoad) {
        if (cleanBeforeLoad) {
            this.feedItemList.clear();
            this.allFavourites.clear();
        }
        Favourite lastItem = null;
        if (this.feedItemList.size() > 0) {
            lastItem = this.feedItemList.get(this.feedItemList.size() - 1);
        }
        ArrayList<Favourite> dataSet = mDataAction.getFavoritesFollowBy(mNavigationDrawerActivity, lastItem);
        if (dataSet!=null && dataSet.size()>0){
            this.feedItemList.addAll(dataSet);
            this.allFavourites.addAll(dataSet);
            notifyDataSetChanged();
        }
        return lastItem;
    }

    /**
     * Keeps a reference to the adapter so it can trigger a redraw once results are published.
     */
    public class CustomFilter extends Filter {
        private MyRecyclerAdapter mAdapter;

        public CustomFilter(MyRecyclerAdapter mAdapter) {
            this.mAdapter = mAdapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the filter's thread, so it fills its own list and leaves the shown one alone.
            final List<Favourite> filtered = new ArrayList<>();
            final FilterResults results = new FilterResults();
            // An empty constraint matches every favourite in the full copy.
            if (constraint.length() == 0) {
                filtered.addAll(allFavourites);
            } else {
                // The pattern is lower-cased and trimmed, then matched as a case-insensitive
                // substring of description, name or content. For example, "Cat " matches
                // "Concatenate". A constraint of only spaces trims to "" and so matches
                // everything.
                final String filterPattern = constraint.toString().toLowerCase().trim();
                for (final Favourite favourite : allFavourites) {
                    if (favourite.getDescription().toLowerCase().contains(filterPattern)
                            || favourite.getName().toLowerCase().contains(filterPattern)
                            || favourite.getContent().toLowerCase().contains(filterPattern)
                            ) {
                        filtered.add(favourite);
                    }
                }
            }
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shown list takes the filtered one here, on the main thread, before the redraw.
            feedItemList.clear();
            // results.values holds the list built in performFiltering.
            feedItemList.addAll((List<Favourite>) results.values);
            mAdapter.notifyDataSetChanged();
        }
    }
}
