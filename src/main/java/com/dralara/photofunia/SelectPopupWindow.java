/*
 * A popup window holding a grid of AddViewAdapter items inflated from add_dialog. Taps go straight
 * to the listener the caller passes, so the caller decides what each position does and when to
 * dismiss.
 */
package com.dralara.photofunia;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

/**
 * Choose menu which pops from bottom
 */
public class SelectPopupWindow extends PopupWindow {
	private GridView gv;
	private View mMenuView;

	public SelectPopupWindow(Activity context, AdapterView.OnItemClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.add_dialog, null);
		
		gv = (GridView) mMenuView.findViewById(R.id.add_grid);
		gv.setAdapter(new AddViewAdapter(context));
		gv.setOnItemClickListener(itemsOnClick);
		
		this.setContentView(mMenuView);
		// Spans the screen width and is only as tall as the grid needs.
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		// Fills the popup's area behind the grid with translucent black, alpha 0xb0 of 0xff.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
	}
}
