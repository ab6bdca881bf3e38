/*
 * Shows a page of conversation messages in a MessageView with loading at both ends, reusing
 * QueryFragment for inflation, merging and listener wiring. onCreate sets the layout and view ids
 * that QueryFragment.onCreateView later inflates, and matchingTask accepts only
 * QueryMessageByDatetimeTask results.
 */
package com.quavero.fbha.fragment;

import android.os.Bundle;
import android.widget.Toast;

import com.github.norlafen.chatmessageview.models.Message;
import com.quavero.fbha.R;
import com.quavero.fbha.inf.PynoTask;
import com.quavero.fbha.task.QueryMessageByDatetimeTask;

import java.util.List;

/**
 * A Fragment that displays messages using MessageView.
 */
public class MessageViewFragment extends QueryFragment
{

  public static MessageViewFragment newInstance(List<Message> messages)
  {
    MessageViewFragment fragment = new MessageViewFragment();
    fragment.setMessages(messages);
    return fragment;
  }

  public MessageViewFragment()
  {
    super();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    contentViewId = R.layout.message_list;
    messageViewId = R.id.message_view;
  }

  @Override
  public void initMessages()
  {
    if (mMessageView == null)
    {
      Toast.makeText(getActivity(), R.string.try_again_with_refresh, Toast.LENGTH_SHORT).show();
      return;
    }
    // This enables the last-item branch of QueryFragment's click listener, which requests newer
    // messages.
    mMessageView.setContainNewer(true); // show two way loading icons
    super.initMessages();
  }

  public boolean matchingTask(PynoTask task)
  {
    return task instanceof QueryMessageByDatetimeTask;
  }
}
