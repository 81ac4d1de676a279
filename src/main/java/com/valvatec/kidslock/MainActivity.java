/*
 * Binds a grid to the shared MAllApps package list and marks each package that MForKidApps holds.
 * Each tap turns into an edit of that list. MAllApps.load may finish after onCreate returns, and
 * both of its callbacks force the same redraw. onDestroy stops the load. Every toggle saves the
 * list at once and sets RESULT_OK, so whoever started this screen can tell that the list changed.
 */
package com.valvatec.kidslock;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.valvatec.kidslock.model.MAllApps;
import com.valvatec.kidslock.model.MForKidApps;
import com.privacylock.guest.R;

/**
 * Lists the installed apps. A tap puts an app into the kid list or takes it out, and saves the
 * list.
 */
public class MainActivity extends BackableActivity {

	GridView gridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The grid exists only after super.onCreate has set the layout from getLayoutResId, so
		// that call must come first.
		gridView = (GridView) findViewById(R.id.abs_list);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View itemView, int position, long id) {
				toggleApp(position);
			}
		});
		// Cells read straight from MAllApps by position rather than through getItem, so each
		// refresh shows the list as it stands.
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return MAllApps.allApps.size();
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
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// ViewHolder stores itself as the view's tag, which the else branch reads back;
				// only new cells inflate launcher_icon.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.launcher_icon, parent, false);
					holder = new ViewHolder(convertView);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				String pkg = (String) MAllApps.allApps.get(position);
				holder.name.setText((String) MAllApps.labels.get(pkg));
				// The icon can be missing until the load fills iconCache for this package.
				holder.icon.setImageDrawable((Drawable) MAllApps.iconCache.get(pkg));
				holder.check.setVisibility(MForKidApps.contains(pkg) ? View.VISIBLE : View.GONE);
				return convertView;
			}
		});

		// The list shows when it is loaded, and again with its icons.
		MAllApps.IComplete redraw = new MAllApps.IComplete() {
			@Override
			public void onComplete() {
				Utils.refresh(gridView);
			}
		};
		MAllApps.load(this, redraw, redraw);
	}

	/**
	 * contains guards add, so a package is in the list at most once, and removeAt takes its index
	 * in getPackageList.
	 */
	public void toggleApp(int position) {
		String pkg = (String) MAllApps.allApps.get(position);
		if (MForKidApps.contains(pkg)) {
			MForKidApps.removeAt(MForKidApps.getPackageList().indexOf(pkg));
		} else {
			MForKidApps.add(pkg);
		}
		// KidsService reads the list from the preferences.
		MForKidApps.save(getApplicationContext());
		// This result code is what the caller receives once this screen closes.
		setResult(RESULT_OK);
		Utils.refresh(gridView);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.select_background_grid;
	}

	@Override
	protected int getTitleResId() {
		return R.string.add_apps;
	}

	@Override
	protected void onDestroy() {
		// Stops the load started in onCreate before the activity goes away.
		MAllApps.cancelLoad();
		super.onDestroy();
	}
}
