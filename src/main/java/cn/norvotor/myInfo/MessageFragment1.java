/*
 * Pages through the user's messages inside a PullDownView. onCreateView requests page 1. onRefresh
 * clears the rows and requests page 1 again, and onMore requests pageNo + 1 while hasNextPage is
 * true. Each GET carries the current token and uses MessageFragment1Utils.jsonHandlerByVolley as
 * its listener; the rows it produces arrive through mUIHandler. Taps and long presses map list
 * positions back to dataMapList.
 */
package cn.norvotor.myInfo;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.norvotor.R;
import cn.norvotor.myInfo.utils.MessageFragment1Utils;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Constant;
import cn.norvotor.utils.adapter.AdapterUtils;
import cn.norvotor.web.WebViewNative;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.solo.pulldown.PullDownView;
import com.utils.dialog.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 消息列表: the user's messages, user/messages?page=N&type=<argument "type": all (default) | system>.
 * MessageFragment1Utils parses the pages into the public fields below, draws the rows and deletes.
 * A row tap opens what its extras name (act "app": the native window of YC_OpenAppWindow named by
 * page, with params; "html": the web page); a long press deletes the message after a confirm.
 */
public class MessageFragment1 extends Fragment implements PullDownView.OnPullDownListener {

	/**
	 * These fields are public, and the fragment passes itself to MessageFragment1Utils, which
	 * fills the paging state.
	 */
	public PullDownView mPullDownView;
	public ListView mListView;
	public AdapterUtils myAdapter;
	public List<Map<String, String>> dataMapList = new ArrayList<Map<String, String>>();

	/**
	 * onMore requests pageNo + 1, so this must hold the last page received; here it is only reset,
	 * to 0, on refresh.
	 */
	public int pageNo = 0;
	public int pageCount = 0;
	/**
	 * While this is false, pulling for more only ends the pull after 500 ms and shows
	 * notifyDidMoreText; no request is sent.
	 */
	public boolean hasNextPage = false;
	public String notifyDidMoreText = "";
	/** 0 first load, 1 more, 2 refresh */
	public int QueryStatus = Constant.QueryStatues_ALL;

	/** what 0 (first load) and 1 (refresh) replace the rows, what 2 (more) appends; the rows are copied. */
	public Handler mUIHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a List<Map<String, String>>. For what 0, 1 or 2 a null obj makes
			// addAll throw.
			List<Map<String, String>> rows = (List<Map<String, String>>) msg.obj;
			switch (msg.what) {
			case 0:
			case 1:
				dataMapList.clear();
				dataMapList.addAll(rows);
				break;
			case 2:
				dataMapList.addAll(rows);
				break;
			// Other what codes return before notifyDataSetChanged and leave the list unchanged.
			default:
				return;
			}
			myAdapter.notifyDataSetChanged();
		}
	};

	private CommonUtils comUtils;
	private MessageFragment1Utils messageFragment1Utils;
	private String type = "all";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message1, container, false);

		// Built from the hosting activity, so this is only valid once the fragment is attached,
		// which is the case in onCreateView.
		comUtils = new CommonUtils(getActivity(), null);
		messageFragment1Utils = new MessageFragment1Utils(comUtils, this);
		// The type replaces "all" only when the argument is present and not null.
		if (getArguments() != null && getArguments().getString("type") != null) {
			type = getArguments().getString("type");
		}

		mPullDownView = (PullDownView) view.findViewById(R.id.pullDownView);
		mPullDownView.setOnPullDownListener(this);
		// The PullDownView supplies the ListView, which has a header row ahead of the data.
		mListView = mPullDownView.getListView();

		myAdapter = new AdapterUtils(getActivity(), dataMapList, messageFragment1Utils.adapterhandler);
		mListView.setAdapter(myAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// 列表头占位置0
				int index = position - 1;
				// Also drops positions past the data, such as the footer. With 5 rows, position 6
				// gives index 5 and is ignored.
				if (index < 0 || index >= dataMapList.size()) {
					return;
				}
				openExtras(dataMapList.get(index));
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// Same position-to-row mapping as a tap, including the header offset.
				int index = position - 1;
				if (index < 0 || index >= dataMapList.size()) {
					// Returning false for header or footer leaves the long press unhandled.
					return false;
				}
				// The id is read now, so the confirm deletes this row's message even if the list
				// changes while the dialog is open.
				final String msgId = dataMapList.get(index).get("id");
				AlertDialog ad = new AlertDialog(getActivity());
				ad.setTitle("删除消息");
				ad.setMessage("确定要删除这条消息吗？");
				ad.setPositiveButton("删除", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						messageFragment1Utils.executeVolleyDeleteMsg(msgId);
					}
				});
				ad.setNegativeButton("取消", null);
				// Returning true consumes the long press, so no tap action follows it.
				return true;
			}
		});

		mPullDownView.enableAutoFetchMore(true, 1);
		mPullDownView.setShowFooter();
		mPullDownView.setShowHeader();

		// The first load uses the first-load status; onRefresh and onMore set their own before
		// requesting.
		QueryStatus = Constant.QueryStatues_ALL;
		executeVolley(1);
		return view;
	}

	public void executeVolley(int page) {
		// The footer shows this text while a request is running.
		mPullDownView.notifyDidMore("正在查询，请稍等...");
		mPullDownView.setIsComplete(false);
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,
				VolleyUtils1.getAbsoluteUrl("user/messages?page=" + page + "&type=" + type),
				messageFragment1Utils.jsonHandlerByVolley, new VolleyUtils1(comUtils, mPullDownView).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Writes the current token into the shared static header map just before it is
				// returned, so every request sends the token in force when its headers are built.
				VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return VolleyUtils1.getHeaders4String;
			}
		};
		// Turned off so a refresh never gets a cached copy of an earlier page.
		stringRequestByGet.setShouldCache(false);
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}

	/**
	 * extras_act "none": nothing; "app": YC_OpenAppWindow {name: extras_page, ..extras_params};
	 * otherwise the web page extras_page.
	 */
	private void openExtras(Map<String, String> map) {
		// If act or page is null, the equals calls below throw; the catch swallows it, so a
		// message without extras opens nothing.
		String act = map.get("extras_act");
		String page = map.get("extras_page");
		Log.d("MessageFragment1", act + " " + page + " " + map.get("extras_params"));
		try {
			if (act.equals("none") || page.equals("")) {
				return;
			}
			if (act.equals("app")) {
				String params = map.get("extras_params");
				// Params are parsed only when they start with "{". For example params {"id":"5"}
				// with page X gives {"id":"5","name":"X"}, while "" gives {"name":"X"}. A name key
				// inside params is overwritten by page.
				JSONObject data = params.startsWith("{") ? new JSONObject(params) : new JSONObject();
				data.put("name", page);
				new WebViewNative(null, getActivity(), comUtils).YC_OpenAppWindow(data.toString());
			} else {
				// Every act other than none and app, "html" included, opens page as a web page
				// with an empty second argument.
				comUtils.openWebBridge(page, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		mPullDownView.notifyDidMore("");
		// The rows are emptied before the request, so the list stays blank until page 1 comes
		// back.
		dataMapList.clear();
		myAdapter.notifyDataSetChanged();
		// pageNo goes back to 0 so that a later onMore asks for page 2 once page 1 has been
		// recorded.
		pageNo = 0;
		QueryStatus = Constant.QueryStatues_Refresh;
		executeVolley(1);
	}

	@Override
	public void onMore() {
		if (hasNextPage) {
			QueryStatus = Constant.QueryStatues_More;
			executeVolley(pageNo + 1);
		} else {
			// With no next page the pull is ended after a 500 ms delay on comUtils.handler, with
			// no request.
			comUtils.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPullDownView.RefreshComplete();
					mPullDownView.notifyDidMore(notifyDidMoreText);
				}
			}, 500);
		}
	}
}
