/*
 * Signs in, opens the topics page in MainActivity, follows its add button into SendTopicActivity
 * and posts a topic with a gallery photo. The test checks the title and content guards by toast,
 * reads the stored topic back from StubServer and confirms the uploaded logo bytes. It then goes
 * back to the same topics fragment view and loads the newest list, where the topic appears under
 * the signed-in user's name with its picture.
 */
package com.velvifen.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.stub.StubServer;

import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SendTopicActivityTest extends AppTest {

    /** Topic from the topics page: title and content required, gallery photo, posted topic heads the newest topics. */
    @Test
    public void postsTopicWithPhotoAndShowsItInTopics() throws Exception {
        // Signing in as user 3 before MainActivity starts is what makes 3 the posted userId and
        // 东京通 the name on the new row.
        signIn(3, "东京通");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showM2();
        // Runs the fragment transaction so the m2 fragment has a view to search.
        shadowOf(Looper.getMainLooper()).idle();
        View topics = main.getSupportFragmentManager().findFragmentByTag("m2").getView();
        topics.findViewById(R.id.btn_add_topic).performClick();
        SendTopicActivity send = Robolectric.buildActivity(SendTopicActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        EditText title = send.findViewById(R.id.edit_title);
        EditText content = send.findViewById(R.id.edit_content);
        // Content without a title raises not_null_title; a title with empty content raises
        // not_null_content.
        content.setText("想找人一起去");
        send.findViewById(R.id.btn_send).performClick();
        assertEquals(send.getString(R.string.not_null_title), ShadowToast.getTextOfLatestToast());
        title.setText("十月去北海道看红叶");
        content.setText("");
        send.findViewById(R.id.btn_send).performClick();
        assertEquals(send.getString(R.string.not_null_content), ShadowToast.getTextOfLatestToast());
        content.setText("有没有十月去北海道的，一起拼车");

        send.findViewById(R.id.img_take).performClick();
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.menuList);
        // Item 1 is the gallery: the intent is ACTION_GET_CONTENT with an output path, where the
        // test writes a 40x30 JPEG before returning an empty result.
        menu.performItemClick(null, 1, 1);
        Intent gallery = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        String crop = ((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        try (FileOutputStream out = new FileOutputStream(crop)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(send).receiveResult(gallery, Activity.RESULT_OK, new Intent());

        send.findViewById(R.id.btn_send).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "上传成功！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        List<Map<String, Object>> stored = StubServer.list("topics");
        // Two topics are stored before this test, so the new one is the third, at index 2.
        assertEquals(3, stored.size());
        Map<String, Object> topic = stored.get(2);
        assertEquals("十月去北海道看红叶", topic.get("title"));
        assertEquals("有没有十月去北海道的，一起拼车", topic.get("content"));
        assertEquals(3, topic.get("userId"));
        // The logo URL must serve the written file's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get(crop)), new URL((String) topic.get("logo")).openStream().readAllBytes());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(send.isFinishing());

        ListView list = topics.findViewById(R.id.list_topic);
        // The newest tab reloads the list; position 1 then holds the new topic, and its logo is
        // visible.
        topics.findViewById(R.id.btn_new).performClick();
        until(() -> list.getAdapter().getCount() == 5);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("十月去北海道看红叶", ((TextView) row.findViewById(R.id.tv_topic_title)).getText().toString());
        assertEquals("东京通", ((TextView) row.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_topic_logo).getVisibility());
    }
}
