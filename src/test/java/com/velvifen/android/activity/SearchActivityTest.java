/*
 * Drives the search screen end to end in one test: seeded keyword history and the hot grid, an
 * empty search, real searches with their area buttons and expand toggle, a no-match query, history
 * reordering and cancel. The test sets the fields search and list once, and awaitResults reads
 * them to wait for the results list, so every search must pass through that helper before its rows
 * are read. text reads one label from any adapter row, whether the row is the label itself or
 * contains it.
 */
package com.velvifen.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.utils.UserKeeper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchActivityTest extends AppTest {

    private SearchActivity search;
    private ListView list;

    /** Hot and history grids, IME and grid searches with count line, areas (collapsible, a new search collapsed), not-found, history, taps. */
    @Test
    public void searchListsMessagesAreasAndKeepsHistory() {
        // Keeps ten keywords in order; the history grid shows them newest first, so the last one
        // kept, 杭州, is asserted at position 0.
        for (String k : new String[] {"大阪", "京都", "曼谷", "清迈", "罗马", "米兰", "尼斯", "北京", "上海", "杭州"}) {
            UserKeeper.keepKeyWord(context, k);
        }
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        GridView hot = search.findViewById(R.id.grid_search_hot);
        GridView history = search.findViewById(R.id.grid_search_history);
        list = search.findViewById(R.id.list_message);
        EditText edit = search.findViewById(R.id.edit_search);
        // The hot grid fills after setup, so the test waits for its five entries instead of
        // asserting at once.
        until(() -> hot.getAdapter().getCount() == 5);
        assertEquals("东京", text(hot.getAdapter(), 0, R.id.btn_area_hot_name));
        assertEquals(View.VISIBLE, search.findViewById(R.id.v_history_grid).getVisibility());
        assertEquals(10, history.getAdapter().getCount());
        assertEquals("杭州", text(history.getAdapter(), 0, R.id.btn_area_hot_name));

        // Searching with the box still empty keeps the keyword panel up and the results hidden,
        // and 杭州 stays at the head of the history, so nothing is stored.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Runs posted main-thread work so the panel visibility is settled before the asserts.
        shadowOf(search.getMainLooper()).idle();
        assertEquals(View.VISIBLE, search.findViewById(R.id.v_keyword).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.v_list).getVisibility());
        assertEquals("杭州", UserKeeper.readKeyWord(context).get(0).get("name"));

        edit.setText("东京");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitResults(2);
        assertEquals(View.VISIBLE, search.findViewById(R.id.v_list).getVisibility());
        // The count line is the result count followed by search_tip: for the two 东京 results it is
        // "2" plus the tip text.
        assertEquals(2 + search.getString(R.string.search_tip), search.tvResult.getText().toString());
        assertTrue(text(list.getAdapter(), 2, R.id.tv_message_content).startsWith("一兰拉面"));
        // With two children in base the expand button stays hidden; the five-area search below
        // shows it.
        assertEquals(2, search.base.getChildCount());
        assertEquals(View.GONE, search.btnShow.getVisibility());
        Button tokyo = (Button) search.base.getChildAt(1);
        assertEquals("东京", tokyo.getText().toString());
        tokyo.performClick();
        Intent area = shadowOf(search).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), area.getComponent().getClassName());
        assertEquals(101, area.getIntExtra("areaId", 0));
        assertEquals("东京", area.getStringExtra("areaName"));
        // Positions 2 and 3 hold the two results; tapping position 3 opens MessageDetailActivity
        // for message id 1.
        list.performItemClick(null, 3, 3);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("id", 0));

        // Tapping a hot entry copies its word into the box and searches it; this search leaves
        // base hidden.
        hot.performItemClick(null, 3, 3);
        awaitResults(2);
        assertEquals("地铁", edit.getText().toString());
        assertEquals(View.GONE, search.base.getVisibility());

        edit.setText("宫");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitResults(1);
        assertEquals(5, search.base.getChildCount());
        assertEquals(View.VISIBLE, search.btnShow.getVisibility());
        // The collapsed height is kept so the second tap can be checked to restore it; a non-null
        // tag marks the expanded state.
        int collapsed = search.base.getLayoutParams().height;
        search.btnShow.performClick();
        until(() -> search.base.getTag() != null);
        // measure(0, 0) asks for the unspecified size, which is the full height the expanded base
        // is expected to match.
        search.base.measure(0, 0);
        assertEquals(search.base.getMeasuredHeight(), search.base.getLayoutParams().height);
        search.btnShow.performClick();
        until(() -> search.base.getTag() == null);
        assertEquals(collapsed, search.base.getLayoutParams().height);
        // Leaves base expanded so the next search can be seen to reset it: the tag returns to null
        // and the button hides for two areas.
        search.btnShow.performClick();
        until(() -> search.base.getTag() != null);
        edit.setText("东京");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitResults(2);
        assertEquals(View.GONE, search.btnShow.getVisibility());
        assertNull(search.base.getTag());

        edit.setText("xyz");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> search.notFind.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, search.findViewById(R.id.v_list).getVisibility());

        // Clearing the box brings the keyword panel back without any search action.
        edit.setText("");
        assertEquals(View.VISIBLE, search.findViewById(R.id.v_keyword).getVisibility());
        // History stays capped at ten: the four new words xyz, 东京, 宫 and 地铁 go in front of 杭州, and
        // 东京, searched twice, moves forward instead of appearing twice.
        assertEquals(10, history.getAdapter().getCount());
        String[] expected = {"xyz", "东京", "宫", "地铁", "杭州"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(history.getAdapter(), i, R.id.btn_area_hot_name));
        }
        history.performItemClick(null, 3, 3);
        awaitResults(2);
        // Reusing a history entry moves it back to the front.
        assertEquals("地铁", UserKeeper.readKeyWord(context).get(0).get("name"));

        search.findViewById(R.id.btn_cancel).performClick();
        // Cancel finishes the screen without starting any activity.
        assertTrue(search.isFinishing());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    /**
     * Waits until the progress dialog is gone, the list is visible and the adapter holds count
     * results plus two extra rows.
     */
    private void awaitResults(int count) {
        until(() -> !search.dialog.isShowing() && list.getAdapter().getCount() == count + 2
                && search.findViewById(R.id.v_list).getVisibility() == View.VISIBLE);
    }

    static String text(Adapter adapter, int position, int id) {
        // Hot and history rows may be the label view itself, so the row is used directly when its
        // id matches and searched otherwise.
        View row = adapter.getView(position, null, null);
        return ((TextView) (row.getId() == id ? row : row.findViewById(id))).getText().toString();
    }
}
