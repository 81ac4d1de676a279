/*
 * Binds the launcher activity's views and click handlers from its layout, and later clears those
 * references. inject looks up each required view by id and casts it into a field of the target. It
 * then wires the grid's item clicks and the three buttons' clicks back to the activity's handler
 * methods. reset drops every bound reference so no views are held after teardown.
 */
package com.valvatec.kidslock;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.privacylock.guest.R;

public class LauncherActivity$$ViewInjector implements ButterKnife.Injector<LauncherActivity> {
		/**
		 * Each required lookup fails if the id is absent, so the layout must contain all seven
		 * views. The description strings only name the field and method in that failure's message.
		 */
		@Override public void inject(ButterKnife.Finder finder, final LauncherActivity target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.abs_list, "field 'gridView' and method 'onDelete'");
		target.gridView = (GridView) finder.castView(view, R.id.abs_list, "field 'gridView'");
		((AdapterView<?>) view).setOnItemClickListener(
		new AdapterView.OnItemClickListener(){
		// Only the tapped position is passed on; the activity's edit mode decides whether anything
		// is removed.
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){
		target.onDelete(position);
		}
		});
		view = finder.findRequiredView(source, R.id.add, "field 'addButton' and method 'onAdd'");
		target.addButton = (ImageButton) finder.castView(view, R.id.add, "field 'addButton'");
		// Debouncing listeners ignore a click that follows another too closely, so a double tap
		// cannot open two dialogs or screens.
		view.setOnClickListener(
		new DebouncingOnClickListener(){
		@Override public void doClick(View v){
		target.onAdd();
		}
		});
		view = finder.findRequiredView(source, R.id.start, "field 'startButton' and method 'onLaunch'");
		target.startButton = (ImageButton) finder.castView(view, R.id.start, "field 'startButton'");
		view.setOnClickListener(
		new DebouncingOnClickListener(){
		@Override public void doClick(View v){
		target.onLaunch(v);
		}
		});
		view = finder.findRequiredView(source, R.id.edit, "field 'editButton' and method 'onEdit'");
		target.editButton = (ImageButton) finder.castView(view, R.id.edit, "field 'editButton'");
		view.setOnClickListener(
		new DebouncingOnClickListener(){
		@Override public void doClick(View v){
		target.onEdit();
		}
		});
		view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
		target.toolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'toolbar'");
		view = finder.findRequiredView(source, R.id.tips, "field 'tips'");
		target.tips = (TextView) finder.castView(view, R.id.tips, "field 'tips'");
		view = finder.findRequiredView(source, R.id.background, "field 'background'");
		// Kept as a plain View because only its background resource is ever changed.
		target.background = view;
    }

    /**
     * Runs when the binding is torn down, so every field set in inject is nulled here.
     */
    @Override public void reset(LauncherActivity target) {
		target.gridView = null;
		target.addButton = null;
		target.startButton = null;
		target.editButton = null;
		target.toolbar = null;
		target.tips = null;
		target.background = null;
    }
}
