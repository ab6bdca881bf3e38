/*
 * A MessageAdapter that, after the base hideView runs, right-aligns the holder's time text. All
 * other adapter behaviour is inherited unchanged.
 */
package com.quavero.fbha.adapter;

import android.content.Context;
import android.view.Gravity;

import com.github.norlafen.chatmessageview.models.Message;
import com.github.norlafen.chatmessageview.views.adapters.MessageAdapter;
import com.github.norlafen.chatmessageview.views.adapters.MessageViewHolder;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class SearchSnippetAdapter extends MessageAdapter
{
  public SearchSnippetAdapter(Context mContext, int mMyId, ArrayList<Object> mMessages)
  {
    super(mContext, mMyId, mMessages);
  }

  @Override
  protected void hideView(MessageViewHolder holder, Message message)
  {
    super.hideView(holder, message);
    // The base hideView runs first, so this gravity is applied after it; holders without a time
    // view are skipped.
    if (holder.timeText != null)
    {
      holder.timeText.setGravity(Gravity.RIGHT);
    }
  }
}
