/*
 * Variant of the V5 datetime task that swaps parsers by direction. Older pages use a saved default
 * parser. Newer pages use a new search-context parser built from the default parser's ids and the
 * last message id. Each swap happens before the super call, so the following execute and
 * renderResult use the matching parser.
 */
package com.quavero.fbha.task;

import com.quavero.fbha.fragment.QueryFragment;
import com.quavero.fbha.inf.ExecuteMessageTaskListener;
import com.quavero.fbha.parser.ParseMessageSearchContextV180125;
import com.quavero.fbha.parser.PynoParseMessageV3;
import com.quavero.fbha.parser.QueryMessageByDatetimeParserV5;

public class QueryMessageByDatetimeTaskV180125 extends QueryMessageByDatetimeTaskV5 {

    private final PynoParseMessageV3 mDefaultParser;

    public QueryMessageByDatetimeTaskV180125(String mConversationId, boolean isThread, String mTimeStamp, ExecuteMessageTaskListener messageTaskListener, String myId) {
        super(mConversationId, isThread, mTimeStamp, messageTaskListener, myId);
        // Replaces the parser V5 already set. The cast below needs this parser to be a
        // PynoParseMessageV3.
        mParseMessage = new QueryMessageByDatetimeParserV5(myId, mConversationId, isThread);
        mParseMessage.initParams(this);
        this.mDefaultParser = (PynoParseMessageV3) mParseMessage;
    }

    @Override
    public void loadOlder(QueryFragment queryFragment) {
        // Restores the default parser in case a loadNewer replaced it.
        mParseMessage = mDefaultParser;
        super.loadOlder(queryFragment);
    }

    @Override
    public void loadNewer(QueryFragment queryFragment, String lastMessageId) {
        // A new parser is made on every loadNewer, anchored on that call's last message id.
        mParseMessage = new ParseMessageSearchContextV180125(lastMessageId,
                mDefaultParser.getConversationId(),
                mDefaultParser.isThread(),
                mDefaultParser.getMyId());
        mParseMessage.initParams(this);
        super.loadNewer(queryFragment, lastMessageId);
    }
}
