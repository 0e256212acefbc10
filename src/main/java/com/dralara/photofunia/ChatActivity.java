/*
 * Runs a one-to-one stranger chat over HTTP: it logs in, waits to be paired with a partner, and
 * polls the server for events. The text, picture, audio, question and answer events it receives
 * appear as rows in a chat list. Background threads (the HandleThread poller, sender threads,
 * downloaders, the question timer) never touch views; they set a staging field such as tip_text or
 * he_text and post a code to myHandler, which updates the UI on the main thread. Pictures,
 * recordings and avatars are handed to a separate uploader by the ACTION broadcast; its
 * ACTION_FINISH reply reaches UploadList, which forwards the returned reference to the partner or
 * to the avatar service. Shared static state (userID, toID, isConnectOrDisconnect, questions, the
 * avatar bitmaps) ties these paths together. init() must run before any of them, because it
 * creates the poller, timer, receiver and storage folders.
 */
package com.dralara.photofunia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.example.jifenqiang.JiFenActivity;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.InterstitialAd;
import com.revmob.RevMob;
import com.searchboxsdk.android.StartAppSearch;
import com.startapp.android.publish.StartAppAd;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HandlerLeak warning is silenced because myHandler is an anonymous Handler subclass that
 * holds a reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class ChatActivity extends Activity implements AdListener
{	
	/**
	 * Name of the private preferences file that saveUserID writes the server-issued id into;
	 * USER_ID is the key inside it.
	 */
	static final String SETTING = "USER_ID";
	static final String USER_ID = "USERID";
    /**
     * Folder for recordings, camera shots and downloaded partner media; init creates it only when
     * external storage is mounted.
     */
    private final String temp_path = "/sdcard/Temp/";
    /**
     * Extensions appended to generated names: photos get ".jpg"; recordings get ".amr" even though
     * the recorder writes a 3GPP container.
     */
    private static String pic_temp_file_huozui = ".jpg";
    private static String audio_temp_file_huozui = ".amr";
    /**
     * Broadcast sent to ask for an upload, carrying TITLE, URL, ADDFILEPATH, TAG and WHO extras.
     */
    private static final String ACTION = "com.dralara.photofunia.action.CHAT_NEW_FILE";
    /**
     * Broadcast expected back once an upload ends; UploadList reads RESULT, WHO and CONTENT from
     * it.
     */
    private static final String ACTION_FINISH = "com.dralara.photofunia.action.CHAT_UPLOAD_FINISH";
    /**
     * WHO tags travel with an upload request and come back in the finish broadcast, so UploadList
     * knows whether the reference is a chat picture, a recording, an emoticon or an avatar.
     */
    private static final String PIC_WHO = "1";
    private static final String AUDIO_WHO = "2";
    private static final String EMO_WHO = "3";
    private static final String TOU_WHO = "4";
    private static final String tou_web_url = "http://upload.example/photo/micat.php";
    private static final String tou_get_url = "http://avatar.example/get.php?id=";
    /**
     * App-private folder holding "mytou.jpg" (own avatar) and "bg.jpg" (chat background); init
     * reloads both from here on every start.
     */
    private final String tou_path = "/data/data/com.dralara.photofunia/files/";
    public static final String plat = "&plat=android";
    /**
     * Stays null until the first successful login stores the id issued by the server; because it
     * is static, later logins in the same process reuse it.
     */
    public static String userID = null;
    /**
     * Every request URL ends with a query parameter, so callers simply append the user id and,
     * where needed, more parameters.
     */
    private static final String httpLogin = "http://chat.example/chat/app.php?protocol=2.0&cmd=login&id="; 
    private static final String httpAsk = "http://answer.example/app/question.php?id=";
    private static final String httpSend = "http://chat.example/chat/app.php?cmd=chat&id=";
    private static final String httpKeep = "http://chat.example/chat/app.php?cmd=keep&id="; 
    public static final String httpDisconnect = "http://chat.example/chat/app.php?cmd=disconnect&id="; 
    /**
     * The four upload endpoints; init copies one of them into web_url at random, and every picture
     * or audio upload request uses that choice.
     */
    private static final String web_url1 = "http://f1.files.example/api/micat.php"; 
    private static final String web_url2 = "http://f2.files.example/api/micat.php"; 
    private static final String web_url3 = "http://f3.files.example/api/micat.php"; 
    private static final String web_url4 = "http://upload.example/api/micat.php"; 
    /**
     * The empty string means "no partner"; many checks call toID.length(), so init sets it to ""
     * before any of them can run.
     */
    public static String toID = null;
    /**
     * Row kinds passed to ChatMsgEntity: system tip, own message, partner message.
     */
    private static final int TIP_ID = 0;
    private static final int ME_ID = 1;
    private static final int HE_ID = -1;
    /**
     * Static, so a new activity instance replaces the reference in init; onDestroy and the Exit
     * menu item stop whichever thread it points at.
     */
    private static HandleThread keepThread = null;
    /**
     * Filled by revquestion on the UI thread and read by the timer-driven rotation and the
     * question popups; access that indexes into it is wrapped in synchronized(questions).
     */
    public static ArrayList<QuestionInfo> questions = new ArrayList<QuestionInfo>();
    public static MediaPlayer mPlayer = null;
	/**
	 * pic_temp_file is set just before the camera or avatar flow starts, because onActivityResult
	 * cases 2, 3 and 5 read the same path back afterwards.
	 */
	private static String pic_get_file = null;
	private static String pic_temp_file = null;
	private static String audio_temp_file = null;	
	/**
	 * Becomes true only after the recorder has started and the 500 ms pause has passed; ACTION_UP
	 * uses it to choose between stop-and-send and a silent reset.
	 */
	private static boolean start_flag = false;
	private static String web_url = web_url4;
	/**
	 * Set by init and cleared by onStart, so the automatic connect attempt runs once per init
	 * rather than on every return to the foreground.
	 */
	private static boolean thread_FLAG = false;
	/**
	 * Mirrors whether the add-grid is showing; the edit box, back key and grid handlers read it to
	 * hide the grid before doing anything else.
	 */
	private static boolean gv_flag = false;
    private String nickname;
    /**
     * Avatar bitmaps with flags that are true only when decoding produced a bitmap; the flags are
     * static so code outside this activity can read them.
     */
    public static Bitmap mytou_image = null;
    public static Bitmap hetou_image = null;
    public static boolean mytou_flag = false;
    public static boolean hetou_flag = false;
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * Alternates on every connect-button press, so the two ad sources are shown in turn.
     */
    private static boolean ADS_FLAG = false;
    private RevMob revmob;
    private InterstitialAd interstitial;
	
	/* bar 菜单　*/
	private TextView settings;
	/**
	 * Menu labels; their positions 0 to 3 are the cases handled in mListView's item listener.
	 */
	private String[] setListStr = new String[] {"Set head \nportrait",
		    						 "Set chat \nbackground",
		    						 "Clear chat \nhistory",
		    						 "Exit"};
	private ListView mListView = null;		
    private SlideHolder mSlideHolder;
	private ViewFlipper mFlipper;	
	private TextView title;	
	/**
	 * True while the voice-record button is shown instead of the keyboard mode.
	 */
	private static boolean que_flag = false;
	/**
	 * pd is tied to the automatic connect in onStart (handler codes 4 and 5), while waat_pd is
	 * tied to the connect/disconnect button (codes 11, 12, -1, -2); each code dismisses only its
	 * own dialog.
	 */
	private ProgressDialog pd;
	private ProgressDialog waat_pd;
	private ChatMsgViewAdapter mAdapter;
	/**
	 * Backing list of mAdapter; every change is followed by notifyDataSetChanged and a scroll to
	 * the last row.
	 */
	private ArrayList<ChatMsgEntity> list = new ArrayList<ChatMsgEntity>();
	private Button bt_Audio;	//语音
	private Button bt_Que;//键盘
	private Button bt_Add;
	private TextView ask_Text;
    private GridView gv;
	private EditText edit_Text;	
	private Button bt_Send;	
	private ListView question_list;
	private Button bt_ConnectOrDisconnect;
	private ListView text_View;
	/**
	 * Index of the next question setAskQuestion will show; it wraps to 0 at the end of the list.
	 */
	private int question_index;
	public static boolean isConnectOrDisconnect = false;
	private Button bt_DH;
	SelectPicPopupWindow picWindow;
	/**
	 * Row maps built by prepareData for the SimpleAdapter in popAwindow, in the same order as
	 * questions.
	 */
	private List<Map<String, Object>> data;
	/**
	 * Staging fields: a caller writes one and then calls, or posts a handler code for, the update
	 * method that reads it.
	 */
	private String question_text;
	private String answer_text;
	private String me_text;
	private String he_text;
	private String tip_text;
	private String download_url;
	/**
	 * Partner detail taken from the "content" of a connected event; cleared together with toID on
	 * disconnect.
	 */
	public static String to_addr = null;
	private String question_content;
	private String answer_url;
	/**
	 * Set in init from the external storage state; the record, take-photo and pick-photo actions
	 * refuse to start while it is false.
	 */
	public static boolean SD_FLAG = false;
	
	/**
	 * Plays the short sound loaded in init just before a recording starts.
	 */
	private SoundPool soundpool;  
	private int soundID;
	/**
	 * Non-null only while a recording is being set up or running; ACTION_UP and onDestroy release
	 * it and clear the reference.
	 */
	private MediaRecorder mRecorder = null;
	
    /**
     * Wires every view listener first and then calls init(), which needs bt_Send and text_View
     * already found. Only after that are the adapter and its first "OK" tip row created, so init
     * must not touch mAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat);
        // Keeps the keyboard closed when the screen opens; it appears only when the user taps the
        // edit box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
               
    	mFlipper = (ViewFlipper)findViewById(R.id.flipper);
    	mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
    	mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
    	// The flipper cycles continuously; setAskQuestion changes the ask_Text inside it every 3
    	// seconds.
    	mFlipper.startFlipping();
    	ask_Text = (TextView)findViewById(R.id.ask_text);
        ask_Text.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {            		
                // Locked because the timer and the poller's handler codes also read and grow the
                // list.
                synchronized(questions)
                {
                	int len = questions.size();
                	if(len > 0)
                	{
                    	String str = questions.get(question_index).question_url;
                		if(str.indexOf("market://") != -1){//if market://xxx								
		                    Uri u = Uri.parse(str);
		                    Intent it = new Intent(Intent.ACTION_VIEW,u);
		                    it.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
		                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                    startActivity(it);
                		}else{
    		        		popAwindow(ChatActivity.this, findViewById(R.id.que));
                		}
                	}
    			}
        	}
        });   
        
        settings = (TextView)findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Same action as the bt_DH button: opens or closes the side menu.
        		mSlideHolder.toggle();
        	}
        });  
        
        title = (TextView)findViewById(R.id.kon);
        edit_Text = (EditText)findViewById(R.id.edit);
        // Gaining focus hides the add-grid so the keyboard and grid do not compete for the bottom
        // of the screen.
        edit_Text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					if(gv_flag)
					{
						gv_flag = false;
						gv.setVisibility(View.GONE);
					}
				}
			}
		});
        
        edit_Text.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if(gv_flag)
        		{
        			gv_flag = false;
        			gv.setVisibility(View.GONE);
        		}    
        		// The emoticon panel is closed as well, since tapping the edit box means the user
        		// wants to type.
        		if(findViewById(R.id.face_choose).getVisibility()==View.VISIBLE){
					findViewById(R.id.face_choose).setVisibility(View.GONE);
				}
        	}
        });
        
        // Only afterTextChanged has a body; it can enable the send button but never disables it,
        // so clearing the box leaves the button as it was.
        edit_Text.addTextChangedListener(new TextWatcher() {

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before,
    				int count) {
    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) {
    		}

    		@Override
    		public void afterTextChanged(Editable arg0) {
    			// All three are needed: some text, a partner, and an active connection; toID is ""
    			// rather than null after init, so length() is always callable.
    			if((edit_Text.getText().toString().length() > 0) && (toID.length() > 0) && isConnectOrDisconnect)
    				bt_Send.setEnabled(true);
    		}
    		
    	});       
        bt_Audio = (Button)findViewById(R.id.audio);
        // Hidden until bt_Que switches into voice mode.
        bt_Audio.setVisibility(View.INVISIBLE );
        // Recording starts on long press and ends in the touch listener below on ACTION_UP.
        bt_Audio.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				if(SD_FLAG)
				{
					if((toID.length() > 0) && isConnectOrDisconnect)
					{
						// The name is the current time to the second, hashed with MD5; two
						// recordings started in the same second therefore get the same file and
						// the second overwrites the first.
						SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss", Locale.US);
        		        String name = myFmt.format(new Date());	
        		        File tempFile = new File(temp_path + MD5.getMD5(name) + audio_temp_file_huozui);
        		        audio_temp_file = tempFile.getAbsolutePath();
        		        mRecorder = new MediaRecorder();
        		        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        		        // MediaRecorder needs this order: source, then output format, then file
        		        // and encoder, then prepare, then start.
        		        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        		        mRecorder.setOutputFile(audio_temp_file);
        		        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        		        try {
        		            mRecorder.prepare();
        		            // The beep plays at half volume on both channels, once, at normal
        		            // rate, just before capture begins.
        		            soundpool.play(soundID,0.5f,0.5f,1,0,1f);
        		            mRecorder.start();    
        		            // The pause keeps start_flag false until the recorder has had 500 ms
        		            // to run; any exception in this block leaves it false, so release is
        		            // handled as a failed start.
        		            Thread.sleep(500);
        		            start_flag = true;
        		            
        				} catch (Exception e) {
        		           
        				}						
					}	    					
				}
				else
					Toast.makeText(ChatActivity.this, "No SD, please check !", Toast.LENGTH_SHORT).show();
				
				// Returning false leaves the long-press unconsumed.
				return false;
			}
		});
        
        // Only ACTION_UP is handled; every other touch action falls through and returns false.
        bt_Audio.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch (event.getAction()) 
                {					
    			    case MotionEvent.ACTION_UP:
                       
    					try {
							if(mRecorder != null)
							{
    	                        // A finger lifted after a failed or unfinished start lands in the
    	                        // else branch below, which resets and discards the recorder
    	                        // instead of sending anything.
    	                        if(start_flag)
    	                        {
    	                        	start_flag = false;
    	                        	
    	                            // stop must come before release; the reference is cleared so
    	                            // onDestroy does not release it a second time.
    	                            mRecorder.stop();
    	                            mRecorder.release();
    	                            mRecorder = null;
    	                            
    	                            // The "|&|" separator is what updateMeText splits on;
    	                            // "AUDIO|&|/sdcard/Temp/x.amr" becomes ["AUDIO", path] and
    	                            // adds an audio row for the local file.
    	                            me_text = "AUDIO|&|" + audio_temp_file;	//我的语音要上传到服务器上							   	
    								updateMeText();
    								// The uploader answers with ACTION_FINISH and WHO "2";
    								// UploadList then sends "AUDIO|" plus the returned content to
    								// the partner.
    								Intent intentAddFile = new Intent(ACTION);
    								intentAddFile.putExtra("TITLE","");	
    								intentAddFile.putExtra("URL",web_url);
    								intentAddFile.putExtra("ADDFILEPATH",audio_temp_file);
    								intentAddFile.putExtra("TAG","");
    								intentAddFile.putExtra("WHO",AUDIO_WHO);
    								sendBroadcast(intentAddFile);
    	                        }
    	                        else
    	                        {
    	                        	// A recorder that never reached start is reset rather than
    	                        	// stopped before being released.
    	                        	mRecorder.reset();
    	                            mRecorder.release();
    	                            mRecorder = null;
    	                        }				    							
							}
						} catch (Exception e) {
							Toast.makeText(ChatActivity.this, "Talk fail, try agian !", Toast.LENGTH_SHORT).show();			
						}
                   
    					break;
    			}
                          	
				return false;
			}
		});
        
        bt_Que = (Button)findViewById(R.id.que);
        bt_Que.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Toggles between voice mode (record button visible) and keyboard mode; the
        		// button's icon shows the mode you would switch to next.
        		if(que_flag)
        		{
        			que_flag = false;
        			bt_Audio.setVisibility(View.INVISIBLE );
        			bt_Que.setBackgroundResource(R.drawable.chatting_setmode_keyboard_btn);
        		}
        		else
        		{
        			que_flag = true;
        			bt_Audio.setVisibility(View.VISIBLE);
        			bt_Que.setBackgroundResource(R.drawable.chatting_setmode_voice_btn);
        		}
        		//隐藏软键盘 
        		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
        		// Hiding the soft keyboard keeps it from covering the record button or the grid.
        		imm.hideSoftInputFromWindow(edit_Text.getWindowToken(),0);
        	}
        });  
        
        bt_Add = (Button)findViewById(R.id.add);
        bt_Add.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Opening or closing the grid also closes the emoticon panel and the keyboard, so
        		// only one bottom panel is visible at a time.
        		if(gv_flag)
        		{
        			gv_flag = false;
        			gv.setVisibility(View.GONE);
        		}
        		else
        		{
        			gv_flag = true;
        			gv.setVisibility(View.VISIBLE);
        		}
        		
        		if(findViewById(R.id.face_choose).getVisibility()==View.VISIBLE){
					findViewById(R.id.face_choose).setVisibility(View.GONE);
				}
        		
        		//隐藏软键盘 
        		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
        		imm.hideSoftInputFromWindow(edit_Text.getWindowToken(),0);
        	}
        });   
        
        bt_Send = (Button)findViewById(R.id.send);
        bt_Send.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// The same three conditions as the send-enable rule are checked again, because the
        		// button can stay enabled after a disconnect.
        		String str = edit_Text.getText().toString();
        		if((str.length() > 0) &&  isConnectOrDisconnect && (toID.length() > 0) )
        		{
        			// The HTTP post runs on its own thread; the message is echoed locally at once
        			// through code 19, and SendTEXT adds a "Send failed" tip (code 20) if the
        			// server does not answer "1".
        			SendTEXT msg = new SendTEXT();
					msg.str = str;
					msg.start();
					
					// me_text must hold the text before code 19 is handled, since updateMeText
					// reads the field rather than the message.
					me_text = str;
					sendAnMessage(19);
					edit_Text.setText("");
        		}
        	}
        });
        
        bt_DH = (Button)findViewById(R.id.daohang);
        bt_DH.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		mSlideHolder.toggle();
        	}
        }); 
        
        
        bt_ConnectOrDisconnect = (Button)findViewById(R.id.connect);
        bt_ConnectOrDisconnect.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
   			 // The first press shows a startAppAd ad and reloads it; the next press shows the
   			 // revmob full-screen ad, and the two keep alternating.
   			 if(ADS_FLAG)
   			        {
	                        ADS_FLAG = false;
	                 		revmob.showFullscreen(ChatActivity.this);	                 		
			        }
			 else
			         {
	                       startAppAd.showAd();
	                       startAppAd.loadAd();
	                       ADS_FLAG = true;
			         }
        		// The button toggles state: connected means disconnect, otherwise connect.
        		btConnectOrDisconnect();        		
        	}
        });
        
        text_View = (ListView) findViewById(R.id.mycontent);
       
	    mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
	    mListView = (ListView) findViewById(R.id.setting_listview);
        // Adapter over setListStr; each position below matches one label.
        mListView.setAdapter(new ArrayAdapter<String>( this, R.layout.set_item_list, setListStr));
        mListView.setOnItemClickListener(new OnItemClickListener(){
	         
        	@Override
        	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        		switch (position) {
        		case 0:
        			try{
        				// Picks an internal image, cropped to an 80x80 square and returned as
        				// data; the result arrives as request code 5, the avatar path.
        				Intent intent = new Intent(Intent.ACTION_PICK);
	        			intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
	        			intent.putExtra("crop", "true");
	        			intent.putExtra("aspectX", 1);
	        			intent.putExtra("aspectY", 1);
	        			intent.putExtra("outputX", 80);
	        			intent.putExtra("outputY", 80);
	        			intent.putExtra("return-data", true);		 			
	        			startActivityForResult(intent, 5);
        			}catch(Exception e)
        			{
        				e.printStackTrace();
        			}
        			mSlideHolder.toggle(); 
	        		break;
	        			
        		case 1:
        			// The background chooser reports its choice in the NUM extra, handled by
        			// request code 6.
        			Intent intent1 = new Intent(ChatActivity.this, SelectBgActivity.class);
		        	startActivityForResult(intent1, 6);
		        	mSlideHolder.toggle(); 
	        		break;
	        			
        		case 2:
        			// Clears the history, then adds a single "Delete success" tip row so the list
        			// is never left blank.
        			if(!list.isEmpty())
        	    	{
        	    		list.clear();
        	    	}
        			int RId1 = R.layout.list_say_tip_item;
					ChatMsgEntity newMessage1 = new ChatMsgEntity("Delete success", null, null, RId1, TIP_ID);					
					list.add(newMessage1);
					mAdapter.notifyDataSetChanged();
					text_View.setSelection(text_View.getCount());	
					mSlideHolder.toggle();
	        		break;
	        			
        		case 3:
        			// Disconnects first while the ids are still set, then stops the poller and
        			// leaves through exit_chat.
        			if(isConnectOrDisconnect)
				        	disConnectServer();
        			keepThread.requestExit();
        			exit_chat();        		
	        		break;
        		}
        	}
        });  
          
        
        // Grid positions: 0 emoticons, 1 photo, 2 free points, 3 ask a question, 4 more apps.
        gv= (GridView) findViewById(R.id.add_grid);
        gv.setAdapter(new AddViewAdapter(this));//通过自定义的适配器AddViewAdapter,把图标和文字显示在网格里。
        gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Emoticons and photos need an active partner; without one, the tap only closes
				// the grid.
				if(arg2 == 0)
				{
					if(toID.length() > 0 && isConnectOrDisconnect)
					{
						findViewById(R.id.face_choose).setVisibility(View.VISIBLE);
					}
					else;
				}
				else if(arg2 == 1)//照片
				{
					if(toID.length() > 0 && isConnectOrDisconnect)
					{
						picWindow = new SelectPicPopupWindow(ChatActivity.this, itemsOnClick);
				        picWindow.showAtLocation((View) findViewById(R.id.main_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					}
				}
				else if(arg2 == 2)//免费积分
				{
					// The points screen and the store open without a connection check.
					Intent intent = new Intent(ChatActivity.this, JiFenActivity.class);
		        	startActivity(intent);
				}
				else if(arg2 == 3)//问与答
				{
					showPopupWindow(ChatActivity.this, findViewById(R.id.que));
				} 
				else if(arg2 == 4)//更多应用
				{
					Intent intent = new Intent(ChatActivity.this, StoreActivity.class);
		        	startActivity(intent);
				}
				
				// Every tap on a grid item closes the grid afterwards.
				if(gv_flag)
				{
					gv_flag = false;
					gv.setVisibility(View.GONE);
				}
			}	
		});

        // Must come after the views are found (it disables bt_Send and changes text_View) and
        // before the adapter exists, which it does not use.
        init();

        // Initial tip row shown before any connection attempt.
        ChatMsgEntity newMessage = new ChatMsgEntity("  OK  ", null, null, R.layout.list_say_tip_item, TIP_ID);
        list.add(newMessage);
        mAdapter = new ChatMsgViewAdapter(this, list);
        text_View.setAdapter(mAdapter);
        
		// Ad and search SDKs are started here; the interstitial below shows itself from
		// onReceiveAd once it has loaded.
		StartAppSearch.init(this);
		revmob = RevMob.start(this);  
		 /*admob 相关配置*/	            
        interstitial = new InterstitialAd(ChatActivity.this, MainActivity.admob_ID);
        AdRequest adRequest=new AdRequest();   
	    interstitial.loadAd(adRequest);  
	    interstitial.setAdListener(ChatActivity.this); 
    }
     
     /** Called when Activity comes into foreground */  
		    @Override  
		    public void onResume() {  
		        // The ad object needs the lifecycle call to resume its state.
		        super.onResume();  
		        startAppAd.onResume();  
		    }  
    
    /**
     * Stops the chat service by action name and then closes the screen, so leaving the chat also
     * ends that service.
     */
    private void exit_chat()
	{
		Intent serviceIntent = new Intent();  
        serviceIntent.setAction("com.dralara.photofunia.chatservice");  
        // The package name makes the service intent explicit; newer platform versions reject
        // implicit service intents.
        serviceIntent.setPackage(getPackageName());
        stopService(serviceIntent); 
		finish();
	}
    
    /**
     * Back key: if the grid is open it is hidden; otherwise an open emoticon panel is closed;
     * otherwise the exit dialog is shown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {  
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(!gv_flag){ 
				// hideFaceView reports whether it actually closed a panel; if so, the key is
				// consumed and no dialog appears.
				if(((FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout)).hideFaceView()){
					return true;
				}
				dialog();
				return false;       
			}
			else
			{
				gv_flag = false;
				gv.setVisibility(View.GONE);
			}		
		}
		return false;
    } 
	
	/**
	 * Exit confirmation; YES goes through exit_chat so the chat service is stopped as well.
	 */
	protected void dialog() {  
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setMessage("Are you want to exit ?");  
		builder.setTitle("Exit");  
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialog, int which) {  
			dialog.dismiss();  
			exit_chat();			      
			}  
		});  
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				dialog.dismiss();  
			}  
		});  
		builder.create().show();  
	} 
	
	 /**
	  * Request codes: 1 gallery pick, 2 crop result, 3 camera capture, 5 avatar pick, 6 background
	  * choice; any result other than RESULT_OK is ignored.
	  */
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {		 
	        if (resultCode == RESULT_OK) {
	        	String imgPath = null;	        
	            switch (requestCode) {	    
	            // Gallery pick: a content URI is resolved to a file path through the DATA column;
	            // without a URI, the bitmap in the "data" extra is saved and used instead.
	            case 1://img_pick
	            	try {
	            		if(data == null)
		            		break;
			            Uri uri = data.getData(); 
			            if (uri != null){
							Cursor cursor = this.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
							cursor.moveToFirst();
							imgPath = cursor.getString(0); // 图片文件路径
							cursor.close();
				            if(imgPath!=null){
				            	
				            	me_text = "PICTURE|&|" + imgPath;
								updateMeText();
								Intent intentAddFile = new Intent(ACTION);
								intentAddFile.putExtra("TITLE","");	
								intentAddFile.putExtra("URL",web_url);
								intentAddFile.putExtra("ADDFILEPATH",imgPath);
								intentAddFile.putExtra("TAG","");
								intentAddFile.putExtra("WHO",PIC_WHO);
								sendBroadcast(intentAddFile);
	            	        }
			            }
			            else{
			            	Bundle extras = data.getExtras(); 
		                	if(extras==null){
			            		break;
			            	}		                	
		          		  	try {
		          		  		Bitmap bitmap = extras.getParcelable("data");
		          				if(bitmap!=null){	          					
		        		        		// The fallback always writes the same "temp.jpg", so each
		        		        		// such pick overwrites the previous one.
		        		        		String temp_pt = temp_path + "temp" + pic_temp_file_huozui;
		             		        	saveImageFile(bitmap, temp_pt);  
		             		        	me_text = "PICTURE|&|" + temp_pt;
	    								updateMeText();
	    								Intent intentAddFile = new Intent(ACTION);
	    								intentAddFile.putExtra("TITLE","");	
	    								intentAddFile.putExtra("URL",web_url);
	    								intentAddFile.putExtra("ADDFILEPATH",temp_pt);
	    								intentAddFile.putExtra("TAG","");
	    								intentAddFile.putExtra("WHO",PIC_WHO);
	    								sendBroadcast(intentAddFile);
		          				}		                				
		          			} catch (FileNotFoundException e) {
		          			} catch (IOException e) {
		          				e.printStackTrace();  
		          			} 
			            }
	            	}catch(Exception e)
	            	{
	            	}
	            	break;
	            // Crop result: the crop writes into pic_temp_file through its "output" extra, so
	            // an existing file there is used first; then a returned URI, then the "data"
	            // bitmap.
	            case 2:
	            	try{
	            		File file = new File(pic_temp_file);
	            		if(file.isFile() && file.exists()){
	            			me_text = "PICTURE|&|" + pic_temp_file;
							updateMeText();
							Intent intentAddFile = new Intent(ACTION);
							intentAddFile.putExtra("TITLE","");	
							intentAddFile.putExtra("URL",web_url);
							intentAddFile.putExtra("ADDFILEPATH",pic_temp_file);
							intentAddFile.putExtra("TAG","");
							intentAddFile.putExtra("WHO",PIC_WHO);
							sendBroadcast(intentAddFile);
	            		}
	            		else{
	            			// Both fallbacks save the bitmap to pic_temp_file, so the same path is
	            			// announced no matter which source supplied the image.
	            			Uri mImageCaptureUri = data.getData(); 
			            	if(mImageCaptureUri!=null){
			            		try { 
				            		Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageCaptureUri);  
				            		if(bitmap!=null){
				            			saveImageFile(bitmap, pic_temp_file);
				            			me_text = "PICTURE|&|" + pic_temp_file;
										updateMeText();
										Intent intentAddFile = new Intent(ACTION);
										intentAddFile.putExtra("TITLE","");	
										intentAddFile.putExtra("URL",web_url);
										intentAddFile.putExtra("ADDFILEPATH",pic_temp_file);
										intentAddFile.putExtra("TAG","");
										intentAddFile.putExtra("WHO",PIC_WHO);
										sendBroadcast(intentAddFile);
				            		}
				            		           
				            	} catch (FileNotFoundException e) {   
				            	} catch (IOException e) {   
				            		e.printStackTrace();   
				            	}
			            	}
			            	else{
			            		Bundle extras = data.getExtras(); 
			                	if(extras==null){
				            		break;
				            	}
			                	
			          		  	try {
			          				Bitmap bitmap = extras.getParcelable("data");
			          				if(bitmap!=null){
			          					saveImageFile(bitmap, pic_temp_file);
			    						me_text = "PICTURE|&|" + pic_temp_file;
			    						updateMeText();
			    						Intent intentAddFile = new Intent(ACTION);
			    						intentAddFile.putExtra("TITLE","");	
			    						intentAddFile.putExtra("URL",web_url);
			    						intentAddFile.putExtra("ADDFILEPATH",pic_temp_file);
			    						intentAddFile.putExtra("TAG","");
			    						intentAddFile.putExtra("WHO",PIC_WHO);
			    						sendBroadcast(intentAddFile);
			          				}
			          			} catch (FileNotFoundException e) {
			          			} catch (IOException e) {
			          				e.printStackTrace();  
			          			} 		                	
			            	}
	            		}
	            	}catch(Exception e)
	            	{
	            	}
		        	break;
	            // Camera capture: the camera has written pic_temp_file, which is now sent to the
	            // system crop with the same file as both input and output, and comes back as
	            // request code 2.
	            case 3:
	            	try {
	            		File tempFile = new File(pic_temp_file);
	            		Intent intent = new Intent("com.android.camera.action.CROP");
		     			intent.setDataAndType(Uri.fromFile(tempFile), "image/*");
		     			intent.putExtra("crop", "true");
		    			intent.putExtra("aspectX", 1);
		    			intent.putExtra("aspectY", 1);
		    			// A 1:1 crop scaled to 300x300 pixels.
		    			intent.putExtra("outputX", 300);
		    			intent.putExtra("outputY", 300);
		     			intent.putExtra("output", Uri.fromFile(tempFile));
		     			intent.putExtra("return-data", true);		 			
		     			startActivityForResult(intent, 2); 
	            	}catch(Exception e)
	            	{
	            	}
	     			break;	
	     			
	            // Avatar pick: the image is saved as tou_path "mytou.jpg", so init reloads it next
	            // launch.
	            case 5:
	            	if(data!=null){
		            	Uri mImageCaptureUri = data.getData();  
		            	if(mImageCaptureUri!=null){
		            		try {  
			            		Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageCaptureUri);  
			            		if(bitmap!=null){
			            			pic_temp_file = tou_path + "mytou" +  pic_temp_file_huozui;
			            			saveImageFile(bitmap, pic_temp_file);			            			
			            		}
			            		           
			            	} catch (FileNotFoundException e) {   
			            	} catch (IOException e) {   
			            		e.printStackTrace();   
			            	}
		            	}
		            	else{
		            		Bundle extras = data.getExtras(); 
		                	if(extras!=null){
			            		try {
			          				Bitmap bitmap = extras.getParcelable("data");
			          				if(bitmap!=null){
			          					pic_temp_file = tou_path + "mytou" +  pic_temp_file_huozui;
		    						    saveImageFile(bitmap, pic_temp_file);	
			          					
			          				}
			          			} catch (FileNotFoundException e) {
			          			} catch (IOException e) {
			          				e.printStackTrace();  
			          			} 
		                	}
		            	}
	            	}
	            	
		          	// Runs even when nothing new was saved above and decodes whatever path
		          	// pic_temp_file holds; a successful decode marks the avatar as set and uploads
		          	// it.
		          	try{		          		
		          		mytou_image = BitmapFactory.decodeFile(pic_temp_file); 
		          		if(mytou_image != null)
		          		{
		          			mytou_flag = true;	
		          			
		          			// Upload goes to the avatar endpoint with WHO "4"; UploadList then
		          			// registers the returned content through SendTOU.
		          			Intent intentAddFile = new Intent(ACTION);
							intentAddFile.putExtra("TITLE","");	
							intentAddFile.putExtra("URL",tou_web_url);
							intentAddFile.putExtra("ADDFILEPATH",pic_temp_file);
							intentAddFile.putExtra("TAG","");
							intentAddFile.putExtra("WHO",TOU_WHO);
							sendBroadcast(intentAddFile);
		          		}
		          		else		          				
		          			mytou_flag = false;	
		          	}catch(Exception e)
		          	{
		          		mytou_flag = false;
		          	}
		          	
	            	break;
	            // NUM 0 means no change; -1 means the chooser already wrote "bg.jpg", which is
	            // just loaded; any other value is a drawable id, which is shown and re-encoded
	            // into "bg.jpg" so init restores it next time.
	            case 6:
	            	int id = data.getExtras().getInt("NUM");
	            	if(id!=0){	            		
	            		if(id==-1){
	            			try{
		         		  		Bitmap bitmap = BitmapFactory.decodeFile(tou_path + "bg" +  pic_temp_file_huozui);
		          				if(bitmap!=null){	          					
		          					ImageView layout = (ImageView)findViewById(R.id.bg_image);
		          					layout.setImageBitmap(bitmap);
		          				}		                				
		          			} catch (Exception e){
		          				e.printStackTrace();
		          			}	
	            		}
	            		else{
		            		ImageView layout = (ImageView)findViewById(R.id.bg_image);
		            		layout.setImageResource(id);
		            		try {	  
		            			String temp_pt = tou_path + "bg" +  pic_temp_file_huozui;
		            			saveImageFile(BitmapFactory.decodeResource(getResources(), id), temp_pt);  		            		      		        		
		        			} catch (FileNotFoundException e) {
		        			} catch (IOException e) {
		        				e.printStackTrace();  
		        			} 	     	
	            		}
	            	}
	            	break;	            	
	            }	       	              
	        }	        
            // The superclass call runs for every result, including those not handled above.
            super.onActivityResult(requestCode, resultCode, data);  
        }  
     
	 /**
	  * Writes the bitmap as JPEG at quality 100, replacing any existing file; IOExceptions go to
	  * the caller.
	  */
	 private void saveImageFile(Bitmap bm, String fileName) throws IOException {
		 	File myFile = new File(fileName);
		    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myFile));
		    bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		    bos.flush();
		    bos.close();
		}
	 
	 /**
	  * Handler for the photo popup's two buttons; the popup is dismissed first, whichever button
	  * was pressed.
	  */
	 private OnClickListener itemsOnClick = new OnClickListener(){		
			public void onClick(View v) {
				picWindow.dismiss();
				int num = v.getId(); 
				if(num == R.id.btn_take_photo){	
		       		if(SD_FLAG){	
		       			try {  
		       				SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss", Locale.US);
		       				String name = myFmt.format(new Date());			       	
		       				// pic_temp_file is fixed before launching the camera because case 3
		       				// reads the same path once the camera returns.
		       				pic_temp_file = temp_path + MD5.getMD5(name) + pic_temp_file_huozui;				       				
		       				File tempFile = new File(pic_temp_file);
		       				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE,null);  	
		       				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		       				startActivityForResult(intent, 3);  
		       			} catch (Exception e) {
		       				e.printStackTrace();
		       			} 					
		       		}
		       		else
		       			Toast.makeText(ChatActivity.this, "No SD, please check !", Toast.LENGTH_SHORT).show();
				}
				else if(num == R.id.btn_pick_photo){	
		       		if(SD_FLAG){
		       			try{
	        				Intent intent = new Intent(Intent.ACTION_PICK);
		        			// Pick from external images; the result is request code 1.
		        			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		        			intent.putExtra("return-data", true);		 			
		        			startActivityForResult(intent, 1);
	        			}catch(Exception e)
	        			{
	        				e.printStackTrace();
	        			}
		       		}
		       		else
		       			Toast.makeText(getApplicationContext(), "No SD, please check !", Toast.LENGTH_SHORT).show();				       		
				}
			}
		};
		/**
		 * Offers to open the answer link that revanswer stored in answer_url; the window is 80% of
		 * the screen width and 60% of its height.
		 */
		private void popAnswerwindow(Context context,View parent)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//根据answer_pop.xml 获得view
			View vAnswerWindow = inflater.inflate(R.layout.answer_pop,null,false);
			//创建popupwindow
			vAnswerWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.view_style));
			int[] metric = getDisplayMetrics();			
		    // For a 1080x1920 screen this gives 864x1152.
		    int w = (int) (metric[0] * 0.8); 
		    int h = (int) (metric[1] * 0.6); 
			// Passing true makes the popup focusable from the start, so its buttons get input
			// immediately.
			final PopupWindow Answerpw = new PopupWindow(vAnswerWindow,w,h,true);  
			
			final TextView TV = (TextView)vAnswerWindow.findViewById(R.id.answer_view);
			TV.setText("    Someone answer your question!\n\n    Do you want to see?");
			
			//Ok
			Button btnOK = (Button) vAnswerWindow.findViewById(R.id.answer_OK);
			btnOK.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{					
					try{						
						// A malformed URL or a missing viewer is swallowed; the window closes in
						// either case.
						Uri uri = Uri.parse(answer_url);
						Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						startActivity(intent);				
					}catch(Exception e){}					
					Answerpw.dismiss(); 
				}
			});
			//退出
			Button btnCancel = (Button) vAnswerWindow.findViewById(R.id.answer_Cancel);
			btnCancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Answerpw.dismiss();
				}
			});
			//显示窗口
			Answerpw.showAtLocation(parent, Gravity.CENTER, 0, 0);
		}

	 	/**
	 	 * Question form: both fields are required, then the question is sent on a background
	 	 * thread while the form closes immediately.
	 	 */
	 	private void showPopupWindow(Context context,View parent)
	 	{
	 		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//根据ask_pop.xml 获得view
			final View vPopupWindow = inflater.inflate(R.layout.ask_pop,null,false);
			//创建popupwindow
			vPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.view_style));
			int[] metric = getDisplayMetrics();			
		    int w = (int) (metric[0] * 0.8); 
		    int h = (int) (metric[1] * 0.6); 
			final PopupWindow pw = new PopupWindow(vPopupWindow,w,h);
			
			//Ok
			Button btnOK = (Button) vPopupWindow.findViewById(R.id.BtnOK);
			btnOK.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
						// The view with id username_edit holds the question and password_edit
						// holds the nickname.
						EditText edtQuestione = (EditText) vPopupWindow.findViewById(R.id.username_edit);
						EditText edtNick = (EditText) vPopupWindow.findViewById(R.id.password_edit);
						if(edtQuestione.getText().toString().length() == 0){
							Toast.makeText(ChatActivity.this, "Input your question first!", Toast.LENGTH_SHORT).show();
						}
						else if(edtNick.getText().toString().length() == 0){
							Toast.makeText(ChatActivity.this, "Input your nickname first!", Toast.LENGTH_SHORT).show();
						}
						else{
							// 获取用户输入
							question_content = edtQuestione.getText().toString();
							nickname = edtNick.getText().toString();
							Thread background = new Thread(new Runnable() {
								public void run() {
								// Content and nickname are URL-encoded, so spaces and symbols in
								// the text do not break the query.
								MyHttp myGet = new MyHttp(httpAsk + userID + "&content=" + Uri.encode(question_content) + "&nick=" + Uri.encode(nickname)); 
								myGet.httpGet(); 
								}
							});
							background.start();
							// "Send Success!" is shown before the request has finished; its
							// response is not checked.
							Toast.makeText(ChatActivity.this, "Send Success!", Toast.LENGTH_SHORT).show();
							pw.dismiss();
						}	 
				}
			});
			//退出
			Button btnCancel = (Button) vPopupWindow.findViewById(R.id.BtnCancel);
			btnCancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					pw.dismiss();
				}
			});
			//显示窗口
			pw.setFocusable(true);
			pw.showAtLocation(parent, Gravity.CENTER, 0, 0);
	 	}
	 	/**
	 	 * Full question list in a window 90% of the screen in each direction; tapping a row opens
	 	 * that question's URL.
	 	 */
	 	private void popAwindow(Context context,View parent)
	 	{
	 		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 		//根据question_list.xml 获得view   
	 		View v =inflater.inflate(R.layout.question_list, null);   
			//创建popupwindow   
	 		v.setBackgroundDrawable(getResources().getDrawable(R.drawable.question_style));
	 		int[] metric = getDisplayMetrics();			
		    int w = (int) (metric[0] * 0.9); 
		    int h = (int) (metric[1] * 0.9); 
			final PopupWindow window = new PopupWindow(v,w,h);
			//退出
			Button btnCancel = (Button) v.findViewById(R.id.question_cancel);
			btnCancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					window.dismiss();
				}
			});
	        // data must be rebuilt before the SimpleAdapter is created, since the adapter takes
	        // the list as it is at construction.
	        prepareData();   
	        question_list = (ListView) v.findViewById(R.id.lv);   
	        // Map keys are paired by position with view ids: image, nick, time, question.
	        SimpleAdapter adapter = new SimpleAdapter(this,   
	        data, R.layout.question_item, new String[]{"image","nick","time","question"},   
	        new int[]{R.id.question_image, R.id.question_nick, R.id.question_time, R.id.question_content});   
	        question_list.setAdapter(adapter);   
	        question_list.setCacheColorHint(Color.TRANSPARENT);
	        question_list.setOnItemClickListener(this.listClickListener);
      
	        window.setFocusable(true);   
	        window.update();
	        //在parent控件中垂直居中显示对话框   
	        window.showAtLocation(parent,   
	             Gravity.CENTER_VERTICAL , 0, 0);   
	        
	 	}
	 	/**
	 	 * Positions line up with questions because prepareData builds rows in list order.
	 	 */
	 	AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() { 
	 		
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) { 
					try{
						Uri uri = Uri.parse(questions.get(position).question_url);
					    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					    startActivity(intent);						    
					}catch(Exception e){}																					
				} 
			}; 
	 	/**
	 	 * Copies each question into a fresh map; the list is rebuilt on every popup, so newly
	 	 * arrived questions show up next time.
	 	 */
	 	private void prepareData() {	   
	 		data = new ArrayList<Map<String, Object>>();   
	             
	 		int len = questions.size();
	 		for (int i = 0; i < len; i++) {
	 			Map<String, Object> item = new HashMap<String, Object>();   
	 			item.put("image",R.drawable.question_tou);   
	 			item.put("nick", questions.get(i).nick.toString()); 
	 			item.put("time",questions.get(i).time.toString());
	 			item.put("question",questions.get(i).content.toString());
	 			data.add(item);   
	 		}   
	     }
	 	
	    /**
	     * The first start after init connects automatically with a blocking progress dialog; codes
	     * 4 and 5 report the result and dismiss pd.
	     */
	    @Override
		protected void onStart() {
			if (thread_FLAG) {
				pd = ProgressDialog.show(ChatActivity.this, "","    connecting . . .");
				thread_FLAG = false;
				Thread background = new Thread(new Runnable() {
					public void run() {
						if (connectServer())
							sendAnMessage(4);
						else
							sendAnMessage(5);
					}
				});
				background.start();
			}			
			super.onStart();
		}
	    
	    /**
	     * Disconnects while still marked connected, releases the media objects, and unregisters
	     * the receiver that init registered. It then stops the poller (which sends its own
	     * disconnect when its loop ends), the question timer, and the sound pool.
	     */
	    @Override
	    public void onDestroy() {
	    	super.onDestroy();
	    	   		
	    	if(isConnectOrDisconnect)
	        	disConnectServer();
	    	
	    	if(mRecorder != null)
	    	{
	            mRecorder.release();
	            mRecorder = null;
	    	}
	        if(mPlayer != null)
	    	{
	            mPlayer.release();
	            mPlayer = null;
	    	}
	        unregisterReceiver(UploadList);
            keepThread.requestExit();   
            timer.cancel();
            soundpool.release();
	    }  
	    
	    /**
	     * Synchronous send: disables the button, posts the text, and on a "1" result shows it and
	     * clears the box; any other result or exception re-enables the button.
	     */
	    private void btSend()
	    {
	    	bt_Send.setEnabled(false);
        	
	    	String str = edit_Text.getText().toString();
    		if((str.length() > 0) &&  isConnectOrDisconnect && (toID.length() > 0) )
    		{    			 		
	    		try {
					MyHttp myGet = new MyHttp(httpSend + Uri.encode(userID) + "&to=" + Uri.encode(toID) + "&content=" + Uri.encode(str) + plat); 
					String des = myGet.httpPost(); 
					JSONObject jsonObject = new JSONObject(des.toString());
					String res = jsonObject.getString("res");
					if(res.equals("1"))
					{
						me_text = str;
						updateMeText();
						edit_Text.setText("");
					}
					else
					{
						tip_text = "Send failed, please try agian";
						updateTipText();
						bt_Send.setEnabled(true);
					}				
							
				} catch (JSONException e) {
					e.printStackTrace();
					bt_Send.setEnabled(true);
				}catch (Exception e){
					e.printStackTrace();
					bt_Send.setEnabled(true);
				}
    		}
	    }
	    
	    /**
	     * The button stays disabled until the background result arrives; codes 11, 12, -1 and -2
	     * each re-enable it.
	     */
	    private void btConnectOrDisconnect()
	    {
	    	bt_ConnectOrDisconnect.setEnabled(false);
	    	if(isConnectOrDisconnect)
	    	{
	    		waat_pd = ProgressDialog.show(ChatActivity.this, "","    disconnecting . . .");
	    		Thread background = new Thread(new Runnable() {
	    			public void run() {
	    				if (disConnectServer())
	    					sendAnMessage(-1);
	    				else
	    					sendAnMessage(-2);
	    			}
	    		});
	    		background.start();  
	    	}
	    	else
	    	{
	    		waat_pd = ProgressDialog.show(ChatActivity.this, "","    connecting . . .");
	    		Thread background = new Thread(new Runnable() {
	    			public void run() {
	    				if (connectServer())
	    					sendAnMessage(11);
	    				else
	    					sendAnMessage(12);
	    			}
	    		});
	    		background.start();
	    	}
	    }
	    
	    /**
	     * True only when the server replies with res "1"; a null body, bad JSON or any other value
	     * gives false.
	     */
	    private boolean disConnectServer()
		{
	    	boolean res = false;
	    	// Sends "bye" as the content, together with the current user and partner ids.
	    	MyHttp myGet = new MyHttp(httpDisconnect + userID + "&to=" + toID + "&content=bye" + plat); 
			String des = myGet.httpPost(); 
			try {
				JSONObject jsonObject = new JSONObject(des.toString());
				String result = jsonObject.getString("res");				
				if(result.equals("1"))
					res = true;
				else
					res = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			
	    	return res;
		}
	    
	    
	    /**
	     * Logs in (with an empty id the first time, otherwise with the stored one), then does one
	     * poll through doConnect. It returns true whenever login answered "1", even if no partner
	     * was found yet; the poller reports a later pairing through code 2.
	     */
	    private boolean connectServer() {	
	    	boolean res = false;    	
	    	
	    	if(userID == null)
	    	{
	    		// With nothing between the URL and plat, the id parameter is empty, so the server
	    		// issues a new id, which is saved for later runs.
	    		MyHttp myGet = new MyHttp(httpLogin + "" + plat); 
	    		String des = myGet.httpPost(); 
	    		if(des != null)
	    		{
	    			try {
	    				JSONObject jsonObject = new JSONObject(des);
	    				String result = jsonObject.getString("res");				
	    				// Login succeeded; the reply's "id" becomes userID and is persisted before
	    				// pairing is attempted.
	    				if(result.equals("1")){
	    					res = true;
	    					userID = jsonObject.getString("id");
	    					saveUserID();	
	    					
	    					// When pairing succeeds, "Connect success" is shown and code 9 fetches
	    					// the partner avatar, which then shows "hi". Otherwise a waiting tip
	    					// appears, but only if no partner id was set meanwhile.
	    					if(doConnect()){	
	    						//连接成功	            				
	    		    			tip_text = "Connect success";
	    		    			sendAnMessage(0);
	    		    			
	    		    			he_text = "hi";
	    		    			sendAnMessage(9);
	    		    		}
	    					else{
	    						//连接不成功
	    						if(toID.length() > 0)
	    							;
	    						else
	    						{
	    							tip_text = "Wait for stranger to connect . . .";
	    							sendAnMessage(0);
	    						}
	    							
	    					}
	    				}		    			    				    						
	    				else
	    					res = false; 
	    				
	    			} catch (JSONException e) { 	  
	    			}catch (Exception e) {
	    			}
	    			if(res)
	    				return true;
	    			else
	    				return false; 
	    		}
	    		else
	    			return false; 
	    		
	    	}	
	    	else
	    	{
	    		// Re-login path: the same steps, except the id is neither read from the reply nor
	    		// saved.
	    		MyHttp myGet = new MyHttp(httpLogin + userID + plat); 
	    		String des = myGet.httpPost();
	    		if(des != null)
	    		{
	    			try {
	    				JSONObject jsonObject = new JSONObject(des);
	    				String result = jsonObject.getString("res");				
	    				if(result.equals("1")){
	    					res = true;
	    					if(doConnect()){	
	    						//连接成功	            				
	    		    			tip_text = "Connect success";
	    		    			sendAnMessage(0);
	    		    			
	    		    			he_text = "hi";
	    		    			sendAnMessage(9);
	    		    		}
	    					else{
	    						//连接不成功
	    						if(toID.length() > 0)
	    							;
	    						else
	    						{
	    							tip_text = "Wait for stranger to connect . . .";
	    							sendAnMessage(0);
	    						}
	    							
	    					}
	    				}
	    				else
	    					res = false;   															
	    			} catch (JSONException e) {  
	    			}catch (Exception e) {
	    			}
	    			if(res)
	    				return true;
	    			else
	    				return false; 
	    		}
	    		else
	    			return false; 
	    	}
		}
	    
		/**
		 * The only way background threads reach the UI: myHandler was created on the main thread,
		 * so handleMessage runs there.
		 */
		private void sendAnMessage(int what) {
			Message msg = new Message();
			msg.what = what;
			myHandler.sendMessage(msg);
		}
		
		/**
		 * Codes: 0 and 20 show tip_text; 1 partner left; 2 paired by the poller; 4 and 5 automatic
		 * connect result; 7 and 8 button disable/enable; 9 fetch avatar; 10 partner text; 11 and
		 * 12 button connect result; 13 rotate question; 14 question; 15 answer; 16 and 17 received
		 * picture or audio; 18 download failure; 19 own text; -1 and -2 button disconnect result.
		 */
		Handler myHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						updateTipText();
						break;
					// Partner disconnected: polling stops and the ids are cleared before the
					// farewell row is added.
					case 1:
						keepThread.requestKeepOff();
						toID = "";
						to_addr = "";
						title.setText("Stranger Chat");
						isConnectOrDisconnect = false;
						bt_ConnectOrDisconnect.setText("Connect");
						// The poller sends "bye" as the text of this row.
						he_text = (String) msg.obj;
						updateHeText();
						break;
					// The poller has already set toID, to_addr and tip_text before posting this
					// code, so the tip shows "Connect success".
					case 2:
						keepThread.requestKeepOn();	
						isConnectOrDisconnect = true;
						bt_ConnectOrDisconnect.setText("Disconnect");
						updateTipText();
						
						if((edit_Text.getText().toString().length() > 0) && (toID.length() > 0) && isConnectOrDisconnect)
			    			bt_Send.setEnabled(true);
						break;	
					// Automatic-connect success: polling starts; whether a partner exists is still
					// decided by the connect code or a later poll.
					case 4:
						pd.dismiss();
						keepThread.requestKeepOn();
						bt_ConnectOrDisconnect.setText("Disconnect");
						isConnectOrDisconnect = true;
						break;	
					case 5:
						pd.dismiss();

						tip_text = "Connect failed, please try agian";
						updateTipText();
						
						bt_ConnectOrDisconnect.setText("Connect");
						isConnectOrDisconnect = false;						
						break;
					case 7:
						bt_ConnectOrDisconnect.setEnabled(false);
						break;
					case 8:
						bt_ConnectOrDisconnect.setEnabled(true);
						break;
					// The greeting row is not added here: getTouImage posts code 10 when it
					// finishes, and that shows he_text, which was set to "hi" beforehand.
					case 9:
						getTouImage mgs = new getTouImage();					
	                	mgs.url = tou_get_url + Uri.encode(toID);
	                	mgs.start();						
						break;
					// With no obj (the avatar fetch), the previous he_text is shown again.
					case 10:
						if(msg.obj != null)
							he_text = (String) msg.obj;
						updateHeText();
						break;	
					case 11:	
						waat_pd.dismiss();
						keepThread.requestKeepOn();	
						isConnectOrDisconnect = true;
						bt_ConnectOrDisconnect.setText("Disconnect");
						
						if((edit_Text.getText().toString().length() > 0) && (toID.length() > 0) && isConnectOrDisconnect)
			    			bt_Send.setEnabled(true);
						
						bt_ConnectOrDisconnect.setEnabled(true);
						break;
					case 12:
						waat_pd.dismiss();
						
						tip_text = "Connect failed, please try agian";
						updateTipText();
						
						isConnectOrDisconnect = false;
						bt_ConnectOrDisconnect.setText("Connect");
						bt_ConnectOrDisconnect.setEnabled(true);
						break;
					case 13:
						setAskQuestion();
					    break;
					// Question and answer events carry "|"-separated fields, parsed by revquestion
					// and revanswer.
					case 14:
						question_text = (String) msg.obj;
						revquestion();					        						
					    break;
					case 15:
						answer_text = (String) msg.obj;
						revanswer();					        						
					    break;	
					// obj is the local path the download thread wrote to; the row shows that file.
					case 16:
						int RId = R.layout.list_say_he_item;
						ChatMsgEntity newMessage = new ChatMsgEntity("PICTURE", (String) msg.obj, null, RId, HE_ID);
						
						list.add(newMessage);
						mAdapter.notifyDataSetChanged();
						text_View.setSelection(text_View.getCount());	
						break;
					case 17:
						int RId1 = R.layout.list_say_he_item;
						ChatMsgEntity newMessage1 = new ChatMsgEntity("AUDIO", (String) msg.obj, null, RId1, HE_ID);					
						list.add(newMessage1);
						mAdapter.notifyDataSetChanged();
						text_View.setSelection(text_View.getCount());	
						break;
					case 18:
						Toast.makeText(ChatActivity.this, "Receive picture or audio fail !", Toast.LENGTH_SHORT).show();
						break;	
					case 19:
						updateMeText();
						break;
					case 20:
						updateTipText();
						break;
					// Disconnect succeeded: the partner is cleared, "bye" is echoed as the user's
					// own message, sending is disabled and polling stops.
					case -1:
						waat_pd.dismiss();
						toID = "";
						to_addr = "";
						title.setText("Stranger Chat");
						
						me_text = "bye";
						updateMeText();
						
						tip_text = "Click \"Connect\" button(upper right corner)for New Chat";
						updateTipText();
				    
						bt_Send.setEnabled(false);

						
						keepThread.requestKeepOff();
						isConnectOrDisconnect = false;
						bt_ConnectOrDisconnect.setText("Connect");						
						bt_ConnectOrDisconnect.setEnabled(true);
												
						break;
					// Disconnect failed, so the screen stays in the connected state.
					case -2:
						waat_pd.dismiss();
						tip_text = "Disconnect failed, please try agian";
						updateTipText();
						
						isConnectOrDisconnect = true;
						bt_ConnectOrDisconnect.setText("Disconnect");
						bt_ConnectOrDisconnect.setEnabled(true);
						break;
				}
			}
		};
		
		/**
		 * Long-lived poller: bRun keeps the loop alive, and keep_run decides whether it polls.
		 * When idle it checks every 500 ms; when active it waits 1 second, polls the keep URL and
		 * turns each event into a handler message.
		 */
		private class HandleThread extends Thread {
			/**
			 * Cleared only by requestExit, after which the loop ends and a disconnect is sent.
			 */
			private boolean bRun = true;
			/**
			 * Switched by the handler: on with codes 2, 4 and 11, off with 1 and -1.
			 */
			private boolean keep_run = false;
			public void requestExit() {bRun = false;}
			public void requestOn() {bRun = true;}
			public void requestKeepOn() {synchronized (this) {keep_run = true;}}
			public void requestKeepOff() {synchronized (this) {keep_run = false;}}
			
			public void run() {		
				while (bRun) {
					boolean tmp;
					synchronized (this) {
						tmp = keep_run;						
					}
					// Idle: sleep and check again without any network traffic.
					if (!tmp) {						
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}						
						continue;
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					MyHttp myGet = new MyHttp(httpKeep + userID + plat); 						
					String des = myGet.httpPost();
					if(des != null)
					{
						try {
							JSONObject jsonObject = new JSONObject(des);
							// Known event types are msg, disconnect, connected, question and
							// answer; other types are skipped.
							if(jsonObject.getJSONArray("events").length() > 0){
								JSONArray array = jsonObject.getJSONArray("events");
								int num = array.length();
								for(int i = 0; i < num; i++){
									JSONObject jsonEvents = array.getJSONObject(i);
									String temp = jsonEvents.getString("type");
									if(temp.equals("msg")){
										Message msg1 = new Message();
										msg1.obj = jsonEvents.getString("content");
										msg1.what = 10;
										myHandler.sendMessage(msg1);
									}
									else if(temp.equals("disconnect")){
										// Farewell row first, then the reconnect tip; both go
										// through the handler in this order.
										Message msg1 = new Message();
										msg1.obj = "bye";
										msg1.what = 1;
										myHandler.sendMessage(msg1);
										
										tip_text = "Click \"Connect\" button(upper right corner)for New Chat";
										Message msg2 = new Message();
										msg2.what = 0;
										myHandler.sendMessage(msg2);
									}
									else if(temp.equals("connected")) {
										// toID and to_addr are set on this thread before code 2 is
										// posted, so the handler's send-enable check already sees
										// the new partner.
										toID = jsonEvents.getString("from");
										to_addr = jsonEvents.getString("content");
										tip_text = "Connect success";
										Message msg1 = new Message();
										msg1.what = 2;
										myHandler.sendMessage(msg1);
										
										// As in connectServer, "hi" waits in he_text until the
										// avatar fetch started by code 9 posts code 10.
										he_text = "hi";
		    			    			Message msg2 = new Message();
		    			    			msg2.what = 9;	    			    			
		    			    			myHandler.sendMessage(msg2);
									}
									else if(temp.equals("question")) {
										// The raw "|"-separated content is passed on; revquestion
										// ignores anything without exactly four fields.
										Message msg1 = new Message();
										msg1.obj = jsonEvents.getString("content");
										msg1.what = 14;
										myHandler.sendMessage(msg1);
									}
									else if(temp.equals("answer")) {
										Message msg1 = new Message();
										msg1.obj = jsonEvents.getString("content");
										msg1.what = 15;
										myHandler.sendMessage(msg1);
									}
								}
							}							
						} catch (JSONException e) {
							e.printStackTrace();
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}

				// Runs once after requestExit ends the loop; any failure is only printed.
				try {
					disConnectServer();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	    
	    /**
	     * A single poll: true if any event in it is "connected", which also sets toID and to_addr.
	     * Chat, typing, disconnect and keep events in that poll are read but dropped.
	     */
	    private boolean doConnect(){
	    	boolean res = false;
	    	MyHttp myGet = new MyHttp(httpKeep + userID + plat); 
			String des = myGet.httpPost();
			if(des != null)
			{
				try {
					JSONObject jsonObject = new JSONObject(des);
					JSONArray array = jsonObject.getJSONArray("events");
					int num = array.length();
					if(num > 0){
						for(int i = 0; i < num; i++){
							JSONObject jsonEvents = array.getJSONObject(i);
							
							if(jsonEvents.getString("type").equals("connected")){
								toID = jsonEvents.getString("from");
								to_addr = jsonEvents.getString("content");    		
								res = true;
							}
							else if(jsonEvents.getString("type").equals("chat")){
								
							}
							else if(jsonEvents.getString("type").equals("typing")){//正在输入
								
							}
							else if(jsonEvents.getString("type").equals("disconnect")){//断开连接
								
							}
							else if(jsonEvents.getString("type").equals("keep")){//保持连接
								
							}		
						}
					}
					else{
						res = false;
					}									
				} catch (JSONException e) {
					
				}catch (Exception e) {
					
				}
				if(res)
					return true;
				else
					return false; 
			}
	    	return false;
	    }
	    
		/**
		 * Sends the reference returned by an upload ("PICTURE|..." or "AUDIO|...") to the partner;
		 * the server's result is not acted on.
		 */
		private class SendMSG extends Thread{
			public String str;
		    @Override
			public void run() {
		    	 try {
		    		MyHttp myGet = new MyHttp(httpSend + Uri.encode(userID) + "&to=" + Uri.encode(toID) + "&content=" + Uri.encode(str) + plat); 
		    		String des = myGet.httpPost(); 
		    		JSONObject jsonObject = new JSONObject(des.toString());
		    		String res = jsonObject.getString("res");
		    		if(res.equals("1"))
		    		{
		    			//发送成功
		    		}
		    		else
		    		{
		    			//发送失败
		    		}
		    	 } catch (JSONException e) {
					e.printStackTrace();
		    	 }catch (Exception e) {
		    		 e.printStackTrace();
		    	 }
			}
	    }
	    
		/**
		 * Registers the uploaded avatar reference for this user id on the avatar service; the
		 * response is ignored.
		 */
		private class SendTOU extends Thread{
			public String str;
		    @Override
			public void run() {
		    	 try {
		    		MyHttp myGet = new MyHttp("http://avatar.example/photo.php?id=" + Uri.encode(userID) + "&photo=" + Uri.encode(str)); 
		    		myGet.httpPost(); 		    		
		    	 }catch (Exception e) {
		    		 e.printStackTrace();
		    	 }
			}
	    }	
		
		/**
		 * Background text send behind the send button; the text was already echoed, so only a
		 * failure adds a tip row.
		 */
		private class SendTEXT extends Thread{
			public String str;
		    @Override
			public void run() {
		    	 try {
		    		MyHttp myGet = new MyHttp(httpSend + Uri.encode(userID) + "&to=" + Uri.encode(toID) + "&content=" + Uri.encode(str) + plat); 
		    		String des = myGet.httpPost();
		    		JSONObject jsonObject = new JSONObject(des.toString());
		    		String res = jsonObject.getString("res");
		    		if(res.equals("1"))
		    		{	    			
		    			//发送成功
		    			
		    		}
		    		else
		    		{
		    			// tip_text is set before code 20 is posted, because the handler reads the
		    			// field.
		    			tip_text = "Send failed, please try agian";
		    			sendAnMessage(20);
		    		}
		    	 } catch (JSONException e) {
					e.printStackTrace();
		    	 }catch (Exception e) {
		    		 e.printStackTrace();
		    	 }
			}
	    }	
		
		/**
		 * Expects exactly content|nick|url|time: "a|b|c|d" gives content "a", nick "b", URL "c",
		 * time "d".
		 */
		private void revquestion(){
			// split drops trailing empty strings, so "a|b|c|" gives three parts and the question
			// is ignored.
			String[] res = question_text.split("\\|");
	        if(res.length == 4)
	        {
	        	QuestionInfo newInfo = new QuestionInfo();
	        	newInfo.nick = res[1];
	        	newInfo.content = res[0];
	        	newInfo.time = res[3];
	        	newInfo.question_url = res[2];
	        	
	        	synchronized(questions)
                {	        	
	        		questions.add(newInfo);
                }
	        }		
		}
		
		/**
		 * Same four-field format; only the third field, the link to open, is used before the popup
		 * is shown.
		 */
		private void revanswer(){
			String[] res = answer_text.split("\\|");
	        if(res.length == 4)
	        {
	        	answer_url = res[2];
	        	popAnswerwindow(ChatActivity.this, findViewById(R.id.que));
	        }		
		}
	    
	    /**
	     * One-time setup: reset the partner state, pick an upload endpoint, start the 3-second
	     * question timer, and load the beep. It then prepares the storage folders, restores the
	     * background and avatar, registers UploadList, and starts the poller in its idle state.
	     */
	    private void init()
	    {
	    	setTitle("Stranger Chat");
	    	
	    	toID = "";
	    	to_addr = "";
			isConnectOrDisconnect = false;
			// Arms the automatic connect that onStart performs once.
			thread_FLAG = true;
			
			bt_Send.setEnabled(false);

			text_View.setDividerHeight(0);
			
	        Random random = new Random();
			// nextInt(10) gives 0 to 9 and integer division by 3 maps it to 0,0,0,1,1,1,2,2,2,3;
			// so 7 becomes 2 (web_url2), and web_url3 is chosen only for 9.
			int Num = random.nextInt(10) / 3;
			
			if(Num == 1)
				web_url = web_url1;
			else if(Num == 2)
				web_url = web_url2;
			else if(Num == 3)
				web_url = web_url3;
			else
				web_url = web_url4;		
			
			// First run immediately, then every 3000 ms; the task only posts code 13, so the
			// rotation itself runs on the UI thread.
			timer.schedule(task, 0, 3000);
			
			question_index = 0;
			
			// At most two simultaneous streams on the music stream, at default quality.
			soundpool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
	        soundID = soundpool.load(this, R.raw.jie, 1);	

	        
			// mkdir creates only the last folder level; SD_FLAG reflects whether storage was
			// mounted, not whether the folder now exists.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  
			{   
				File dirFile = new File(temp_path);
			    if(!dirFile.exists()){
			    	dirFile.mkdir();
			    }
			    SD_FLAG = true;                           
			}
			else
			    SD_FLAG = false;
			
	        // The private folder is created regardless of external storage, since it holds the
	        // avatar and background.
	        File dirFile = new File(tou_path);
		    if(!dirFile.exists()){
		    	dirFile.mkdir();
		    }
		    
         	// A missing "bg.jpg" decodes to null and leaves the layout's default background.
         	try{
     		        Bitmap bitmap = BitmapFactory.decodeFile(tou_path + "bg" +  pic_temp_file_huozui);
		         	if(bitmap!=null){	          					
		         		ImageView layout = (ImageView)findViewById(R.id.bg_image);
		         		layout.setImageBitmap(bitmap);
		         	}		                				
         	} catch (Exception e) {
        		e.printStackTrace();
         	}
         	try{   
       		      mytou_image = BitmapFactory.decodeFile(tou_path + "mytou" +  pic_temp_file_huozui); 
       		      if(mytou_image != null)
		          	  mytou_flag = true;
       		      else		          				
		              mytou_flag = false;	
		          	
         	} catch (Exception e) {         		
       		      mytou_flag = false;
       		      e.printStackTrace();
         	}
    		// Paired with unregisterReceiver in onDestroy; upload results are delivered only while
    		// this activity exists.
    		IntentFilter filter = new IntentFilter(ACTION_FINISH);  
    		registerReceiver(UploadList, filter); 
    		
    		// Starts idle (keep off); polling begins only when a connect result turns it on.
    		keepThread = new HandleThread();
    		keepThread.requestOn();
    		keepThread.requestKeepOff();
    		keepThread.start();
	    }
	    
	    /**
	     * Returns {widthPixels, heightPixels} of the default display; the popups size themselves
	     * as fractions of these.
	     */
	    public int[] getDisplayMetrics()
	    {
	    	DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int hight = dm.heightPixels;
			int[] num = {width,hight};
			return num;
	    }
	    
	    /**
	     * Adds an own-message row from me_text: plain text becomes one field; "PICTURE", "AUDIO"
	     * or "EMOICONS" followed by "|&|" and a path become a media row.
	     */
	    private void updateMeText(){  
	    	// "PICTURE|&|/p.jpg" splits into ["PICTURE", "/p.jpg"]; a two-part result whose first
	    	// part is not one of the three tags, or a result with three parts, adds no row.
	    	String[] res = me_text.split("\\|\\&\\|");
	        if(res.length == 1)
	        {
	        	int RId = R.layout.list_say_me_item;
				ChatMsgEntity newMessage = new ChatMsgEntity(res[0], null, null, RId, ME_ID);					
				list.add(newMessage);
				mAdapter.notifyDataSetChanged();
				text_View.setSelection(text_View.getCount());
	        }
	        else if(res.length == 2)
	        {
	        	if(res[0].equals("PICTURE"))
	        	{
	        		int RId = R.layout.list_say_me_item;
					ChatMsgEntity newMessage = new ChatMsgEntity(res[0], res[1], null, RId, ME_ID);
					list.add(newMessage);
					mAdapter.notifyDataSetChanged();
					text_View.setSelection(text_View.getCount());	
	        	}
	        	else if(res[0].equals("AUDIO"))
	        	{
	        		int RId = R.layout.list_say_me_item;
					ChatMsgEntity newMessage = new ChatMsgEntity(res[0], res[1], null, RId, ME_ID);
					list.add(newMessage);
					mAdapter.notifyDataSetChanged();
					text_View.setSelection(text_View.getCount());	
	        	}
	        	else if(res[0].equals("EMOICONS"))
	        	{
	        		int RId = R.layout.list_say_me_item;
	        		ChatMsgEntity newMessage = new ChatMsgEntity(res[0], res[1], null, RId, ME_ID);
	        		list.add(newMessage);
	        		mAdapter.notifyDataSetChanged();
	        		text_View.setSelection(text_View.getCount());
	        	}
	        }
	        else if(res.length == 3)
	        {
	        	;
	        }	        
	    }  
	    
	    
	    /**
	     * Parses partner text split on "|": one part is plain text; "PICTURE|url" or "AUDIO|url"
	     * starts a download; three parts become a three-field row; four or more parts add nothing.
	     */
	    private void updateHeText(){
	    	String[] res = he_text.split("\\|");
	    	// A two-part message that is not media is shown whole, so "yes|no" appears as "yes|no"
	    	// instead of being dropped.
	    	if(res.length == 2 && !res[0].equals("PICTURE") && !res[0].equals("AUDIO"))
	    		res = new String[] { he_text };
	        if(res.length == 1)
	        {
	        	int RId = R.layout.list_say_he_item;
				ChatMsgEntity newMessage = new ChatMsgEntity(res[0], null, null, RId, HE_ID);
				list.add(newMessage);
				mAdapter.notifyDataSetChanged();
				text_View.setSelection(text_View.getCount());
	        }
	        else if(res.length == 2)
	        {
	        	// download_url is captured by the download thread when the thread is constructed,
	        	// so a later message cannot change the URL being fetched.
	        	if(res[0].equals("PICTURE"))
	        	{
	        		download_url = res[1];
	        		new getPic().start();
	        	}
	        	else if(res[0].equals("AUDIO"))
	        	{
	        		download_url = res[1];
	        		new getAudio().start();
	        	}
	        }
	        else if(res.length == 3)
	        {
	        	// The three parts go into the entity's three text fields.
	        	int RId = R.layout.list_say_he_item;
				ChatMsgEntity newMessage = new ChatMsgEntity(res[0], res[1], res[2], RId, HE_ID);
				
				list.add(newMessage);
				mAdapter.notifyDataSetChanged();
				text_View.setSelection(text_View.getCount());
	        }
	    }
	    
	    /**
	     * Appends tip_text as a system row and scrolls to it.
	     */
	    private void updateTipText(){
	    	int RId = R.layout.list_say_tip_item;
			ChatMsgEntity newMessage = new ChatMsgEntity(tip_text, null, null, RId, TIP_ID);
			list.add(newMessage);
			mAdapter.notifyDataSetChanged();
			text_View.setSelection(text_View.getCount());
	    }
	    
	  
	    
	    /**
	     * Uses commit, so the id is written before this call returns; it is called from the
	     * background login thread.
	     */
	    private void saveUserID(){
            	SharedPreferences settings = getSharedPreferences(SETTING, MODE_PRIVATE);
            	settings.edit().putString(USER_ID, userID).commit();
            }
	    
	    private String getFilename(URLConnection c) {
			String disposition = c.getHeaderField("Content-Disposition");
			String dispFilename = getFilenameFromDisposition(disposition);
			// A URL without '/' makes lastIndexOf return -1, so substring(0) keeps the whole
			// string.
			if (dispFilename == null) {
				dispFilename = "";
				try {
					String url = c.getURL().toString();
					dispFilename = url.substring(url.lastIndexOf('/') + 1);
				} catch (IndexOutOfBoundsException e) {
				}
			}
			// Both '/' and '\\' are treated as separators, so a header value such as "dir\\x.amr"
			// reduces to "x.amr".
			int sep = Math.max(dispFilename.lastIndexOf('/'), dispFilename.lastIndexOf('\\'));
			if (sep >= 0) {
				dispFilename = dispFilename.substring(sep + 1);
			}
			return dispFilename;
		}
	    
	    /**
	     * The first character after "filename=" decides the form: a quote means take everything up
	     * to the matching quote; otherwise take everything up to the first space.
	     * `filename="v.amr"` gives "v.amr", and null input gives null.
	     */
	    private String getFilenameFromDisposition(String disp) {
			String s = null;
			if (disp != null) {
				Pattern p1 = Pattern.compile("filename=(.)");
				Matcher m1 = p1.matcher(disp);
				if (m1.find()) {
					if (m1.groupCount() >= 1) {
						Pattern p2;
						String delim = m1.group(1);
						// Only ' and " count as delimiters; any other first character uses the
						// unquoted pattern.
						if ("'".equals(delim) || "\"".equals(delim))
							p2 = Pattern.compile("filename=" + delim + "([^" + delim + "]*)" + delim);
						else
							p2 = Pattern.compile("filename=([^ ]*)( .*)?$");
						Matcher m2 = p2.matcher(disp);
						if (m2.find()) {
							if (m2.groupCount() >= 1) {
								s = m2.group(1);
							}
						}
					}
				}
			}
			return s;
		}
	    
	    /**
	     * Turns bytes into lowercase hex, two characters per byte, so a 16-byte digest becomes 32
	     * characters.
	     */
	    public String bytesToString(byte[] data) {
			char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

			char[] temp = new char[data.length * 2];
			for (int i = 0; i < data.length; i++) {
				byte b = data[i];
				// The mask removes sign extension: byte 0xA3 (-93) gives high nibble 0xA → 'a' and
				// low nibble 3 → '3', i.e. "a3".
				temp[i * 2] = hexDigits[(b >>> 4) & 0x0f];
				temp[i * 2 + 1] = hexDigits[b & 0x0f];
			}
			return new String(temp);
		}
	    
	    /**
	     * Hex MD5 of the string's bytes in the platform default charset; returns null if hashing
	     * fails.
	     */
	    public String getStringMD5(String originString) {
			String resultString = null;
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				resultString = bytesToString(md.digest(originString.getBytes()));
			} catch (Exception ex) {
			}
			return resultString;
		}
	    
	    /**
	     * Drives the question rotation that init schedules; onDestroy cancels it.
	     */
	    Timer timer = new Timer();  
	    TimerTask task = new TimerTask(){ 	  
	        public void run() {  
	            /*发送消息*/
	        	sendAnMessage(13);
	        }      
	    }; // TimerTask  
	    
	    /**
	     * Shows the question at question_index and advances it; with 3 questions, index 2 is shown
	     * and then wraps to 0.
	     */
	    private void setAskQuestion(){
	    	synchronized(questions)
            {
	    		if(questions.size() > 0){    		
	    			ask_Text.setText(questions.get(question_index).nick + ": ask " + "\"" + questions.get(question_index).content + "\"");
	    			question_index++;
	    			// The size is re-read on each tick, so questions added since the last tick
	    			// join the rotation.
	    			if(question_index >= questions.size())
	    				question_index = 0;
	    		} 
	    		else 
	    			ask_Text.setText("  No people ask question ?");	   
            }    
	    }
	    
	    /**
	     * Like saveImageFile, but PNG; PNG is lossless, so the quality argument has no effect.
	     */
	    private void saveUrlImageFile(Bitmap bm, String fileName) throws Exception {
		 	File myFile = new File(fileName);
		    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myFile));
		    bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
		    bos.flush();
		    bos.close();
		}
	    
	    /**
	     * Downloads a partner picture into temp_path, names it by the URL's MD5 plus the server
	     * file's extension, and posts the path with code 16; any failure posts 18.
	     */
	    private class getPic extends Thread{
	    	/**
	    	 * Initialised while the thread is constructed on the UI thread, fixing the URL before
	    	 * later messages overwrite download_url.
	    	 */
	    	private final String url = download_url;
	    	@Override
			public void run() {
	    		try {
					URL fileUrl = new URL(url);
					URLConnection urlConn = fileUrl.openConnection();
					urlConn.connect();
					String filename = getFilename(urlConn);
					// Keeps the extension with its dot: "b.jpg" gives ".jpg". A name with no dot
					// makes lastIndexOf return -1, the substring call throws, and the catch
					// reports code 18.
					filename = filename.substring(filename.lastIndexOf('.'));								        		
					filename = temp_path + getStringMD5(url) + filename;
								        		
					InputStream is = urlConn.getInputStream();
					File f = new File(filename);
					OutputStream os = new FileOutputStream(f);
					byte[] buf = new byte[1024];
					int count;
					// Copies in 1 KB chunks until read returns -1 at end of stream.
					while ((count = is.read(buf)) > 0) {
						os.write(buf, 0, count);
					}
					os.flush();
					os.close();
					is.close();
					
					// obtainMessage carries the file path as obj, which code 16 puts into the new
					// row.
					myHandler.obtainMessage(16, filename).sendToTarget();
						
				} catch (MalformedURLException e) {
					sendAnMessage(18);
				} catch (Exception e) {
					sendAnMessage(18);
				}						
			}
	    }
	    
	    /**
	     * Same download steps as getPic for a partner recording, reported with code 17.
	     */
	    private class getAudio extends Thread{
	    	private final String url = download_url;
	    	@Override
			public void run() {
	    		try {
					URL fileUrl = new URL(url);
					URLConnection urlConn = fileUrl.openConnection();
					urlConn.connect();
					String filename = getFilename(urlConn);
					filename = filename.substring(filename.lastIndexOf('.'));								        		
					filename = temp_path + getStringMD5(url) + filename;
								        		
					InputStream is = urlConn.getInputStream();
					File f = new File(filename);
					OutputStream os = new FileOutputStream(f);
					byte[] buf = new byte[1024];
					int count;
					while ((count = is.read(buf)) > 0) {
						os.write(buf, 0, count);
					}
					os.flush();
					os.close();
					is.close();
					
					myHandler.obtainMessage(17, filename).sendToTarget();
						
				} catch (MalformedURLException e) {
					sendAnMessage(18);
				} catch (Exception e) {
					sendAnMessage(18);
				}						
			}
	    }
	    
	    /**
	     * Unused ad callbacks required by AdListener.
	     */
	    @Override
		public void onDismissScreen(Ad arg0) {
		}

		@Override
		public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {
		}

		@Override
		public void onLeaveApplication(Ad arg0) {
		}

		@Override
		public void onPresentScreen(Ad arg0) {
		}

		@SuppressWarnings("static-access")
		@Override
		public void onReceiveAd(Ad arg0) {
			  // Only the interstitial created in onCreate is shown, as soon as it has loaded.
			  if(arg0  == interstitial){    
			        interstitial.show();
			  } 
		}
		
		/**
		 * Loads the partner avatar into the static hetou_image and sets hetou_flag by the outcome;
		 * a failure leaves hetou_flag false.
		 */
		private class getTouImage extends Thread{
			public String url;
	    	@Override
			public void run() {
	    		try {
	    			hetou_image = BitmapFactory.decodeStream(new URL(url).openStream()); 
	          		if(hetou_image != null)		          		
	          			hetou_flag = true;	
	          		else		          				
	          			hetou_flag = false;	
	          	}catch(Exception e)
	          	{
	          		hetou_flag = false;
	          	}
	          	
	          	// Posted whether or not the fetch worked; code 10 with no obj then shows the
	          	// staged he_text, normally "hi".
	          	sendAnMessage(10);
			}
	    }
		/**
		 * Handles the uploader's finish broadcast; only RESULT "YES" leads to any action, and WHO
		 * picks what is done with CONTENT.
		 */
		private BroadcastReceiver UploadList = new BroadcastReceiver(){  
            
	        public void onReceive(Context context, Intent intent) {  
	            String str = intent.getStringExtra("RESULT");
	            String who = intent.getStringExtra("WHO");
	            String con = intent.getStringExtra("CONTENT");
	            if(str.equals("YES"))
	            {
	            	// A picture reference is sent to the partner as "PICTURE|" plus the content;
	            	// the partner's updateHeText splits it into two parts and downloads it.
	            	if(who.equals(PIC_WHO))
	            	{
	            		/*发送消息*/
	            		SendMSG mgs = new SendMSG();
	            		mgs.str = "PICTURE" + "|" + con;
	            		mgs.start();
	            	}
	            	else if(who.equals(AUDIO_WHO))
	            	{
	            		/*发送消息*/
	            		SendMSG mgs = new SendMSG();
	            		mgs.str = "AUDIO" + "|" + con;
	            		mgs.start();
	            	}
	            	else if(who.equals(EMO_WHO))
	            	{
	            		
	            	}
	            	else if(who.equals(TOU_WHO))
	            	{
	            		/*发送消息*/
	            		SendTOU mgs = new SendTOU();
	            		// The avatar reference goes to the avatar service rather than to the
	            		// partner.
	            		mgs.str = con;
	            		mgs.start();	            	
	            	}
	            }
	        } 
	    }; 
	    
	   
   
    
}
