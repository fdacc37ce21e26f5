/*
 * Wraps android.util.Log and, whatever App.LOG_ENABLED says, records each level message as a
 * timestamped line in a bounded in-memory queue of the latest 200 entries, keeping the last error
 * text separately. A hidden debug dialog, opened by rapid repeated calls to processDebugClicks,
 * shows app, device and preference info. From it the user reaches a log viewer that can share or
 * clear the queue, and a picker that switches the navi URL. All state is static and shared across
 * the process.
 */
package net.zalsarix.app.util;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import net.zalsarix.app.App;
import net.zalsarix.app.BuildConfig;

public class Log {

	/**
	 * Time of the previous debug click, and the count of consecutive clicks that each came within
	 * 3000 ms of the one before.
	 */
	private static long debugClickLast;
	private static int debugClicks;
	/**
	 * Set by e() and appended to the info text until the log dialog's Clear resets it.
	 */
	private static String lastError;
	
	private static final int QUEUE_MAX = 200;
	/**
	 * Appends happen only through synchronized addToQueue; the head is the oldest line.
	 */
	private static final Queue<String> queue = new LinkedList<>();
	
	public static void i(String tag, String text) {
		addToQueue(tag, text);
		// The queue copy is kept even when logcat output is disabled.
		if(App.LOG_ENABLED) android.util.Log.i(tag, "| Thread: " + Thread.currentThread().getName() + " | " + text);
	}
	
	public static void e(String tag, String text) {
		// The "ERROR" type inserts the " | ERROR | " marker that getLogStringBuilder highlights.
		addToQueue(tag, text, "ERROR");
		if(App.LOG_ENABLED) android.util.Log.e(tag, "| Thread: " + Thread.currentThread().getName() + " | " + text);
		lastError = tag + " | Thread: " + Thread.currentThread().getName() + "\n" + text;
	}
	
	public static void d(String tag, String text) {
		addToQueue(tag, text);
		if(App.LOG_ENABLED) android.util.Log.d(tag, "| Thread: " + Thread.currentThread().getName() + " | " + text);
	}
	
	public static void v(String tag, String text) {
		addToQueue(tag, text);
		if(App.LOG_ENABLED) android.util.Log.v(tag, "| Thread: " + Thread.currentThread().getName() + " | " + text);
	}
	
	public static void w(String tag, String text) {
		addToQueue(tag, text);
		if(App.LOG_ENABLED) android.util.Log.w(tag, "| Thread: " + Thread.currentThread().getName() + " | " + text);
	}
	
	public static void dumpBundle(String tag, Bundle bundle) {
		// Returns before queueing anything when logging is disabled, unlike the level methods,
		// which always record into the queue.
		if(!App.LOG_ENABLED)
			return;
		
		if(bundle == null) {
			addToQueue(tag, "dumpBundle(null)");
			android.util.Log.d(tag, "| dumpBundle(null)");
			return;
		}
		
		for(String key : bundle.keySet()) {
			Object val = bundle.get(key);
			// Null values print as "[null]" for both value and class.
			String valStr = val != null ? val.toString() : "[null]";
			String valClass = val != null ? val.getClass().getName() : "[null]";
			String text = String.format("dumpBundle | key: %s, val: %s (%s)", key, valStr, valClass);
			addToQueue(tag, text);
			if(App.LOG_ENABLED) android.util.Log.d(tag, "| " + text);
		}
	}
	
	private static void addToQueue(String tag, String text) {
		addToQueue(tag, text, null);
	}
	
	private static synchronized void addToQueue(String tag, String text, String type) {
		try {
			// Each line reads time | tag | optional type | thread | text. Going over QUEUE_MAX
			// drops one oldest entry per add, so the size stays at most 200; exceptions in
			// formatting or queueing are swallowed so the caller is not interrupted.
			queue.add(HTime.ms2YmdHisText() + " | " + tag + (type != null ? " | " + type : "") + " | Thread: " + Thread.currentThread().getName() + " | " + text);
			if(queue.size() > QUEUE_MAX)
				queue.poll();
		} catch(Exception ignored) {}
	}
	
	public static void processDebugClicks(Context ctx) {
		// A click within 3000 ms of the previous one increments the counter, otherwise it resets
		// to 0. The first click yields 0 and five quick follow-ups reach 5, so the sixth rapid
		// click opens the dialog and restarts the count.
		debugClicks = (debugClickLast > System.currentTimeMillis() - 3000) ? debugClicks+1 : 0;
		if(debugClicks > 4) {
			showDialogDebug(ctx);
			debugClicks = 0;
		}
		debugClickLast = System.currentTimeMillis();
	}
	
	public static void showDialogDebug(final Context ctx) {

		String body = getBaseInfoString(ctx);
		AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle("App info")
				.setMessage(body)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNegativeButton("Log", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDialogLog(ctx);
					}
				})
				.setNeutralButton("Navi URL", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDialogBaseUrl(ctx);
					}
				})
				.create();
		dialog.show();
		// The message TextView exists only after show(), so the smaller text size is applied
		// afterwards.
		TextView textView = dialog.findViewById(android.R.id.message);
		textView.setTextSize(11);
	}
	
	public static void showDialogLog(final Context ctx) {
		AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setTitle("Last "+QUEUE_MAX+" log messages")
				.setMessage(getLogStringBuilder())
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setNegativeButton("Send", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Shares the info text and the full log as plain text through a system
						// chooser.
						Intent email = new Intent(Intent.ACTION_SEND);
						email.setType("text/plain");
						email.putExtra(Intent.EXTRA_SUBJECT, "[" + ctx.getPackageName() + "] App debug info");
						email.putExtra(Intent.EXTRA_TEXT, getBaseInfoString(ctx) + "\n\n---------------\n\n" + getLogStringBuilder());
						ctx.startActivity(Intent.createChooser(email, null));
					}
				})
				.setNeutralButton("Clear", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Empties the in-memory log and drops the remembered error, so the info
						// text loses its LAST ERROR section.
						synchronized (Log.class) {
							queue.clear();
						}
						lastError = null;
					}
				})
				.create();
		dialog.show();
		TextView textView = dialog.findViewById(android.R.id.message);
		textView.setTextSize(10);
	}
	
	public static void showDialogBaseUrl(final Context ctx) {
		
		final List<String> urls = App.getAllNaviUrls();
		if(urls == null) return;
		String[] items = new String[urls.size()];
		urls.toArray(items);
		
		// indexOf returns -1 when the current URL is not in the list, leaving no item checked.
		int selected = urls.indexOf(App.getNaviUrl());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
				.setTitle("Navi URL")
				.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// Choosing an item applies the URL at once, shows it in a toast and closes
						// the dialog; OK only closes.
						if(which >= 0 && which <= urls.size()-1) {
							String newUrl = urls.get(which);
							App.setNaviUrl(newUrl);
							Toast.makeText(ctx, "Navi URL: " + newUrl, Toast.LENGTH_LONG).show();
							dialog.dismiss();
						}
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public static String getBaseInfoString(Context ctx) {

		PackageManager pm = ctx.getPackageManager();
		ApplicationInfo info;
		String body = "Package: " + ctx.getPackageName() + "\n";
		body += "ENV: " + App.ENV + "\n";
		body += "APP_VERSION: " + BuildConfig.VERSION_NAME + "\n";
		body += "APP_VERSION_INT: " + BuildConfig.VERSION_CODE + "\n";
		body += "-------------------------------------------\n";
		try {
			// A failure here only drops the installer, APK size and targetSdkVersion lines; the
			// rest of the text is still built.
			info = pm.getApplicationInfo(ctx.getPackageName(), 0);
			String installer = pm.getInstallerPackageName(info.packageName);
			// Compares the installer package with the Play Store's; a null installer reads as "NOT
			// Play Store".
			body += "Installer: " + installer + " (" + ("com.android.vending".equals(installer) ? "Play Store" : "NOT Play Store") + ")\n";
			body += "APK size: " + HFileSystem.readableFileSize(new File(info.publicSourceDir).length()) + "\n";
			body += "targetSdkVersion: " + info.targetSdkVersion + "\n";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		body += "Signature MD5: " + HDevice.getCertificate((Application)App.getAppContext(), "MD5") + "\n";
		body += "Signature SHA1: " + HDevice.getCertificate((Application)App.getAppContext(), "SHA1") + "\n";
		body += "-------------------------------------------\n";
		body += "Android: " + Build.VERSION.RELEASE + " (SDK_INT: " + Build.VERSION.SDK_INT + ")\n";
		body += "Manufacturer: " + Build.MANUFACTURER + "\n";
		body += "Model: " + Build.BRAND + ", " + Build.MODEL + "\n";
		body += "Product: " + Build.PRODUCT + " (" + Build.DEVICE + ")\n";
		body += "Screen: " + HDevice.getScreenSize(2) + " x ";
		body += HDevice.getScreenSize(3) + " x ";
		body += HDevice.getScreenDensity(App.getAppContext()) + "\n";
		
		body += "-------------------------------------------\n";
		body += "Preferences: \n" + HSettings.getAll(false) + "\n";
		// The last error section appears only after e() has run since the last Clear.
		if(lastError != null) {
			body += "-------------------------------------------\n";
			body += "LAST ERROR: \n";
			body += lastError;
		}
		
		return body;
	}
	
	public static synchronized SpannableStringBuilder getLogStringBuilder() {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append("Log is empty.");
		// The placeholder text is replaced whenever the queue holds lines.
		if(queue.size() > 0) {
			sb.clear();
			for (String line : queue) {
				// Lines carrying the error marker get white text on a dark red background across
				// the whole line.
				if(line.contains(" | ERROR | ")) {
					SpannableString ss = new SpannableString(line);
					ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, line.length(), 0);
					ss.setSpan(new BackgroundColorSpan(Color.rgb(160, 44, 44)), 0, line.length(), 0);
					sb.append(ss);
				}
				else
					sb.append(line);
				sb.append("\n");
			}
		}
		return sb;
	}
}
