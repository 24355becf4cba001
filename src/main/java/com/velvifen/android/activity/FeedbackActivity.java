/*
 * Screen where the user types feedback and sends it to the server in one GET request. A status of
 * "200" in the reply shows a thank-you tip and closes the screen, and any other status shows the
 * server's msg text. A timeout shows a timeout tip. The stored theme is applied before the layout
 * is inflated. Creation is logged as an analytics event, and resume and pause are reported to
 * analytics.
 */
package com.velvifen.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.velvifen.android.R;
import com.velvifen.android.utils.AppMsg;
import com.velvifen.android.utils.HttpUtils;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;

import java.util.Map;

public class FeedbackActivity extends Activity {
    Dialog dialog;
    boolean hasNetWork;
    EditText mEditText;
    private ImageView network;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView, or the layout inflates with the default
        // theme.
        setTheme(UserKeeper.getTheme(this));
        setContentView(R.layout.activity_feedback);
        this.dialog = Tools.createLoadingDialog(this);
        initView();
        MobclickAgent.onEvent(this, "Y04");
    }

    private void initView() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FeedbackActivity.this.finish();
            }
        });
        this.mEditText = (EditText) findViewById(R.id.edit_content);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FeedbackActivity.this.sendFeedback();
            }
        });
    }

    /**
     * Sends the edit box text, URL-encoded, as the content query parameter of a GET request.
     */
    private void sendFeedback() {
        String url = "https://app-server.example/v1.1/saveFeedback?content=" + Uri.encode(this.mEditText.getText().toString());
        HttpUtils.httpGet(url, new HttpUtils.CallBack() {
            @Override
            public void onStart() {
            }

            // A network error shows nothing to the user; only a timeout produces a message.
            @Override
            public void onNetError() {
            }

            @Override
            public void onFinish(Map<String, Object> map) {
                // Any exception while reading the reply, such as a missing status or msg key, is
                // swallowed and the screen stays open.
                try {
                    if (map != null) {
                        String status = map.get("status").toString();
                        // The status is compared as text, so an Integer 200 and the string "200"
                        // both match, since both toString to "200".
                        if ("200".equals(status)) {
                            AppMsg.showMsg(FeedbackActivity.this, R.string.tip_feedback_end);
                            FeedbackActivity.this.finish();
                        } else {
                            AppMsg.showMsg(FeedbackActivity.this, map.get("msg").toString());
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onTimeOut() {
                AppMsg.showMsg(FeedbackActivity.this, R.string.network_timeout);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so analytics can time how long this screen is visible.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
