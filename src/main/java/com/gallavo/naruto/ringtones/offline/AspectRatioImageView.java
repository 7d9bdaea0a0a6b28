/*
 * Sizes an image view from its drawable's aspect ratio, optionally capped by a fraction of a
 * chosen ancestor's size. The constructor reads the XML attributes once into final fields.
 * onMeasure turns the incoming specs into a desired content size minus padding, shrinks it to the
 * ancestor-derived limit, then rewrites one or both specs as EXACTLY from the drawable's intrinsic
 * proportions. ImageView does the final measurement.
 */
package com.gallavo.naruto.ringtones.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Set to -1 when no ancestor id is given, which turns off the ancestor limit in onMeasure.
     */
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Values come from the AspectRatioImageView styleable. The defStyle passed to the
        // three-argument constructor is used as the default style attribute.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjust is a bit set: 0x1 turns on adjustWidth and 0x2 turns on adjustHeight. For
        // example, 3 sets both and 0 leaves measurement to ImageView.
        int flags = array.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = ( flags & 0x1 ) == 1;
        adjustHeight = ( flags & 0x2 ) == 0x2;
        ratioViewId = array.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray must be recycled once every value has been copied into the fields above.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();
        // Desired sizes are content sizes, so padding is taken off here and added back when the
        // new specs are built.
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
        double perceivedWidth = -1;
        double perceivedHeight = -1;

        // The ancestor is searched only when an id is set and at least one ratio differs from 1.0.
        // With both ratios at 1.0, the ancestor limit never applies.
        if( ratioViewId != -1 && ! ( widthRatio == 1.0 && heightRatio == 1.0 ) ) {
            // get parent view that should be used for resolving aspect ratio
            View parentView = (View) getParent();
            // Walks up the parent chain and stops at the first ancestor whose id matches.
            while ( parentView != null ) {
                if( parentView.getId() == this.ratioViewId ) {
                    // take the ratio view's layout size, or its measured size when the layout size is not fixed

                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    // Without layout params both perceived sizes stay -1, so the desired size is
                    // left uncapped.
                    if( params != null ) {
                        // A positive layout width is a fixed size. MATCH_PARENT (-1) and
                        // WRAP_CONTENT (-2) fall back to the ancestor's current measured width.
                        // Example: width 400 with ratio 0.5 and padding 20 gives 180.
                        if( params.width > 0 ) {
                            perceivedWidth = (params.width * widthRatio) - widthPadding;
                        } else {
                            perceivedWidth = ( parentView.getMeasuredWidth() * widthRatio ) - widthPadding;
                        }
                        if( params.height > 0 ) {
                            perceivedHeight = (params.height * heightRatio) - heightPadding;
                        } else {
                            perceivedHeight = ( parentView.getMeasuredHeight() * heightRatio ) - heightPadding;
                        }
                    }
                    break;
                }
                parentView = (View) parentView.getParent();
            }
        }

        // The ancestor limit can only shrink the desired size, never grow it.
        if( perceivedHeight > 0d && desiredHeight > perceivedHeight ) {
            desiredHeight = perceivedHeight;
        }
        if( perceivedWidth > 0d && desiredWidth > perceivedWidth ) {
            desiredWidth = perceivedWidth;
        }

        Drawable drawable = getDrawable();
        if( drawable == null ) {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        } else {
            if( adjustWidth && adjustHeight ) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so the plain ImageView measurement
                // is used instead.
                if( drawableWidth <= 0d || drawableHeight <= 0d ) {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                } else {
                    // These locals hide the fields of the same name; here they are scale factors,
                    // not the attribute ratios.
                    double widthRatio = desiredWidth / drawableWidth;
                    double heightRatio = desiredHeight / drawableHeight;
                    // The smaller factor keeps the drawable inside both limits. Example: desired
                    // 300x200 with a 100x50 drawable gives factors 3 and 4, so ratio 3 yields
                    // 300x150 plus padding. Adding 0.5 before the int cast rounds to nearest.
                    double ratio = Math.min(Math.abs(widthRatio), Math.abs(heightRatio));
                    // scale the width and height by the scaling factor
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            ((int) ((drawableWidth * ratio) + 0.5)) + widthPadding,
                            MeasureSpec.EXACTLY );
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            ((int) ((drawableHeight * ratio) + 0.5)) + heightPadding,
                            MeasureSpec.EXACTLY );
    
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            } else if( adjustWidth ) {
                double drawableWidth = drawable.getIntrinsicWidth();

                if( drawableWidth <= 0d ) {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                } else {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // The width spec is kept and the height is derived from it. Example: desired
                    // width 200 with a 100x50 drawable gives height 100 plus padding.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            ((int) ( ( ( desiredWidth * drawableHeight / drawableWidth ) + 0.5 ) ) + heightPadding ),
                            MeasureSpec.EXACTLY );
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            } else if( adjustHeight ) {
                double drawableHeight = drawable.getIntrinsicHeight();

                if( drawableHeight <= 0d ) {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                } else {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // The height spec is kept and the width is derived from it. Example: desired
                    // height 90 with a 160x90 drawable gives width 160 plus padding.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            ((int) ( ( ( drawableWidth * desiredHeight / drawableHeight ) + 0.5 ) ) + widthPadding ),
                            MeasureSpec.EXACTLY );
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec );
                }
            } else {
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            }
        }
    }
}
