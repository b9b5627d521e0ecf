/*
 * Checks under Robolectric how AspectRatioImageView sizes itself. Each case builds the view from
 * attributes that set a fit direction, an ancestor id and a width ratio of 0.5, gives it a 200x100
 * drawable or none, then measures it with chosen specs and compares the measured size.
 */
package com.cydevia.lagudadali;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * Builds the view through an AttributeSet so the custom attributes reach its constructor; the
     * 2:1 drawable makes every expected picture height half its width.
     */
    private AspectRatioImageView view(String fit, boolean drawable) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.parentId, "@id/audio_download_notification")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs);
        if (drawable) {
            ShapeDrawable d = new ShapeDrawable();
            d.setIntrinsicWidth(200);
            d.setIntrinsicHeight(100);
            v.setImageDrawable(d);
        }
        return v;
    }

    private static void measure(View v, int wMode, int w, int hMode, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
    }

    @Test
    public void fitsBothWaysInsideTheBounds() {
        AspectRatioImageView v = view("width|height", true);
        // Both directions may shrink to at most 300, and the 2:1 picture fits at 300x150.
        measure(v, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 300);
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void widthDrivesHeight() {
        AspectRatioImageView v = view("width", true);
        // Vertical padding adds to the height: 240 wide gives a 120-high picture plus 5 + 5, so
        // 130.
        v.setPadding(0, 5, 0, 5);
        measure(v, MeasureSpec.EXACTLY, 240, MeasureSpec.AT_MOST, 1000);
        assertEquals(240, v.getMeasuredWidth());
        assertEquals(130, v.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsTheWidth() {
        // This ancestor carries the id given as parentId and is 400 wide; it sits above an
        // intermediate FrameLayout, so the match is not the view's direct parent.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.audio_download_notification);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView v = view("width|height", true);
        v.setPadding(10, 0, 10, 0);
        middle.addView(v);
        measure(v, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 300);
        // 400 * 0.5 - 20 = 180 wide for the picture, so 180x90 plus the padding.
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(90, v.getMeasuredHeight());
    }

    @Test
    public void withoutDrawableMeasuresAsImageView() {
        // With no drawable there is no ratio to apply, so the result must equal a plain ImageView
        // measured with the same specs.
        AspectRatioImageView v = view("width|height", false);
        ImageView plain = new ImageView(activity);
        measure(v, MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 300);
        measure(plain, MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 300);
        assertEquals(plain.getMeasuredWidth(), v.getMeasuredWidth());
        assertEquals(plain.getMeasuredHeight(), v.getMeasuredHeight());
    }
}
