package com.quaveza.bestsoundeffects;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/* Notes on this class:
    - Tracks an ancestor view (with id specified in the parentId attribute) if present.
        Computes a max width and height for the view based on the size of the tracked/parentId
        view and using the ratio attributes specified in the AspectRatioImageView xml definition.
        Respects either the computed max width/height or the maximum constraints
        imposed by the measure specs passed to onMeasure(), whichever is less.
*/

public class AspectRatioImageView extends ImageView {
    private final boolean keepWidthRatio;
    private final boolean keepHeightRatio;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Sets ImageView to maintain ratio of aspect (Refer to this.onMeasure())
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // intValue -> 1: ratio of width maintained, 2: ratio of height maintained, 3: ratio of both maintained
        keepWidthRatio = (styledAttrs.getInt(R.styleable.AspectRatioImageView_ratioMode,0) & 1) == 1;
        keepHeightRatio = (styledAttrs.getInt(R.styleable.AspectRatioImageView_ratioMode,0) & 2) == 2;
        parentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycle only after every attribute has been read; the TypedArray must not be used once
        // recycled.
        styledAttrs.recycle();
    }

    // Method for handling ImageView's aspect ratio
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft()+getPaddingRight();
        final int verticalPadding = getPaddingTop()+getPaddingBottom();

        // The maximum is the content box, so padding is removed here and added back when the exact
        // specs are built. Example: size 300 with 10+10 padding gives 280.
        double maxWidth = widthSize - horizontalPadding;
        double maxHeight = heightSize - verticalPadding;

        // If a parentId/tracked view set previously, try to use it as an auxiliary constraint,
        // noting that we should always respect maximum constraints imposed by the caller too

        if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Reset to null on each miss, so a non-null value after the loop means an ancestor
            // with parentId was found. The walk ends at the window's root, whose parent is no View.
            View trackedView = null;
            for (ViewParent parent = this.getParent(); parent instanceof View; parent = parent.getParent()) {
                trackedView = (View)parent;
                if (trackedView.getId() == parentId) {
                    break;
                }
                trackedView = null;
            }
            if (trackedView != null) {
                ViewGroup.LayoutParams layoutParams = trackedView.getLayoutParams();
                if (layoutParams != null) {
                    // A positive layout size is a fixed dimension; match/wrap values are negative,
                    // so the last measured size is used instead. Example: 400 * 0.5 - 20 = 180.
                    double trackedRelatedMaxWidth =
                            ((layoutParams.width > 0)? layoutParams.width : trackedView.getMeasuredWidth())
                                    * widthRatio - horizontalPadding;
                    double trackedRelatedMaxHeight =
                            ((layoutParams.height > 0)?layoutParams.height : trackedView.getMeasuredHeight())
                                    * heightRatio - verticalPadding;
                    // The tracked limit can only tighten the caller's limit, never loosen it; a
                    // non-positive result is ignored.
                    if (trackedRelatedMaxWidth > 0 && maxWidth > trackedRelatedMaxWidth) {
                        maxWidth = trackedRelatedMaxWidth;
                    }
                    if (trackedRelatedMaxHeight > 0 && maxHeight > trackedRelatedMaxHeight) {
                        maxHeight = trackedRelatedMaxHeight;
                    }
                }
            }
        }

        // Check if we should maintain ratio of the width: will need to take cross-constraints between
        // the width and height into account as well as any maximum layout constraints
        final Drawable d = getDrawable();
        if (d != null) {
            if (this.keepWidthRatio && this.keepHeightRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so scaling is skipped for them.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale makes both sides fit. Example: max 280x500, intrinsic
                    // 100x50 gives min(2.8, 10) = 2.8, so 280x140.
                    final double scale = Math.min(
                            Math.abs(maxWidth / intrinsicWidth),
                            Math.abs(maxHeight / intrinsicHeight)
                    );
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because an EXACTLY spec covers the whole view.
                    final double newWidth = intrinsicWidth * scale + 0.5;
                    final int exactWidthMeasureSpec =
                            MeasureSpec.makeMeasureSpec((int)newWidth+horizontalPadding, MeasureSpec.EXACTLY);
                    final double newHeight = intrinsicHeight * scale + 0.5;
                    final int exactHeightMeasureSpec =
                            MeasureSpec.makeMeasureSpec((int)newHeight+verticalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(exactWidthMeasureSpec, exactHeightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.keepWidthRatio) {
                final int origWidth = d.getIntrinsicWidth();
                final int origHeight = d.getIntrinsicHeight();
                if (origWidth > 0) {
                    // Only the height is forced; the caller's width spec is kept. Example:
                    // maxWidth 280 with a 100x50 drawable gives 140.5, so 140 plus vertical
                    // padding.
                    final double newHeight = 0.5 + maxWidth * origHeight / origWidth;
                    final int exactHeightMeasureSpec =
                            MeasureSpec.makeMeasureSpec((int)newHeight+verticalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, exactHeightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.keepHeightRatio) {
                final int origWidth = d.getIntrinsicWidth();
                final int origHeight = d.getIntrinsicHeight();
                if (origHeight > 0) {
                    // Mirror of the width case: only the width is forced. Example: maxHeight 140
                    // with a 100x50 drawable gives 280.5, so 280 plus horizontal padding.
                    final double newWidth = 0.5 + maxHeight * origWidth / origHeight;
                    final int exactWidthMeasureSpec =
                            MeasureSpec.makeMeasureSpec((int)newWidth+horizontalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(exactWidthMeasureSpec, heightMeasureSpec);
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
