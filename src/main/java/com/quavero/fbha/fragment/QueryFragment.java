/*
 * Shows a list of Message objects in a MessageView and merges later batches into it by loading
 * direction. Subclasses call super.onCreate, which builds the click listeners, then set
 * contentViewId and messageViewId; onCreateView inflates that layout, wires the item listener and
 * calls initMessages. The host activity must implement OnFragmentInteractionListener: end-of-list
 * taps and the view's load callbacks are forwarded to it. Results come back through addMessages,
 * which merges them and hands the whole list to the view again.
 */
package com.quavero.fbha.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.github.norlafen.chatmessageview.models.Attachment;
import com.github.norlafen.chatmessageview.models.Message;
import com.github.norlafen.chatmessageview.views.MessageView;
import com.github.norlafen.chatmessageview.views.itf.LoadingMoreListener;
import com.quavero.fbha.R;
import com.quavero.fbha.enums.LoadingDirection;
import com.quavero.fbha.inf.PynoTask;

import java.util.ArrayList;
import java.util.List;

public abstract class QueryFragment extends Fragment implements LoadingMoreListener
{
  /**
   * Each request passes the requesting fragment along with the message id it concerns.
   */
  public interface OnFragmentInteractionListener
  {
    void seeOlderMessages(String messageId, QueryFragment displayFrag);

    void seeNewerMessages(QueryFragment displayFrag, String messageId);

    void viewSearchedConversation(String messageId, String conversationId, boolean bookmarkSearch,
                   QueryFragment displayFrag);
  }

  /**
   * Null until setMessages or the first merge creates it; pushMessages skips ids already present,
   * but initCenterMessages copies its batch as is.
   */
  protected List<Message> mMessages;
  protected MessageView mMessageView;
  protected OnFragmentInteractionListener mListener;
  private AdapterView.OnItemClickListener itemClickListener;

  protected Message.OnBubbleClickListener onBubbleClickListener;
  /**
   * Subclasses must set both in onCreate, before onCreateView reads them.
   */
  protected int contentViewId;
  protected int messageViewId;

  public QueryFragment()
  {
    super();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    itemClickListener = new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // A tap on the first item calls loadMore; a tap on the last calls loadNewer only when
        // containNewer is set, as MessageViewFragment does.
        if (position == 0)
        {
          mMessageView.loadMore(view);
        }
        else if (position == parent.getCount() - 1 && mMessageView.isContainNewer())
        {
          mMessageView.loadNewer(view);
        }
      }
    };

    onBubbleClickListener = new Message.OnBubbleClickListener()
    {
    @Override
    public void onClick(Message message, View view, Attachment attachment)
    {
      // Photos, audio and video open with ACTION_VIEW using the attachment URL and data type;
      // other kinds tapped on these views do nothing, and the share icon sends the URL through a
      // chooser.
      switch (view.getId())
      {
        case R.id.message_picture:
        case R.id.video_icon:
          if (attachment.isPhoto())
          {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(attachment.getUrl()), attachment.getDataType());
            startActivity(intent);
          }
          else if (attachment.isAudio() || attachment.isVideo())
          {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(attachment.getUrl()), attachment.getDataType());
            startActivity(intent);
          }
          break;

        case R.id.share_icon:
          Intent intent = new Intent();
          intent.setAction(Intent.ACTION_SEND);
          intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachment.getUrl()));
          intent.setType(attachment.getShareDataType());
          startActivity(Intent.createChooser(intent, QueryFragment.this.getResources().getText(R.string.share_attachment)));
          break;
      }
    }
    };
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {

    // With no messages set yet, the initMessages call here shows the retry toast instead of a
    // list.
    View view = inflater.inflate(contentViewId, container, false);
    mMessageView = (MessageView) view.findViewById(messageViewId);
    mMessageView.setOnItemClickListener(itemClickListener);
    mMessageView.setVisibility(View.VISIBLE);
    initMessages();
    return view;
  }

  public void setMessages(List<Message> messages)
  {
    this.mMessages = messages;
  }

  // nothing is saved; the messages are reloaded
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
  }

  @Override
  public void doLoadMore(String messageId, View view)
  {
    // Both load callbacks are dropped while detached, because onDetach clears mListener.
    if (mListener != null) mListener.seeOlderMessages(messageId, this);
  }

  @Override
  public void doLoadNewer(View view, String messageId)
  {
    if (mListener != null) mListener.seeNewerMessages(this, messageId);
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    // Throws if the host lacks the interface, so while attached mListener is always set.
    if (context instanceof OnFragmentInteractionListener)
    {
      mListener = (OnFragmentInteractionListener) context;
    }
    else
    {
      throw new RuntimeException(context.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    if (activity instanceof OnFragmentInteractionListener)
    {
      mListener = (OnFragmentInteractionListener) activity;
    }
    else
    {
      throw new RuntimeException(activity.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    mListener = null;
  }

  /**
   * Lets a caller decide which fragment a finished task's results belong to.
   */
  public abstract boolean matchingTask(PynoTask task);

  protected void appendMessages(List<Message> newMessages)
  {
    pushMessages(newMessages, -1, false);
  }

  protected void prependMessages(List<Message> newMessages)
  {
    // Walking the batch backwards and inserting each at index 0 keeps its order: [a,b] added
    // before [x] gives [a,b,x].
    pushMessages(newMessages, 0, true);
  }

  // adds messages whose id is not yet present, walking the list backwards when UP2DOWN
  protected void pushMessages(List<Message> newMessages, int idx, boolean UP2DOWN)
  {
    // A null or empty batch changes nothing and leaves mMessages null if it was.
    if (newMessages != null && newMessages.size() > 0)
    {
      if (mMessages == null)
      {
        mMessages = new ArrayList<Message>();
      }
      // With UP2DOWN the walk runs from size-1 down to 0, otherwise from 0 up; for a size-3 batch
      // that is 2,1,0 versus 0,1,2. A one-element batch sets backwards to true either way and is
      // still visited once.
      int ii = UP2DOWN ? newMessages.size() - 1 : 0;
      int lim = UP2DOWN ? 0 : newMessages.size() - 1;
      boolean backwards = ii >= lim;
      while (backwards ? ii >= lim : ii <= lim)
      {
        Message message = newMessages.get(ii);
        String messageId = message.getMessageId();
        // Messages with a null or empty id are dropped; the duplicate check is a linear scan of
        // the whole list.
        if (!TextUtils.isEmpty(messageId))
        {
          boolean alreadyPresent = false;
          for (int jj = 0; jj < mMessages.size(); jj++)
          {
            if (messageId.equals(mMessages.get(jj).getMessageId()))
            {
              alreadyPresent = true;
              break;
            }
          }
          if (!alreadyPresent)
          {
            if (idx >= 0)
            {
              mMessages.add(idx, message);
            }
            else
            {
              mMessages.add(message);
            }
          }
        }
        ii += backwards ? -1 : 1;
      }
    }
  }

  public void hideLoadingProgress(LoadingDirection dir)
  {
    // CENTER, or a view not yet created, leaves the indicators alone.
    if (mMessageView != null)
    {
      switch (dir)
      {
        case UP:
          mMessageView.setLoading(false);
          break;
        case DOWN:
          mMessageView.setLoadingNewer(false);
          break;
      }
    }
  }

  public boolean addMessages(List<Message> newMessages, PynoTask task)
  {
    // A null task returns false and changes nothing.
    if (task != null)
    {
      switch (task.getLoadingDirection())
      {
        case UP:
          prependMessages(newMessages);
          break;
        case DOWN:
          appendMessages(newMessages);
          break;
        case CENTER:
          initCenterMessages(newMessages);
          break;
      }
      initMessages();
      return true;
    }
    return false;
  }

  protected void initCenterMessages(List<Message> newMessages)
  {
    // Unlike pushMessages, this keeps messages without ids and does not filter duplicates.
    if (mMessages == null)
    {
      mMessages = new ArrayList<Message>();
    }
    mMessages.clear();
    mMessages.addAll(0, newMessages);
  }

  public void initMessages()
  {
    // Both the data and the view must exist; the load and bubble listeners are set again on each
    // call.
    if (mMessages == null || mMessageView == null)
    {
      Toast.makeText(getActivity(), R.string.try_again_with_refresh, Toast.LENGTH_SHORT).show();
      return;
    }
    mMessageView.initMessages(mMessages);
    mMessageView.setLoadMoreListener(this);
    if (onBubbleClickListener != null)
    {
      mMessageView.setOnBubbleClickListener(onBubbleClickListener);
    }
  }
}
