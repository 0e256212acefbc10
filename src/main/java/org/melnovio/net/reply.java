/*
 * Shows one forum thread and its replies. The thread's id, nick, title, description and time come
 * in as intent extras and fill a header view at the top of the list. A background thread requests
 * the replies with "tid=<id>", stores the body in the shared response field and signals handler.
 * The handler runs on the main thread and parses that body into list rows, or shows a placeholder
 * row and a toast. The reply button passes the same five extras on to replydetails.
 */
package org.melnovio.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dralara.photofunia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class reply extends Activity {
	private String tID,tnicks,ttitle,tdesc,ttime;
	private ImageView btnout;
	private TextView topic;
	private TextView time;
	private TextView tname;
	private TextView tcont;
	private TextView tvowner;
	View loadingView, loadinghead;
	private TextView btnreply;
	View firstLoadingView;
	/**
	 * send holds the GET query built in onCreate. response is written by the background thread and
	 * read only after handler gets message 0.
	 */
	String send, response;
	private ListView lv;
	reply localreply;
	private TextView time2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forum_activity_posts);

		Intent intent = getIntent();

		Bundle data = intent.getExtras();

		tID = data.getString("tid");

		tnicks = data.getString("nick");

		ttitle = data.getString("title");

		tdesc = data.getString("desc");

		ttime = data.getString("time");

		// A tid of 42 gives the query "tid=42", with the value appended as given.
		send = "tid=" + tID;
		localreply = this;
		lv = (ListView) findViewById(R.id.lv);
		btnreply = (TextView) findViewById(R.id.btnReply);
		tvowner = (TextView) findViewById(R.id.tvOwner);
		btnout = (ImageView) findViewById(R.id.btnOut);
		tvowner.setText("OWNER:" + tnicks);

		firstLoadingView = findViewById(R.id.loadingContainer);

		loadinghead = LayoutInflater.from(this).inflate(
				R.layout.forum_post_listview_first_item, null);
		topic = (TextView) loadinghead.findViewById(R.id.tvTitle);
		tname = (TextView) loadinghead.findViewById(R.id.tvName);
		tcont = (TextView) loadinghead.findViewById(R.id.tvContent);
		time = (TextView) loadinghead.findViewById(R.id.tvTime);
		topic.setText(ttitle);
		tname.setText("Details:");
		tcont.setText(tdesc);
		time.setText(ttime);
		// The header is added before any adapter is set, which older ListView versions require.
		lv.addHeaderView(loadinghead);
		loadinghead.setVisibility(View.VISIBLE);

		btnreply.setOnClickListener(new replys());
		btnout.setOnClickListener(new back());
		// The network call stays off the main thread; views are touched only from handler.
		new Thread() {
			public void run() {
				response = GetPostUtil.sendGet(
						"http://forum.example/app/thread.php", send);

				handler.sendEmptyMessage(0);
			}
		}.start();

	}
	
	public class replys implements View.OnClickListener {
		
		@Override
		public void onClick(View arg0) {

			Intent intent = new Intent(reply.this,
					replydetails.class);

			Bundle data = new Bundle();

			data.putString("tid", tID);

			data.putString("nick", tnicks);
			data.putString("title", ttitle);
			data.putString("desc", tdesc);
			data.putString("time", ttime);

			intent.putExtras(data);

			startActivity(intent);
			// This screen closes because replydetails starts a fresh reply after posting, which
			// reloads the thread instead of stacking a second copy.
			reply.this.finish();

			
		}

	}
	public class back implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			localreply.finish();
		}

	}

	/**
	 * The handler is created as a field on the main thread, so handleMessage runs there and may
	 * update views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String str = resolveJson(response);
			firstLoadingView.setVisibility(View.GONE);
			// null means the body did not parse as a JSON array, a null body included. An empty
			// array instead yields an empty list and no toast.
			if (str == null) {
				resolvenull(response);
				Toast.makeText(reply.this,
						"There is no reply to this topic till now,do you want be the first?",
						Toast.LENGTH_LONG).show();
			}
		}
	};
	Handler showdelay = new Handler();				

	/**
	 * Each element becomes a row map, but only nick, desc and time are bound to the row views. If
	 * an element lacks a field, getString throws, no adapter is set and "" is returned.
	 */
	private String resolveJson(String json) {
		String result = null;
		List<Map<String, Object>> ListItems = new ArrayList<Map<String, Object>>();
		try {
			JSONArray array = new JSONArray(json);

			final int len = array.length();

			// The title becomes the element count, so three replies give "3".
			this.setTitle("" + len);

			result = "";
			for (int i = 0; i < len; i++) {
				JSONObject obj = array.getJSONObject(i);
				Map<String, Object> listItem = new HashMap<String, Object>();
				
				listItem.put("id", obj.getString("id"));

				listItem.put("tid", obj.getString("tid"));

				listItem.put("nick", obj.getString("nick"));

				listItem.put("desc", obj.getString("desc"));

				listItem.put("time", obj.getString("time"));

				ListItems.add(listItem);

			}
			// 新建适配器

			SimpleAdapter simpleAdapter = new SimpleAdapter(this, ListItems,
					R.layout.forum_post_listview_other_item, new String[] {
							"nick", "desc", "time" }, new int[] {
							R.id.tvName, R.id.tvContent, R.id.tvTime });
			lv.setAdapter(simpleAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sets a one-row adapter whose shown fields read the literal text "null", then returns null.
	 */
	private String resolvenull(String json) {
		String result = null;
		List<Map<String, Object>> ListItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 1; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("id", "null");

			listItem.put("tid", "null");

			listItem.put("nick", "null");

			listItem.put("desc", "null");

			listItem.put("time", "null");

			ListItems.add(listItem);
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, ListItems,
				R.layout.forum_post_listview_other_item, new String[] { "nick",
						"desc", "time" }, new int[] { R.id.tvName,
						R.id.tvContent, R.id.tvTime }

		);

		lv.setAdapter(simpleAdapter);

		return result;
	}

}
