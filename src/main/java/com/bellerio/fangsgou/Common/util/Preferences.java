/*
 * Wraps one private SharedPreferences file in a process-wide singleton, with a typed getter and
 * setter per key. Every setter writes through one shared Editor and commits at once. Getters
 * return a fixed default (empty string, 0, false or a search prompt) for keys never written.
 */
package com.bellerio.fangsgou.Common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
  /**
   * Created lazily by getInstance and kept for the life of the process.
   */
  private static Preferences prefs;
  private SharedPreferences preferences;
  /**
   * Obtained once and reused by every setter; each setter commits right after its put.
   */
  private SharedPreferences.Editor editor;

  private Preferences(Context context) {
    // MODE_PRIVATE limits the file to this app.
    preferences = context.getSharedPreferences("SharedPreferences_fangsgou", Context.MODE_PRIVATE);
    editor = preferences.edit();
  }

  public static Preferences getInstance(Context context) {
    // Only the first call's context is used to open the file; the SharedPreferences is kept, not
    // the context, so later contexts are ignored.
    if (prefs == null) {
      prefs = new Preferences(context);
    }
    return prefs;
  }

  public int getQuanCategory() {
    // Defaults to 0 until setQuanCategory stores a value.
    return preferences.getInt("quan_category", 0);
  }

  public void setAgreementUrl(String url) {
    editor.putString("agreement_url", url);
    // commit writes synchronously on the calling thread; its boolean result is discarded, as in
    // every setter here.
    editor.commit();
  }

  public String getAgreementUrl() {
    return preferences.getString("agreement_url", "");
  }

  public void setAboutUrl(String url) {
    editor.putString("about_url", url);
    editor.commit();
  }

  public String getAboutUrl() {
    return preferences.getString("about_url", "");
  }

  public void setFeedbackUrl(String url) {
    editor.putString("feedback_url", url);
    editor.commit();
  }

  public String getFeedbackUrl() {
    return preferences.getString("feedback_url", "");
  }

  public void setShareUrl(String url) {
    editor.putString("share_url", url);
    editor.commit();
  }

  public String getShareUrl() {
    return preferences.getString("share_url", "");
  }

  public String getLaunchImage() {
    return preferences.getString("launch_image", "");
  }

  public void setLaunchImage(String image) {
    editor.putString("launch_image", image);
    editor.commit();
  }

  public void setSearch(String search) {
    editor.putString("search", search);
    editor.commit();
  }

  public String getSearch() {
    // Returns this prompt text until setSearch stores a value.
    return preferences.getString("search", "复制商品标题 找最省");
  }

  public void setLaunchUrl(String url) {
    editor.putString("launch_url", url);
    editor.commit();
  }

  public String getLaunchUrl() {
    return preferences.getString("launch_url", "");
  }

  public void setAuth(String auth) {
    // Stores the token that HomeFragment sends as its Authorization header when the member info
    // has none; each successful system response overwrites it.
    editor.putString("auth", auth);
    editor.commit();
  }

  public String getAuth() {
    // Empty when never set, which HomeFragment treats as having no stored token.
    return preferences.getString("auth", "");
  }

  public void setQuanCategory(int category) {
    editor.putInt("quan_category", category);
    editor.commit();
  }

  public void setQuanGoods(String goods) {
    editor.putString("quan_goods", goods);
    editor.commit();
  }

  public String getQuanGoods() {
    // Stored as one opaque string; any parsing into goods is left to the caller.
    return preferences.getString("quan_goods", "");
  }

  public void setAdTask(String task) {
    editor.putString("ad_task", task);
    editor.commit();
  }

  public String getAdTask() {
    return preferences.getString("ad_task", "");
  }

  public void setNineCategory(int category) {
    editor.putInt("nine_category", category);
    editor.commit();
  }

  public int getNineCategory() {
    // Defaults to 0 like the other category getters.
    return preferences.getInt("nine_category", 0);
  }

  public void setNineGoods(String goods) {
    editor.putString("nine_goods", goods);
    editor.commit();
  }

  public String getNineGoods() {
    return preferences.getString("nine_goods", "");
  }

  public void setFanliCategory(int category) {
    editor.putInt("fanli_category", category);
    editor.commit();
  }

  public int getFanliCategory() {
    return preferences.getInt("fanli_category", 0);
  }

  public void setFanliGoods(String goods) {
    editor.putString("fanli_goods", goods);
    editor.commit();
  }

  public String getFanliGoods() {
    return preferences.getString("fanli_goods", "");
  }

  public void setAdBanner(String banner) {
    editor.putString("ad_banner", banner);
    editor.commit();
  }

  public String getAdBanner() {
    // Set to empty by every successful system response in HomeFragment, before the errno check.
    return preferences.getString("ad_banner", "");
  }

  public String getAlias() {
    return preferences.getString("alias", "");
  }

  public void setQq(String qq) {
    editor.putString("qq", qq);
    editor.commit();
  }

  public void setQuanBanner(String banner) {
    editor.putString("quan_banner", banner);
    editor.commit();
  }

  public String getQuanBanner() {
    return preferences.getString("quan_banner", "");
  }

  public void setFanliBanner(String banner) {
    editor.putString("fanli_banner", banner);
    editor.commit();
  }

  public String getFanliBanner() {
    return preferences.getString("fanli_banner", "");
  }

  public void setFanliAd(String ad) {
    editor.putString("fanli_ad", ad);
    editor.commit();
  }

  public String getFanliAd() {
    return preferences.getString("fanli_ad", "");
  }

  public void setQuanAd(String ad) {
    editor.putString("quan_ad", ad);
    editor.commit();
  }

  public String getQuanAd() {
    return preferences.getString("quan_ad", "");
  }

  public void setUser(String user) {
    editor.putString("user", user);
    editor.commit();
  }

  public String getUser() {
    // Empty string until setUser stores a value.
    return preferences.getString("user", "");
  }

  public void setSearchWord(String searchWord) {
    editor.putString("search_word",searchWord);
    editor.commit();
  }

  public String getSearchWord() {
    return preferences.getString("search_word", "");
  }

  public void setGuide(boolean guide) {
    editor.putBoolean("guide", guide);
    editor.commit();
  }

  public boolean isGuide() {
    // False until setGuide(true) has been committed.
    return preferences.getBoolean("guide", false);
  }
  public void setTaobao(String taobao) {
    editor.putString("taobao", taobao);
    editor.commit();
  }

  public String getTaobao() {
    return preferences.getString("taobao", "");
  }
}
