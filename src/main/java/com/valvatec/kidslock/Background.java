/*
 * Lets the user pick one of the configured background images from a grid. It reads the stored
 * choice from the shared "cc" preferences, decodes a downscaled preview of every image once, marks
 * the chosen cell with a check and writes a new choice back on tap. The preview bitmaps live for
 * the activity's lifetime and are recycled on destroy.
 */
package com.valvatec.kidslock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.privacylock.guest.R;

import java.util.ArrayList;
import java.util.List;

public class Background extends BackableActivity {

	GridView gridView;

	/**
	 * Index into Config.BACKGROUNDS of the chosen image; 0, the first entry, when nothing is
	 * stored.
	 */
	int background = 0;
	SharedPreferences prefs;

	List bitmaps = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("cc", Context.MODE_MULTI_PROCESS);
		background = prefs.getInt("__background__", 0);

		final Resources resources = getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 decodes each image at a quarter of its width and height, one
		// sixteenth of the pixels, which is enough for a grid preview.
		options.inSampleSize=4;
		for (int id : Config.BACKGROUNDS) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, id, options);
			bitmaps.add(bitmap);
		}

		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return Config.BACKGROUNDS.length;
			}

			@Override
			public Object getItem(int i) {
				return null;
			}

			@Override
			public long getItemId(int i) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				// Recycled views skip inflation and reuse the holder kept in their tag.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.background_icon, parent, false);
					holder = new ViewHolder(convertView);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.icon.setImageBitmap((Bitmap)bitmaps.get(position));
				// Only the cell whose position equals the current choice shows the check;
				// INVISIBLE keeps the layout space of the others.
				if (position == background) {
					holder.check.setVisibility(View.VISIBLE);
				} else {
					holder.check.setVisibility(View.INVISIBLE);
				}

				return convertView;
			}
		});
	}

	/**
	 * Takes the tapped grid position, updates the in-memory choice that getView compares against,
	 * persists it asynchronously under the same key onCreate reads, then passes the grid to
	 * Utils.refresh.
	 */
	public void selectBackground(int position) {
		background = position;
		prefs.edit().putInt("__background__", position).apply();
		Utils.refresh(gridView);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.select_background_grid;
	}

	@Override
	protected int getTitleResId() {
		return R.string.set_bg;
	}

	@Override
	protected void onDestroy() {
		// Recycling frees each preview's pixel memory; the list is then cleared so no recycled
		// bitmap is handed to the grid again.
		for (Object object : bitmaps) {
			((Bitmap)object).recycle();
		}
		bitmaps.clear();
		super.onDestroy();
	}
}
