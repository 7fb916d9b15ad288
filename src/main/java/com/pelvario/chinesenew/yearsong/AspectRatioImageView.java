/*
 * An ImageView that resizes itself during measurement to follow its drawable's intrinsic
 * proportions. Flags read from styled attributes choose whether the width, the height or both
 * follow the drawable. The space it may use can first be capped by a fraction of a named
 * ancestor's size. onMeasure finds that ancestor, caps the available content size, then passes
 * exact specs built from the drawable's proportions to ImageView.onMeasure.
 */
package com.pelvario.chinesenew.yearsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * True when bit 1 of the flags attribute is set.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final boolean keepWidthRatio;
    @SuppressWarnings("FieldCanBeLocal")
    private final boolean keepHeightRatio;
    /**
     * -1 means no ancestor is named, which turns off the ancestor cap.
     */
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private final int parentViewId;
    /**
     * Fraction of the ancestor's width, or height for heightRatio, that this view may use; both
     * default to 1.0.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final double widthRatio;
    @SuppressWarnings("FieldCanBeLocal")
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // One flags value drives both booleans: 1 keeps the width ratio, 2 the height ratio, and 3
        // sets both.
        this.keepWidthRatio = (a.getInt(0, 0) & 1) == 1;
        this.keepHeightRatio = (a.getInt(0, 0) & 2) == 2;
        this.parentViewId = a.getResourceId(2, -1);
        this.widthRatio = a.getFloat(3, 1.0F);
        this.heightRatio = a.getFloat(1, 1.0F);
        // The TypedArray is recycled only after every attribute has been copied into final fields.
        a.recycle();
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int pl = this.getPaddingLeft() + this.getPaddingRight();
        int pt = this.getPaddingTop() + this.getPaddingBottom();
        // Content space left after subtracting padding; the ancestor cap and the scaling below
        // work on these values.
        double hSrcSize = MeasureSpec.getSize(widthMeasureSpec) - pl;
        double vSrcSize = MeasureSpec.getSize(heightMeasureSpec) - pt;
        // get the parent width and height
        if (this.parentViewId != -1 && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
            View parent = this.getParent() instanceof View ? (View) this.getParent() : null;
            while (parent != null) {
                if (parent.getId() == this.parentViewId) {
                    ViewGroup.LayoutParams pps = parent.getLayoutParams();
                    if (pps != null) {
                        double parentWidth;
                        // A fixed layout width (>0) is preferred; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's measured width is used instead. Example:
                        // width 400, ratio 0.5, horizontal padding 20 gives 180.
                        if (pps.width > 0) {
                            parentWidth = pps.width * this.widthRatio - pl;
                        } else {
                            parentWidth = parent.getMeasuredWidth() * this.widthRatio - pl;
                        }

                        double parentHeight;
                        if (pps.height > 0) {
                            parentHeight = pps.height * this.heightRatio - pt;
                        } else {
                            parentHeight = parent.getMeasuredHeight() * this.heightRatio - pt;
                        }

                        // cap the width and height
                        if (parentHeight > 0 && vSrcSize > parentHeight) {
                            vSrcSize = parentHeight; // parent height is the constraint
                        }
                        if (parentWidth > 0 && hSrcSize > parentWidth) {
                            hSrcSize = parentWidth; // parent width is the constraint
                        }
                    }
                    // The search stops at the first ancestor with the matching id, even when it
                    // has no layout params.
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        // scale the view
        Drawable d = this.getDrawable();
        if (d != null) {
            if (this.keepWidthRatio && this.keepHeightRatio) {
                // keep aspect ratio
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();
                if (dWidth > 0 && dHeight > 0) {
                    // The smaller scale keeps the image inside both bounds. Example: 300x600
                    // content space and a 100x50 drawable give min(3, 12) = 3, so the view
                    // measures 300x150 plus padding.
                    final double scaleFactor = Math.min(
                            Math.abs(hSrcSize / dWidth),
                            Math.abs(vSrcSize / dHeight));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + dWidth * scaleFactor) + pl, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (0.5 + dHeight * scaleFactor) + pt, MeasureSpec.EXACTLY));
                } else {
                    // Drawables that report no intrinsic size fall back to normal ImageView
                    // measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.keepWidthRatio) {
                // keep width ratio
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Width is left to the parent's spec and height follows it. Example: hSrcSize
                    // 300 and a 200x100 drawable give 300*100/200 = 150, plus vertical padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + hSrcSize * intrinsicHeight / intrinsicWidth) + pt, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.keepHeightRatio) {
                // keep height ratio
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Mirror of the width case: height keeps the parent's spec and width is
                    // derived from vSrcSize, with 0.5 added for rounding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + vSrcSize * intrinsicWidth / intrinsicHeight) + pl, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
