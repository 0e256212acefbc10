/*
 * Sends one-shot GET or POST requests to a fixed URI through Apache HttpClient. It returns the
 * response body as bytes, or as UTF-8 text for POST. Each call makes a client with 10-second
 * timeouts, returns null for any status other than 200 or any exception, and shuts the client down
 * afterwards. The calls block, so they belong off the main thread, as in the icon loader.
 */
package com.example.jifenqiang;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class jifen_MyHttp {
    private String uri;
 
    public jifen_MyHttp(String uri) {
        this.uri = uri;
    }
    public byte[] httpGet(){   //从指定的uri请求数据
        return execute(new HttpGet(uri));
    }

    // POST 请求, 返回 UTF-8 文本, 失败时为 null
    public String httpPost() {
        byte[] body = execute(new HttpPost(uri));
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    private byte[] execute(HttpRequestBase httpRequest) {
        // It stays null unless a 200 response's entity is read.
        byte[] result=null;
        // 设置参数
        HttpParams httpParams = new BasicHttpParams();
        // 10000 ms for the read timeout and the connect timeout; stale pooled connections are
        // checked before reuse.
        httpParams.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 10000)
                .setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000)
                .setBooleanParameter(HttpConnectionParams.STALE_CONNECTION_CHECK, true);
        //实例化DefaultHttpClient
        DefaultHttpClient httpclient = new DefaultHttpClient();
        // The Referer is the requested URI itself.
        httpRequest.setHeader("Referer",uri);//设置请求头
        //给HttpClient设置请求参数
        httpclient.setParams(httpParams);
        try {
            //执行
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            //判断服务器的get请求响应是否成功
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                //取出内容
                result= EntityUtils.toByteArray(httpResponse.getEntity());//EntityUtils.toByteArray转换为byte数据
            }
        } catch (ClientProtocolException e) {
            Log.e("updateWebSite", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("updateWebSite", e.getMessage(), e);
        } catch (Exception e) {
            Log.e("updateWebSite", e.getMessage(), e);
        } finally {
            // Runs on every path, so the connection is released even after an exception.
            httpclient.getConnectionManager().shutdown();
        }
        return result;
    }
}
