/*
 * Collects share content through setters, then show either shares at once or opens a dialog with
 * one entry per platform. The parallel arrays PLATFORMS, LABELS and LOGOS are read with the same
 * index, so they must keep the same length and order. share builds ShareSDK ShareParams from
 * title, titleUrl, text, imagePath, url and siteUrl, and registers this object as the listener, so
 * outcome messages appear on the context passed to show. Only a completed share reaches the
 * optional ShareCallback; errors and cancels just show a message.
 */
package com.velvifen.android.share;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.velvifen.android.R;
import com.velvifen.android.utils.AppMsg;

import java.util.HashMap;

/**
 * 一键分享：弹出平台列表（QQ、新浪微博、微信），点击后分享到该平台；
 * silent且指定了平台时直接分享
 */
public class OnekeyShare implements PlatformActionListener {
	/**
	 * Platform names as ShareSDK identifies them; index i pairs with LABELS[i] and LOGOS[i].
	 */
	private static final String[] PLATFORMS = { "QQ", "SinaWeibo", "Wechat" };
	private static final int[] LABELS = { R.string.qq, R.string.sinaweibo, R.string.wechat };
	private static final int[] LOGOS = { R.drawable.logo_qq, R.drawable.logo_sinaweibo, R.drawable.logo_wechat };

	/**
	 * Set by show and read by the result callbacks; share is reached only through show, so it is
	 * always set by then.
	 */
	private Context context;
	private String title;
	private String titleUrl;
	private String text;
	private String imagePath;
	private String url;
	private String siteUrl;
	/**
	 * Read only when silent is true; the dialog path ignores it.
	 */
	private String platform;
	private boolean silent;
	private ShareCallback shareCallback;
	// 以下只保存，分享时不用
	private int notificationIcon;
	private String notificationTitle;
	private String address;
	private String venueName;
	private String venueDescription;
	private float latitude;
	private float longitude;

	public void setNotification(int icon, String title) {
		this.notificationIcon = icon;
		this.notificationTitle = title;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setVenueName(String venueName) {
		this.venueName = venueName;
	}

	public void setVenueDescription(String venueDescription) {
		this.venueDescription = venueDescription;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setShareCallback(ShareCallback shareCallback) {
		this.shareCallback = shareCallback;
	}

	public void show(Context context) {
		this.context = context;
		// Both conditions are needed: silent without a platform still falls back to the dialog.
		if (silent && platform != null) {
			share(platform);
			return;
		}
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.share);
		View view = LayoutInflater.from(context).inflate(R.layout.share, null);
		LinearLayout llPlat = (LinearLayout) view.findViewById(R.id.llPlat);
		for (int i = 0; i < PLATFORMS.length; i++) {
			final String name = PLATFORMS[i];
			// Built with the dialog's context so the entries pick up the dialog's theme.
			TextView tv = new TextView(dialog.getContext());
			tv.setText(LABELS[i]);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, LOGOS[i], 0, 0);
			tv.setGravity(Gravity.CENTER);
			// Padding is given in raw pixels, not density-independent units.
			tv.setPadding(15, 15, 15, 15);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog closes before sharing starts.
					dialog.dismiss();
					share(name);
				}
			});
			// A width of zero with weight 1 splits the row equally among the entries.
			llPlat.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		dialog.setContentView(view);
		dialog.show();
	}

	private void share(String name) {
		Platform.ShareParams sp = new Platform.ShareParams();
		// Fields that were never set stay null and are passed into ShareParams as null.
		sp.setTitle(title);
		sp.setTitleUrl(titleUrl);
		sp.setText(text);
		sp.setImagePath(imagePath);
		sp.setUrl(url);
		sp.setSiteUrl(siteUrl);
		Platform p = ShareSDK.getPlatform(name);
		p.setPlatformActionListener(this);
		p.share(sp);
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		AppMsg.showMsg(context, R.string.share_completed);
		if (shareCallback != null) {
			shareCallback.onComplete();
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		AppMsg.showMsg(context, R.string.share_failed);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		AppMsg.showMsg(context, R.string.share_canceled);
	}
}
