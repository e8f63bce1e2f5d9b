package com.bellerio.fangsgou.Common.request;

import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;

public class SignedParams {
  private String paramString = "";
  private RequestParams params;

  public static String urlEncode(String param) {
    String string = param;
    if ((string != null) && (string.length() != 0)) {
      try {
        string = URLEncoder.encode(new String(string.getBytes(), "UTF-8"), "UTF-8");
      } catch (Exception e) {
        string = param;
      }
    }
    return string;
  }

  public RequestParams getParams() {
    return params;
  }

  // Appends name=value to the query string; passing 10000 builds the RSA-encrypted "secret" params.
  public void addParam(String s, String name, int signed) {
    if ((name != null) && (name.length() != 0) && (s != null) && (s.length() != 0)) {
      if (paramString.length() == 0) {
        paramString = (name + "=" + urlEncode(s));
      } else {
        paramString = (paramString + "&" + name + "=" + urlEncode(s));
      }
      if (signed == 10000) {
        params = new RequestParams();
        params.put("secret", RsaEncryptor.encrypt(paramString));
      }
    }
  }
}
