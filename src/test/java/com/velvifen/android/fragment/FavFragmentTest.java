/*
 * Walks the favourites page, fragment m5, through its tabs. A signed-out tap sends the user to
 * LoginActivity. Favourites seeded on the stub for user 1 are then listed and removed in edit
 * mode; areas are also added from the hot grid and removed again. Each change is checked against
 * the stub's favs list. Page texts are compared through the AreaFragmentTest helpers, and going
 * offline at the end shows each tab's cached first page.
 */
package com.velvifen.android.fragment;

import static com.velvifen.android.fragment.AreaFragmentTest.shown;
import static com.velvifen.android.fragment.AreaFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.activity.LoginActivity;
import com.velvifen.android.activity.MainActivity;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;
import com.velvifen.stub.StubServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FavFragmentTest extends AppTest {

    /**
     * The three tab button labels, which shown puts first for the whole page.
     */
    static final String TABS = "贴士 目的地 专题 ";

    /** Favourites: signed out asks to sign in; starred messages removed in edit mode; areas starred and unstarred across grids; recommendations under tags; offline each tab its cached page. */
    @Test
    public void starredMessagesAreasAndRecommendations() throws Exception {
        Tools.mergeDB(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_menu_fav).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        signIn(1, "旅行的猫");
        List<Map<String, Object>> favs = StubServer.list("favs");
        // Seeded after signIn and before the page opens, so the first load already includes them.
        favs.add(Map.of("userId", 1, "kind", "messageId", "id", 9));
        favs.add(Map.of("userId", 1, "kind", "areaId", "id", 201));
        favs.add(Map.of("userId", 1, "kind", "recommendId", "id", 3));
        favs.add(Map.of("userId", 1, "kind", "tagId", "id", 41));
        main.findViewById(R.id.btn_menu_fav).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View page = main.getSupportFragmentManager().findFragmentByTag("m5").getView();
        ListView messages = (ListView) page.findViewById(R.id.list_fav_message);
        until(() -> texts(messages).size() == 2);
        assertTrue(texts(messages).get(0).startsWith("卢浮宫每月"));
        assertTrue(texts(messages).get(1).startsWith("一兰拉面"));
        Button edit = (Button) page.findViewById(R.id.btn_fav_edit);
        // Edit mode turns the button label to 取消 and shows a delete button on each message row.
        edit.performClick();
        assertEquals("取消", edit.getText().toString());
        assertEquals(View.VISIBLE, messages.getAdapter().getView(1, null, messages).findViewById(R.id.btn_delete).getVisibility());
        // Raw position 1 is the 卢浮宫 row shown with the delete button above; tapping it in edit
        // mode removes the star on message 9.
        messages.performItemClick(null, 1, 0);
        until(() -> texts(messages).size() == 1);
        assertFalse(shown(messages).contains("卢浮宫每月"));
        assertTrue(shown(messages).contains("一兰拉面"));
        assertEquals(0, starred(favs, "messageId", 9));

        page.findViewById(R.id.btn_area).performClick();
        GridView grid = (GridView) page.findViewById(R.id.grid_fav);
        until(() -> grid.getCount() == 2);
        assertEquals(TABS + "编辑 收藏的目的地 巴黎 东京 热门目的地 京都 曼谷 罗马 大阪 清迈 尼斯 米兰 北京", shown(page));
        ((GridView) page.findViewById(R.id.grid_area)).performItemClick(null, 0, 0);
        until(() -> grid.getCount() == 3);
        assertEquals(TABS + "编辑 收藏的目的地 巴黎 东京 京都 热门目的地 曼谷 罗马 大阪 清迈 尼斯 米兰 北京", shown(page));
        assertEquals(1, starred(favs, "areaId", 102));
        edit.performClick();
        // In edit mode each tap on the first starred area unstars it, so the count falls 2, 1, 0
        // and the unstarred areas go back to the end of the hot grid.
        for (int left = 2; left >= 0; left--) {
            grid.performItemClick(null, 0, 0);
            // The lambda needs an effectively final copy of the loop counter.
            int n = left;
            until(() -> grid.getCount() == n);
        }
        assertEquals(TABS + "取消 收藏的目的地 还没有收藏 热门目的地 曼谷 罗马 大阪 清迈 尼斯 米兰 北京 巴黎 东京 京都", shown(page));
        // The sum covers all three starred areas, so none may remain on the stub.
        assertEquals(0, starred(favs, "areaId", 201) + starred(favs, "areaId", 101) + starred(favs, "areaId", 102));

        page.findViewById(R.id.btn_tip).performClick();
        page.findViewById(R.id.btn_topic).performClick();
        ListView recommends = (ListView) page.findViewById(R.id.list_fav_topic);
        until(() -> texts(recommends).size() == 2);
        assertTrue(shown(page).endsWith("寺庙 拉面 欧洲博物馆攻略 卢浮宫与梵蒂冈省时秘诀 京都寺庙晨游 避开人潮的京都寺庙路线"));

        // offline each tab shows its own cached first page, the message reply overtaken above not among them
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page.findViewById(R.id.btn_topic).performClick();
        assertEquals(2, texts(recommends).size());
        page.findViewById(R.id.btn_area).performClick();
        // Offline the area tab shows the first page loaded before the edits. The button still
        // reads 取消 because edit mode was never left.
        assertEquals(TABS + "取消 收藏的目的地 巴黎 东京 热门目的地 京都 曼谷 罗马 大阪 清迈 尼斯 米兰 北京", shown(page));

        // With the user cleared, opening a tab only toasts the sign-in prompt.
        UserKeeper.clear(context);
        page.findViewById(R.id.btn_tip).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts user 1's entries of one kind and id, so 1 means starred and 0 not.
     */
    private static long starred(List<Map<String, Object>> favs, String kind, int id) {
        return favs.stream().filter(f -> f.get("userId").equals(1) && kind.equals(f.get("kind")) && f.get("id").equals(id)).count();
    }
}
