/*
 * Image view that sizes itself to keep its drawable's aspect ratio. The constructor reads the fit
 * mask, an optional ancestor id and two ratios once. onMeasure takes the offered space minus
 * padding and may shrink it to a fraction of that ancestor's size. It then gives ImageView's own
 * measurement EXACTLY specs derived from the drawable's intrinsic size. With no drawable, no fit
 * bits or no usable intrinsic size, it measures like a plain ImageView.
 */
package com.cydevia.lagudadali;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean widthDrivesHeight;
    private final boolean heightDrivesWidth;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Id of the ancestor whose size caps the available space; -1, the attribute default, turns the
     * cap off.
     */
    private final int parentId;

    @SuppressWarnings("unused")
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The fit attribute is a bit mask: 1 lets width drive height, 2 lets height drive width, and
        // 3 fits both.
        widthDrivesHeight = (arr.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        heightDrivesWidth = (arr.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        // Limit the available size to a fraction of the given ancestor's size
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up through View parents, stopping at the first one with a matching id or at a
            // parent that is not a View.
            View v = getParent() instanceof View ? (View) getParent() : null;
            while (v != null) {
                if (v.getId() == parentId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        double w, h;
                        // A positive layout size is used as it is; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's measured size is used instead. Example:
                        // layout width 400, widthRatio 0.5 and padding 20 give w = 180.
                        if (lp.width > 0) w = lp.width;
                        else w = v.getMeasuredWidth();
                        w = w * widthRatio - widthPadding;
                        if (lp.height > 0) h = lp.height;
                        else h = v.getMeasuredHeight();
                        h = h * heightRatio - heightPadding;
                        // Non-positive results are ignored, and a cap only ever lowers the limit.
                        if (w > 0 && maxWidth > w) maxWidth = w;
                        if (h > 0 && maxHeight > h) maxHeight = h;
                    }
                    break;
                }
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // ensure we maintain aspect ratio
            if (widthDrivesHeight && heightDrivesWidth) {
                double intrinsicWidth;
                double multiplierW;
                double multiplierH;
                double multiplier;
                intrinsicWidth = d.getIntrinsicWidth();
                // A drawable without a positive intrinsic size, such as one reporting -1, gives no
                // ratio, so the specs pass through unchanged.
                if (intrinsicWidth > 0 && d.getIntrinsicHeight() > 0) {
                    multiplierW = maxWidth / intrinsicWidth;
                    multiplierH = maxHeight / d.getIntrinsicHeight();
                    // Taking the smaller scale makes the image fit both limits. Example: a 200x100
                    // drawable in 300x300 gives scales 1.5 and 3, so 1.5 is used, measuring
                    // 300x150 plus padding; adding 0.5 before the int cast rounds to the nearest
                    // pixel.
                    multiplier = Math.min(Math.abs(multiplierW), Math.abs(multiplierH));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                widthPadding + (int) (intrinsicWidth * multiplier + 0.5),
                                MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                heightPadding + (int) (d.getIntrinsicHeight() * multiplier + 0.5),
                                MeasureSpec.EXACTLY));
                }
                else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (widthDrivesHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                // The width spec passes through, and the height becomes maxWidth times the
                // drawable's height-to-width ratio; maxWidth 300 with a 200x100 drawable gives a
                // height of 150 plus padding.
                if (intrinsicWidth > 0)
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                heightPadding + (int) (maxWidth * d.getIntrinsicHeight() / intrinsicWidth + 0.5),
                                MeasureSpec.EXACTLY));
                else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (heightDrivesWidth) {
                double intrinsicHeight = d.getIntrinsicHeight();
                // Mirror of the width-driven case: the height spec passes through and the width
                // follows from maxHeight.
                if (intrinsicHeight > 0)
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                widthPadding + (int) (maxHeight * d.getIntrinsicWidth() / intrinsicHeight + 0.5),
                                MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
