/*
 * Lists the saved favorites in a three-column grid built in code, with no layout file. Rows come
 * from MainActivity's static favo_list (icons) and favo_listName (names), read by the same index.
 * A tap records the position in the static num and starts FavoWebView, which reads num to pick the
 * page.
 */
package com.dralara.photofunia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The favorites: each one's icon and name; a tap opens it in FavoWebView.
 */
public class FavoActivity extends Activity {
	/**
	 * Shared with FavoWebView, which reads it as an index into MainActivity's favorite lists; it
	 * must be set before that activity starts.
	 */
	public static int num;
	private GridView grid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		grid = new GridView(this);
		grid.setNumColumns(3);
		setContentView(grid);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				num = position;
				startActivity(new Intent(FavoActivity.this, FavoWebView.class));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Filled on each return, since a favorite may have been deleted in PicActivity.
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// favo_listName must be at least as long as favo_list, or the name lookup fails.
		for (int i = 0; i < MainActivity.favo_list.size(); i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("icon", MainActivity.favo_list.get(i));
			item.put("name", MainActivity.favo_listName.get(i));
			items.add(item);
		}
		// The cells reuse the add grid's image_item_view row, binding "icon" to its image and
		// "name" to its caption.
		grid.setAdapter(new SimpleAdapter(this, items, R.layout.image_item_view,
				new String[] { "icon", "name" }, new int[] { R.id.add_item_image, R.id.add_item_text }));
	}
}
