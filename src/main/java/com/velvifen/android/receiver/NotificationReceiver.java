/*
 * Reacts to push broadcasts; boot, registration and plain notification arrivals are ignored, and
 * only a tapped notification does any work. The tapped notification's extra JSON is parsed with
 * Jackson into a map whose "type" picks the screen. Type 0 opens AboutActivity with a url, 1 opens
 * MessageDetailActivity and 2 opens TopicDetailActivity, each with an id, and 3 opens
 * MessageListActivity with areaId and areaName.
 */
package com.velvifen.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.velvifen.android.activity.AboutActivity;
import com.velvifen.android.activity.MessageDetailActivity;
import com.velvifen.android.activity.MessageListActivity;
import com.velvifen.android.activity.TopicDetailActivity;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // 开机启动，不处理
        } else if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // 推送服务注册，不处理
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            // 收到通知，不处理
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            // The raw extra is logged at debug level before it is parsed.
            Log.d(TAG, "用户: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
            // 就是用户点了这个通知
            String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Intent i = null;
            try {
                ObjectMapper mapper = new ObjectMapper();
                // A parse IOException leaves i null, so nothing opens; a type value outside 0 to 3
                // also leaves i null.
                Map<String, Object> map = mapper.readValue(extra,
                        Map.class);
                Integer type = (Integer) map.get("type");
                if (type == 0) {
                    String url = (String) map.get("url");
                    i = new Intent(context, AboutActivity.class);
                    i.putExtra("url", url);
                } else if (type == 1) {
                    Integer messageId = (Integer) map.get("messageId");
                    i = new Intent(context, MessageDetailActivity.class);
                    // Passing the Integer object selects the Serializable overload of putExtra,
                    // whereas areaId below is unboxed and stored as an int.
                    i.putExtra("id", messageId);
                } else if (type == 2) {
                    Integer topicId = (Integer) map.get("topicId");
                    i = new Intent(context, TopicDetailActivity.class);
                    i.putExtra("id", topicId);
                } else if (type == 3) {
                    int areaId = (Integer) map.get("areaId");
                    String areaName = (String) map.get("areaName");
                    i = new Intent(context, MessageListActivity.class);
                    i.putExtra("areaId", areaId);
                    i.putExtra("areaName", areaName);
                }
            } catch (IOException e) {
            }
            // 未知类型或解析失败时不打开页面
            if (i != null) {
                // The receiver's context is not an Activity, so starting an activity from it needs
                // the new-task flag.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }

}
