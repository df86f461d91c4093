/*
 * Sizes an ImageView so that it follows the proportions of its drawable. The constructor reads
 * styled attributes that choose which dimension is derived and that can name an ancestor to use as
 * a limit. onMeasure first subtracts padding from the incoming specs and may shrink that space to
 * the ancestor's size times widthRatio and heightRatio. It then turns the drawable's proportions
 * into EXACTLY specs for the superclass. It falls back to plain ImageView measuring when no mode
 * bit is set, when there is no drawable, or when the needed intrinsic size is not positive.
 */
package com.syridex.hikayate;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can expand itself to maintain the aspect ratio of the drawable that it holds.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Flag that the height is derived from the available width and the drawable's aspect ratio.
     */
    private final boolean useWidthRatio;

    /**
     * Flag that the width is derived from the available height and the drawable's aspect ratio.
     */
    private final boolean useHeightRatio;

    // Id of an ancestor whose size, scaled by the ratios below, limits the available space.
    private final int ratioParentId;
    /**
     * Multipliers for the ancestor's width and height, both defaulting to 1; when both are exactly
     * 1 onMeasure skips the ancestor search entirely.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The mode is a bit mask: 0x01 sets useWidthRatio and 0x02 sets useHeightRatio, so 3
        // enables both and the default 0 leaves standard measurement.
        int mode = a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0);
        useWidthRatio = (mode & 0x01) == 0x01;
        useHeightRatio = (mode & 0x02) == 0x02;
        // -1 is the "no ancestor" marker that onMeasure tests for.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // Every attribute has been copied into a final field, so the TypedArray can be returned to
        // the system here.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingX, paddingY;

        paddingX = getPaddingLeft() + getPaddingRight();
        paddingY = getPaddingTop() + getPaddingBottom();

        // Only the size part of each spec is used, whatever its mode, and the result goes negative
        // if the padding exceeds it.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // For example, an ancestor 400 wide with widthRatio 0.5 and 20 px of horizontal padding
        // gives conWidth 180, which caps a 300 px available width.
        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View ancestor = (getParent() instanceof View) ? (View) getParent() : null;

            // Walks up the parents until the id matches or the chain reaches a parent that is not
            // a View.
            while (ancestor != null) {
                if (ancestor.getId() == ratioParentId) {
                    ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
                    if (lp != null) {
                        // A positive explicit layout width wins; MATCH_PARENT and WRAP_CONTENT are
                        // negative constants, so they fall back to the ancestor's width from its
                        // last measure pass.
                        double ancestorWidth = lp.width > 0 ? lp.width : ancestor.getMeasuredWidth();
                        double conWidth = ancestorWidth * widthRatio - paddingX;
                        double conHeight;
                        if (lp.height > 0) {
                            conHeight = lp.height * heightRatio - paddingY;
                        } else {
                            conHeight = ancestor.getMeasuredHeight() * heightRatio - paddingY;
                        }

                        // The caps can only shrink the space, and a non-positive constraint is
                        // ignored rather than collapsing the view.
                        if (conWidth > 0 && availableWidth > conWidth) {
                            availableWidth = conWidth;
                        }
                        if (conHeight > 0 && availableHeight > conHeight) {
                            availableHeight = conHeight;
                        }
                    }
                    // The search stops at the first ancestor with a matching id, even when it has
                    // no layout params.
                    break;
                }

                ancestor = (ancestor.getParent() instanceof View) ? (View) ancestor.getParent() : null;
            }
        }

        Drawable contentDrawable = getDrawable();
        if (contentDrawable != null) {
            double intW, intH;
            // With both bits set, the drawable is scaled to fit inside the available box while
            // keeping its proportions.
            if (useWidthRatio && useHeightRatio) {

                intW = contentDrawable.getIntrinsicWidth();
                intH = contentDrawable.getIntrinsicHeight();

                if (intW > 0 && intH > 0) {
                    // Try width first
                    double scaleFactor = Math.abs(availableWidth / intW);
                    // Try height
                    scaleFactor = Math.min(scaleFactor, Math.abs(availableHeight / intH));

                    intW = intW * scaleFactor;
                    intH = intH * scaleFactor;
                } else {
                    // No intrinsic size set
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel, and
                // the padding is added back because specs include it.
                int w = (int) (intW + 0.5) + paddingX;
                int h = (int) (intH + 0.5) + paddingY;

                int wMS = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                int hMS = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                super.onMeasure(wMS, hMS);
            } else if (useWidthRatio) {
                intW = contentDrawable.getIntrinsicWidth();
                if (intW > 0) {
                    intH = contentDrawable.getIntrinsicHeight();
                    double ratio = intH / intW;
                    intH = availableWidth * ratio;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                int h = (int) (intH + 0.5) + paddingY;

                int hMS = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, hMS);
            } else if (useHeightRatio) {
                // Height-driven mode reuses the names crosswise: intW holds the intrinsic height
                // and intH the intrinsic width, so the ratio is width/height and the result is a
                // width; 200 available with a 600x400 drawable gives width 300.
                intW = contentDrawable.getIntrinsicHeight();
                if (intW > 0) {
                    intH = contentDrawable.getIntrinsicWidth();
                    double ratio = intH / intW;
                    intH = availableHeight * ratio;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                int w = (int) (intH + 0.5) + paddingX;

                int wMS = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                super.onMeasure(wMS, heightMeasureSpec);
            } else {
                // Neither mode bit is set, so the drawable's proportions are not used.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
