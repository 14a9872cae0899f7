/*
 * Tests how an aspect-ratio image view sizes itself by measuring it and comparing the result as a
 * "WxH" string. Each view is built from layout attributes, with an optional 100x50 drawable, and
 * measured under given specs. The tests cover fitting to the width, the height or both, a cap
 * taken from an ancestor found by id, and the plain image-view result when there is no drawable or
 * no fit.
 */
package com.miritix.alanjackson;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** An image view as a layout declares it, with a 100x50 drawable. */
    static AspectRatioImageView inflate(String fit, String parentViewId, String widthRatio, String heightRatio, boolean withDrawable) {
        // Only the non-null arguments become attributes, so passing null leaves that attribute at
        // the view's default.
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (fit != null) builder.addAttribute(R.attr.fit, fit);
        if (parentViewId != null) builder.addAttribute(R.attr.parentViewId, parentViewId);
        if (widthRatio != null) builder.addAttribute(R.attr.widthRatio, widthRatio);
        if (heightRatio != null) builder.addAttribute(R.attr.heightRatio, heightRatio);
        AttributeSet attrs = builder.build();
        // The view is built directly with the application context, so it has no parent unless a
        // test adds one.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        if (withDrawable) {
            ShapeDrawable drawable = new ShapeDrawable();
            // The drawable is 2:1, so every fitted size below keeps the width at twice the height.
            drawable.setIntrinsicWidth(100);
            drawable.setIntrinsicHeight(50);
            view.setImageDrawable(drawable);
        }
        return view;
    }

    static String measure(View view, int width, int height, int mode) {
        // Both dimensions get the same mode, and each gets its own size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void fitsTheDrawablesAspectRatioWithinItsLimits() {
        // A 300 width gives a 150 height, which fits under the 200 limit, so both limits hold at
        // 300x150.
        assertEquals("300x150", measure(inflate("width|height", null, null, null, true), 300, 200, View.MeasureSpec.EXACTLY));
        // Only the width is fitted, so the 150 height stands even though the height limit is 100.
        assertEquals("300x150", measure(inflate("width", null, null, null, true), 300, 100, View.MeasureSpec.EXACTLY));
        // Only the height is fitted, so a 100 height gives a 200 width within the 300 limit.
        assertEquals("200x100", measure(inflate("height", null, null, null, true), 300, 100, View.MeasureSpec.EXACTLY));
        // In a vertical scroll container the height is unspecified and sets no limit
        AspectRatioImageView scrolled = inflate("width|height", null, null, null, true);
        // An unspecified height with size 0 leaves the 300 width to decide the height alone.
        scrolled.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals("300x150", scrolled.getMeasuredWidth() + "x" + scrolled.getMeasuredHeight());
    }

    @Test
    public void anAncestorsSizeTimesTheRatiosCapsIt() {
        // Ratios 0.5 and 1 against a 400x300 ancestor cap the view at 200 wide and 300 tall, and
        // the 2:1 drawable then gives 200x100.
        AspectRatioImageView view = inflate("width|height", "@id/recycler", "0.5", "1", true);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured, so the test expects the cap to come from the 400x300 set
        // in its layout params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        ancestor.addView(view);
        // An AT_MOST limit of 1000 in both directions sets no real limit, so only the ancestor cap
        // shapes the result.
        assertEquals("200x100", measure(view, 1000, 1000, View.MeasureSpec.AT_MOST));

        // No ancestor in the window has the id: the view measures uncapped
        AspectRatioImageView shown = inflate("width|height", "@id/recycler", "0.5", "1", true);
        // A plain activity's window holds no view with the recycler id, so no cap can be found.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        assertEquals("300x150", measure(shown, 300, 200, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void withoutDrawableOrFitItMeasuresAsAnImageView() {
        // Without a drawable there is no ratio to fit, and the view measures 0x0.
        assertEquals("0x0", measure(inflate("width|height", null, null, null, false), 300, 200, View.MeasureSpec.AT_MOST));
        // With no fit attribute, the view keeps the drawable's own 100x50 size.
        assertEquals("100x50", measure(inflate(null, null, null, null, true), 300, 200, View.MeasureSpec.AT_MOST));
    }
}
