/*
 * Makes the chat's input bar a RelativeLayout that wires up its own emoticon grid once the layout
 * XML has been inflated. The grid shows the FACES strings as list items. A tap inserts the chosen
 * string into the EditText with id edit, at the cursor. hideFaceView lets the chat close the grid,
 * and its result tells the caller whether a tap or key press was used up.
 */
package com.dralara.photofunia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;

/**
 * The chat's input bar with its emoticon chooser (face_choose): a tapped emoticon goes into the
 * message box at the cursor.
 */
public class FaceRelativeLayout extends RelativeLayout {
	/**
	 * Each entry is one emoticon character, and those outside the basic plane are written as
	 * UTF-16 surrogate pairs.
	 */
	private static final String[] FACES = { "\u263a", "\ud83d\ude00", "\ud83d\ude02", "\ud83d\ude09", "\ud83d\ude0d", "\ud83d\ude0e",
			"\ud83d\ude22", "\ud83d\ude21", "\ud83d\ude31", "\ud83d\udc4d", "\ud83c\udf39", "\u2764" };
	private View faceChoose;

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		GridView grid = (GridView) findViewById(R.id.face_choose);
		faceChoose = grid;
		grid.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, FACES));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EditText edit = (EditText) findViewById(R.id.edit);
				// getSelectionStart is -1 when the box has no cursor, so the emoticon then goes at
				// the start.
				edit.getText().insert(Math.max(edit.getSelectionStart(), 0), FACES[position]);
			}
		});
	}

	/** Hides the chooser; true when it was shown. */
	public boolean hideFaceView() {
		if (faceChoose.getVisibility() == View.VISIBLE) {
			faceChoose.setVisibility(View.GONE);
			return true;
		}
		return false;
	}
}
