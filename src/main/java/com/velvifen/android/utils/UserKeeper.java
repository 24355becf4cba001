/*
 * Static helpers that keep app settings and user data in SharedPreferences, spread over the files
 * user (account id, name, logo, info, db flag, v), theme, sort, time and search_word. Each setter
 * opens its file, writes through an editor and calls commit, so the write has finished when it
 * returns; getters read the same keys with fixed defaults, and several return that default when
 * the Context is null. clear empties only the user file and then passes an empty alias to
 * JPushInterface.setAlias. Search history is one space-separated string, newest word first, that
 * drops its last word once it passes ten words.
 */
package com.velvifen.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.velvifen.android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserKeeper {

	/**
	 * Names of the preference files; THEME and SORT also serve as the key inside their own file.
	 */
	private static final String USER = "user";
	private static final String SORT = "sort";
	private static final String TIME = "time";
	private static final String THEME = "theme";
	private static final String SEARCH_WORD = "search_word";

	/**
	 * 保存用户账号信息
	 * 
	 * @param context
	 */
	public static void keepUser(Context context, int userId, String name, String logo) {
		// Id, logo and name go out in one commit, so a later read sees all three together.
		SharedPreferences pref = context.getSharedPreferences(USER, Context.MODE_APPEND);

		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("userId", userId);

		editor.putString("logo", logo);

		editor.putString("name", name);

		editor.commit();
	}

	public static void keepInfo(Context context, String info) {
		SharedPreferences pref = context.getSharedPreferences(USER, Context.MODE_APPEND);

		SharedPreferences.Editor editor = pref.edit();
		editor.putString("info", info);
		editor.commit();
	}

	public static String getInfo(Context context) {
		// A null context yields an empty string instead of failing; getUserId and getLogo below do
		// the same with 0 and "".
		return context == null ? "" : context.getSharedPreferences(USER, Context.MODE_APPEND).getString("info", "");
	}

	public static int getUserId(Context context) {
		return context == null ? 0 : context.getSharedPreferences(USER, Context.MODE_APPEND).getInt("userId", 0);
	}

	public static String getLogo(Context context) {
		return context == null ? "" : context.getSharedPreferences(USER, Context.MODE_APPEND).getString("logo", "");
	}

	public static String getUserName(Context context) {
		return context.getSharedPreferences(USER, Context.MODE_APPEND).getString("name", "");
	}

	public static void clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences(USER, Context.MODE_APPEND);

		SharedPreferences.Editor editor = pref.edit();
		// Removes every key of the user file, including info, db and v, not just the account
		// fields.
		editor.clear();
		editor.commit();
		// The callback ignores the result, so nothing here reacts if the alias call fails.
		JPushInterface.setAlias(context, "", new TagAliasCallback() {
			@Override
			public void gotResult(int arg0, String arg1, Set<String> arg2) {
			}
		});
	}

	/**
	 * Stored 0 or any unknown value maps to AppTheme_Light and 1 to AppTheme_Dark; a null context
	 * gives AppTheme_Dark here, while getThemeValue returns 0 in that case.
	 */
	public static int getTheme(Context context) {
		if (context == null) {
			return R.style.AppTheme_Dark;
		}
		int v = context.getSharedPreferences(THEME, Context.MODE_APPEND).getInt(THEME, 0);
		switch (v) {
			case 0:
				return R.style.AppTheme_Light;
			case 1:
				return R.style.AppTheme_Dark;
		}
		return R.style.AppTheme_Light;
	}

	public static int getThemeValue(Context context) {
		if(context!=null){
			return context.getSharedPreferences(THEME, Context.MODE_APPEND).getInt(THEME, 0);
		}else{
			return 0;
		}
	}

	/**
	 * Values other than 0 and 1 are stored as given, and getTheme then treats them as light.
	 */
	public static void setTheme(Context context, int  value) {
		SharedPreferences pref = context.getSharedPreferences(THEME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(THEME, value);
		editor.commit();
	}

	public static int hasDB(Context context) {
		// Reads 1 once setDB has run and 0 before that or after clear, since the flag lives in the
		// user file.
		return context == null ? 0 : context.getSharedPreferences(USER, Context.MODE_APPEND).getInt("db", 0);
	}
	public static void setDB(Context context) {
		SharedPreferences pref = context.getSharedPreferences(USER, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("db",1);
		editor.commit();
	}

	public static void keepKeyWord(Context context, String keyWord) {
		SharedPreferences pref = context.getSharedPreferences(SEARCH_WORD, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		String src = pref.getString("keyword", "");
		// A match found by indexOf may be part of a longer word; padding with spaces makes replace
		// remove only a whole word, e.g. src "cat dog" with keyWord "dog" becomes " cat ".
		if (src.indexOf(keyWord) >= 0) {
			src = (" " + src + " ").replace(" " + keyWord + " ", " ");
		}
		String[] arr = src.split(" ");
		// The new word goes first, followed by the remaining non-empty words, so " cat " with
		// "dog" gives "dog cat" and the string stays newest first.
		String history = keyWord;
		for (String s : arr) {
			if (!TextUtils.isEmpty(s.trim())) {
				history += " " + s;
			}
		}
		String[] words = history.split(" ");
		int max = 10;
		// Each call adds one word, so e.g. ten stored words plus a new one give eleven and the
		// last, oldest word is cut off at the final space.
		if ((words == null ? 0 : words.length) > max) {
			// drop the oldest keyword
			int index = history.lastIndexOf(" ");
			if (index > 0) {
				history = history.substring(0, index);
			}
		}
		editor.putString("keyword", history);
		editor.commit();
	}

	/**
	 * One map per stored word, keyed by "name", in newest-first order; an empty or blank string
	 * gives an empty list.
	 */
	public static List<Map<String, Object>> readKeyWord(Context context) {
	SharedPreferences pref = context.getSharedPreferences(SEARCH_WORD, Context.MODE_APPEND);
		String src = pref.getString("keyword", "");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if ("".equals(src.trim())) {
			return list;
		} else {

			String[] arr = src.split(" ");
			for (String k : arr) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", k);
				list.add(map);
			}
			return list;
		}
	}

	public static void keepTime(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(TIME, Context.MODE_APPEND);

		SharedPreferences.Editor editor = pref.edit();

		// Stores the current time as text in TimeUtils.DEFAULT_DATE_FORMAT under the caller's key,
		// for getTimeTip to read back.
		String t = TimeUtils.date2string(new Date(), TimeUtils.DEFAULT_DATE_FORMAT);

		editor.putString(key, t);

		editor.commit();
	}

	public static String getTimeTip(Context context, String key) {
		if (context == null) {
			return "";
		}
		// A key never saved through keepTime yields a fixed placeholder text; a saved one is
		// formatted by TimeUtils.getListTime.
		String t = context.getSharedPreferences(TIME, Context.MODE_APPEND).getString(key, "");
		if(TextUtils.isEmpty(t)){
			return "从未";
		}
		return TimeUtils.getListTime(t);
	}

	public static int getSort(Context context) {
		if (context == null) {
			return 0;
		}
		// Defaults to 0 when no sort has been kept.
		return context.getSharedPreferences(SORT, Context.MODE_APPEND).getInt(SORT, 0);
	}

	public static void keepSort(Context context, int sort) {
		SharedPreferences pref = context.getSharedPreferences(SORT, Context.MODE_APPEND);

		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(SORT, sort);
		editor.commit();
	}

	public static void keepV(Context context, int value) {
		SharedPreferences pref = context.getSharedPreferences(USER, Context.MODE_APPEND);

		SharedPreferences.Editor editor = pref.edit();
		// Kept in the user file, so clear removes it and getV then returns 0.
		editor.putInt("v", value);
		editor.commit();
	}

	public static int getV(Context context) {
		return context.getSharedPreferences(USER, Context.MODE_APPEND).getInt("v", 0);
	}

}
