/*
 * Formats and parses times in the "yyyy-MM-dd HH:mm:ss" pattern with the US locale. It turns list
 * times into relative labels and returns any input it cannot parse unchanged.
 */
package com.velvifen.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化工具；无法解析的输入原样返回。
 */
public class TimeUtils {

	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

	public static String date2string(Date date, String format) {
		return new SimpleDateFormat(format, Locale.US).format(date);
	}

	/**
	 * 列表时间：刚刚 / N分钟前 / N小时前，超过一天显示日期
	 */
	public static String getListTime(String time) {
		try {
			long diff = System.currentTimeMillis()
					- new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.US).parse(time).getTime();
			// A negative difference, meaning a time in the future, also falls under a minute and
			// shows 刚刚.
			if (diff < MINUTE)
				return "刚刚";
			if (diff < HOUR)
				return diff / MINUTE + "分钟前";
			if (diff < DAY)
				return diff / HOUR + "小时前";
			return getYMD(time);
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * 日期部分 yyyy-MM-dd
	 */
	public static String getYMD(String time) {
		try {
			return date2string(new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.US).parse(time),
					"yyyy-MM-dd");
		} catch (Exception e) {
			return time;
		}
	}
}
