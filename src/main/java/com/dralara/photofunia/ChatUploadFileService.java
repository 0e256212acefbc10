/*
 * Queues upload jobs from permission-guarded broadcasts and uploads them one at a time on a single
 * worker thread. For each job it asks the server how much of the file it already holds
 * (query_file), sends the rest in chunks (send_file), then publishes it (upload_web). It finishes
 * by broadcasting YES with the returned picture URL, or NO. The receiver and the worker share the
 * `data` list and wait/notify on it. The per-file fields are filled by getInfo() and read by the
 * upload methods, all on the worker thread.
 */
package com.dralara.photofunia;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/** 收到新文件广播后，在后台线程中查询断点、分块上传文件，
 *  上传完成后发布到网页并广播结果
 */

@SuppressLint("HandlerLeak")
public class ChatUploadFileService extends Service {
	/**
	 * ACTION is the broadcast this service listens for; ACTION_FINISH is the broadcast it sends
	 * with each result.
	 */
	private static final String ACTION = "com.dralara.photofunia.action.CHAT_NEW_FILE";
	private static final String ACTION_FINISH = "com.dralara.photofunia.action.CHAT_UPLOAD_FINISH";
	
	/**
	 * These fields describe the job currently being uploaded. userName and passWord are never
	 * reassigned here, so they are always sent as empty values.
	 */
	private String path = null;
	private String fileName;
	private String fileSize;
	private String fileInfo;
	private String passWord = "";
	private String userName = "";
	private String webUrl = null;
	private String title;
	private String tag;
	private String who;
	private String pic_more_http;

	/**
	 * This is the job queue, guarded by its own monitor. The receiver appends to it, and the
	 * worker reads the head and removes it only after a result.
	 */
	public List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	
	private HandleThread thread;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
    public void onCreate() {
        super.onCreate();
		IntentFilter filter = new IntentFilter(action());   
		// Only broadcasters that hold the UPLOAD permission can deliver jobs.
		this.registerReceiver(UploadReceiver, filter, Manifest.permission.UPLOAD, null);   
		thread = new HandleThread();
		thread.start();
        return;
	}
	

    private final BroadcastReceiver UploadReceiver = new BroadcastReceiver() {   	
   	 
        public void onReceive(Context context, Intent intent) {
        	String path = intent.getStringExtra("ADDFILEPATH");
        	String title = intent.getStringExtra("TITLE");
        	String url = intent.getStringExtra("URL");
        	String tag = intent.getStringExtra("TAG");
        	String who = intent.getStringExtra("WHO");
       	 	Map<String, Object> cache = new HashMap<String, Object>();
       	 	cache.put("ADDFILEPATH", path);
       	 	cache.put("TITLE", title);
    		cache.put("URL", url);
    		cache.put("TAG", tag);
    		cache.put("WHO", who);
    		cache.put("POINTER", 0);
    		synchronized (data) {
    			data.add(cache);
    			// Wakes the worker if it is waiting on an empty queue.
    			data.notify();
    		}
        }   	
   };
	
    @Override
    public void onDestroy() { 
		super.onDestroy();
		this.unregisterReceiver( UploadReceiver );
		// An upload already in progress still runs to the end before the worker sees the exit
		// flag.
		thread.requestExit();

        return;
    }
    
    private void initFileInfo(Map<String, Object> cache){
    	getInfo(cache);
    }
	
	private void getInfo(Map<String, Object> cache) {
		path = (String)cache.get("ADDFILEPATH");
    	title = (String)cache.get("TITLE");
		webUrl = (String)cache.get("URL");
		tag = (String)cache.get("TAG");
		who = (String)cache.get("WHO");
			
		if(path != null){
			File f = new File(path);	
			fileName = f.getName();
			// Size and last-modified time are sent as decimal strings; a null path leaves all
			// three fields null.
			fileSize = Long.toString(f.length());
			fileInfo = Long.toString(f.lastModified());
		}else{
			fileName = null;
			fileSize = null;
			fileInfo = null;
		}
	}
	
	private void startUploadFile(){
		int res = uploadFile();
		// On 1 or -1 the head job is removed and a YES or NO broadcast is sent; uploadFile() never
		// returns its initial 0.
		if(res == 1){
			synchronized (data) {
				data.remove(0);
			}
			noticeUploadList(pic_more_http, "YES", who);
		}
		else if(res == -1){
			synchronized (data) {
				data.remove(0);
			}
			noticeUploadList(null, "NO", who);
		}
	}
	
	private int uploadFile(){
		int flag = 0;
		String temp1 = "VER=2.0&CMD=query_file&UID=" + encode(userName)
		+ "&PS=" + encode(passWord) 
		+ "&FILE_NAME=" + encode(fileName) 
		+ "&FILE_SIZE=" + encode(fileSize) 
		+ "&FILE_INFO=" + encode(fileInfo) + "\r\n";
		
		// The Command-Length header carries the length of this text line.
		String commandLength = Integer.toString(temp1.length());

		byte[] post = temp1.getBytes();
		
		String res = post(webUrl, post, commandLength);
		if(res != null){
			int buf1 = res.indexOf("RES");
			// Reads the character just after "RES=", so "RES=1&STAT=0..." gives '1'.
			char des1 = res.charAt(buf1 + 4);
			if(des1 == '1'){//query_file

				int buf2 = res.indexOf("STAT");
				char des2 = res.charAt(buf2 + 5);
				if(des2 == '0'){//文件未上传过
					if(sendFile(0))//发送文件数据包
						flag = 1;
					else
						flag = -1;
				}
				else{
					int buf3 = res.indexOf("UPLOAD_SIZE");
					// Takes everything after "UPLOAD_SIZE=" except the last two characters; for
					// "...UPLOAD_SIZE=4000\r\n" that is "4000".
					String des3 = res.substring(buf3 + 12, res.length() - 2);//文件上传过，断点续传
					
					long pointer = Long.parseLong(des3);
					// If the server already holds all the bytes, for example 4000 of 4000, the
					// file is only published.
					if(pointer >= Long.parseLong(fileSize)){//文件已上传,完成
						if(sendWeb())
							flag = 1;
						else
							flag = -1;
					}
					else if(sendFile(pointer)){
						flag = 1;
					}
					else
						flag = -1;
				}
			}
			else
				flag = -1;//query_file出现请求错误
		}
		else
			flag = -1;//query_file请求失败
		return flag;
	}
	
	private boolean sendFile(long pointer){
		boolean flag = false;
		String postHead = "VER=2.0&CMD=send_file&UID=" + encode(userName)
		+ "&PS=" + encode(passWord) 
		+ "&FILE_NAME=" + encode(fileName) 
		+ "&FILE_INFO=" + encode(fileInfo) 
		+ "&FILE_SIZE=" + encode(fileSize);
		
		String filePos, len, commandLength;
		String end = "\r\n";
		int length;
		// A 4500-byte file sent from position 0 goes in three posts: FILE_POS 0 with LEN 2000,
		// FILE_POS 2000 with LEN 2000, and FILE_POS 4000 with LEN 500.
		int bufferSize = 2000;
		byte[] buffer = new byte[bufferSize];
		try (FileInputStream fis = new FileInputStream(path)) {
			//跳到断点
			fis.skip(pointer);
			while ((length = fis.read(buffer, 0, bufferSize)) != -1) {
				filePos = Long.toString(pointer);
				len = Integer.toString(length);
				pointer += length;
				
				// Each body is this text line followed by the raw chunk bytes; Command-Length
				// marks where the text ends.
				String post = postHead + '&' + "FILE_POS=" + filePos + '&' + "LEN=" + len + end;
				commandLength = Integer.toString(post.length());
				byte[] tmp = post.getBytes();
				byte[] content = new byte[tmp.length + length];
				System.arraycopy(tmp, 0, content, 0, tmp.length);
				System.arraycopy(buffer, 0, content, tmp.length, length);
						
				String res = post(webUrl, content, commandLength);
				if(res == null)
					break;
				int buf1 = res.indexOf("RES");
				char des1 = res.charAt(buf1 + 4);
				if(des1 != '1')
					break;
			}
			// length is -1 only if the loop read to the end of the file; a break leaves a chunk
			// length, so the upload counts as failed.
			if(length != -1)
				return false;			
		}catch (Exception e) {
			return flag;
		}
		// The file is published only after the last chunk is accepted.
		flag = sendWeb();
		return flag;			
	}
	
	private boolean sendWeb(){
		boolean flag = false;
		String postToWeb = "VER=2.0&CMD=upload_web&MICAT_UID=&MICAT_PS=&P_ID=&UID=&PS=&TAG="
		+ encode(tag)+ "&TITLE=" + encode(title) + "&DESC=" + encode(title)+ "&ITEM_ID=mobile&FILE_NUM=1"
		+ "&FILE_NAME=" + encode(fileName)
		+ "&FILE_INFO=" + fileInfo
		+ "\r\n";
		
		byte[] content = postToWeb.getBytes();
		String commandLength = Integer.toString(postToWeb.length());
		
		String res = post(webUrl, content, commandLength);//发送upload_web请求
		if(res != null){
			int buf1 = res.indexOf("RES");
			char des1 = res.charAt(buf1 + 4);
			if(des1 == '1'){
				String[] str = res.split("&");
				int index1 = str[4].indexOf("PIC_URL=");
				// The picture URL is taken from the fifth '&'-separated field after "PIC_URL=".
				// startUploadFile() then broadcasts it.
				pic_more_http =  str[4].substring(index1 + 8);
				flag = true;
			}
		}
		return flag;
	}
	
	private String post(String uri, byte[] post, String commandLength){
		String strResult = null;
		HttpParams params = new BasicHttpParams();	
		// Socket and connect timeouts are 20 seconds each.
		params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 20000)
		.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 20000)
		.setBooleanParameter(HttpConnectionParams.STALE_CONNECTION_CHECK, true);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httpRequest = new HttpPost(uri);
		httpclient.setParams(params);
		String des = null;
		try {
			ByteArrayEntity reqEntity = new ByteArrayEntity(post);
		    httpRequest.setHeader("Command-Length", commandLength);
		    httpRequest.setEntity(reqEntity);
		    HttpResponse httpResponse = httpclient.execute(httpRequest);
			// A body is read only for HTTP 200; any exception leaves the result null.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			des = Uri.decode(strResult);	    
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
			
		} finally {
			// Each call creates its own client, and that client is shut down here.
			httpclient.getConnectionManager().shutdown();
		}
		return des;
	}
	
	private String encode(String src){
		return Uri.encode(src);
	}
	
	
	/** The action whose broadcasts bring the files to upload. */
	protected String action() {
		return ACTION;
	}

	protected void noticeUploadList(String content, String result, String who){
		 Intent intent = new  Intent(ACTION_FINISH);
		 intent.putExtra("RESULT", result);
	     intent.putExtra("CONTENT", content);
	     intent.putExtra("WHO", who);
	     sendBroadcast(intent);
	}
	
	private class HandleThread extends Thread {
		private Map<String, Object> cache = null;
		private boolean bRun = true;
		
		public void requestExit()
		{
			// Sets the exit flag, then notifies so that a worker waiting on an empty queue wakes
			// up and sees it.
			bRun = false;
			
			synchronized (data) {
				data.notify();
			}
		}

		public void run() {
			while (bRun) {
				synchronized (data) {
					if (data.size() <= 0) {
						try {
							data.wait();
						} catch (final InterruptedException e) {
							Log.d("data", "data.wait");
						}
						// After waking, the loop checks bRun and the queue size again.
						continue;
					}
					// The head job is read but not removed; startUploadFile() removes it once it
					// has a result.
					cache = data.get(0);
				}
				if(cache != null){
					initFileInfo(cache);
					startUploadFile();
				    cache = null;
				}
			}
		}
	}
}
