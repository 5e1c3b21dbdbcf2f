/*
 * Wraps PackageManager queries and intents for the app's own version, installed browsers and app
 * stores. The two list methods resolve a sample view intent and turn each match into a
 * LocalPackageInfo, tagged 0 for browsers and 1 for stores. The launch methods open a URI in a
 * chosen browser component or a store details page for an edition ID.
 */
package com.dalraria.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.dalraria.entity.LocalPackageInfo;

import java.util.ArrayList;
import java.util.List;

public class PackageUtil {

	/**
	 * Returns the version name from the app's own package info, or an empty string when it is
	 * null, empty or the lookup throws.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			versionName = info.versionName;
			if (versionName != null && versionName.length() > 0) {
				return versionName;
			}
		} catch (Exception e) {
            LogUtil.e(e.getMessage());
		}
		return "";
	}

	/**
	 * list the browsers sharing the priority and default flag of the first match
	 */
	public static List<LocalPackageInfo> getInstalledBrowserPkgs(Context context) {
		List<LocalPackageInfo> pkgList = new ArrayList<>();
		PackageManager pm = context.getPackageManager();
		Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
		intentBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
		Uri uri = Uri.parse("http://");
		intentBrowser.setData(uri);
		// MATCH_ALL lists every activity that can handle the http view intent, not only those in
		// the default category.
		List<ResolveInfo> browser = pm.queryIntentActivities(intentBrowser,
				PackageManager.MATCH_ALL);
		if (browser.isEmpty()) {
			return pkgList;
		}
		// Keeps only entries with the same priority and isDefault as the first result, so the
		// first is always included. An empty result returns an empty list.
		ResolveInfo first = browser.get(0);
		for (ResolveInfo info : browser) {
			if (first.priority == info.priority
					&& first.isDefault == info.isDefault) {
				String packageName = info.activityInfo.packageName;
				String className = info.activityInfo.name;
				String appName = info.activityInfo.loadLabel(pm).toString();
				Drawable mIcon = info.activityInfo.loadIcon(pm);
				LocalPackageInfo item = new LocalPackageInfo(0, mIcon, appName, packageName,className);
				pkgList.add(item);
			}
		}
		return pkgList;
	}

	public static ArrayList<LocalPackageInfo> getInstalledMarketPkgs(Context context) {
		ArrayList<LocalPackageInfo> pkgList = new ArrayList<>();
		if (context == null) {
			return pkgList;
		}

		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		Uri uri = Uri.parse("market://details?id=");
		intent.setData(uri);

		PackageManager pkgMgr = context.getPackageManager();
		// Any activity resolving a market details URI counts as a store. An entry that throws
		// while its label or icon loads is skipped, and so is one with an empty package name.
		List<ResolveInfo> sysMrktPkgs = pkgMgr.queryIntentActivities(intent, 0);
		if (sysMrktPkgs == null || sysMrktPkgs.size() == 0) {
			return pkgList;
		}

		for (int i = 0, len = sysMrktPkgs.size(); i < len; i++) {
			try {
				ResolveInfo info = sysMrktPkgs.get(i);
				ActivityInfo actInfo = info.activityInfo;
				String pkgName = actInfo.packageName;
				String className = actInfo.name;
				String appName = actInfo.loadLabel(pkgMgr).toString();
				Drawable appIcon = actInfo.loadIcon(pkgMgr);
				if (!TextUtils.isEmpty(pkgName)) {
					LocalPackageInfo marketElem = new LocalPackageInfo(1, appIcon, appName, pkgName,className);
					pkgList.add(marketElem);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return pkgList;
	}

	/**
	 * check if installed
	 */
	public boolean isAvailable(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageInfo != null;
	}

	/**
	 * Targets the given component directly and adds no FLAG_ACTIVITY_NEW_TASK, so the context must
	 * be able to start activities without it. Exceptions from startActivity reach the caller.
	 */
	public static void launchToBrowser(Context context, String packageName, String className,
			String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		intent.setClassName(packageName,className);
		context.startActivity(intent);
	}

	/**
	 * Does nothing for an empty edition ID. A non-empty packageName limits the intent to that
	 * store app. Failures such as no matching activity are printed and swallowed.
	 */
	public static void launchToMarket(Context context, String packageName, String editionID) {
		try {
			if(TextUtils.isEmpty(editionID))return;

			Uri uri = Uri.parse("market://details?id=" + editionID);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if( !TextUtils.isEmpty(packageName) ) {

				intent.setPackage(packageName);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
