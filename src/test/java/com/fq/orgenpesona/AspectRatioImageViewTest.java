/*
 * Measures AspectRatioImageView with a drawable of known size and checks the width by height it
 * settles on. The view helper builds each view from fit flags and an optional width ratio tied to
 * the ancestor with id scrollview, and measure gives it an exact width and at most a height, as a
 * parent layout would.
 */
package com.fq.orgenpesona;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * One plain activity per test supplies the context, and the window that the lone view is set
     * into.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A null fit or widthRatio leaves that attribute out; a ratio always comes with scrollview as
     * the view it is taken from. The drawable's set size becomes its intrinsic size, the ratio
     * that the fit flags keep.
     */
    private AspectRatioImageView view(String fit, String widthRatio, int imageWidth, int imageHeight) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (fit != null) {
            attrs.addAttribute(R.attr.fit, fit);
        }
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
            attrs.addAttribute(R.attr.ratioView, "@id/scrollview");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(imageWidth, imageHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(AspectRatioImageView view, int width, int height) {
        // The width is exact and the height only a cap, so any difference in the result comes from
        // the fit flags or the ratio.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /**
     * Worked numbers: width|height with 600x400 in 300x300 takes the smaller of 0.5 and 0.75,
     * giving 300x200; height alone with 100x50 under a 40 cap gives 40 high and 80 wide.
     */
    @Test
    public void fitFlagsFollowTheDrawableRatio() {
        // Both: the smaller scale keeps the image inside 300x300.
        assertEquals("300x200", measure(view("width|height", null, 600, 400), 300, 300));
        // Width: the width passes through, the height follows, padding added back.
        AspectRatioImageView wide = view("width", null, 100, 50);
        wide.setPadding(0, 5, 0, 5);
        // A content width of 200 on a 100x50 drawable gives 100 high, and the 5 + 5 padding makes
        // 110, well under the 1000 cap.
        assertEquals("200x110", measure(wide, 200, 1000));
        // Height: the mirror case.
        assertEquals("80x40", measure(view("height", null, 100, 50), 300, 40));
        // No flags: a plain ImageView.
        assertEquals("300x50", measure(view(null, null, 100, 50), 300, 1000));
    }

    @Test
    public void aReferenceAncestorCapsTheSpaceByItsRatio() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.scrollview);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        // The ancestor's 400 layout width at ratio 0.5 caps the space at 200, so the 100x100 image
        // fills 200x200 and not 300x300.
        AspectRatioImageView view = view("width|height", "0.5", 100, 100);
        ancestor.addView(view);
        assertEquals("200x200", measure(view, 300, 300));

        // With no such ancestor the climb ends at the window, and the space stays as given.
        AspectRatioImageView lone = view("width|height", "0.5", 100, 100);
        // Set as the content view, the view has parents up to the window, but none of them has the
        // scrollview id.
        activity.setContentView(lone);
        assertEquals("300x300", measure(lone, 300, 300));
    }
}
