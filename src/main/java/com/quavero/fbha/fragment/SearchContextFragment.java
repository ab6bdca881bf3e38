/*
 * The same full-page view as MessageViewFragment, with its layout and two-way loading, but its
 * matchingTask accepts only SearchContextTask results.
 */
package com.quavero.fbha.fragment;

import com.github.norlafen.chatmessageview.models.Message;
import com.quavero.fbha.inf.PynoTask;
import com.quavero.fbha.task.SearchContextTask;

import java.util.List;

/**
 * A Fragment that displays full-page messages using MessageView.
 */
public class SearchContextFragment extends MessageViewFragment
{

  public static SearchContextFragment newInstance(List<Message> messages)
  {
    SearchContextFragment fragment = new SearchContextFragment();
    fragment.setMessages(messages);
    return fragment;
  }

  public boolean matchingTask(PynoTask task)
  {
    return task instanceof SearchContextTask;
  }
}
