/*
 * Static Android helpers for hiding and forcing the keyboard, toasts, logging, probing the camera,
 * random strings and zodiac lookup. zodiacOf reads the parallel tables zodiacPairs and zodiacDays
 * by month index.
 */
package com.bellerio.fangsgou.Common.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

public class AppUtils {
  /**
   * Indexed by month minus one; each row holds the sign before and the sign from the boundary day
   * given in zodiacDays for that month.
   */
  static String[][] zodiacPairs = {
      {"摩羯座", "水瓶座"},
      {"水瓶座", "双鱼座"},
      {"双鱼座", "白羊座"},
      {"白羊座", "金牛座"},
      {"金牛座", "双子座"},
      {"双子座", "巨蟹座"},
      {"巨蟹座", "狮子座"},
      {"狮子座", "处女座"},
      {"处女座", "天秤座"},
      {"天秤座", "天蝎座"},
      {"天蝎座", "射手座"},
      {"射手座", "摩羯座"},
  };
  /**
   * First day of the second sign in each month, aligned row for row with zodiacPairs.
   */
  static int zodiacDays[] = {
      20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22
  };

  public AppUtils() {
  }

  public static void hideKeyboard(Activity activity) {
    // Without a focused view there is no window token to hide the keyboard from, so nothing
    // happens.
    if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
      ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  public static void focusInput(Activity activity, EditText input) {
    input.setFocusable(true);
    input.setFocusableInTouchMode(true);
    input.requestFocus();
    // Forces the soft keyboard to show for this window rather than relying on focus alone.
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  }

  public static void showToast(Context context, int message) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  public static void showToast(Context context, String message) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  public static void logUrl(String url) {
    Log.e("url", "log==" + url);
  }

  // Tries to open the camera to find out whether it is usable.
  public static boolean hasCamera() {
    boolean result = true;
    Camera camera = null;

    try {
      camera = Camera.open();
    } catch (Exception e) {
      result = false;
    }
    if (result) {
      if (camera != null) {
        // Releasing the camera lets it be opened again afterward, here or elsewhere.
        camera.release();
      }
    }
    return result;
  }

  public static String randomString() {
    String result = "";
    String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    int length = letters.length();
    for (int index = 0; index < 10; index++) {
      // Math.random is below 1, so the index falls in 0..25; ten draws give a ten-letter uppercase
      // string.
      result += letters.charAt((int) Math.floor(Math.random() * length));
    }
    return result;
  }

  // Expects a date as yyyy-MM-dd; an empty birthday (never set) has no zodiac.
  public static String zodiacOf(String birthday) {
    if (birthday.length() == 0) {
      return "";
    }
    String[] splitBirthday = birthday.split("-");
    // For "1990-01-25", month 1 gives index 0 and boundary 20, and day 25 >= 20 selects the second
    // entry of the first row. A missing date part or a non-numeric part throws.
    int zodiacSecondDay = zodiacDays[Integer.parseInt(splitBirthday[1]) - 1];
    String[] zodiacPair = zodiacPairs[Integer.parseInt(splitBirthday[1]) - 1];
    return (Integer.parseInt(splitBirthday[2]) >= zodiacSecondDay) ? zodiacPair[1] : zodiacPair[0];
  }
}
