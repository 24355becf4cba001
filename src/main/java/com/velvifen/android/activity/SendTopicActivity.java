/*
 * Lets a signed-in user write a topic with a title, a body and an optional picture, and post it as
 * a multipart upload. The picture comes either from a camera capture written straight to a file,
 * or from a gallery crop run by the crop base class. Both routes set imagePath, which loadImage
 * scales, rotates and previews, and which sendMessage attaches when it is not empty. imagePath is
 * the one piece of state linking picking, preview, upload and the saved-instance bundle. Opening
 * with the "take" extra starts the camera at once with request code 7, and cancelling that capture
 * closes the screen.
 */
package com.velvifen.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.garnorio.pupupmenu.FullScreenPopupMenu;
import com.umeng.analytics.MobclickAgent;
import com.velvifen.android.R;
import com.velvifen.android.crop.BasePhotoCropActivity;
import com.velvifen.android.crop.CropHelper;
import com.velvifen.android.crop.CropParams;
import com.velvifen.android.utils.AppMsg;
import com.velvifen.android.utils.BitmapUtils;
import com.velvifen.android.utils.HttpUtils;
import com.velvifen.android.utils.MenuAdapter;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 发表话题页
 *
 */
public class SendTopicActivity extends BasePhotoCropActivity implements View.OnClickListener {
    /**
     * Menu offering camera, gallery and cancel, anchored on the image view; its home watcher is
     * started in initView and stopped in onDestroy.
     */
    private FullScreenPopupMenu mPopupMenu; 
    private ImageView network;
    boolean hasNetWork;
    /**
     * Target file of a camera capture or path of the cropped image; empty means no picture is
     * attached to the post.
     */
    String imagePath;
    private EditText editTitle;
    private EditText editContent;
    private ImageView imageView;
    /**
     * Handed to the crop base class through getCropParams; its uri is decoded for the preview once
     * cropping succeeds.
     */
    CropParams mCropParams = new CropParams();
    
    /**
     * Menu labels; their order must match the positions 0 and 1 tested in the menu listener, and
     * position 2 (cancel) falls through and does nothing.
     */
    ArrayList<String> array = new ArrayList<String>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int theme = UserKeeper.getTheme(this);
        setTheme(theme);
        setContentView(R.layout.activity_send_topic);
        
        initView();
        
        // On a recreate the path comes back from the bundle, and the "take" branch is skipped so
        // the camera is not started a second time.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        } else {
            boolean take = getIntent().getBooleanExtra("take", false);
            // Request code 7 marks this automatic capture; onActivityResult finishes the activity
            // if it does not come back RESULT_OK.
            if (take && TextUtils.isEmpty(imagePath)) {
                imagePath = Tools.getImagePath(this);
                
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
                startActivityForResult(i, 7); 
            }
        }
    }  
    
    private void initView() {
        network = (ImageView) findViewById(R.id.network);
        imageView = (ImageView) findViewById(R.id.img_take);
        editTitle = (EditText) findViewById(R.id.edit_title);
        editContent = (EditText) findViewById(R.id.edit_content);
        
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);
        imageView.setOnClickListener(this);
        
        // Checked once here; nothing in this class refreshes it later.
        hasNetWork = Tools.checkNetWork(this);
        
        array.add("拍照");
        array.add("从手机相册选择");
        array.add("取消");
        
        MenuAdapter menuAdapter = new MenuAdapter(this,array);
        
        mPopupMenu = new FullScreenPopupMenu(this, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 captures with request code 6, whose cancel leaves the form open,
                // unlike code 7; position 1 goes through the crop helper with REQUEST_CROP.
                if(position==0){
                    imagePath = Tools.getImagePath(SendTopicActivity.this);
                    
                    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
                    startActivityForResult(i, 6); 
                }else if(position==1){
                    startActivityForResult(CropHelper.buildCropFromGalleryIntent(mCropParams),
                            CropHelper.REQUEST_CROP);
                }
            }
        }, menuAdapter, imageView);
        mPopupMenu.startHomeWatcher();
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btn_back) {
            finish();
        }
        else if(id == R.id.btn_send) {
            sendMessage();
        }else if (id == R.id.img_take) {
            mPopupMenu.onKeycodeMenuPressed();
        }
    }
    
    /**
     * A stored user id of 0 means not signed in, so login opens instead of posting; otherwise
     * title and content must both be non-empty before the request is built.
     */
    private void sendMessage() {
        int userId = UserKeeper.getUserId(this);
        if(userId == 0) {
            startActivity(new Intent(this, LoginActivity.class));
            overridePendingTransition(R.anim.pop_enter, R.anim.hold);
        }
        else {
            String title = editTitle.getText().toString();
            if(TextUtils.isEmpty(title)) {
                AppMsg.showMsg(this, R.string.not_null_title);
                return;
            }
            String content = editContent.getText().toString();
            if(TextUtils.isEmpty(content)) {
                AppMsg.showMsg(this, R.string.not_null_content);
                return;
            }
            MultipartEntity params = new MultipartEntity();   
            try {   
                // Title and content are encoded as UTF-8 so non-ASCII text arrives intact; userId
                // holds only digits.
                params.addPart("title", new StringBody(title,Charset.forName("UTF-8")));  
                // content 表示请求的键名称   
                params.addPart("content", new StringBody(content,Charset.forName("UTF-8")));
                params.addPart("userId", new StringBody(userId+""));   
                // The picture part, keyed "upload", is added only when a path is set, so a
                // text-only topic sends three parts.
                if(!TextUtils.isEmpty(imagePath))
                    params.addPart("upload", new FileBody(new File(imagePath)));
            }catch (Exception e) {   
                e.printStackTrace();   
            }

            HttpUtils.httpPostFile("https://api.example/v1.1/saveTopic", params, new HttpUtils.CallBack() {

                @Override
                public void onStart() {
                }

                @Override
                public void onTimeOut() {
                    AppMsg.showMsg(SendTopicActivity.this, R.string.network_timeout);
                }

                @Override
                public void onNetError() {
                }

                @Override
                public void onFinish(Map<String, Object> map) {
                    try {
                        if(map != null) {
                            String ret = map.get("status").toString();
                            if("200".equals(ret)) {
                                showTip();
                            }
                            else {
                                String msg = map.get("msg").toString();
                                AppMsg.showMsg(SendTopicActivity.this, msg);
                            }
                        }
                    }
                    catch(Exception e) {
                        AppMsg.showMsg(SendTopicActivity.this, R.string.error);
                    }
                }
            });  
        }
    }
    
    private void showTip() {
        // Not cancelable, so the only way out is the button, which also closes this screen after
        // the upload.
        new AlertDialog.Builder(this).setTitle("提示").setMessage("上传成功！").setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).create().show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try{
            // Only a cancelled automatic capture closes the activity; a cancelled code 6 capture
            // or crop leaves the form as it was.
            if(resultCode!= Activity.RESULT_OK && requestCode == 7)
            {
                finish();
            }
            else if(resultCode == Activity.RESULT_OK)
            {
                // Both camera codes wrote to imagePath, so loading from that path covers either.
                if (requestCode == 6 || requestCode == 7) {
                    loadImage();
                } else if (requestCode == 8) {
                    // Code 8 reads the picture from the returned URI's path, scales it to fit 640
                    // by 800, and writes the result over imagePath so that file is what gets
                    // uploaded.
                    Bitmap bitmap = BitmapUtils.getWriteWeiboPictureThumblr(data
                            .getData().getPath(), 640, 800);
                    if (bitmap != null) {
                        BitmapUtils.saveFile(bitmap, imagePath);
                    }
                    if(bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private void loadImage() {
        if (TextUtils.isEmpty(imagePath))
            return;
        // With angle 0 the scaled bitmap is saved back over the original, shrinking the upload;
        // otherwise rotateImage receives the scaled bitmap, the angle and the path.
        int angle = Tools.getOrientationDescription(imagePath);
        Bitmap bitmap;
        if (angle == 0) {
            bitmap = BitmapUtils.getWriteWeiboPictureThumblr(imagePath, 640,
                    800);
            if (bitmap != null) {
                BitmapUtils.saveFile(bitmap, imagePath);
            }
        } else {
            bitmap = BitmapUtils.getWriteWeiboPictureThumblr(imagePath, 640,
                    800);
            bitmap = BitmapUtils.rotateImage(bitmap, angle, imagePath);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 保存活动的方法
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the capture target across recreation, since the activity may be destroyed while
        // the camera app is in front.
        outState.putString("imagePath", imagePath);
    }
    
    /**
     * 恢复活动状态的方法
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
            // The preview lives only in the ImageView, so it is rebuilt from the restored path.
            loadImage();
        }
    }
    
    /**
     * 恢复
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        //友盟统计
        MobclickAgent.onResume(this);
    }
    
    /**
     * 暂停
     */
    @Override
    public void onPause() {
        super.onPause();
        
        //友盟统计
        MobclickAgent.onPause(this);
    }
    
	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with startHomeWatcher in initView.
		mPopupMenu.stopHomeWatcher();
	}

	@Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        // The cropped file's path replaces imagePath so the crop is what sendMessage uploads; the
        // preview is decoded from mCropParams.uri.
        imagePath = uri.getPath();
        imageView.setImageBitmap(CropHelper.decodeUriAsBitmap(this, mCropParams.uri));
    }

    @Override
    public void onCropCancel() {
    }

    @Override
    public void onCropFailed(String message) {
    }
}
