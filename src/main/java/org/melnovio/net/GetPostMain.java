/*
 * Shows the popular topics list. onCreate starts a worker thread that GETs the list with
 * type=popular, stores the raw reply in response, then signals handler on the main thread. The
 * handler fills ListItems from the JSON, binds titles to the ListView and hides the loading view.
 * ListItems is shared with the click listener, so a row's position picks the map whose fields go
 * to reply. The header buttons open CreateForum or close the screen, and StrictMode policies are
 * set before any network use.
 */
package org.melnovio.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dralara.photofunia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPostMain extends Activity {
	
	GetPostMain localgpm;
	
	private ImageView btnout;
	LinearLayout createforum;
	
	private ListView lv;
	private View loading_foot;
	private View loadingcontainer;
	
	Handler showdelay = new Handler();
	
	View firstLoadingView;	
	
	TextView tv;
	
    List<Map<String, Object>> ListItems;
    
    /**
     * Written by the worker thread and read in handleMessage; the message is sent only after the
     * assignment, so the handler sees the finished reply.
     */
    String response;  //存储取回的数据
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.forum_activity_main);   
        localgpm = this;
                
        // 解決系统禁止在主线程HTTP访问问题
        initStrictMode();
		
		createforum = (LinearLayout) findViewById(R.id.btnCreateForum);  
        lv = (ListView) findViewById(R.id.lv);
        loading_foot=(LayoutInflater.from(this)).inflate(R.layout.forum_listview_loading_foot, null); 
        

        firstLoadingView = findViewById(R.id.loadingContainer);
        // The request runs off the main thread so onCreate does not block on the network.
        new Thread(){	        	
	            @Override
	            public void run() {
	            	
					String url = "http://forum.example/app/get.php";
	            	
	         		//组织请求参数
	         		String param = "type=popular";
	         		response = GetPostUtil.sendGet(url, param);
	            	
	            	// The message carries no payload; the handler reads the response field
	            	// instead.
	            	handler.sendEmptyMessage(0);
	            }
	        }.start();       	      
	    
        
        createforum.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v)
        	{
        		Intent intent = new Intent(GetPostMain.this, CreateForum.class);
        		startActivity(intent);
        	}
        });
        
        
        btnout = (ImageView)findViewById(R.id.btnOut);
		btnout.setOnClickListener(new View.OnClickListener()
		{
			@Override
        	public void onClick(View v)
        	{
        		finish();
        	}
		});
		
    }  
    
    /**
     * Created during field initialization on the main thread, so handleMessage runs there and may
     * touch views.
     */
    private Handler handler=new Handler(){     
        @Override     
        //当有消息发送出来的时候就执行Handler的这个方法     
        public void handleMessage(Message msg){  
            super.handleMessage(msg);            
                        //处理UI     
        	resolveJson(response);
        	firstLoadingView.setVisibility(View.GONE);	
        }     
    };   
	
	// 解析服务器返回的json
	@SuppressWarnings("deprecation")
	private String resolveJson(String result){
		String tips = null;
		// A new list on each call keeps the click listener's indexes matched to the list behind
		// the current adapter.
		ListItems = new ArrayList<Map<String, Object>>();
		
		try {
			JSONArray jsonArray = new JSONArray(result);
					
			int len = jsonArray.length();
					
			this.setTitle("" + len);
			
			tips = "";
			
        	for (int i = 0; i < len; i++) {
        		
        		JSONObject jsonObject = jsonArray.getJSONObject(i);
    				
    			Map<String,Object> listItem = new HashMap<String,Object>();
    			listItem.put("tid", jsonObject.getString("tid"));
    			listItem.put("nick", jsonObject.getString("nick"));
    			listItem.put("title", jsonObject.getString("title"));
    			listItem.put("desc", jsonObject.getString("desc"));
    			listItem.put("time", jsonObject.getString("time"));    			
    			
    			ListItems.add(listItem);  
    		}
            SimpleAdapter simpleAdapter = new SimpleAdapter(this,  
                    ListItems,//数据源   
                    R.layout.forum_listview_itemhot,//ListItem的XML实现  
                    
                    new String[] {"title"},  
                    new int[] {R.id.tvTitle}); 
            
    		
    		//添加并且显示   
    		lv.setAdapter(simpleAdapter);
    		
    		// 点击项目监听器，切换显示
    		lv.setOnItemClickListener(new itemclick());    
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tips;
	}
	
    // 允许在主线程使用HTTP功能（仅记录违规）
    @SuppressLint("NewApi")
	private void initStrictMode() {
        // On API levels below 11 no policy is set at all.
        if (Build.VERSION.SDK_INT >= 11) { 
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites() 
                .detectNetwork().penaltyLog().build()); 
                // penaltyDeath ends the process on a leaked SQLite object instead of only logging
                // it.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects() 
                .penaltyLog().penaltyDeath().build()); 
        } 
    } 
	
    //定义itemclick事件  
    public class itemclick implements AdapterView.OnItemClickListener
    {
		@Override  
		public void onItemClick(AdapterView<?> parent, View view, int position,  
        	long id)
		{
			Intent intent = new Intent(GetPostMain.this, reply.class);
			
			Bundle bundle = new Bundle();    		
			bundle.putString("tid", ListItems.get(position).get("tid").toString());
			bundle.putString("nick", ListItems.get(position).get("nick").toString());
			bundle.putString("title", ListItems.get(position).get("title").toString());
			bundle.putString("desc", ListItems.get(position).get("desc").toString());
			bundle.putString("time", ListItems.get(position).get("time").toString());
			intent.putExtras(bundle);
		    startActivity(intent);
		}
    }
}
