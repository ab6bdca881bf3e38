/*
 * Caches the views of one swipeable feed row, looked up once by resource id when the holder is
 * made, so an adapter can rebind the row without searching its layout again.
 */
package com.quavero.fbha;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

public class FeedListRowHolder extends RecyclerView.ViewHolder {
    /**
     * Three slots, filled from thumbnail, thumbnail_1 and thumbnail_2; an id absent from the row
     * layout leaves its slot null.
     */
    protected ImageView[] thumbnails = new ImageView[3];
    protected TextView title;
    protected TextView description;
    protected TextView time;
    protected SwipeLayout favouriteRow;
    protected View contentLayout;

    public FeedListRowHolder(View view) {
        super(view);

        this.thumbnails[0] = (ImageView) view.findViewById(R.id.thumbnail);
        this.thumbnails[1] = (ImageView) view.findViewById(R.id.thumbnail_1);
        this.thumbnails[2] = (ImageView) view.findViewById(R.id.thumbnail_2);

        this.title = (TextView) view.findViewById(R.id.title);
        this.description = (TextView) view.findViewById(R.id.description);
        this.time = (TextView) view.findViewById(R.id.time);
        this.favouriteRow = (SwipeLayout) view.findViewById(R.id.favouriteRow);
        this.contentLayout = view.findViewById(R.id.contentLayout);
    }
}
