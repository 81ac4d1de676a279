/*
 * Binds the toolbar view of a BackableActivity into its toolbar field and clears it again on
 * reset; subclass injectors chain to this so each backable screen gets its toolbar.
 */
package com.valvatec.kidslock;

import android.view.View;

import butterknife.ButterKnife;

import com.privacylock.guest.R;

public class BackableActivity$$ViewInjector<T extends BackableActivity>
		implements ButterKnife.Injector<T> {
	@Override
	public void inject(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
		target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
	}

	@Override
	public void reset(T target) {
		target.toolbar = null;
	}
}
