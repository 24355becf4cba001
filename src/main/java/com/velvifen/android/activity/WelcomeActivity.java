/*
 * Splash screen that first handles links: a VIEW intent with a messageId or areaId query parameter
 * opens the message detail or message list screen directly. Otherwise it makes sure the bundled
 * database is merged and the message table migrated, logs the launch through Tools.httpHistory,
 * and opens MainActivity after two seconds.
 */
package com.velvifen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.velvifen.android.R;
import com.velvifen.android.utils.DBHelper;
import com.velvifen.android.utils.Tools;
import com.velvifen.android.utils.UserKeeper;

public class WelcomeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.welcome);
		MobclickAgent.onEvent(this, "Y01");

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			// A link can open the app first: its screens need the database the normal start sets up.
			if (UserKeeper.hasDB(this) == 0) {
				// This merge runs on the main thread, unlike the background task below, so the
				// database is ready before the target screen starts.
				try {
					Tools.mergeDB(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				UserKeeper.setDB(this);
				initDb();
			}
			Uri uri = intent.getData();
			if (uri != null) {
				String id = uri
						.getQueryParameter("messageId");
				String areaId = uri.getQueryParameter("areaId");
				// messageId takes precedence over areaId. A value that is not an integer is
				// caught, and the code falls through to the normal splash start.
				if (!TextUtils.isEmpty(id)) {
					try {
						int messageId = Integer.valueOf(id);
						Intent detailIntent = new Intent(this,
								MessageDetailActivity.class);
						detailIntent.putExtra("id", messageId);
						startActivity(detailIntent);
						finish();
						// Returning here skips the splash timer.
						return;
					} catch (Exception e) {
					}
				} else if (!TextUtils.isEmpty(areaId)) {
					try {
						int areaIdValue = Integer.valueOf(areaId);
						// The list screen gets tag 0 and an empty area name, because the link
						// carries only the area id.
						int tagId = 0;
						String name = "";
						Intent listIntent = new Intent(this,MessageListActivity.class);
						listIntent.putExtra("areaName", name);
						listIntent.putExtra("areaId", areaIdValue);
						listIntent.putExtra("tagId", tagId);
						startActivity(listIntent);
						finish();
						// Like the message branch, returning here skips the splash timer and the
						// launch log below.
						return;
					} catch (Exception e) {
					}
				}
			}
		}

		if (UserKeeper.hasDB(this) == 0) {
			// On first run the merge happens off the main thread. setDB and initDb then run on the
			// main thread once it ends, even if the merge threw.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Tools.mergeDB(WelcomeActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					UserKeeper.setDB(WelcomeActivity.this);
					initDb();
				}
			}.execute();
		} else {
			initDb();
		}

		// The timer starts without waiting for the merge task, so MainActivity may start before
		// the merge has finished.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// 初始化分享图片路径
				Tools.initShareImagePath(WelcomeActivity.this);
				startActivity(new Intent(WelcomeActivity.this,
						MainActivity.class));
				finish();
			}
		}, 2000);

		Tools.httpHistory(this);// 每次启动记录
	}

	private void initDb() {
		int v = UserKeeper.getV(this);
		// A stored version of 0 makes the message table get rebuilt empty with these columns, once:
		// version 1 is stored after it.
		if (v == 0) {
			DBHelper dbHelper = new DBHelper(this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL("drop table message;");

			db.execSQL("CREATE TABLE message("
					+ "id"
					+ " integer NOT NULL PRIMARY KEY UNIQUE,"
					+ "type" + " integer default 0,"
					+ "areaId" + " integer default 0,"
					+ "tagId" + " integer default 0,"
					+ "recommendId" + " integer default 0,"
					+ "page" + " integer,"
					+ "content" + " varchar);");
			UserKeeper.keepV(this, 1);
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

}
