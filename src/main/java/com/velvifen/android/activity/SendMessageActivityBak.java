/*
 * Lets a signed-in user write a post, attach a cropped or camera photo, pick topic tags and
 * location-derived area chips, and upload it all as one multipart request. Creation applies the
 * theme, wires the views, starts location updates and fetches the tag list; that response builds
 * the tag button grid and the Segmentation object. Once the segmenter exists, each text edit
 * re-segments the content into removable area chips whose ids build up in areaIds. Tag buttons
 * toggle ids in selectedTags. The send button gathers content, tags, area ids, the last
 * coordinates and the image path into the upload.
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

public class SendMessageActivityBak extends BasePhotoCropActivity implements
		View.OnClickListener, AMapLocationListener {

	private EditText editContent;
	private EditText editTag;
	private ImageView imageView;
	private ImageView network;
	private FullScreenPopupMenu mPopupMenu;
	InputMethodManager imm;
	LinearLayout tView;
	LinearLayout tagParent;
	/**
	 * Keys are the ids of the tag buttons currently selected; the value is always 0, so only the
	 * key set matters when building tagIds.
	 */
	Map<Integer, Integer> selectedTags = new HashMap<Integer, Integer>();
	ArrayList<String> array = new ArrayList<String>();
	CropParams mCropParams = new CropParams();
	boolean hasNetWork;
	String imagePath;
	Segmentation segmentation;
	int type;
	/**
	 * Comma-terminated list of "a_b," pairs, one per visible area chip, built from elements 1 and
	 * 2 of each chip's Object[] tag, e.g. "3_0,5_1,".
	 */
	String areaIds = "";
	/**
	 * lat and lng stay 0.0 until a location fix with error code 0 arrives, and they are sent as-is
	 * either way.
	 */
	double lat;
	double lng;
	private LocationManagerProxy mLocationManagerProxy;

	int color;
	int selectColor;
	int theme;
	int bgcolor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theme = UserKeeper.getTheme(this);
		// The theme must be applied before setContentView so the inflated layout picks it up; the
		// theme also decides the tag button text and background colours.
		setTheme(theme);
		selectColor = getResources().getColor(R.color.y_1);
		if (theme == R.style.AppTheme_Light) {
			color = getResources().getColor(R.color.font_tag_1);
			bgcolor = getResources().getColor(R.color.tag_item_1);
		} else {
			color = getResources().getColor(R.color.font_content_2);
			bgcolor = getResources().getColor(R.color.tag_item_2);
		}
		setContentView(R.layout.activity_send_message);
		initView();
		start();

		MobclickAgent.onEvent(this, "G001");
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
		// When the caller passes an area name, a single chip is shown at once; the 0 becomes the
		// second half of its id pair.
		int areaId = getIntent().getIntExtra("areaId", 0);
		String areaName = getIntent().getStringExtra("areaName");
		if (!TextUtils.isEmpty(areaName)) {
			// Reset here because the single-chip queryTag overload appends to areaIds without
			// clearing it.
			areaIds = "";
			queryTag(new Object[] { areaName, areaId, 0 });
		}

		imageView.setOnClickListener(this);

		editContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// the segmenter is only ready once the tag list has loaded
				if (!TextUtils.isEmpty(s) && segmentation != null) {
					List<Object[]> list = segmentation.seg(editContent.getText()
							.toString());
					// An empty segmentation result leaves the existing chips and areaIds
					// untouched.
					if (list != null && list.size() > 0) {
						queryTag(list);
					}
				}
			}
		});

		array.add("拍照");
		array.add("从手机相册选择");
		array.add("取消");
		MenuAdapter menuAdapter = new MenuAdapter(this, array);
		// Popup position 0 launches the camera into mCropParams.uri, position 1 starts a gallery
		// pick with cropping; any other position (the cancel entry) does nothing, and both results
		// come back through the base crop activity's callbacks.
		mPopupMenu = new FullScreenPopupMenu(this,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (position == 0) {// 拍照
							Intent intent = CropHelper
									.buildCaptureIntent(mCropParams.uri);
							startActivityForResult(intent, CropHelper.REQUEST_CAMERA);
						} else if (position == 1) {// 从相册选择
							startActivityForResult(
									CropHelper
											.buildCropFromGalleryIntent(mCropParams),
									CropHelper.REQUEST_CROP);
						}
					}
				}, menuAdapter, imageView);

		// 启动home监听器
		mPopupMenu.startHomeWatcher();
		// tView must be assigned before httpMessageList, because the tag-list response builds its
		// rows into it.
		tView = (LinearLayout) findViewById(R.id.tag_view);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		httpMessageList();

	}

	// Rebuilds the removable area chips from the segmented content
	private void queryTag(List<Object[]> list) {
		// Every call discards all old chips and ids and rebuilds them from the full segmentation
		// result, so chips the user removed reappear on the next edit if the text still matches.
		this.areaIds = "";
		tagParent.removeAllViews();
		LinearLayout.LayoutParams lpItem = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int dp_9 = cn.sharesdk.framework.utils.R.dipToPx(this, 9);
		lpItem.setMargins(0, 0, dp_9, 0);
		int dp_20 = cn.sharesdk.framework.utils.R.dipToPx(this, 20);
		FrameLayout.LayoutParams ff = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The cancel icon sits at the top right of each chip, pushed 20dp right so it does not
		// cover the start of the text.
		ff.gravity = Gravity.TOP | Gravity.RIGHT;
		ff.setMargins(dp_20, 0, 0, 0);
		for (Object[] obj : list) {
			String name = (String) obj[0];
			if (!TextUtils.isEmpty(name)) {
				this.areaIds = this.areaIds + obj[1] + "_"
						+ obj[2] + ",";
				FrameLayout fl = new FrameLayout(this);
				fl.setLayoutParams(lpItem);
				// The Object[] is kept as the view tag so onClick can rebuild the id pair when the
				// chip is tapped.
				fl.setTag(obj);
				tagParent.addView(fl);
				fl.setOnClickListener(this);
				TextView tv = new TextView(this);
				tv.setText(name);
				tv.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				fl.addView(tv);
				ImageView iv = new ImageView(this);
				iv.setImageResource(R.drawable.img_cancel_s_1);
				iv.setLayoutParams(ff);
				fl.addView(iv);
			}
		}
	}

	// Shows a single removable area chip
	private void queryTag(Object[] obj) {
		tagParent.removeAllViews();
		LinearLayout.LayoutParams lpItem = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int dp_9 = cn.sharesdk.framework.utils.R.dipToPx(this, 9);
		lpItem.setMargins(0, 0, dp_9, 0);
		int dp_20 = cn.sharesdk.framework.utils.R.dipToPx(this, 20);
		FrameLayout.LayoutParams ff = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		ff.gravity = Gravity.TOP | Gravity.RIGHT;
		ff.setMargins(dp_20, 0, 0, 0);
		String name = (String) obj[0];
		if (!TextUtils.isEmpty(name)) {
			this.areaIds = this.areaIds + obj[1] + "_"
					+ obj[2] + ",";
			FrameLayout fl = new FrameLayout(this);
			fl.setLayoutParams(lpItem);
			fl.setTag(obj);
			tagParent.addView(fl);
			fl.setOnClickListener(this);
			TextView tv = new TextView(this);
			tv.setText(name);
			tv.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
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
			finish();
		} else if (id == R.id.btn_send) {
			sendMessage();
		} else if (id == R.id.img_take) {
			mPopupMenu.onKeycodeMenuPressed();
		} else {
			// Any other clicked view is taken to be an area chip, the only other views given this
			// listener.
			tagParent.removeView(v);
			Object[] obj = (Object[]) v.getTag();
			String temp = obj[1] + "_" + obj[2];
			// Prefixing a comma lets the first pair match too: with areaIds "3_0,5_1," and temp
			// "3_0", ",3_0,5_1," becomes ",5_1,", and substring(1) gives "5_1,".
			areaIds = ("," + areaIds).replace("," + temp + ",", ",").substring(1);
			type = 0;
		}
	}

	/**
	 * A user id of 0 means no one is signed in, so the login screen opens instead of sending.
	 */
	private void sendMessage() {
		int userId = UserKeeper.getUserId(this);
		if (userId == 0) {
			startActivity(new Intent(this, LoginActivity.class));
			overridePendingTransition(R.anim.pop_enter, R.anim.hold);
		} else {
			String content = editContent.getText().toString();
			if (!TextUtils.isEmpty(content)) {
				String tag = editTag.getText().toString();
				String tagIds = "";
				Object key;
				// Produces a comma-terminated id list such as "2,7,"; the order follows the
				// HashMap and is not guaranteed.
				Iterator<Integer> iter = selectedTags.keySet().iterator();
				for (; iter.hasNext();) {
					key = iter.next();
					tagIds += key + ",";
				}
				MultipartEntity params = new MultipartEntity();
				try {
					params.addPart("content", new StringBody(content, Charset
							.forName("UTF-8")));
					params.addPart("tag", new StringBody(tag, Charset
							.forName("UTF-8")));
					params.addPart("tagIds", new StringBody(tagIds, Charset
							.forName("UTF-8")));

					// Unlike the text fields, these parts are built without an explicit charset.
					params.addPart("areaIds", new StringBody(areaIds + ""));
					params.addPart("userId", new StringBody(userId + ""));
					params.addPart("type", new StringBody(type + ""));
					params.addPart("lat", new StringBody(lat + ""));
					params.addPart("lng", new StringBody(lng + ""));
					// The photo is attached only when a crop or restore has set imagePath.
					if (!TextUtils.isEmpty(imagePath)) {
						params.addPart("upload", new FileBody(new File(
								imagePath)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				HttpUtils.httpPostFile(
						"https://app.example/v1.1/saveMessage", params,
						new HttpUtils.CallBack() {

							@Override
							public void onStart() {

							}

							@Override
							public void onFinish(Map<String, Object> map) {
								try {
									if (map != null) {
										String ret = map.get("status")
												.toString();
										// Status is compared as a string; on success the text is
										// cleared and the dialog's button closes the activity.
										if ("200".equals(ret)) {
											editContent.setText("");
											showTip();
										} else {
											String msg = map.get("msg")
													.toString();
											AppMsg.showMsg(
													SendMessageActivityBak.this,
													msg);
										}
									}
								} catch (Exception e) {
									// Also reached when the response lacks "status" or "msg",
									// since calling toString on a missing value throws.
									AppMsg.showMsg(SendMessageActivityBak.this, R.string.error);
								}
							}

							@Override
							public void onNetError() {

							}

							@Override
							public void onTimeOut() {
								AppMsg.showMsg(SendMessageActivityBak.this,
										R.string.network_timeout);
							}
						});
			} else {
				AppMsg.showMsg(this, R.string.not_null_content);
			}
		}
	}

	/**
	 * Every button built by initTag; TagClickListener walks this list to recolour them after each
	 * toggle.
	 */
	List<Button> tags = new ArrayList<Button>();

	private void httpMessageList() {
		HttpUtils.httpGet("https://app.example/v1.1/tagList", new HttpUtils.CallBack() {

			@Override
			public void onStart() {
			}

			@Override
			public void onFinish(Map<String, Object> map) {
				try {
					// The segmenter is created on any response that reaches onFinish, even a
					// failed one, and only once.
					if (segmentation == null) {
						segmentation = new Segmentation(DBUtils.init());
					}
					if (map != null) {
						String ret = map.get("status").toString();
						if ("200".equals(ret)) {
							// Clearing the list drops old references, though rows already added to
							// tView stay on screen.
							tags.clear();
							@SuppressWarnings("unchecked")
							List<Object> tagList = (List<Object>) map
									.get("result");
							if (tagList != null && tagList.size() > 0) {
								initTag(tagList);
							}
						} else {
							String msg = map.get("msg").toString();
							AppMsg.showMsg(SendMessageActivityBak.this, msg);
						}
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onNetError() {

			}

			@Override
			public void onTimeOut() {
				AppMsg.showMsg(SendMessageActivityBak.this,
						R.string.network_timeout);
			}
		});
	}

	private void showTip() {
		new AlertDialog.Builder(SendMessageActivityBak.this)
				.setTitle("提示").setMessage("上传成功！").setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).create().show();
	}

	/**
	 * Each element of tagList is itself a list of tag maps; each inner list becomes one horizontal
	 * row of equally weighted buttons.
	 */
	private void initTag(List<Object> tagList) {
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// These margins and paddings are raw pixels, unlike the dp-converted chip margins in
		// queryTag.
		lineParams.leftMargin = 15;
		lineParams.rightMargin = 15;
		LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tagParams.leftMargin = 10;
		tagParams.topMargin = 10;
		tagParams.bottomMargin = 10;
		tagParams.rightMargin = 10;
		tagParams.weight= 1.0f;

		TagClickListener tagClickListener = new TagClickListener();

		for (Object obj : tagList) {
			LinearLayout line = new LinearLayout(this);
			line.setLayoutParams(lineParams);

			@SuppressWarnings("unchecked")
			List<Map<String, Object>> sonList = (List<Map<String, Object>>) obj;

			for (Map<String, Object> map : sonList) {
				Button button = new Button(this);
				// The tag map is stored on the button so the click listener can read its "id" and
				// write back a "select" flag.
				button.setTag(map);
				button.setText((String) map.get("name"));
				button.setLayoutParams(tagParams);
				button.setTextSize(14);
				button.setPadding(0, 15, 0, 15);
				button.setBackgroundColor(bgcolor);
				button.setTextColor(color);
				tags.add(button);
				button.setOnClickListener(tagClickListener);
				line.addView(button);
			}
			tView.addView(line);
		}
	}

	/**
	 * Downscales the photo to fit 640 by 800, turning it upright when an orientation angle is
	 * reported.
	 */
	private void loadImage() {
		if (!TextUtils.isEmpty(imagePath)) {
			int angle = Tools.getOrientationDescription(imagePath);
			Bitmap bitmap;
			// With no rotation, the resized bitmap is written back over imagePath, so a later
			// upload sends the smaller file.
			if (angle == 0) {
				bitmap = BitmapUtils.getWriteWeiboPictureThumblr(imagePath,
						640, 800);
				if (bitmap != null)
					BitmapUtils.saveFile(bitmap, imagePath);
			} else {
				bitmap = BitmapUtils.getWriteWeiboPictureThumblr(imagePath,
						640, 800);
				bitmap = BitmapUtils.rotateImage(bitmap, angle, imagePath);
			}
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the chosen photo across recreation; onRestoreInstanceState reloads the preview
		// from this path.
		outState.putString("imagePath", imagePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			imagePath = savedInstanceState.getString("imagePath");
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
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Fixes with a non-zero error code are ignored, so the previous coordinates, or 0.0, are
		// kept.
		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode() == 0) {
			lat = amapLocation.getLatitude();
			lng = amapLocation.getLongitude();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with startHomeWatcher in initView; location updates are removed only if start
		// created the proxy.
		mPopupMenu.stopHomeWatcher();
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
		}
	}

	private void start() {
		if (mLocationManagerProxy == null) {
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		}
		// Asks for repeated updates with a minimum interval of 10 * 60 * 1000 = 600000 ms and a
		// distance of 100; results arrive in onLocationChanged(AMapLocation).
		mLocationManagerProxy.requestLocationData(
				"lbs", 10 * 60 * 1000, 100, this);

	}

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	@Override
	public void onPhotoCropped(Uri uri) {
		// imagePath takes the cropped file's path, while the preview is decoded from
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

	/**
	 * Toggles a tag in selectedTags and recolours every button so that selected ones use
	 * selectColor and the rest use the theme colour.
	 */
	class TagClickListener implements View.OnClickListener {

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			Map<String, Object> tagMap = (Map<String, Object>) v.getTag();
			if (tagMap != null) {
				// Unboxing fails if a tag map has no integer "id".
				int tagId = (Integer) tagMap.get("id");

				if (selectedTags.containsKey(tagId)) {
					selectedTags.remove(tagId);
					tagMap.put("select", 0);
				} else {
					selectedTags.put(tagId, 0);
					tagMap.put("select", 1);
				}
				// All buttons are recoloured, not just the clicked one, so colours always match
				// selectedTags.
				for (Button button : tags) {
					if (selectedTags.containsKey(((Map<String, Object>) button.getTag()).get("id"))) {
						button.setTextColor(selectColor);
					} else {
						button.setTextColor(color);
					}
				}
			}
		}

	}
}
