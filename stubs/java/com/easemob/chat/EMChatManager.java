// Stand-in for the Easemob chat SDK (com.easemob.chat.EMChatManager): no chat service here, so
// there are no conversations and nothing unread.
package com.easemob.chat;

import java.util.Hashtable;

public class EMChatManager {

	private static final EMChatManager instance = new EMChatManager();

	public static EMChatManager getInstance() {
		return instance;
	}

	public int getUnreadMsgsCount() {
		return 0;
	}

	public Hashtable<String, EMConversation> getAllConversations() {
		return new Hashtable<String, EMConversation>();
	}
}
