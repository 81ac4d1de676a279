/*
 * Binds a ViewHolder's four view fields from a source view by resource id, and clears them all
 * again on reset.
 */
package com.valvatec.kidslock;

import butterknife.ButterKnife;

import com.privacylock.guest.R;

public class ViewHolder$$ViewInjector implements ButterKnife.Injector<ViewHolder>
{
  @Override
  public void inject(ButterKnife.Finder finder, ViewHolder target, Object source)
  {
    // Each lookup is optional, so a layout without one of these ids leaves that field null instead
    // of failing; castView converts the found view to the field's type.
    target.icon = finder.castView(finder.findOptionalView(source, R.id.icon, null), R.id.icon, "field 'icon'");
    target.check = finder.castView(finder.findOptionalView(source, R.id.check, null), R.id.check, "field 'check'");
    target.name = finder.castView(finder.findOptionalView(source, R.id.name, null), R.id.name, "field 'name'");
    target.minus = finder.castView(finder.findOptionalView(source, R.id.minus, null), R.id.minus, "field 'minus'");
  }

  @Override
  public void reset(ViewHolder target)
  {
    target.icon = null;
    target.check = null;
    target.name = null;
    target.minus = null;
  }
}
