/*
 * Main screen: a grid of thumbnails whose image URLs come from the static list and whose tap
 * targets come from listHttp, plus buttons for favourites, the publisher's store page and a login
 * screen. Favourites are three static lists loaded in onCreate and written back on every onPause,
 * one URI-encoded entry per line. The activity starts a background service by action name and
 * stops it in onDestroy. It loads an AdMob interstitial that is shown as soon as it arrives, and a
 * failed load falls back to the AirPlay smart wall.
 */
package com.dralara.photofunia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.iiseeuu.asyncimage.image.ChainImageProcessor;
import com.iiseeuu.asyncimage.image.ImageProcessor;
import com.iiseeuu.asyncimage.image.MaskImageProcessor;
import com.iiseeuu.asyncimage.image.ScaleImageProcessor;
import com.iiseeuu.asyncimage.widget.AsyncImageView;
import com.khxunahhu.vckbfrrar157694.AdCallbackListener;
import com.khxunahhu.vckbfrrar157694.AirPlay;
import com.searchboxsdk.android.StartAppSearch;
import com.startapp.android.publish.StartAppAd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements AbsListView.OnScrollListener,AdListener{
	
	private static final String URL_MARKET = "market://search?q=pub:Example.Publisher";
	/**
	 * Hard-coded files directory of the app; each favourites list is kept in its own file under
	 * it.
	 */
	private static final String PATH = "/data/data/com.dralara.photofunia/files/";
	private static final String FAVOPATH = PATH+"favo.xml";
	private static final String FAVONAMEPATH = PATH+"favoname.xml";
	private static final String FAVOHTTPPATH = PATH+"favohttp.xml";
	private static final String APP_MARKET = "market://details?id=com.dralara.photofunia";
	Button favo;
	Button hao;
	Button do_chat;
	/**
	 * num keeps the last tapped grid position. width is the screen width in pixels and is read by
	 * MyAdapter to size thumbnails.
	 */
	public static int num,width;
	/**
	 * Parallel lists indexed by grid position: list gives the thumbnail URL for cell i and
	 * listHttp gives the page opened when cell i is tapped. This file only reads them.
	 */
	public static List<String> list = new ArrayList<String>(); 
	public static List<String> listName = new ArrayList<String>(); 
	public static List<String> listHttp = new ArrayList<String>();
	//收藏夹所需
	public static List<String> favo_list = new ArrayList<String>();
	public static List<String> favo_listName = new ArrayList<String>(); // 存储 name
	public static List<String> favo_listHttp = new ArrayList<String>(); // 存储 http
	GridView gridview;
	/**
	 * AdMob unit id passed to every InterstitialAd this activity creates.
	 */
	public static String admob_ID = null;//替换为你的admob_id
	
	private StartAppAd startAppAd = new StartAppAd(this);
	
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Must run before setAdapter, because the MyAdapter constructor derives the thumbnail size
        // from width.
        width = metric.widthPixels;  // 屏幕宽度（像素）
        
        //得到每个的信息
        readFavo(FAVOPATH);
        // Each favourites list is cleared and reloaded from its file on every create, so the files
        // replace whatever the static lists held.
        readFavoName(FAVONAMEPATH);
        readFavoHttp(FAVOHTTPPATH);
        
        gridview = (GridView) findViewById(R.id.grid);
        gridview.setAdapter(new MyAdapter(this));
        gridview.setOnScrollListener(this);
        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position,

        			long id) {
        		
        		// The page URL reaches TipWebView through its static URL field rather than through
        		// an intent extra.
        		TipWebView.URL = listHttp.get(position);
        		num = position;
        		
        		Intent i = new Intent(MainActivity.this,TipWebView.class);
        		startActivity(i);
        	}
        });
        
        // =====收藏夹按钮=========
        favo = (Button) findViewById(R.id.favo);
        favo.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		//showAd
        		startAppAd.showAd();
        		// Shows the already loaded StartApp ad and then requests the next one before
        		// opening favourites.
        		startAppAd.loadAd();
        		
        		Intent i = new Intent(MainActivity.this,FavoActivity.class);
        		startActivity(i);
        	}
        });
        
//-------好 app----------------------------------------------------------------------------------------
        // 好应用
        hao = (Button) findViewById(R.id.hao);
        hao.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		// Any exception from the launch is swallowed, so the button then does nothing.
        		try{
        			Uri u = Uri.parse(URL_MARKET);
        			Intent it = new Intent(Intent.ACTION_VIEW,u);
        			it.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			startActivity(it);
        		}catch(Exception e){
        		}
        	}   	
        });
        
        do_chat = (Button) findViewById(R.id.do_chat);
        do_chat.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		Intent i = new Intent(MainActivity.this,LoginActivity.class);
        		startActivity(i);
        	}   	
        });
        
        
        
        
        
        //start a service!
		Intent serviceIntent = new Intent();
		// Implicit service intent resolved by action and pinned to this package with setPackage.
		// onDestroy builds the same intent to stop the service.
		serviceIntent.setAction("com.dralara.photofunia.service");
		serviceIntent.setPackage(getPackageName());
		startService(serviceIntent);  
		
        StartAppSearch.init(this);
        
		// Created once per activity instance; onFailedToReceiveAd depends on it being non-null.
		if(airPlay== null) {
			airPlay = new AirPlay(MainActivity.this, adCallbackListener, false);   
		}  
        
      //for admob!	
		interstitial = new InterstitialAd(this,admob_ID);
	    AdRequest adRequest = new AdRequest();
	    interstitial.loadAd(adRequest);					
	    interstitial.setAdListener(this); 

    }    
    private AirPlay airPlay;
    private InterstitialAd interstitial;
    /**
     * Every AirPlay callback is empty, so ad events from that SDK are ignored.
     */
    AdCallbackListener adCallbackListener =  new AdCallbackListener() {
		@Override
		public void onAdError(String arg0) {
		}
		@Override
		public void onVideoAdFinished() {						
		}
		@Override
		public void onSDKIntegrationError(String arg0) {
		}
		@Override
		public void onSmartWallAdShowing() {						
		}
		@Override
		public void onSmartWallAdClosed() {						
		}
		@Override
		public void onVideoAdShowing() {						
		}

		@Override
		public void onAdCached(AdCallbackListener.AdType arg0) {
			
		}
    };
    
    @Override
    public void onResume() {
    	super.onResume();
    	startAppAd.onResume();
    }
    
    
    @Override
    public void onDestroy() {
		super.onDestroy();
		
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.dralara.photofunia.service");
		serviceIntent.setPackage(getPackageName());
		stopService(serviceIntent); 
	}
	
    @Override
	public void onPause(){
		super.onPause();
		// 收藏夹的保存
		writeFavo(FAVOPATH);
		// Runs on every pause and overwrites the three files with the current list contents.
		writeFavoName(FAVONAMEPATH);
		writeFavoHttp(FAVOHTTPPATH);
	}
    
    
	// 读出存在文件里面的数据
	private void readFavoName(String path){
		// Clears favo_listName, then appends each line after Uri.decode. A missing file leaves the
		// list empty, and an error partway leaves the entries read so far; both cases are silent.
		File dir = new File(PATH);
		  // mkdir creates only the last directory level.
		  if (!dir.exists()) 
		  dir.mkdir(); 
		if(!favo_listName.isEmpty()){
			favo_listName.clear();
		}
		try{
			FileInputStream fis = new FileInputStream(path);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			while(true)
			{
				String str = in.readLine();

				if(str == null ) break;
				str = Uri.decode(str);
				favo_listName.add(str);
				// 得到所存的名称
			}
			in.close();
		}catch(FileNotFoundException e){
		}catch(Exception e){
		}
	}

	/**
	 * Same loading steps as readFavoName, filling favo_list.
	 */
	private void readFavo(String path){
		File dir = new File(PATH);
		  if (!dir.exists()) 
		  dir.mkdir(); 
		if(!favo_list.isEmpty()){
			favo_list.clear();
		}
		try{
			FileInputStream fis = new FileInputStream(path);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			while(true)
			{
				String str = in.readLine();

				if(str == null ) break;
				str = Uri.decode(str);
				favo_list.add(str);
				// 得到所存的信息
			}
			in.close();
		}catch(FileNotFoundException e){
		}catch(Exception e){
		}
	}
	/**
	 * Same loading steps as readFavoName, filling favo_listHttp.
	 */
	private void readFavoHttp(String path){
		File dir = new File(PATH);
		  if (!dir.exists()) 
		  dir.mkdir(); 
		if(!favo_listHttp.isEmpty()){
			favo_listHttp.clear();
		}
		try{
			FileInputStream fis = new FileInputStream(path);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			while(true)
			{
				String str = in.readLine();

				if(str == null ) break;
				str = Uri.decode(str);
				favo_listHttp.add(str);
				// 得到所存的http
			}
			in.close();
		}catch(FileNotFoundException e){
		}catch(Exception e){
		}
	}
	// 把数据存进文件里面
	private void writeFavoName(String path){
		// FileWriter truncates the file, then each entry is written URI-encoded with CRLF. Entries
		// with line breaks stay on one line: "a b\nc" is written as "a%20b%0Ac" and decoded back
		// on load. An empty list leaves an empty file.
		File dir = new File(PATH);
		  if (!dir.exists()) 
		  dir.mkdir(); 
		int len = favo_listName.size();	
File write = new File(path);
		
		try{
			BufferedWriter bw = null;
			bw = new BufferedWriter(new FileWriter(write));
			for (int i=0; i<len; i++){
				bw.write(Uri.encode(favo_listName.get(i))+"\r\n");
				// 得用编码的方式
			}
			bw.close();
		}
		catch (IOException e){
			e.printStackTrace();
		}
	}
	/**
	 * Same writing steps as writeFavoName, for favo_list.
	 */
	private void writeFavo(String path){
		File dir = new File(PATH);
		  if (!dir.exists()) 
		  dir.mkdir(); 
		int len = favo_list.size();	
		File write = new File(path);
		
		try{
		BufferedWriter bw = null;
		
			bw = new BufferedWriter(new FileWriter(write));
			
			for (int i=0; i<len; i++){
			bw.write(Uri.encode(favo_list.get(i))+"\r\n");
			}
			bw.close();
		}
		catch (IOException e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Same writing steps as writeFavoName, for favo_listHttp.
	 */
	private void writeFavoHttp(String path){
		File dir = new File(PATH);
		  if (!dir.exists()) 
		  dir.mkdir(); 
		int len = favo_listHttp.size();	
		File write = new File(path);
		
		try{
		BufferedWriter bw = null;
		
			bw = new BufferedWriter(new FileWriter(write));
			
			for (int i=0; i<len; i++){
			bw.write(Uri.encode(favo_listHttp.get(i))+"\r\n");
			}
			bw.close();
		}
		catch (IOException e){
			e.printStackTrace();
		}

	}
	
    @Override
	public void onScroll(AbsListView view,int firstVisibleItem,
		int visibleItemCount,int totalItemCount){
	}

    @Override
	public void onScrollStateChanged(AbsListView listView,int scrollState){
	// 滑动过程图片不下载
		if (gridview == listView){
			// Loading is paused only in SCROLL_STATE_FLING; touch scrolling or idle passes false
			// and resumes it.
			searchAsyncImageViews(listView,scrollState ==AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		}
	}

	private void searchAsyncImageViews(ViewGroup viewGroup,boolean pause){
		// Visits only the grid's current child views, which are the cells on screen.
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; ++i){
			View v = viewGroup.getChildAt(i);
			final AsyncImageView imageView = (AsyncImageView) v.findViewById(R.id.async_image);
			if (imageView != null){
				imageView.setPaused(pause);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean re = true;
		// Back is always consumed and shows the dialog, so the activity finishes only through
		// Exit. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(MainActivity.this)
			.setIcon(R.drawable.google_play)
			.setTitle("Rate this App")
			.setMessage("Would you give a five star review, THANKS!!!")
			.setNegativeButton("Rate",
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which){
						try {
					        // The "Rate" button opens this app's store page. The dialog closes and
					        // the activity stays open.
					        Uri url = Uri.parse(APP_MARKET);
					        Intent intent = new Intent(Intent.ACTION_VIEW, url);
					        intent.setClassName("com.android.vending",
					            "com.android.vending.AssetBrowserActivity");
					        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					        startActivity(intent);  
					      } catch (Exception e) {
					   }
					}})
					.setPositiveButton("Exit",
							new DialogInterface.OnClickListener(){
							@Override
							public void onClick(
							DialogInterface dialog,
							int whichButton){
								// Exit starts loading a fresh interstitial with this activity as
								// its listener, then finishes.
								interstitial = new InterstitialAd(MainActivity.this,admob_ID);
								AdRequest adRequest = new AdRequest();
								interstitial.loadAd(adRequest);					
								interstitial.setAdListener(MainActivity.this);
								finish();
						}})
						.show();
		}else{
			re = super.onKeyDown(keyCode,event);
		}
		return re;
	}
	
	/**
	 * Static nested adapter that reads the outer static list and width, with one cell per entry in
	 * list.
	 */
	private static class MyAdapter extends BaseAdapter{
	/**
	 * A single builder shared by all adapter instances, cleared before each use in getView.
	 */
	private static final StringBuilder BUILDER = new StringBuilder();	
	private ImageProcessor mImageProcessor;
	private LayoutInflater mInflater;
	

	static class ViewHolder 
	{
	public AsyncImageView imageView;
	public TextView textView;
	}
	
	public MyAdapter(Context context)
	{
	mInflater = LayoutInflater.from(context);
	prepareImageProcessor(context);
	}
	
	/**
	 * Picks one of two thumbnail treatments at random each time an adapter is created.
	 */
	private void prepareImageProcessor(Context context){
		// 随机选用不同的图片处理方式
		int thumbnailSize = width / 2;
		// Example: with width 1080 the thumbnail is 540×540. Half the time it is scaled and passed
		// to MaskImageProcessor(5).
		if(Math.random() >= 0.5){
			mImageProcessor = new ChainImageProcessor(new ScaleImageProcessor(thumbnailSize,thumbnailSize,
			ImageView.ScaleType.FIT_XY),new MaskImageProcessor(5));
		}else{
			// Octagon outline: the square with each corner cut 5 px along both edges, e.g. from
			// (5,0) to (535,0) and then diagonally to (540,5) for size 540.
			Path path = new Path();
			path.moveTo(5,0);
			path.lineTo(thumbnailSize - 5,0);
			path.lineTo(thumbnailSize,5);
			path.lineTo(thumbnailSize,thumbnailSize - 5);
			path.lineTo(thumbnailSize - 5,thumbnailSize);
			path.lineTo(5,thumbnailSize);
			path.lineTo(0,thumbnailSize - 5);
			path.lineTo(0,5);
			path.close();

			Bitmap mask = Bitmap.createBitmap(thumbnailSize,thumbnailSize, Bitmap.Config.ARGB_8888); 
			Canvas canvas = new Canvas(mask);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.RED);
			canvas.drawPath(path,paint);

			// Scales first and then applies the drawn octagon bitmap as the mask.
			mImageProcessor = new ChainImageProcessor(new ScaleImageProcessor(thumbnailSize, thumbnailSize,
				ImageView.ScaleType.FIT_XY),new MaskImageProcessor(mask));
			}
	}

	@Override 
	public int getCount(){
		return list.size();
	}

	@Override 
	public Object getItem(int position){
		// No item objects are exposed; callers work from the position.
		return null;
	}

	@Override 
	public long getItemId(int position)
	{
		return position;
	}

	@Override 
	public View getView(int position, View convertView, ViewGroup parent){
		final ViewHolder holder;
		// The layout is inflated and a holder created only for new views. Recycled views reuse
		// their holder and already carry the shared processor.
		if (convertView == null){
		convertView = mInflater.inflate(R.layout.main_image_item_view, parent,false);
		holder = new ViewHolder();
		holder.imageView = (AsyncImageView) convertView.findViewById(R.id.async_image);
		holder.imageView.setImageProcessor(mImageProcessor);
		convertView.setTag(holder);
		}else{
		holder = (ViewHolder) convertView.getTag();
		}
		// Copies the URL for this position through the shared builder before handing it to the
		// image view.
		BUILDER.setLength(0);
		BUILDER.append(list.get(position));
		holder.imageView.setUrl(BUILDER.toString());
		return convertView;
	}
}


	@Override
	public void onReceiveAd(Ad arg0) {
		// Shows the ad only when the callback comes from the current interstitial, so a callback
		// from a replaced instance does nothing.
		if (arg0 == interstitial){
			interstitial.show();
		}
	}
	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// Any AdMob failure falls back to an AirPlay smart wall ad.
		airPlay.startSmartWallAd();
	}
	@Override
	public void onPresentScreen(Ad arg0) {
	}
	@Override
	public void onDismissScreen(Ad arg0) {
	}
	@Override
	public void onLeaveApplication(Ad arg0) {
	}
}
