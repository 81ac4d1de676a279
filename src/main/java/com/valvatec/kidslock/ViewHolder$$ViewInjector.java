package com.valvatec.kidslock;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.privacylock.guest.R;

/**
 * Fills and clears the four ViewHolder fields by view ID; reset must cover every field that inject
 * sets.
 */
public class ViewHolder$$ViewInjector implements ButterKnife.Injector
{
  @Override
  public void inject(ButterKnife.Finder paramFinder, Object paramTarget, Object paramObject)
  {
    inject(paramFinder, (ViewHolder) paramTarget, paramObject);
  }

  public void reset(Object paramTarget)
  {
    reset((ViewHolder) paramTarget);
  }

  public void inject(ButterKnife.Finder paramFinder, ViewHolder paramViewHolder, Object paramObject)
  {
    // Each lookup is passed its field name, and the lookup for a field's view ID comes first.
    paramViewHolder.icon = ((ImageView)paramFinder.castView((View)paramFinder.findOptionalView(paramObject, R.id.icon, null), R.id.icon, "field 'icon'"));
    paramViewHolder.check = ((ImageView)paramFinder.castView((View)paramFinder.findOptionalView(paramObject, R.id.check, null), R.id.check, "field 'check'"));
    paramViewHolder.name = ((TextView)paramFinder.castView((View)paramFinder.findOptionalView(paramObject, R.id.name, null), R.id.name, "field 'name'"));
    paramViewHolder.minus = ((ImageView)paramFinder.castView((View)paramFinder.findOptionalView(paramObject, R.id.minus, null), R.id.minus, "field 'minus'"));
  }

  /**
   * Nulling every field stops the holder from keeping references to views after reset.
   */
  public void reset(ViewHolder paramViewHolder)
  {
    paramViewHolder.icon = null;
    paramViewHolder.check = null;
    paramViewHolder.name = null;
    paramViewHolder.minus = null;
  }
}
