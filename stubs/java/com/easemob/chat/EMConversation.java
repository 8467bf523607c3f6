// Stand-in for the Easemob chat SDK (com.easemob.chat): a conversation. The chat stand-in holds none.
package com.easemob.chat;

public class EMConversation {

	public enum EMConversationType {
		Chat, GroupChat, ChatRoom
	}

	private EMConversationType type = EMConversationType.Chat;
	private int unreadMsgCount = 0;

	public EMConversationType getType() {
		return type;
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}
}
