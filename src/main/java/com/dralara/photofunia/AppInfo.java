/*
 * Holds one app's display and download details: icon, name, package, path, links, size and
 * version.
 */
package com.dralara.photofunia;

import android.graphics.drawable.Drawable;

public class AppInfo {

	Drawable icon;
	
	//软件的名称
	String appname = "";
	
	//软件的包名
	String pname = "";
	
	//软件的安装路径
	String apppath = "";
	
	//软件的市场地址
	String market_uri = "";
	
	//软件的ICON地址
	String icon_uri = "";
	
	//软件的大小
	String size = "";
	
	//软件的版本
	String version = "";
}
