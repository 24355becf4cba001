/*
 * Compares a version number published by the server with the installed versionCode and, when the
 * server's number is higher, offers to download and open a new APK. checkUpdate fetches the number
 * off the main thread, and its result decides whether the notice dialog appears. Accepting the
 * notice calls showDownloadDialog, which sets mProgress and mDownloadDialog before starting the
 * download task; that task reads both fields from its main-thread callbacks and hands the finished
 * file to the package installer.
 */
package com.velvifen.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.velvifen.android.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 版本更新：服务器版本号大于本应用versionCode时提示更新，下载apk后打开安装
 */
public class UpdateManager {
	private static final String URL_APK = "https://travel-api.example/menu/velvifen.apk";
	private Context mContext;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * tip为true时，已是最新版本也提示
	 */
	public void checkUpdate(final boolean tip) {
		new AsyncTask<Object, Void, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				// 失败返回0，不提示更新
				try {
					// The body is trimmed before parsing, so "12\n" yields 12; any network or
					// number error gives 0.
					return Integer.parseInt(HttpUtils.httpGet(Constants.URL_VERSION).trim());
				} catch (Exception e) {
					return 0;
				}
			}

			@Override
			protected void onPostExecute(Integer code) {
				// With the server at 12 and the app at 11 the notice shows; when tip is set and
				// the app is current a message says so, while a failed check (0) stays silent.
				if (code > getVersionCode()) {
					showNoticeDialog();
				} else if (tip && code > 0) {
					AppMsg.showMsg(mContext, R.string.soft_update_no);
				}
			}
		}.execute();
	}

	private int getVersionCode() {
		try {
			// Returns 0 when the package is not found, so any positive server number then counts
			// as newer.
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_title).setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
					}
				}).setNegativeButton(R.string.soft_update_later, null).show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.soft_update, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.soft_updating).setView(v).show();
		new AsyncTask<Object, Integer, File>() {
			@Override
			protected File doInBackground(Object... params) {
				try {
					// Only a 200 status is downloaded; any other status, or any exception below,
					// makes the task return null.
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(URL_APK));
					if (response.getStatusLine().getStatusCode() != 200) {
						return null;
					}
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					// Each download writes the same file name in the cache directory, replacing an
					// earlier one.
					File file = new File(StorageUtils.getCacheDirectory(mContext), "velvifen.apk");
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int count = 0;
					int n;
					while ((n = is.read(buffer)) > 0) {
						fos.write(buffer, 0, n);
						count += n;
						// Progress is published only when the response gives a content length; for
						// example, 512000 of 1024000 bytes gives 50.
						if (length > 0) {
							publishProgress((int) (count * 100 / length));
						}
					}
					fos.close();
					is.close();
					return file;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				mProgress.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(File file) {
				// The dialog is dismissed first so it closes on failure too.
				mDownloadDialog.dismiss();
				if (file == null) {
					AppMsg.showMsg(mContext, R.string.network_timeout);
					return;
				}
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// NEW_TASK lets the installer start from a context that is not an Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
			}
		}.execute();
	}
}
