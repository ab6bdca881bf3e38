/*
 * Lists search snippets in a MessageView; tapping a SnippetMessage bubble asks the host to open
 * that message's conversation instead of opening attachments. The initial batch, CENTER loads and
 * UP loads each store their batch in reverse order, unlike QueryFragment's order-keeping prepend.
 */
package com.quavero.fbha.fragment;

import android.os.Bundle;
import android.view.View;

import com.github.norlafen.chatmessageview.models.Attachment;
import com.github.norlafen.chatmessageview.models.Message;
import com.quavero.fbha.R;
import com.quavero.fbha.inf.PynoTask;
import com.quavero.fbha.object.SnippetMessage;
import com.quavero.fbha.task.SearchSnippetTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that displays message snippets using MessageView.
 */
public class SearchSnippetFragment extends QueryFragment
{
  public static SearchSnippetFragment newInstance(List<Message> messages)
  {
    SearchSnippetFragment fragment = new SearchSnippetFragment();
    // Runs before onCreate: a batch [a,b,c] is stored as [c,b,a]. A null or empty batch leaves
    // mMessages null, so initMessages shows the retry toast.
    fragment.pushMessages(messages, -1, true); // UP2DOWN
    return fragment;
  }

  public SearchSnippetFragment()
  {
    super();

  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    contentViewId = R.layout.search_snippet_list;
    messageViewId = R.id.search_snippet_view;
    onBubbleClickListener = new Message.OnBubbleClickListener()  // replaces the base class listener
    {
      @Override
      public void onClick(Message message, View view, Attachment attachment)
      {
        // Bubbles that are not SnippetMessage are ignored; isThread is passed as the
        // bookmarkSearch flag.
        if(message instanceof SnippetMessage)
        {
          SnippetMessage s = (SnippetMessage)message;
          String id = s.getMessageId();
          String cid = s.getConversationId();
          boolean bookmarkSearch = s.isThread();
          if(mListener != null)
          {
            mListener.viewSearchedConversation(id, cid, bookmarkSearch, SearchSnippetFragment.this);
          }
        }
      }
    };
  }

  public boolean matchingTask(PynoTask task)
  {
    return task instanceof SearchSnippetTask;
  }

  @Override
  protected void initCenterMessages(List<Message> newMessages)
  {
    if (mMessages == null)
    {
      mMessages = new ArrayList<Message>();
    }
    mMessages.clear();
    // Walking backwards while appending reverses the batch, as in newInstance.
    pushMessages(newMessages, -1, true);  // UP2DOWN
  }

  @Override
  protected void prependMessages(List<Message> newMessages)
  {
    // Walking forwards while inserting at index 0 reverses the batch: [a,b] before [x] gives
    // [b,a,x].
    pushMessages(newMessages, 0, false);
  }
}
