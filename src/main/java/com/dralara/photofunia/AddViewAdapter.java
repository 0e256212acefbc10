/*
 * Backs the add panel's grid with five fixed cells, each an icon and a caption from an inflated
 * row layout. setList and imgs are parallel arrays: position i shows imgs[i] above setList[i].
 * Rows are recycled through a ViewHolder kept in the view's tag, so each layout is searched for
 * its views only once.
 */
package com.dralara.photofunia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The add grid's items: Emotion, Image, Game, Ask, Secrets.
 */
public class AddViewAdapter extends BaseAdapter {
	/**
	 * The captions; their length is the item count, so imgs must hold at least as many entries.
	 */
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
	
	/**
	 * Only the inflater is kept; no Context field is needed.
	 */
	public AddViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

	public int getCount() {
		return setList.length;
	}
	
	/**
	 * Items carry no data object; callers go by position.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
            if (convertView == null) {
                // Inflating with the parent but attachToRoot false keeps the layout's own
                // LayoutParams while leaving the grid to add the view itself.
                convertView = mInflater.inflate(R.layout.image_item_view, parent, false);
                
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.add_item_image);
                holder.textView = (TextView) convertView.findViewById(R.id.add_item_text);
                
                // The holder travels with the view, so a recycled view finds its ImageView and
                // TextView again without calling findViewById.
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
