/*
 * Holds the ordered list of selectable background drawables; a stored background index refers to a
 * position in this array.
 */
package com.valvatec.kidslock;

import com.privacylock.guest.R;

public class Config {
    public static final int[] BACKGROUNDS = new int[] {
            R.drawable.plain01,
            R.drawable.plain02,
            R.drawable.plain03,
            R.drawable.plain04,
            R.drawable.plain05,
            R.drawable.plain06
    };
}
