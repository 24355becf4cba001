/*
 * Measures and lays out LinearLineWrapLayout with three fixed-size views, each with a 5 px right
 * margin, at an exact width of 100 and an unbounded height.
 */
package com.velvifen.android.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinearLineWrapLayoutTest {

    /** Tags fill a line up to the width exactly, the next one starts a new line below the tallest of the first. */
    @Test
    public void childrenWrapWhenWidthIsUsedUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLineWrapLayout layout = new LinearLineWrapLayout(activity, Robolectric.buildAttributeSet().build());
        int[][] sizes = {{40, 10}, {50, 16}, {30, 10}};
        for (int[] size : sizes) {
            LinearLineWrapLayout.LayoutParams lp = new LinearLineWrapLayout.LayoutParams(size[0], size[1]);
            lp.rightMargin = 5;
            layout.addView(new View(activity), lp);
        }
        layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // layout sets getLeft and getTop; measure alone leaves them at 0.
        layout.layout(0, 0, 100, layout.getMeasuredHeight());
        // 40 plus 5 puts the second view at 45, and 45 plus 50 plus 5 fills 100 exactly. The
        // 30-wide third view therefore wraps to top 16, the taller of the first line, and the
        // height is 16 plus 10, so 26.
        assertEquals(26, layout.getMeasuredHeight());
        int[][] places = {{0, 0}, {45, 0}, {0, 16}};
        for (int i = 0; i < places.length; i++) {
            assertEquals(places[i][0], layout.getChildAt(i).getLeft());
            assertEquals(places[i][1], layout.getChildAt(i).getTop());
        }
    }
}
