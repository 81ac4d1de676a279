/*
 * Base screen that inflates a layout chosen by the subclass, titles the toolbar and makes the
 * toolbar's up arrow act as the back button; subclasses supply only the layout and title resource
 * ids.
 */
package com.valvatec.kidslock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.privacylock.guest.R;

public abstract class BackableActivity extends AppCompatActivity {
    /**
     * Assigned only by the view injector, so it stays null until that binding has run.
     */
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setContentView(this, getLayoutResId());
        // Needs the toolbar already bound by the layout step above; otherwise this call throws a
        // NullPointerException.
        toolbar.setTitle(getTitleResId());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menus, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow arrives as android.R.id.home; returning true marks it handled
            // after delegating to the normal back behavior.
            case android.R.id.home:
                onBackPressed();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected abstract int getLayoutResId();

    protected abstract int getTitleResId();
}
