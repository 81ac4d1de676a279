/*
 * Holds the views of one list row; the constructor fills the fields through ButterKnife and stores
 * the holder as the view's tag so it can be fetched again later.
 */
package com.valvatec.kidslock;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ViewHolder {

	public ImageView icon;
	public ImageView check;
	public TextView name;
	public ImageView minus;

	public ViewHolder(View view) {
		ButterKnife.inject(this, view);
		view.setTag(this);
	}
}
