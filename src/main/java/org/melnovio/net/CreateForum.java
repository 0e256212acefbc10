/*
 * Collects a nickname, title and body for a new forum topic, checks their lengths, and posts them
 * form-encoded together with the device identifier from PhoneInfo. The nickname is prefilled from
 * Prefs unless this is the first run. It is saved back on every save tap, even when validation
 * then rejects the input. The post runs on a worker thread, and its JSON reply is parsed on the UI
 * thread. A non-empty "ret" closes this screen and opens newest.
 */
package org.melnovio.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralara.photofunia.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateForum extends Activity {
	
	private Context cxt;
	
	String UNID;
		
	/**
	 * Points at this activity so the inner listener classes can pass it as the Context to Prefs
	 * and Intent.
	 */
	CreateForum savef;
	
	private EditText nick;
	private EditText title;
	private EditText desc;
	
	// 保存按钮
	private TextView btnsave;
	// 返回按钮
	private ImageView btnout;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		savef = this;  	
		setContentView(R.layout.forum_acitvity_create_forum);   		
		nick = (EditText)findViewById(R.id.editName);  
        title = (EditText)findViewById(R.id.editTitle);  
        desc = (EditText)findViewById(R.id.editContent); 

        // 保存按钮
        btnsave = (TextView)findViewById(R.id.btnSaveForum);
		btnsave.setOnClickListener(new saveforum());
		
		// 返回按钮
        btnout = (ImageView)findViewById(R.id.btnOut);
		btnout.setOnClickListener(new btnoutclick());
			
		// isFirstRun also fills Prefs' cached SharedPreferences, which loadNickname relies on; on
		// a first run the field stays empty and shows only the hint.
		if (Prefs.isFirstRun(savef)) nick.setHint("Enter name");
		else nick.setText(Prefs.loadNickname(this));
	}
	
	// 解析服务器返回的json，返回最后一项的"ret"
	private String resolveJson(String result){
		String tips = null;
		
		try {
			JSONArray jsonArray = new JSONArray(result);
			
			int len = jsonArray.length();
			this.setTitle("" + len);
			tips = "";
			
        	for (int i = 0; i < len; i++) {        		
        		JSONObject jsonObject = jsonArray.getJSONObject(i);
        		
        		tips = jsonObject.getString("ret");
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tips;
	}	
	
	/**
	 * UTF-8 URL-encoding keeps &, = and spaces in user text from splitting the form body; Java
	 * always supports UTF-8, so the catch only rethrows.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * 保存新建主题的监听器类
	 */
	public class saveforum implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			String nicks = nick.getText().toString();
			String titles = title.getText().toString();
			String descs = desc.getText().toString();
			
			PhoneInfo siminfo = new PhoneInfo(CreateForum.this);
			String unid = siminfo.getPhoneInfo();
			
			// The empty case is replaced before storing, so Prefs never receives an empty nickname
			// from here.
			if (nicks.length()==0) nicks = "anonymity";
			
			Prefs.saveNickname(savef, nicks);	// 存储昵称、并标识完成
			Prefs.markFirstFinished(savef);

			// Lengths are counted in chars: a 41-char title is rejected, and a body of exactly 20
			// or 800 chars passes the next check.
			if (titles.length()>40)
			{
				Toast.makeText(CreateForum.this, "Title must be less than 40 words", Toast.LENGTH_LONG).show();
			}
			else if ( descs.length() < 20 | descs.length() > 800 ) 
			{
				Toast.makeText(CreateForum.this, "Content words must be between 20 and 800 words!", Toast.LENGTH_LONG).show();
			}else
			{
				final String url = "http://forum.example/app/ask.php";
				final String send = "nick="+encodeParam(nicks)+"&title="+encodeParam(titles)+"&cont="+encodeParam(descs)+"&unid="+encodeParam(unid);
				// The post runs off the main thread; the screen closes only when the server took it.
				new Thread() {
					public void run() {
						final String response = GetPostUtil.sendPost(url, send);
						runOnUiThread(new Runnable() {
							public void run() {
								String ret = resolveJson(response);
								// null means an unparseable reply and "" an empty array; either
								// keeps the form open so the text is not lost.
								if (ret == null || ret.length() == 0) {
									Toast.makeText(CreateForum.this, "Send failed, please try again !", Toast.LENGTH_LONG).show();
									return;
								}
								Intent i = new Intent(savef, newest.class);
								// Finishing first takes the form off the back stack, so Back from
								// newest does not return to it.
								finish();
								startActivity(i);
							}
						});
					}
				}.start();
			}
		}
	}
	
	public class btnoutclick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			savef.finish();	
		}
	}
}
