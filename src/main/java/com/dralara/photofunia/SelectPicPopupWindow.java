/*
 * Builds a full-width bottom popup from select_pic_popup with two buttons, take photo and pick
 * photo. The caller's single listener serves both buttons and tells them apart by view id.
 */
package com.dralara.photofunia;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Picture source menu which pops from bottom: camera or album.
 */
public class SelectPicPopupWindow extends PopupWindow {
	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View menuView = inflater.inflate(R.layout.select_pic_popup, null);
		menuView.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);

		this.setContentView(menuView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup takes focus, so it gets key events such as Back.
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		// The background is black with alpha 0xb0, about 69% opaque, over the popup's area.
		this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
