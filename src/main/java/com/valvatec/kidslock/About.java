/*
 * Hands its base class only a layout resource and a title resource, which BackableActivity reads
 * through these two overrides.
 */
package com.valvatec.kidslock;

import com.privacylock.guest.R;

/**
 * Shows the app's name and version under a toolbar with an up arrow.
 */
public class About extends BackableActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.about;
    }

    @Override
    protected int getTitleResId() {
        return R.string.about;
    }
}
