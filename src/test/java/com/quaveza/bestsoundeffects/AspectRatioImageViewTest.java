/*
 * Checks the sizes AspectRatioImageView measures for each ratio mode. Each case gives the view a
 * 2:1 image inside a 400x300 ancestor, with an at-most 400x300 limit. The attributes are set
 * through Robolectric's attribute set, as a layout file would set them. Each case builds a fresh
 * activity, so nothing carries over between cases.
 */
package com.quaveza.bestsoundeffects;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** Measures a view with a 100x50 image, in a 400x300 ancestor in a window, within at most 400x300. */
    private static View measured(String ratioMode, String ancestorId, String widthRatio, String heightRatio) {
        // A real activity window is used so that the lookup of the parentId ancestor has a root to
        // stop at, as the last case relies on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.header);
        AspectRatioImageView view = new AspectRatioImageView(ancestor.getContext(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioMode, ratioMode).addAttribute(R.attr.parentId, ancestorId)
                .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio).build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        ancestor.addView(view);
        // The ancestor is added to the content with 400x300 layout params; afterwards only measure
        // is called, with no layout pass.
        activity.addContentView(ancestor, new ViewGroup.LayoutParams(400, 300));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        return view;
    }

    /**
     * Width mode gives 0.5 × 400 = 200 wide, so the 2:1 image is 100 high. Height mode gives 0.5 ×
     * 300 = 150 high, so the width is 300.
     */
    @Test
    public void eachRatioModeFitsTheImageToItsLimits() {
        // the width kept: the height follows a width of half the ancestor's
        assertEquals(100, measured("width", "@id/header", "0.5", "1.0").getMeasuredHeight());
        // the height kept: the width follows a height of half the ancestor's
        assertEquals(300, measured("height", "@id/header", "1.0", "0.5").getMeasuredWidth());
        // both kept: the tighter of the two limits scales both sides
        View both = measured("width|height", "@id/header", "0.5", "1.0");
        // The width limit of 0.5 × 400 = 200 gives 200x100, while the height limit of 300 would
        // need 600 wide, so the width limit wins. Without the ancestor, the caller's 400 width
        // gives a height of 200.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
        // no ancestor with that id, up to the window's root: only the caller's limit counts
        assertEquals(200, measured("width", "@id/banner", "0.5", "1.0").getMeasuredHeight());
    }
}
