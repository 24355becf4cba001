/*
 * Builds XListView directly with two rows and a listener that counts refresh and load-more calls.
 * Its adapter puts the header at 0, the rows at 1 and 2, and the footer at 3. Clicks on the
 * footer's content view show when load-more reaches the listener.
 */
package com.velvifen.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;

import com.velvifen.android.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

    private int refreshes, loads;

    /** One header of its own puts row 0 at position 1; refresh and the footer reach the listener, the footer only when it may load. */
    @Test
    public void ownHeaderRefreshAndFooterLoadMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XListView list = new XListView(activity, Robolectric.buildAttributeSet().build());
        list.setXListViewListener(new XListView.IXListViewListener() {
            public void onRefresh() {
                refreshes++;
            }

            public void onLoadMore() {
                loads++;
            }
        });
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, List.of("浅草寺", "金阁寺")));
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("浅草寺", list.getItemAtPosition(1));
        assertFalse(list.getAdapter().isEnabled(0));
        assertFalse(list.getAdapter().isEnabled(3));

        View more = list.getAdapter().getView(3, null, list).findViewById(R.id.xlistview_footer_content);
        // Before setPullLoadEnable(true), the click is not passed on.
        more.performClick();
        list.setPullLoadEnable(true);
        list.startRefresh();
        // A click during a refresh is not passed on either.
        more.performClick();
        assertEquals(1, refreshes);
        assertEquals(0, loads);

        list.stopRefresh();
        more.performClick();
        // Two clicks give one load, because the second comes while the first is still loading.
        more.performClick();
        assertEquals(1, loads);
        // Ending the load lets the next click load again.
        list.stopLoadMore(2);
        more.performClick();
        assertEquals(2, loads);
    }
}
