package com.mivorio.dev546104.app972790;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can size one or both dimensions from the drawable's intrinsic aspect ratio. The
 * available space can be capped by a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int ratioTargetId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs,
                                final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0x1 of adjust enables width adjustment and bit 0x2 enables height adjustment.
        // Both can be set; the default 0 leaves plain ImageView measuring.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x00000001) == 0x00000001;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x00000002) == 0x00000002;
        // -1 means no ratio target, so onMeasure skips the ancestor search.
        this.ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.00f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.00f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // If the width or height mode is exactly, default onMeasure behavior is OK as it will just size to the given dimension.
        // If the width or height mode is at_most, then we probably want to scale the size based on the image.
        // If the width or height mode is unspecified, then the dimension will wrap the size of its content so we may want to limit
        // the size to something else (default behavior with WRAP_CONTENT would just size to the image size as it's unlimited).

        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();
        // These are content-box sizes: the spec size minus padding. They can be negative when
        // padding exceeds the spec size.
        double constrainedW = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double constrainedH = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // The target is only consulted when at least one ratio differs from 1.0. With both ratios
        // at 1.0 the target id is ignored even if set.
        if (this.ratioTargetId != -1 && (this.widthRatio != 1.00 || this.heightRatio != 1.00)) {
            // Attempt to find the specified ratio target and set the maximum width and height based on a proportion of the ratio target
            ViewParent parent = getParent();
            // Only ancestors are searched, and the first one whose id matches ends the walk. With
            // no match, the constraints stay as taken from the specs.
            while(parent != null) {
                final View view = parent instanceof View ? (View) parent : null;
                if (view != null) {
                    if (view.getId() == this.ratioTargetId) {

                        // Found the ratioTarget view, now get it's layout params
                        final ViewGroup.LayoutParams lp = view.getLayoutParams();
                        if (lp != null) {

                            // Determine the real width and height
                            // If the layout params have a fixed size, then use that, otherwise use the view's measured width and height.
                            final int realW = ((lp.width > 0)? lp.width : view.getMeasuredWidth());
                            final int realH = ((lp.height > 0)? lp.height : view.getMeasuredHeight());

                            // See if we should use the width and/or height from the ratio target view we found
                            final double maxW = (realW * this.widthRatio) - paddingX;
                            final double maxH = (realH * this.heightRatio) - paddingY;

                            // Only shrink constrainedW and constrainedH, never grow them, based on the ratio target view size.
                            if (maxW > 0 && constrainedW > maxW) {
                                constrainedW = maxW;
                            }
                            if (maxH > 0 && constrainedH > maxH) {
                                constrainedH = maxH;
                            }
                        }
                        break;
                    }
                    parent = view.getParent();
                } else {
                    break;
                }
            }
        }

        final Drawable image = getDrawable();
        if (image != null) {
            if (adjustWidth && adjustHeight) {
                final double originalWidth = image.getIntrinsicWidth();
                final double originalHeight = image.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, which falls through to default
                // measuring.
                if (originalWidth > 0 && originalHeight > 0) {

                    // Determine the minimum amount we can scale the image to fill in the space allotted (may be upscaling!!!!!!)
                    final double d1 = constrainedW / originalWidth;
                    final double d2 = constrainedH / originalHeight;
                    // This fits the whole image in both bounds. For 300x300 space and a 100x50
                    // image, d1 = 3, d2 = 6 and s = 3, giving 300x150 plus padding.
                    final double s = Math.min(Math.abs(d1), Math.abs(d2));

                    // Force the view size to use be equal to the image scaled to have the minimum width/height of the image/ratio target
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)((originalWidth * s) + 0.5) + paddingX, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)((originalHeight * s) + 0.5) + paddingY, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double originalWidth = image.getIntrinsicWidth();
                if (originalWidth > 0) {
                    // Calculate a new height for the view based on the width of the view divided by the width of the image (scale factor) multiplied
                    // by the height of the image.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((constrainedW * image.getIntrinsicHeight() / originalWidth) + 0.5) + paddingY, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double originalHeight = image.getIntrinsicHeight();
                if (originalHeight > 0) {
                    // Calculating a new width for the view based on the height of the view divided by the height of the image (scale factor) multiplied
                    // by the width of the image.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)((constrainedH * image.getIntrinsicWidth() / originalHeight) + 0.5) + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
