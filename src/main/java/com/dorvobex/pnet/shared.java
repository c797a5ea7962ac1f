/*
 * Static helpers look up an installed package by name through PackageManager, returning its icon,
 * label, version, install and update times, or whether it is installed. Each helper turns a
 * missing package into a fallback value instead of an exception. Version and timestamp lookups
 * share get_package_info, which returns null for an unknown package. Other helpers format
 * timestamps for display and open a store listing, retrying with a second URI when the first finds
 * no handler.
 */
package com.dorvobex.pnet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class shared
{
	/**
	 * The formatter is built once when the class loads, and every ts_to_date call reuses it.
	 */
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoderHelper.decode("", 52));
	public static final String KEY_SDK_PEER = "";
	public static final String KEY_ACTIVITY = "";
	public static final String KEY_DATA = "";
	public static final String KEY_APP_ID = "";
	public static final String KEY_APP_INSTALL_ID = "";
	public static final String KEY_APP_DESC = "";
	public static final String KEY_APP_FEATURES = "";
	public static final String KEY_APP_INSTALL_VERSION = "";
	public static final String KEY_APPS_UPDATE_TS = "";
	public static final String KEY_APP_INSTALL_TS = "";
	public static final String KEY_APP_NAME = "";
	public static final String KEY_APP_UNINSTALL_TS = "";
	public static final String KEY_APP_UPDATE_TS = "";
	public static final String KEY_APP_VERSION = "";
	public static final String KEY_APP_SYNC_TS = "";
	public static final String KEY_REFERER = "";
	public static final String KEY_SDK_INSTALL_ID = "";
	public static final String KEY_SDK_UPDATE_TS = "";
	public static final String KEY_SDK_INSTALL_TS = "";
	public static final String KEY_SDK_OPTIN_TS = "";
	public static final String KEY_SDK_OPTOUT_TS = "";
	public static final String KEY_SDK_VERSION_NAME = "";
	public static final String KEY_SDK_VERSION_CODE = "";
	public static final String SDK_APKID = "";
	public static final String ACTION_CLIENT_APP_REQ = "";
	public static final String ACTION_SERVER_APP_RES = "";
	public static final String ACTION_SERVER_APP_REQ = "";
	public static final String N_A = "";

	public static Drawable get_app_icon(Context ctx, String apk_name)
	{
		try
		{
			// An unknown package name gives null instead of an exception.
			return (ctx.getPackageManager().getApplicationIcon(apk_name));
		}
		catch (PackageManager.NameNotFoundException ignore) {
			return (null);
		}
	}

	public static long get_app_install_ts(Context ctx, String apk_name)
	{
		try
		{
			// ts stays 0 when no package info is found, so 0 means the package is unknown.
			long ts = 0;
			PackageInfo pi = get_package_info(ctx, apk_name);
			if (pi != null)
			{
				ts = pi.firstInstallTime;
			}
			return (ts);
		}
		catch (SharedParseException ignore) {
			// A SharedParseException also yields 0, the same value as an unknown package.
			return (0);
		}
	}

	public static String get_app_label(Context ctx, String apk_name)
	{
		try
		{
			PackageManager pm = ctx.getPackageManager();
			// Any exception here, including an unknown package, skips to the fixed label returned
			// below.
			ApplicationInfo app_info = pm.getApplicationInfo(apk_name, PackageManager.GET_META_DATA);
			return (pm.getApplicationLabel(app_info).toString());
		}
		catch (Exception e)
		{
			// ignore
		}

		return (StringDecoderHelper.decode("", 108));
	}

	public static long get_app_update_ts(Context ctx, String apk_name)
	{
		PackageInfo pi = get_package_info(ctx, apk_name);
		// An unknown package gives 0, as in get_app_install_ts.
		return (pi == null) ? 0 : pi.lastUpdateTime;
	}

	public static String get_app_version(Context ctx, String apk_name)
	{
		PackageInfo pi = get_package_info(ctx, apk_name);
		return (pi == null) ? StringDecoderHelper.decode("", 32) : pi.versionName;
	}

	private static PackageInfo get_package_info(Context ctx, String apk_name)
	{
		try
		{
			PackageManager pm = ctx.getPackageManager();
			// Flags 0 request only basic info, which is enough for versionName and the install and
			// update times that callers read.
			return (pm.getPackageInfo(apk_name, 0));
		}
		catch (PackageManager.NameNotFoundException ignore) {
			return (null);
		}
	}

	public static void install_from_playstore(Activity activity, String id)
	{
		// The first attempt uses a URI made of a prefix plus id, with NEW_TASK set on the intent.
		final Intent intent = new Intent(StringDecoderHelper.decode("", 357), Uri.parse(StringDecoderHelper.decode("", 3) + id));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			activity.startActivity(intent);
		}
		catch (android.content.ActivityNotFoundException ignore) {
			// If no activity handles the first URI, the same intent is retried with a second
			// prefix plus id; this start sits outside the try, so its failure reaches the caller.
			intent.setData(Uri.parse(StringDecoderHelper.decode("", 39) + id));
			activity.startActivity(intent);
		}
	}

	public static boolean is_installed(Context ctx, String apk_name)
	{
		PackageManager pm = ctx.getPackageManager();
		try
		{
			// Only the success of the lookup matters, and the returned info is discarded.
			pm.getPackageInfo(apk_name, PackageManager.GET_ACTIVITIES);
			return (true);
		}
		catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return (false);
		}
	}

	public static String ts_to_ago(long ts)
	{
		String str = StringDecoderHelper.decode("", 5);
		// Zero or negative timestamps return the fixed string instead of a relative span.
		if (ts < 1)
		{
			return (str);
		}
		long now = System.currentTimeMillis();
		// A 60000 ms minimum resolution reports spans in minutes at the finest, so a timestamp 30
		// seconds old is not described in seconds.
		return (DateUtils.getRelativeTimeSpanString(ts, now, 60000).toString());
	}

	public static String ts_to_date(long ts)
	{
		String str = StringDecoderHelper.decode("", 118);
		// As in ts_to_ago, timestamps below 1 give a fixed string instead of a date.
		if (ts < 1)
		{
			return (str);
		}

		Date d = new Date(ts);
		return (dateFormat.format(d));
	}

	public static String ver_to_str(long ver)
	{
		// Versions below 1 give a fixed string, while any positive value is rendered as its
		// decimal digits.
		if (ver < 1)
		{
			return (StringDecoder.decode(2703, ""));
		}

		StringBuilder sb = new StringBuilder();
		sb.append("");
		sb.append(ver);

		// For example, ver 42 returns "42".
		return (sb.toString());
	}
}
