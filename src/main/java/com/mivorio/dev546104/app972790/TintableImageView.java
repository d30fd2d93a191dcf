/*
 * An ImageView that colours its drawable through a colour filter taken from a ColorStateList. The
 * tint attribute is read once while constructing, setSupportImageTintList can later replace both
 * the list and the blend mode, and drawableStateChanged reapplies the colour whenever the view's
 * state changes.
 */
package com.mivorio.dev546104.app972790;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadAttributes(context, attrs, 0);
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadAttributes(context, attrs, defStyle);
  }

  /**
   * Picks the list's colour for the current drawable state, falling back to 0 when no state
   * matches; does nothing without a list.
   */
  private void applyTint() {
    if (tintList != null) {
      setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }
  }

  private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
    if (context == null)
      return;

    TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
        R.styleable.TintableImageView, defStyle, 0);
    try {
      // A resource id lets AppCompatResources resolve colour-list resources, and inline colours
      // fall back to getColorStateList.
      int resourceId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
      if (resourceId != 0) {
        tintList = AppCompatResources.getColorStateList(context, resourceId);
      } else {
        tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
      }

      applyTint();
    } catch (Resources.NotFoundException nfe) {
      /* Do nothing */
    } finally {
      // Recycling sits in finally so the typed array is released even after NotFoundException.
      a.recycle();
    }
  }

  private ColorStateList tintList;
  private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

  public final void setSupportImageTintList(ColorStateList tint, PorterDuff.Mode mode) {
    this.tintList = tint;
    this.tintMode = mode;

    if (tintList != null) {
      int colorForState = tintList.getColorForState(getDrawableState(), 0);

      super.setColorFilter(colorForState, mode);
      invalidate();
    } else {
      super.clearColorFilter();
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Non-stateful lists have one colour, so only stateful ones need reapplying.
    if (tintList != null && tintList.isStateful()) {
      applyTint();
    }
  }
}
