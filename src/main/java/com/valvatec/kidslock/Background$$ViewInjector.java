/*
 * Extends the toolbar binding with the background grid: it binds the grid field and routes each
 * item tap, by position, to selectBackground. reset undoes both levels, with the parent clearing
 * the toolbar.
 */
package com.valvatec.kidslock;

import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;

import com.privacylock.guest.R;

public class Background$$ViewInjector<T extends Background>
		extends BackableActivity$$ViewInjector<T> {
	@Override
	public void inject(final ButterKnife.Finder finder, final T target, Object source) {
		// Runs first so the toolbar is bound as well before the subclass fields.
		super.inject(finder, target, source);

		View view;
		view = finder.findRequiredView(source, R.id.abs_list, "field 'gridView' and method 'selectBackground'");
		target.gridView = finder.castView(view, R.id.abs_list, "field 'gridView'");
		((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View itemView, int position, long id) {
				target.selectBackground(position);
			}
		});
	}

	@Override
	public void reset(T target) {
		super.reset(target);
		target.gridView = null;
	}
}
