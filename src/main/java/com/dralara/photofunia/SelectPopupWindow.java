package com.dralara.photofunia;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Choose menu which pops from bottom
 */
public class SelectPopupWindow extends PopupWindow {
	private GridView gv;
	private static View mMenuView;

	public SelectPopupWindow(Activity context, AdapterView.OnItemClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.add_dialog, null);
		
		gv = (GridView) mMenuView.findViewById(R.id.add_grid);
		gv.setAdapter(new MyAdapter(context));
		gv.setOnItemClickListener(itemsOnClick);
		
		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
	}
	
	private static class MyAdapter extends BaseAdapter {
		private String[] setList = {
			"Emotion", "Image", "Game", "Ask", "Secrets"
		};
		private Integer[] imgs = {
			R.drawable.app_panel_expression_icon,
			R.drawable.app_panel_pic_icon,
			R.drawable.app_panel_friendcard_icon,
			R.drawable.app_panel_wxtalk_icon,
			R.drawable.app_panel_location_icon
		};
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

		public int getCount() {
			return setList.length;
		}
		
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.image_item_view, parent, false);
                
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.add_item_image);
                holder.textView = (TextView) convertView.findViewById(R.id.add_item_text);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            try {
            	holder.imageView.setImageResource(imgs[position]);
            	holder.textView.setText(setList[position]);
			} catch(Exception ex) {
				convertView = null;
			}
            
			return convertView;
		}
		
		static class ViewHolder {
    		public ImageView imageView;
    		public TextView textView;
    	}
	}
}
