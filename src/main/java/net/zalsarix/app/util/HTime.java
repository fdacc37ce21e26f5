/*
 * Converts between epoch milliseconds or seconds, packed decimal date numbers (yyyymmdd, hhmm and
 * longer variants) and display strings, all in the device's default time zone via
 * Calendar.getInstance(). Most s2* methods widen seconds to long before multiplying by 1000 and
 * delegate to the matching ms2* method. String overloads parse first, log a failure and fall back
 * to 0. Twelve- or 24-hour output hinges on getAmPm, whose empty result is read as 24-hour mode,
 * and several formatters need App.getAppContext() for device settings. Day-relative labels compare
 * yyyymmdd integers rather than elapsed time.
 */
package net.zalsarix.app.util;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.zalsarix.app.App;

public class HTime {

	private static final String TAG = "HTime";
	
	/**
	 * Truncates to whole seconds; the int cast holds Unix seconds only while they stay below
	 * Integer.MAX_VALUE.
	 */
	public static int currentSeconds() {
		return (int) (System.currentTimeMillis() / 1000);
	}
	
	/**
	 * Returns a textual date with time.
	 * Examples: Today 4:30 PM, In 3 days 5:30 PM, Tue, 29 Jun 7:01 AM
	 * 
	 * @return String
	 */
	public static String ms2when(long time_ms, Locale locale, String textToday, String textYesterday, String textTomorrow, String textInDays, String textInDaysPlural)  {
		// Zero or negative input means no time and yields "-". The checks below compare yyyymmdd
		// numbers, so shifting time_ms by 86400000 ms and comparing the result with today's number
		// tests whether it falls on an adjacent calendar day.
		if(time_ms > 0) {
			long time_now_ms = System.currentTimeMillis();
			int time_now_ymd = ms2Ymd(time_now_ms);
			Calendar date = Calendar.getInstance(); // get a local Calendar instance
			date.setTimeInMillis(time_ms); // updates cal with the given time
			int hour = date.get(Calendar.HOUR_OF_DAY); 		// 0..23
			int minute = date.get(Calendar.MINUTE); 		// 0..59
			String text = "";
			// today?
			if(time_now_ymd == ms2Ymd(time_ms))
				text += textToday;
			// one day before today?
			else if(time_now_ymd == ms2Ymd(time_ms + 86400000))
				text += textYesterday;
			// one day after today?
			else if(time_now_ymd == ms2Ymd(time_ms - 86400000))
				text += textTomorrow;
			// in x days ..
			else {
				long diff_ms = time_ms - time_now_ms;
				// Integer division truncates toward zero, so a time 2.5 days ahead gives 216000000
				// / 86400000 = 2, plus 1 = 3, and "{x}" becomes "3"; a time three days back gives
				// -3 + 1 = -2 and falls to the date branch.
				long days = (diff_ms / 86400000) + 1;
				if(days > 0)
					text += textInDays.replace("{x}", ""+days);
				// older date
				else {
					// Times not matched by any relative label return early as weekday, day and
					// month in the given locale plus the time, with no label prefix.
					String day = ms2textDm(time_ms, locale);
					return day + " " + ms2textHmAmPm(time_ms);
				}
			}
			// combine date + time
			text += " " + ms2textHmAmPm(time_ms);
			return text;
		}
		else
			return "-";
	}
	
	/**
	 * Convert hhmm (22:15 = 2215 int value) to ms
	 */
	public static long hhmm2ms(int hhmm) {
		// Splits the packed value by decimal digits: 2215 gives hour 22 and minute 15, so (79200 +
		// 900) * 1000 = 80100000. The product is computed in int and only widened on return.
		int hour = hhmm / 100;
		int min = hhmm - (hour * 100);
		return (hour*60*60 + min*60) * 1000;
	}
	
	/**
	 * Convert hhmm (22:15 = 2215 int value) to text
	 */
	public static String hhmm2Text(int hhmm) {
		String text = "";
		int hour = hhmm / 100;
		int min = hhmm - (hour * 100);
		// Pads each part to two digits, so 905 becomes "09:05".
		text += hour > 9 ? hour :"0"+hour;
		text += ":";
		text += min > 9 ? min :"0"+min;
		return text;
	}
	
	/**
	 * Return yyyymmdd in form of int number
	 * 
	 * @return int
	 */
	public static int ms2Ymd(long time) {
		Calendar calendar = Calendar.getInstance(); // get a local Calendar instance
		calendar.setTimeInMillis(time); // updates cal with the given time
		int month = calendar.get(Calendar.MONTH)+1;
		int day = calendar.get(Calendar.DATE);
		// Zero-padding month and day keeps digit positions fixed, so a four-digit year yields
		// eight digits that parse into an int which compares chronologically; Calendar.MONTH is
		// 0-based, hence the +1 above.
		return Integer.parseInt((""+calendar.get(Calendar.YEAR)) + (month > 9 ? month :"0"+month) + (day > 9 ? day :"0"+day));
	}
	
	/**
	 * Return yyyymmdd in form of int number
	 * 
	 * @return int
	 */
	public static int ms2Ymd() {
		return ms2Ymd(System.currentTimeMillis());
	}
	
	/**
	 * Return yyyymmddHiS in form of long number
	 * 
	 * @return long
	 */
	public static long ms2YmdHis(long time) {
		Calendar calendar = Calendar.getInstance(); // get a local Calendar instance
		calendar.setTimeInMillis(time); // updates cal with the given time
		int month = calendar.get(Calendar.MONTH) +1;
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY); 		// 0..23
		int minute = calendar.get(Calendar.MINUTE); 		// 0..59
		int second = calendar.get(Calendar.SECOND); 		// 0..59
		
		// Fourteen digits exceed the int range, so the packed value is parsed as a long; every
		// field after the year is padded to two digits.
		return Long.parseLong((""+calendar.get(Calendar.YEAR)) + (month > 9 ? month :"0"+month) + (day > 9 ? day :"0"+day)
				+ (hour > 9 ? hour :"0"+hour) + (minute > 9 ? minute :"0"+minute) + (second > 9 ? second :"0"+second));
	}
	
	/**
	 * Return yyyymmddHis in form of long number
	 * 
	 * @return long
	 */
	public static long ms2YmdHis() {
		return ms2YmdHis(System.currentTimeMillis());
	}
	
	/**
	 * Return yyyymmddHi in form of long number
	 * 
	 * @return long
	 */
	public static long ms2YmdHi(long time) {
		Calendar calendar = Calendar.getInstance(); // get a local Calendar instance
		calendar.setTimeInMillis(time); // updates cal with the given time
		int month = calendar.get(Calendar.MONTH) +1;
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY); 		// 0..23
		int minute = calendar.get(Calendar.MINUTE); 		// 0..59
		
		// Same layout as ms2YmdHis without seconds, giving twelve digits.
		return Long.parseLong((""+calendar.get(Calendar.YEAR)) + (month > 9 ? month :"0"+month) + (day > 9 ? day :"0"+day)
				+ (hour > 9 ? hour :"0"+hour) + (minute > 9 ? minute :"0"+minute));
	}
	
	/**
	 * Return yyyymmddHi in form of long number
	 * 
	 * @return long
	 */
	public static long ms2YmdHi() {
		return ms2YmdHi(System.currentTimeMillis());
	}
	
	/**
	 * Convert ms to text (yyyy.mm.dd hh:mm:ss)
	 */
	public static String ms2YmdHisText(long time) {
		Calendar calendar = Calendar.getInstance(); // get a local Calendar instance
		calendar.setTimeInMillis(time); // updates cal with the given time
		
		String amPm = getAmPm(time); 						// AM, PM or empty (24-Hr)
		int month = calendar.get(Calendar.MONTH) +1;
		int day = calendar.get(Calendar.DATE);
		// In 12-hour mode Calendar.HOUR yields 0..11 and 0 is shown as 12, so 00:30 becomes
		// "12:30:00 AM"; unlike ms2textHmAmPm the hour stays zero-padded here.
		int hour = calendar.get(!"".equals(amPm) ? Calendar.HOUR : Calendar.HOUR_OF_DAY); 		// hour of day (12h or 24h)
		if(!"".equals(amPm) && hour == 0)
			hour = 12;
		int minute = calendar.get(Calendar.MINUTE); 		// 0..59
		int second = calendar.get(Calendar.SECOND); 		// 0..59
		
		return calendar.get(Calendar.YEAR) + "." + (month > 9 ? month :"0"+month) + "." + (day > 9 ? day :"0"+day) + " "
				+ (hour > 9 ? hour :"0"+hour) + ":" + (minute > 9 ? minute :"0"+minute) + ":" + (second > 9 ? second :"0"+second)
				+ (!"".equals(amPm) ? " "+amPm : "");
	}
	
	/**
	 * Convert seconds to text (yyyy.mm.dd hh:mm:ss)
	 */
	public static String s2YmdHisText(int s) {
		// Widening to long before multiplying avoids int overflow for any seconds value.
		return ms2YmdHisText((long)s * 1000);
	}
	
	/**
	 * Convert seconds to text (yyyy.mm.dd hh:mm:ss)
	 */
	public static String s2YmdHisText(String s) {
		long ms = 0;
		try {
			// Integer.parseInt rejects non-numeric text and values outside the int range; on any
			// failure ms stays 0 and the epoch start is formatted instead. The error goes straight
			// to android.util.Log, not to this package's Log queue.
			ms = ((long)Integer.parseInt(s) * 1000);
		} catch(Exception e) {
			android.util.Log.e(TAG, "s2YmdHisText, parseLong Exception: " + e.getMessage());
		}
		return ms2YmdHisText(ms);
	}
	
	/**
	 * Convert ms to text (yyyy.mm.dd hh:mm:ss)
	 */
	public static String ms2YmdHisText(String mS) {
		long ms = 0;
		try {
			// Unparseable input leaves ms at 0, so the epoch start is formatted.
			ms = Long.parseLong(mS);
		} catch(Exception e) {
			android.util.Log.e(TAG, "ms2YmdHisText, parseLong Exception: " + e.getMessage());
		}
		return ms2YmdHisText(ms);
	}
	
	/**
	 * Convert ms to text (yyyy.mm.dd hh:mm:ss)
	 */
	public static String ms2YmdHisText() {
		return ms2YmdHisText(System.currentTimeMillis());
	}
	
	/**
	 * Convert ms to text (based on the current system settings)
	 * 
	 * @return String
	 */
	public static String ms2text(long ms) {
		Calendar calendar = Calendar.getInstance(); // get a local Calendar instance
		calendar.setTimeInMillis(ms); // updates cal with the given time
		// The long date format follows the device's locale and date settings and needs the
		// application context to be set.
		java.text.DateFormat df = android.text.format.DateFormat.getLongDateFormat(App.getAppContext());
		return df.format(new Date(calendar.getTimeInMillis()));
	}
	
	/**
	 * Convert ms to text (with the given locale)
	 * 
	 * @return String, e.g. Sat, 11 Aug
	 */
	public static String ms2textDm(long ms, Locale locale) {
		Calendar calendar = Calendar.getInstance(); // get a local Calendar instance
		calendar.setTimeInMillis(ms); // updates cal with the given time
		// "EEE, d MMM" carries no year or time; day and month names come from the passed locale.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM", locale);
		return sdf.format(new Date(calendar.getTimeInMillis()));
	}
	
	/**
	 * Convert ms to text (based on the current system settings)
	 * 
	 * @return String
	 */
	public static String ms2textHm(long ms) {
		Calendar calendar = Calendar.getInstance(); // get a local Calendar instance
		calendar.setTimeInMillis(ms); // updates cal with the given time
		// Unlike ms2textHmAmPm this reads the 24-hour setting directly and adds no AM/PM suffix;
		// in 12-hour mode the hour is not padded, so 07:05 gives "7:05" there and "07:05" in
		// 24-hour mode.
		boolean is24hr = android.text.format.DateFormat.is24HourFormat(App.getAppContext());
		int hour = calendar.get(!is24hr ? Calendar.HOUR : Calendar.HOUR_OF_DAY); 		// hour of day (12h or 24h)
		if(!is24hr && hour == 0)
			hour = 12;
		int minute = calendar.get(Calendar.MINUTE); 			// 0..59
		return (hour > 9 || !is24hr ? hour :"0"+hour) + ":" + (minute > 9 ? minute :"0"+minute);
	}
	
	/**
	 * Convert ms to text (HH:mm AM/PM)
	 * 
	 * @return String, 19:45
	 */
	public static String ms2textHmAmPm(long ms) {
		Calendar calendar = Calendar.getInstance(); // get a local Calendar instance
		calendar.setTimeInMillis(ms); // updates cal with the given time
		
		String amPm = getAmPm(ms); 						// AM, PM or empty (24-Hr)
		// With a suffix the hour is unpadded and 0 becomes 12, so 19:45 gives "7:45 PM"; without
		// one the output is 24-hour and padded, giving "19:45".
		int hour = calendar.get(!"".equals(amPm) ? Calendar.HOUR : Calendar.HOUR_OF_DAY); 		// hour of day (12h or 24h)
		if(!"".equals(amPm) && hour == 0)
			hour = 12;
		int minute = calendar.get(Calendar.MINUTE); 			// 0..59
		return (hour > 9 || !"".equals(amPm) ? hour :"0"+hour) + ":" + (minute > 9 ? minute :"0"+minute) + (!"".equals(amPm) ? " "+amPm : "");
	}
	
	/**
	 * Convert yyyymmdd to ms
	 * 
	 * @return long
	 */
	public static long ymd2ms(int ymd) {
		Calendar calendar = Calendar.getInstance();
		// Peels digits off the packed value: year = ymd / 10000, then the next two digits for
		// month and the last two for day. Calendar months are 0-based, hence month-1 when setting
		// the fields, with hour, minute and second set to 0.
		int year = ymd / 10000;
		int newYmd = ymd - (year * 10000);
		int month = newYmd / 100;
		newYmd = newYmd - (month * 100);
		int day = newYmd;
		calendar.set(year, month-1, day, 0, 0, 0);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Convert yyyymmdd to text (based on the current system settings)
	 * 
	 * @return String
	 */
	public static String ymd2text(int ymd) {
		// Values of zero or below yield "-"; otherwise the digits are split as in ymd2ms and
		// formatted in the device's long date format.
		if(ymd > 0) {
			int year = ymd / 10000;
			int newYmd = ymd - (year * 10000);
			int month = newYmd / 100;
			newYmd = newYmd - (month * 100);
			int day = newYmd;
			
			Calendar c = Calendar.getInstance();
			c.set(year, month-1, day);
			java.text.DateFormat df = android.text.format.DateFormat.getLongDateFormat(App.getAppContext());
			return df.format(new Date(c.getTimeInMillis()));
		}
		else
			return "-";
	}
	
	/**
	 * Convert seconds to yyyymmddHis
	 * 
	 * @return long
	 */
	public static long s2YmdHis(int s) {
		return ms2YmdHis((long)s * 1000);
	}
	
	/**
	 * Convert seconds to yyyymmdd
	 * 
	 * @return int
	 */
	public static int s2Ymd(int s) {
		return ms2Ymd((long)s * 1000);
	}
	
	/**
	 * Convert seconds to text (based on the current system settings)
	 * 
	 * @return String
	 */
	public static String s2text(int s) {
		return ms2text((long)s * 1000);
	}
	
	/**
	 * Convert seconds to text (based on the current system settings)
	 * like: "yesterday" or a date in long format
	 * 
	 * @return String
	 */
	public static String s2text(int s, String textToday, String textYesterday) {
		// Compares yyyymmdd numbers: a match with today returns textToday, and a match after
		// adding one day to the timestamp means it was yesterday; anything else falls back to the
		// long date format.
		int today = ms2Ymd();
		
		long ms = (long)s * 1000;
		if(today == ms2Ymd(ms))
			return textToday;
		else if(today == ms2Ymd(ms + 86400000))
			return textYesterday;
		else
			return s2text(s);
	}
	
	/**
	 * Convert seconds to text (HH:mm)
	 * 
	 * @return String, 19:45
	 */
	public static String s2textHm(int s) {
		return ms2textHm((long)s * 1000);
	}
	
	/**
	 * Convert seconds to text (HH:mm AM/PM)
	 * 
	 * @return String, 7:45 AM
	 */
	public static String s2textHmAmPm(int s) {
		return ms2textHmAmPm((long)s * 1000);
	}
	
	/**
	 * Convert seconds to text (HH:mm AM/PM)
	 * 
	 * @return String, 7:45 AM
	 */
	public static String s2textHmAmPm(String s) {
		int sInt = 0;
		try {
			// Unparseable text leaves sInt at 0, which formats as the epoch start.
			sInt = Integer.parseInt(s);
		} catch(Exception e) {
			android.util.Log.e(TAG, "s2textHmAmPm, parseLong Exception: " + e.getMessage());
		}
		
		return s2textHmAmPm(sInt);
	}
	
	/**
	 * Get AM or PM for the actual ms/timestamp
	 * 
	 * @return String "AM", "PM" or ""
	 */
	public static String getAmPm(long ms) {
		// Without an application context the empty result makes callers format in 24-hour style.
		if(App.getAppContext() == null)
			return "";
		
		String amPm = "";
		try {
			// A suffix is produced only in 12-hour mode: hours 12..23 give "PM" and 0..11 give
			// "AM". Exceptions are printed and leave the empty result.
			if(!android.text.format.DateFormat.is24HourFormat(App.getAppContext())) {
				Calendar calendar = Calendar.getInstance(); // get a local Calendar instance
				calendar.setTimeInMillis(ms); // updates cal with the given time
				int hour = calendar.get(Calendar.HOUR_OF_DAY); 
				amPm = hour >= 12 ? "PM" : "AM";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return amPm;
	}
	
	/**
	 * Convert ms to GMT ("Fri, 25-May-2018 12:20:11 GMT")
	 */
	public static String ms2gmt(long ms) {
		Date date = new Date();
		date.setTime(ms);
		// Locale.ENGLISH keeps day and month names English regardless of device language, and the
		// GMT zone makes the output independent of the local zone.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(date);
	}
	
	/**
	 * Convert ms to medium date + time format, e.g. 25. Mai 2018 - 12:20
	 * 
	 * @return date format with medium length
	 */
	public static String ms2mediumDateTime(long milliSeconds, Locale locale) {
		Date date = new Date(milliSeconds);
		// The date part uses the given locale while the short time part uses the default locale's
		// time format; ucFirstLetters then capitalizes each word of the combined string.
		return ucFirstLetters(new SimpleDateFormat("d. MMM yyyy", locale).format(date) + " - "
				+ java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(date));
	}
	
	/**
	 * Convert ms to date string - e.g. 3. Januar 2018
	 * 
	 * @return date string
	 */
	public static String ms2DateText(long milliSeconds, Locale locale) {
		// "MMMM" gives the full month name, which ucFirstLetters capitalizes for locales that
		// write month names in lowercase.
		return ucFirstLetters(new SimpleDateFormat("d. MMMM yyyy", locale).format(new Date(milliSeconds)));
	}
	
	/**
	 * Get day of week for given ms
	 * 
	 * @return String (e.g. Monday)
	 */
	public static String ms2Day(long milliSeconds, Locale locale) {
		return ucFirstLetters(new SimpleDateFormat("EEEE", locale).format(new Date(milliSeconds)));
	}
	
	/**
	 * Uppercase first letters of all words in a String (words separated by whitespace)
	 * 
	 * @return String
	 */
	public static String ucFirstLetters(String text) {
		if(text == null) return null;
		// Null is passed through. A letter is capitalized only at the start or right after
		// whitespace; any other non-letter, such as a digit, dot or hyphen, stops capitalization,
		// so "3. januar" becomes "3. Januar" but "a-b" becomes "A-b".
		char[] arr = text.toCharArray();
		boolean capitalizeNext = true;
		for (int i = 0; i < arr.length; i++) {
			if (Character.isLetter(arr[i])) {
				if (capitalizeNext) {
					arr[i] = Character.toUpperCase(arr[i]);
				}
				capitalizeNext = false;
			} else {
				capitalizeNext = Character.isWhitespace(arr[i]);
			}
		}
		return new String(arr);
	}
	
	/**
	 * Create an integer yyyymmdd (example: 20190704)
	 * 
	 * @return int number
	 */
	public static int ymd2ymd(int year, int month, int dayOfMonth) {
		// Packs the parts by decimal place without validation; month 7 and day 4 add 700 + 4,
		// which matches the layout ms2Ymd produces when month is given 1-based.
		return year*10000 + month*100 + dayOfMonth;
	}
}
