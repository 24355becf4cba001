/*
 * Lets a user compose and post a message with an optional photo, a free-text tag, tag buttons
 * loaded from the server, area chips and the current location. onCreate applies the theme colours
 * and builds the views. On a fresh launch with "take" set it opens the camera, and it starts AMap
 * location updates that fill lat and lng. Edits to the content run segmentation over the text and
 * add removable area chips whose ids build up in areaIds, while server tag buttons toggle ids in
 * selectedTags. sendMessage packs all of this state into one multipart POST guarded by the sending
 * flag, and imagePath survives activity recreation.
 */
package com.velvifen.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.garnorio.pupupmenu.FullScreenPopupMenu;
import com.umeng.analytics.MobclickAgent;
import com.velvifen.android.R;
import com.velvifen.android.crop.BasePhotoCropActivity;
import com.velvifen.android.crop.CropHelper;
import com.velvifen.android.crop.CropParams;
import com.velvifen.android.keyword.Segmentation;
import com.velvifen.android.utils.AppMsg;
import com.velvifen.android.utils.BitmapUtils;
import com.velvifen.android.utils.DBUtils;
import com.velvifen.android.utils.HttpUtils;
import com.velvifen.android.utils.MenuAdapter;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Serves as the click handler for back, send, the photo view and every area chip, and as the
 * listener that receives AMap location fixes.
 */
public class SendMessageActivity extends BasePhotoCropActivity implements
		View.OnClickListener, AMapLocationListener {
	private EditText editContent, editTag;
	private FullScreenPopupMenu mPopupMenu;
	private ImageView imageView, network;
	InputMethodManager imm;
	LinearLayout tagContainer;

	Segmentation segmentation;
	/**
	 * Keys are the ids of toggled tag buttons and the value is always 0, so only the key set
	 * matters when sendMessage joins it into tagIds.
	 */
	Map<Integer, Integer> selectedTags = new HashMap<Integer, Integer>();
	ArrayList<String> menuItems = new ArrayList<String>();

	LinearLayout tagParent;
	/**
	 * Handed to the base crop activity through getCropParams and used to build the gallery crop
	 * intent.
	 */
	CropParams mCropParams = new CropParams();
	boolean hasNetWork;
	int heightDiff;

	/**
	 * imagePath names the photo to upload; null or empty means no upload part. areaIds is a list
	 * of "x_y," entries that each end in a comma, such as "12_1,40_2,".
	 */
	String imagePath, areaIds = "";

	int selectedColor, textColor, backgroundColor;
	/**
	 * True from the upload's onStart until a timeout, network error or finish callback, and
	 * sendMessage ignores taps while it is set.
	 */
	boolean sending;
	int theme;
	int type;
	/**
	 * Both stay 0.0 until a fix arrives and are sent as they are.
	 */
	double lat;
	double lng;
	private LocationManagerProxy mLocationManagerProxy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme must be applied before setContentView so the layout inflates with it; the
		// light theme selects one text and background pair and every other theme selects the
		// second pair.
		theme = UserKeeper.getTheme(this);
		setTheme(theme);
		selectedColor = getResources().getColor(R.color.y_1);
		if (theme == R.style.AppTheme_Light) {
			textColor = getResources().getColor(R.color.font_tag_1);
			backgroundColor = getResources().getColor(R.color.tag_item_1);
		} else {
			textColor = getResources().getColor(R.color.font_content_2);
			backgroundColor = getResources().getColor(R.color.tag_item_2);
		}

		setContentView(R.layout.activity_send_message);

		initView();

		// A recreated activity only restores imagePath, so the camera never relaunches after
		// rotation. Request code 7 marks this launch-time capture, and onActivityResult finishes
		// the activity if it is cancelled.
		if (savedInstanceState != null) {
			this.imagePath = savedInstanceState.getString("imagePath");
		} else {
			boolean take = getIntent().getBooleanExtra("take", false);
			if (take && TextUtils.isEmpty(imagePath)) {
				imagePath = Tools.getImagePath(this);
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				i.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(imagePath)));
				startActivityForResult(i, 7);
			}
		}
		/**
		 * 开启定位
		 */
		start();
		// Records the analytics event for opening this screen.
		MobclickAgent.onEvent(this, "Y09");
	}

	private void initView() {
		network = (ImageView) findViewById(R.id.network);
		imageView = (ImageView) findViewById(R.id.img_take);
		editContent = (EditText) findViewById(R.id.edit_content);
		editTag = (EditText) findViewById(R.id.edit_tag);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);

		tagParent = (LinearLayout) findViewById(R.id.v_tag_parent);
		hasNetWork = Tools.checkNetWork(this);

		// The area id defaults to 0, and a preset chip appears only when an area name was passed.
		// For example, areaId 5 with the fixed third element 1 appends "5_1," to areaIds.
		int areaId = getIntent().getIntExtra("areaId", 0);
		String areaName = getIntent().getStringExtra("areaName");
		if (!TextUtils.isEmpty(areaName)) {
			queryTag(new Object[] { areaName, areaId, 1 });
		}

		imageView.setOnClickListener(this);

		editContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable str) {
				// segmentation stays null until the tag list response arrives, so text typed
				// before then adds no chips. After that, every edit segments the whole text and
				// appends chips for what it finds.
				if (!TextUtils.isEmpty(str) && segmentation != null) {
					List<Object[]> list = segmentation.seg(editContent
							.getText().toString());
					if (list != null && list.size() > 0)
						queryTag(list);
				}
			}

		});

		menuItems.add("拍照");
		menuItems.add("从手机相册选择");
		menuItems.add("取消");
		MenuAdapter menuAdapter = new MenuAdapter(this, menuItems);
		mPopupMenu = new FullScreenPopupMenu(this,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Position 0 captures to a fresh path with request code 6, and position 1
						// starts a gallery pick-and-crop. Any other position, such as the third
						// item, starts nothing.
						if (position == 0) {
							imagePath = Tools.getImagePath(SendMessageActivity.this);
							Intent i = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							i.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(imagePath)));
							startActivityForResult(i, 6);
						} else if (position == 1) {
							// 从图库中选择图片
							startActivityForResult(
									CropHelper
											.buildCropFromGalleryIntent(mCropParams),
									CropHelper.REQUEST_CROP);
						}
					}
				}, menuAdapter, imageView);
		// Paired with stopHomeWatcher in onDestroy.
		mPopupMenu.startHomeWatcher();

		tagContainer = (LinearLayout) findViewById(R.id.tag_view);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The tag list response also creates the segmentation object that the content watcher
		// depends on.
		httpMessageList();
	}

	/**
	 * Each element is {name, x, y}, and entries with an empty name are skipped. Each kept entry
	 * appends "x_y," to areaIds and becomes a chip showing the name with a cancel icon at its top
	 * right; dp_9 is the gap after each chip and dp_20 pushes the icon right. The array is stored
	 * as the chip's tag so onClick can undo the entry.
	 */
	private void queryTag(List<Object[]> list) {
		LayoutParams lpItem = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int dp_9 = cn.sharesdk.framework.utils.R.dipToPx(this, 9);
		lpItem.setMargins(0, 0, dp_9, 0);

		int dp_20 = cn.sharesdk.framework.utils.R.dipToPx(this, 20);
		FrameLayout.LayoutParams ff = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ff.gravity = Gravity.TOP | Gravity.RIGHT;
		ff.setMargins(dp_20, 0, 0, 0);

		for (Object[] obj : list) {
			String n = (String) obj[0];
			if (TextUtils.isEmpty(n))
				continue;
			areaIds += obj[1] + "_" + obj[2] + ",";
			FrameLayout fl = new FrameLayout(this);
			fl.setLayoutParams(lpItem);
			fl.setTag(obj);
			tagParent.addView(fl);
			fl.setOnClickListener(this);

			TextView tv = new TextView(this);
			tv.setText(n);
			tv.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			fl.addView(tv);

			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.img_cancel_s_1);
			iv.setLayoutParams(ff);
			fl.addView(iv);
		}

	}

	/**
	 * Builds a single chip like the list version, but first clears every chip already shown.
	 */
	private void queryTag(Object[] obj) {
		tagParent.removeAllViews();
		LayoutParams lpItem = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int dp_9 = cn.sharesdk.framework.utils.R.dipToPx(this, 9);
		lpItem.setMargins(0, 0, dp_9, 0);

		int dp_20 = cn.sharesdk.framework.utils.R.dipToPx(this, 20);
		FrameLayout.LayoutParams ff = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ff.gravity = Gravity.TOP | Gravity.RIGHT;
		ff.setMargins(dp_20, 0, 0, 0);

		String n = (String) obj[0];
		if (!TextUtils.isEmpty(n)) {
			areaIds += obj[1] + "_" + obj[2] + ",";
			FrameLayout fl = new FrameLayout(this);
			fl.setLayoutParams(lpItem);
			fl.setTag(obj);
			tagParent.addView(fl);
			fl.setOnClickListener(this);

			TextView tv = new TextView(this);
			tv.setText(n);
			tv.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			fl.addView(tv);

			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.img_cancel_s_1);
			iv.setLayoutParams(ff);
			fl.addView(iv);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			this.finish();
		} else if (id == R.id.btn_send) {
			sendMessage();
		} else if (id == R.id.img_take) {
			mPopupMenu.onKeycodeMenuPressed();
		}
		else {
			// Any view without one of the fixed ids is an area chip. Removing it also drops its
			// name from segmentation and its entry from areaIds, and resets type to 0.
			tagParent.removeView(v);
			Object[] obj = (Object[]) v.getTag();
			String name = (String) obj[0];
			if (segmentation != null)
				segmentation.remove(name);
			String temp = obj[1] + "_" + obj[2];
			// The leading comma makes every entry bounded by commas on both sides, so only whole
			// entries match. For areaIds "3_1,13_1," and temp "3_1", the string becomes
			// ",3_1,13_1,", then ",13_1,", then "13_1,". Matching "3_1," without it would also cut
			// into "13_1,".
			areaIds = ("," + areaIds).replace("," + temp + ",", ",").substring(1);
			type = 0;
		}
	}

	private void sendMessage() {
		int userId = UserKeeper.getUserId(this);
		// A user id of 0 means no login, so the login screen opens instead of posting.
		if (userId == 0) {
			startActivity(new Intent(this, LoginActivity.class));
			overridePendingTransition(R.anim.pop_enter, R.anim.hold);
		} else {
			String content = editContent.getText().toString();
			if (TextUtils.isEmpty(content)) {
				AppMsg.showMsg(this, R.string.not_null_content);
			} else if (!sending) {
				String tag = editTag.getText().toString();
				String tagIds = "";
				// Joins the selected ids in HashMap order, each followed by a comma; for example,
				// keys 4 and 9 give "4,9,".
				Iterator<Integer> iter = selectedTags.keySet().iterator();
				while (iter.hasNext()) {
					int key = iter.next();
					tagIds += key + ",";
				}

				// The content, tag and tagIds parts are encoded as UTF-8, while the others use
				// StringBody's default charset. An exception while adding parts is only printed,
				// and the post then goes ahead with the parts added so far.
				MultipartEntity params = new MultipartEntity();
				try {
					params.addPart("content",
							new StringBody(content, Charset.forName("UTF-8")));
					params.addPart("tag",
							new StringBody(tag, Charset.forName("UTF-8")));
					params.addPart("tagIds", new StringBody(tagIds, Charset
							.forName("UTF-8")));
					params.addPart("areaIds", new StringBody(""
							+ this.areaIds));
					params.addPart("userId",
							new StringBody(userId + ""));
					params.addPart("type", new StringBody(type + ""));
					params.addPart("lat", new StringBody(lat + ""));
					params.addPart("lng", new StringBody(lng + ""));
					if (!TextUtils.isEmpty(imagePath)) {
						params.addPart("upload", new FileBody(
								new File(imagePath)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				HttpUtils.httpPostFile("https://api.tripapp.example/v1.1/saveMessage",
						params, new HttpUtils.CallBack() {

							@Override
							public void onTimeOut() {
								sending = false;
								AppMsg.showMsg(SendMessageActivity.this,
										R.string.network_timeout);
							}

							@Override
							public void onStart() {
								sending = true;
							}

							@Override
							public void onNetError() {
								sending = false;
							}

							@Override
							public void onFinish(Map<String, Object> map) {
								try {
									sending = false;
									// A null map changes nothing more. A status of "200" clears
									// the content and shows the success dialog, and any other
									// status shows the server's msg. A missing status or msg key
									// throws and ends in the generic error message.
									if (map != null) {
										String ret = map.get("status")
												.toString();
										if ("200".equals(ret)) {
											editContent.setText("");
											showTip();
										} else {
											String msg = map.get("msg")
													.toString();
											AppMsg.showMsg(
													SendMessageActivity.this,
													msg);
										}
									}
								} catch (Exception e) {
									AppMsg.showMsg(SendMessageActivity.this, R.string.error);
								}
							}

						});
			}
		}
	}

	/**
	 * Fetches the tag rows. Whatever the status, the first onFinish creates segmentation from
	 * DBUtils.init(), and exceptions in this callback are ignored.
	 */
	private void httpMessageList() {
		HttpUtils.httpGet("https://api.tripapp.example/v1.1/tagList",
				new HttpUtils.CallBack() {

					@Override
					public void onTimeOut() {
						AppMsg.showMsg(SendMessageActivity.this,
								R.string.network_timeout);
					}

					@Override
					public void onStart() {

					}

					@Override
					public void onNetError() {

					}

					@SuppressWarnings("unchecked")
					@Override
					public void onFinish(Map<String, Object> map) {
						try {
							if (segmentation == null)
								segmentation = new Segmentation(DBUtils.init());

							if (map != null) {
								String ret = map.get("status").toString();
								if ("200".equals(ret)) {
									List<Object> tagList = (List<Object>) map
											.get("result");
									// "result" is a list of rows, and each row is a list of maps
									// carrying "name" and "id".
									if (tagList != null && tagList.size() > 0) {
										initTag(tagList);
									}
								} else {
									String msg = map.get("msg").toString();
									AppMsg.showMsg(SendMessageActivity.this,
											msg);
								}
							}
						} catch (Exception e) {

						}
					}

				});
	}

	/**
	 * The dialog cannot be cancelled, so its only button, which finishes the activity, is the one
	 * way out.
	 */
	private void showTip() {
		new AlertDialog.Builder(this).setTitle("提示").setMessage("上传成功！")
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).create().show();
	}

	/**
	 * Each outer element becomes a horizontal row, and each map in it becomes a button. Weight 1
	 * makes the buttons in a row share its width equally, and the margins and padding are raw
	 * pixels, not dp. The map is stored as the button's tag so TagClickListener can read its id
	 * and record the selection.
	 */
	@SuppressWarnings("unchecked")
	private void initTag(List<Object> tagList) {
		LayoutParams p1 = new LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p1.leftMargin = 15;
		p1.rightMargin = 15;
		LayoutParams p = new LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.leftMargin = 10;
		p.topMargin = 10;
		p.bottomMargin = 10;
		p.rightMargin = 10;
		p.weight = 1;
		TagClickListener tagClickListener = new TagClickListener();
		for (Object obj : tagList) {
			LinearLayout line = new LinearLayout(this);
			line.setLayoutParams(p1);
			List<Map<String, Object>> sonList = (List<Map<String, Object>>) obj;
			for (Map<String, Object> map : sonList) {
				Button btn = new Button(this);
				btn.setTag(map);
				btn.setText((String) map.get("name"));
				btn.setLayoutParams(p);
				btn.setTextSize(14);
				btn.setPadding(0, 15, 0, 15);
				btn.setBackgroundColor(backgroundColor);
				btn.setTextColor(textColor);
				btn.setOnClickListener(tagClickListener);
				line.addView(btn);
			}
			tagContainer.addView(line);
		}
	}

	/**
	 * Toggles the button's id in selectedTags and mirrors the state into the map's "select" entry
	 * as 1 or 0. The id must be an Integer, or the cast throws. The button's text turns
	 * selectedColor when the id is selected and returns to the theme text colour when it is not.
	 */
	class TagClickListener implements View.OnClickListener {

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			Map<String, Object> m = (Map<String, Object>) v.getTag();
			if (m != null) {
				int tagId = (Integer) m.get("id");
				if (selectedTags.containsKey(tagId)) {
					selectedTags.remove(tagId);
					m.put("select", 0);
				} else {
					selectedTags.put(tagId, 0);
					m.put("select", 1);
				}
				((Button) v).setTextColor(selectedTags.containsKey(tagId) ? selectedColor : textColor);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Cancelling the launch-time capture (code 7) closes the screen. A successful result
			// for code 6, 7 or 9 reloads the preview from imagePath, and any exception is only
			// printed.
			if (resultCode != RESULT_OK && requestCode == 7) {
				finish();
			} else if (resultCode == RESULT_OK) {
				if (requestCode == 6 || requestCode == 7) {
					loadImage();
				} else if (requestCode == 9) {
					loadImage();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks a crop activity for a square 440 by 440 crop returned in the result data, using request
	 * code 9.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 440);
		intent.putExtra("outputY", 440);
		intent.putExtra("return-data", true);
		// 取消人脸识别
		intent.putExtra("noFaceDetection", true);

		startActivityForResult(intent, 9);
	}

	/**
	 * An angle of 0 scales the image to fit 640 by 800 and overwrites the file, so the upload is
	 * the reduced copy. Any other angle scales and then hands the bitmap and path to rotateImage.
	 */
	private void loadImage() {
		if (!TextUtils.isEmpty(imagePath)) {
			int angle = Tools.getOrientationDescription(imagePath);
			Bitmap bitmap = null;
			if (angle == 0) {
				bitmap = BitmapUtils.getWriteWeiboPictureThumblr(imagePath,
						640, 800);
				if (bitmap != null) {
					BitmapUtils.saveFile(bitmap, imagePath);
				}
			} else {
				bitmap = BitmapUtils.getWriteWeiboPictureThumblr(imagePath,
						640, 800);
				bitmap = BitmapUtils.rotateImage(bitmap, angle, imagePath);
			}
			loadThumblr(bitmap);
		}
	}

	/**
	 * A null bitmap leaves the preview unchanged.
	 */
	private void loadThumblr(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the photo path across recreation, which can happen while the camera app is in
		// front.
		outState.putString("imagePath", imagePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			this.imagePath = savedInstanceState.getString("imagePath");
			// Rebuilds the preview from the restored path.
			loadImage();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onLocationChanged(Location arg0) {

	}

	@Override
	public void onProviderDisabled(String arg0) {

	}

	@Override
	public void onProviderEnabled(String arg0) {

	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only fixes with error code 0 are used, and each one overwrites the previous coordinates.
		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode() == 0) {
			// 获取位置信息
			lat = amapLocation.getLatitude();
			lng = amapLocation.getLongitude();
		}
	}

	/**
	 * 开始进行定位
	 */
	private void start() {
		// Creates the proxy once and requests updates from the "lbs" provider every 600 * 1000 ms
		// (10 minutes) or every 100 m.
		if (mLocationManagerProxy == null) {
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		}
		mLocationManagerProxy.requestLocationData("lbs",
				600 * 1000, 100, this);
	}

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	@Override
	public void onPhotoCropped(Uri uri) {
		// The upload path comes from the result URI, while the preview is decoded from
		// mCropParams.uri.
		imagePath = uri.getPath();
		imageView.setImageBitmap(CropHelper.decodeUriAsBitmap(this,
				mCropParams.uri));
	}

	@Override
	public void onCropCancel() {

	}

	@Override
	public void onCropFailed(String message) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the home watcher started in initView and the location updates requested in
		// start(), then drops the tag, segmentation and menu references.
		mPopupMenu.stopHomeWatcher();
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
		}
		selectedTags = null;
		segmentation = null;
		menuItems = null;
	}
}
