/*
 * Mirrors the conversations from EMChatManager into userNames, the list backing a simple
 * ArrayAdapter. onResume rebuilds that list every time the screen comes forward, so conversations
 * started in ChatActivity appear on return. A tap sends the row's key to ChatActivity as extra
 * userId. onResume and onPause also report the screen to MobclickAgent.
 */
package cn.norvotor.myInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.utils.CommonUtils;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chatuidemo.ui.ChatActivity;
import com.umeng.analytics.MobclickAgent;
import com.utils.MyActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我的会话: the chat conversations (EMChatManager, chat rooms left out), by the name of the other
 * side; a tap opens the chat. With none the screen says "暂无会话".
 */
public class MessageActivityChat extends MyActivity {

	private ListView chatListView;
	/**
	 * The adapter holds this same list object. Clearing and refilling it, then calling
	 * notifyDataSetChanged, updates the rows; assigning a new list would leave the adapter showing
	 * the old one.
	 */
	private List<String> userNames = new ArrayList<String>();
	private ArrayAdapter<String> myAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_chat);
		setName("ConversationListController");

		((TextView) findViewById(R.id.title_tv)).setText("我的会话");
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		chatListView = (ListView) findViewById(R.id.chatListView);
		// The empty view is shown whenever the adapter has no items, i.e. when every conversation
		// was a chat room or there are none.
		chatListView.setEmptyView(findViewById(R.id.chatEmptyTV));
		myAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, userNames);
		chatListView.setAdapter(myAdapter);
		chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MessageActivityChat.this, ChatActivity.class);
				// position indexes userNames directly because this ListView has no header row.
				CommonUtils.putExtra(intent, "userId", userNames.get(position));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Cleared first so that conversations gone since the last visit are not kept and nothing
		// is listed twice.
		userNames.clear();
		// Each map key becomes both the row text and the userId extra; rows follow the iteration
		// order of the returned map.
		for (Map.Entry<String, EMConversation> entry : EMChatManager.getInstance().getAllConversations().entrySet()) {
			if (entry.getValue().getType() != EMConversation.EMConversationType.ChatRoom) {
				userNames.add(entry.getKey());
			}
		}
		// Must follow the rebuild, or the ListView keeps drawing the old count and rows.
		myAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
