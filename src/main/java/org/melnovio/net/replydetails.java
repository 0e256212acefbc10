/*
 * Lets the user post a reply to a thread whose five details arrive as extras. The nickname field
 * is prefilled from Prefs unless this is the first run. Saving stores the nickname, checks the
 * content length, POSTs the URL-encoded fields and reopens reply with the original extras so the
 * thread reloads.
 */
package org.melnovio.net;

import android.app.Activity;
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

public class replydetails extends Activity {

	private EditText editname, editContent;

	private ImageView btnback;

	private TextView btnsaveforum;
	String send, tidd;
	private String tnicks;
	private String ttitle;
	private String tdesc;
	private String ttime;
	replydetails replydt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.forum_acitvity_create_post);
		replydt = this;
		editname = (EditText) findViewById(R.id.editName);
		editContent = (EditText) findViewById(R.id.editContent);

		btnback = (ImageView) findViewById(R.id.btnOut);
		btnsaveforum = (TextView) findViewById(R.id.btnSaveForum);
		
		Intent intent = getIntent();

		Bundle data = intent.getExtras();

		tidd = data.getString("tid");

		tnicks = data.getString("nick");

		ttitle = data.getString("title");

		tdesc = data.getString("desc");

		ttime = data.getString("time");

		send = "tid=" + tidd;

		// On the first run the name field gets a hint; later runs prefill the last saved nickname.
		if (Prefs.isFirstRun(replydt)) {
			editname.setHint("Enter name");
		} else
			editname.setText(Prefs.loadNickname(this));
		
		
		btnback.setOnClickListener(new back());
		btnsaveforum.setOnClickListener(new savereply());
		}
	
	public class back implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			replydt.finish();
		}

	}
	public class savereply implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {

			String nicks = editname.getText().toString();
			String cont = editContent.getText().toString();


			PhoneInfo siminfo = new PhoneInfo(replydetails.this);
			String unid = siminfo.getPhoneInfo();

			// An empty name becomes "anonymity" before it is saved, so that text is what later
			// openings prefill.
			if (nicks.length() == 0)
				nicks = "anonymity";

			// 保存当前输入的nickname以便重新打开显示
			Prefs.saveNickname(replydt, nicks);

			// mark run first finished
			Prefs.markFirstFinished(replydt);

			// The nickname and the first-run mark are stored before this check, so they persist
			// even when the content is rejected. Length counts characters: 19 is refused, while 20
			// through 800 are accepted.
			if (cont.length() < 20 | cont.length() > 800) {
				Toast.makeText(replydetails.this,"content must be between 20 and 800 words!",
						Toast.LENGTH_LONG).show();
			} else {
				String answer = "tid=" + encodeParam(tidd) + "&nick="
						+ encodeParam(nicks) + "&cont=" + encodeParam(cont)
						+ "&unid=" + encodeParam(unid);
				// The success toast follows whatever sendPost returns.
				GetPostUtil.sendPost(
						"http://forum.example/app/ack.php", answer);
				Toast.makeText(replydetails.this,"You have submit successfully",
						Toast.LENGTH_LONG).show();

					Intent intent = new Intent(replydetails.this,
							reply.class);

					Bundle data = new Bundle();

					data.putString("tid", tidd);

					data.putString("nick", tnicks);
					data.putString("title", ttitle);
					data.putString("desc", tdesc);
					data.putString("time", ttime);

					intent.putExtras(data);
					replydetails.this.finish();
					startActivity(intent);
		}

		}
	}

	/**
	 * String.valueOf turns null into "null" before encoding, and "a b&c" encodes as "a+b%26c".
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
}
