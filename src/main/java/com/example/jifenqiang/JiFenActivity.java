/*
 * Shows a list of offers fetched as JSON and opens the chosen one in the app store or a browser.
 * onCreate builds the list view, buttons and a looping loading animation, then starts the setdata
 * thread. That thread fills six parallel lists (name, image, url, type, jifen, desc) and posts
 * codes to the handler. The handler runs on the UI thread and turns those codes into adapter
 * updates, spinner changes or a failure toast.
 */
package com.example.jifenqiang;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class JiFenActivity extends Activity {	
	private static final String MARKET_URL = "market://details?id=";
	private static final String URL = "http://ads.example/api/i.php?cid=003001";
	public static int num = 0;
	public static String uuid = "";
	private jifen_BookItemAdapter adapter;
	private AnimationDrawable animationDrawable;
	private Button cancel;
	
	private TextView coin_num;
	private ImageView imageView;
	
	private ListView listView = null;
	
	private List<String> list_name = new ArrayList<String>();
	private List<String> list_image = new ArrayList<String>();
	private List<String> list_url = new ArrayList<String>();
	private List<String> list_type = new ArrayList<String>();
	private List<String> list_desc = new ArrayList<String>();
	private List<String> list_jifen = new ArrayList<String>();
	
	/**
	 * Message codes: 2 shows and starts the spinner, 0 binds the fetched rows, -1 reports failure
	 * and closes the activity, and -2 only hides the spinner.
	 */
	Handler handler =new Handler() {
		@Override
		public void handleMessage(Message msg) { 	
			switch (msg.what) {
				case -2:
					imageView.setVisibility(View.INVISIBLE);
					animationDrawable.stop();
					break;
				case 0:					
					// A new adapter is created on every successful load, and reload then copies
					// the rows into it from the lists the thread just filled.
					adapter = new jifen_BookItemAdapter(JiFenActivity.this, listView);
			 		listView.setAdapter(adapter);
			 		reload();
			 		adapter.notifyDataSetChanged();
			 		
					imageView.setVisibility(View.INVISIBLE);
					animationDrawable.stop();
					break;
				case 2:
					imageView.setVisibility(View.VISIBLE);
					animationDrawable.start();
					break;
				case -1:
					Toast.makeText(getApplicationContext(),"Connect failed, please try again !",Toast.LENGTH_LONG).show();
					// finish() does not leave this method, so the spinner is still hidden and
					// stopped afterwards.
					JiFenActivity.this.finish();

					imageView.setVisibility(View.INVISIBLE);
					animationDrawable.stop();
					break;
			}
		}
	}; 
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title bar must be removed before setContentView, or the request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jifen_activity_main);
				
		// mkdir creates only the final "Temp" level, so it relies on the external storage root
		// already existing.
		File file = new File(Environment.getExternalStorageDirectory() + "/Temp/");
		if (!file.exists()) {
			file.mkdir();
		}
		
		listView=(ListView)findViewById(R.id.icon_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            	// The position indexes list_type and list_url alike, because setdata appends to
            	// all six lists once per JSON element.
            	if (list_type.get(position).equals("market")) {
	            	try {
						Uri uri= Uri.parse(list_url.get(position));
				        Intent it = new Intent(Intent.ACTION_VIEW,uri);
				        // The explicit class sends the market URI to the store app. If that
				        // activity cannot start, the exception is swallowed and the tap does
				        // nothing.
				        it.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
				        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(it);
					} catch (Exception e) {}
            	} else {
	            	try {
						// uuid is appended to the stored URL and starts empty, so without an
						// assigned value the URL opens as received.
						Uri uri= Uri.parse(list_url.get(position) + uuid);
						// The list comes over plain http, so only a web address is opened from it.
						if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
							Intent it = new Intent(Intent.ACTION_VIEW,uri);
							startActivity(it);
						}
					} catch (Exception e) {}
            	}
            }
        }); 
		
		cancel = (Button) findViewById(R.id.icon_cancel);
	    cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				finish();
	        }
	    });
	    
	    coin_num = (TextView) findViewById(R.id.icon_text);
		coin_num.setText("");
	    
	    imageView = (ImageView) findViewById(R.id.icon_load);
		imageView.setVisibility(View.INVISIBLE);
		// The eight frames are looked up by name (jifen_progress_1 to jifen_progress_8) at 100 ms
		// each. Looping gives an 800 ms cycle.
		animationDrawable = new AnimationDrawable();	    
	    for (int i = 1; i <= 8; i++) {
	    	int id = getResources().getIdentifier("jifen_progress_" + i, "drawable", getPackageName());
	    	animationDrawable.addFrame(getResources().getDrawable(id), 100);
	    }	    
	    animationDrawable.setOneShot(false);
	    imageView.setImageDrawable(animationDrawable);
		
	    new setdata().start();
	 }

	 @Override
	 public void onBackPressed() {
	    finish();
	 }
	     
	 /**
	  * Walks list_name and reads the other lists at the same index, so all six lists must have
	  * equal length.
	  */
	 private void reload(){
		adapter.clean();
		int len=list_name.size();
	    for(int i=0;i<len;i++){
	    	adapter.addBook(list_name.get(i),list_desc.get(i),list_image.get(i),list_jifen.get(i));
	    }
	}
	
	/**
	 * Runs the network request off the UI thread and reports back only through handler messages.
	 */
	private class setdata extends Thread
  	{
  		@Override
        public void run() {
			try {
    			Thread.sleep(50);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
  			Message msg1 = new Message();
			msg1.what = 2;	
			handler.sendMessage(msg1);

			// The lists are emptied before refilling, so a rerun does not leave duplicate rows.
			if (!list_name.isEmpty()) {
				list_name.clear();
			}
			if (!list_image.isEmpty()) {
				list_image.clear();
			}
			if (!list_url.isEmpty()) {
				list_url.clear();
			}
			if (!list_type.isEmpty()) {
				list_type.clear();
			}
			if (!list_desc.isEmpty()) {
				list_desc.clear();
			}
			if (!list_jifen.isEmpty()) {
				list_jifen.clear();
			}
  			
            jifen_MyHttp myGet = new jifen_MyHttp(URL);
            String des = myGet.httpPost();
            // A null response is treated like a parse failure and posts -1.
            if (des != null) {
	    		try {
	    			// Every element needs all six keys, because getString throws on a missing one.
	    			// Any such error goes to the catch and posts -1. For example, an array of
	    			// three complete objects adds three entries to each list and then posts 0.
	    			JSONArray dataArray = new JSONArray (des);
				    int num = dataArray.length();
					for (int i = 0;i < num;i++){
						JSONObject jsonEvents = dataArray.getJSONObject(i);
					    list_name.add(jsonEvents.getString("name"));
					    list_image.add(jsonEvents.getString("img"));
					    list_type.add(jsonEvents.getString("type"));
					    list_url.add(jsonEvents.getString("url"));
					    list_jifen.add(jsonEvents.getString("jifen"));
					    list_desc.add(jsonEvents.getString("desc"));
					}
					Message msg = new Message();
					msg.what = 0;	
					handler.sendMessage(msg);
	    		} catch (Exception e) {
	    			Message msg = new Message();
					msg.what = -1;	
					handler.sendMessage(msg);
	    		}
            } else {
            	Message msg = new Message();
				msg.what = -1;	
				handler.sendMessage(msg);
            }
  		}
  	}
	 
}
