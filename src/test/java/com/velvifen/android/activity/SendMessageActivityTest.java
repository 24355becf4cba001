/*
 * Covers send screens reached by intents from other activities. The first test opens the area list
 * for 京都, follows its popup's add button into SendMessageActivity, and checks the sign-in and
 * empty-content guards. It goes on through tags, place chips built from the typed text, a rotated
 * camera photo, a gallery photo and location, then reads the posted tip back from StubServer. The
 * second test runs SendMessageActivityBak and SendMessageBakActivity with the same tag check and
 * their own photo paths. Shared helpers tap tags, choose photo-menu items, list chip labels and
 * write JPEG files that the activities then read.
 */
package com.velvifen.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.android.AppTest;
import com.velvifen.android.R;
import com.velvifen.android.utils.Tools;
import com.velvifen.stub.StubServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SendMessageActivityTest extends AppTest {

    /** Tip from an area list's "more" popup: sign-in and empty-text guards, tags, place chips added while typing, photo, location, post. */
    @Test
    public void postsTipWithTagsPlacesPhotoAndLocation() throws Exception {
        Tools.mergeDB(context);
        // The last known GPS fix becomes the tip's lat and lng, checked to within 1e-6 after
        // posting.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.04);
        here.setLongitude(135.73);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Intent areaList = new Intent(context, MessageListActivity.class).putExtra("areaId", 102).putExtra("areaName", "京都");
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, areaList).setup().get();
        list.findViewById(R.id.btn_more).performClick();
        // The add button lives in a popup window, not the activity, so it is found through the
        // application's latest popup content view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_add).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        SendMessageActivity send = Robolectric.buildActivity(SendMessageActivity.class, next).setup().get();
        ViewGroup chips = send.findViewById(R.id.v_tag_parent);
        // The area from the list intent arrives as the first place chip.
        assertEquals(List.of("京都"), chipNames(chips));

        // Signed out, send opens LoginActivity; once signed in, empty content only raises a toast.
        send.findViewById(R.id.btn_send).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
        signIn(2, "背包客小李");
        send.findViewById(R.id.btn_send).performClick();
        assertEquals(context.getString(R.string.not_null_content), ShadowToast.getTextOfLatestToast());

        tapTags(send);

        EditText content = send.findViewById(R.id.edit_content);
        content.setText("金阁寺早上人少");
        // The text is set in two steps, and each place name found in it adds a chip after 京都, in
        // the order 金阁寺, 大皇宫, 曼谷.
        content.setText("金阁寺早上人少，下午去曼谷大皇宫");
        assertEquals(List.of("京都", "金阁寺", "大皇宫", "曼谷"), chipNames(chips));
        // Index 3 is removed before index 0 so both still point at the intended chips; removing 0
        // first would leave no child at index 3.
        chips.getChildAt(3).performClick();
        chips.getChildAt(0).performClick();
        assertEquals(List.of("金阁寺", "大皇宫"), chipNames(chips));

        ImageView photo = send.findViewById(R.id.img_take);
        photo.performClick();
        // Menu item 0 starts the camera with an output path; the test writes a 1600x1200 JPEG
        // there and tags it ROTATE_90 before returning the result.
        pick(0);
        Intent camera = shadowOf(send).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        String shot = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        jpeg(shot, 1600, 1200);
        ExifInterface exif = new ExifInterface(shot);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(send).receiveResult(camera, Activity.RESULT_OK, null);
        // The shown bitmap equals the rotated 1200x1600 image scaled by 0.4, giving 480x640.
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(480, shown.getWidth());
        assertEquals(640, shown.getHeight());

        photo.performClick();
        // Item 1 opens the gallery; the result intent is empty, so the screen reads the file at
        // its own output path, shown at its full 64 width.
        pick(1);
        Intent gallery = shadowOf(send).getNextStartedActivity();
        String crop = ((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        jpeg(crop, 64, 48);
        shadowOf(send).receiveResult(gallery, Activity.RESULT_OK, new Intent());
        assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // Counting stored messages first makes the new tip's index independent of whatever
        // StubServer already holds.
        int before = StubServer.list("messages").size();
        send.findViewById(R.id.btn_send).performClick();
        // Posting finishes asynchronously; the success dialog's message signals that StubServer
        // holds the tip.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "上传成功！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        Map<String, Object> tip = StubServer.list("messages").get(before);
        assertEquals("金阁寺早上人少，下午去曼谷大皇宫", tip.get("content"));
        // One tag id for the single picked tag, and two area ids, the same number as the chips
        // left after the removals.
        assertEquals(List.of(11), tip.get("tagIds"));
        assertEquals(List.of(1021, 1111), tip.get("areaIds"));
        assertEquals(2, tip.get("userId"));
        assertEquals(35.04, (Double) tip.get("lat"), 1e-6);
        assertEquals(135.73, (Double) tip.get("lng"), 1e-6);
        // The logo URL must serve exactly the gallery file's bytes.
        assertArrayEquals(Files.readAllBytes(Paths.get(crop)), new URL((String) tip.get("logo")).openStream().readAllBytes());

        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the dialog finishes the screen once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(send.isFinishing());
    }

    /** The older send screens: one place id for the area, tag colours, camera crop and gallery photo. */
    @Test
    public void olderSendScreensKeepPlaceTagsAndPhotos() throws Exception {
        Tools.mergeDB(context);
        Intent kyoto = new Intent().putExtra("areaId", 102).putExtra("areaName", "京都");
        SendMessageActivityBak bak = Robolectric.buildActivity(SendMessageActivityBak.class, kyoto).setup().get();
        // This screen keeps the area as the string "102_0," built from the intent's areaId.
        assertEquals("102_0,", bak.areaIds);
        tapTags(bak);

        SendMessageBakActivity send = Robolectric.buildActivity(SendMessageBakActivity.class, kyoto).setup().get();
        tapTags(send);
        ImageView photo = send.findViewById(R.id.img_take);
        photo.performClick();
        pick(0);
        Intent camera = shadowOf(send).getNextStartedActivity();
        jpeg(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 1600, 1200);
        // This screen answers the camera result by starting a crop activity; the 440x440 bitmap
        // returned in that result's "data" extra is shown without scaling.
        shadowOf(send).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(send).getNextStartedActivity();
        Bitmap cropped = Bitmap.createBitmap(440, 440, Bitmap.Config.ARGB_8888);
        shadowOf(send).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertEquals(440, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());

        photo.performClick();
        pick(1);
        // The picked image is served through a registered content URI backed by a file at
        // Tools.getImagePath, so the screen must read it through the content resolver.
        String picked = Tools.getImagePath(context);
        jpeg(picked, 64, 48);
        Uri media = Uri.parse("content://media/external/images/media/7");
        shadowOf(context.getContentResolver()).registerInputStream(media, new FileInputStream(picked));
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(media));
        assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    /** Picks 拉面, picks and drops 地铁: only the picked tag shows the selected colour. */
    private void tapTags(Activity send) {
        ViewGroup tags = send.findViewById(R.id.tag_view);
        // Tags load after setup; four rows of buttons must exist before any is read.
        until(() -> tags.getChildCount() == 4);
        assertEquals("拉面", button(tags, 0, 0).getText().toString());
        button(tags, 0, 0).performClick();
        // Two taps on the same button toggle it back off.
        button(tags, 1, 0).performClick();
        button(tags, 1, 0).performClick();
        assertEquals(context.getColor(R.color.y_1), button(tags, 0, 0).getCurrentTextColor());
        assertNotEquals(context.getColor(R.color.y_1), button(tags, 1, 0).getCurrentTextColor());
    }

    private static void pick(int item) {
        // The photo menu is a popup window, found through the application's latest popup instead
        // of the activity.
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menuList);
        menu.performItemClick(null, item, item);
    }

    private static Button button(ViewGroup tags, int line, int index) {
        // tag_view holds one ViewGroup per line, each holding that line's tag buttons.
        return (Button) ((ViewGroup) tags.getChildAt(line)).getChildAt(index);
    }

    private static List<String> chipNames(ViewGroup chips) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Each chip is a ViewGroup whose first child holds the label.
            names.add(((TextView) ((ViewGroup) chips.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return names;
    }

    private static void jpeg(String path, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Writes a blank ARGB bitmap as a quality-90 JPEG, giving a real file of the requested
            // size for the activity to decode.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
