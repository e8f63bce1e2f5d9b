/*
 * Builds a form-encoded query string one call at a time. A call flagged 10000 replaces the request
 * params with a single "secret" entry holding the RSA-encrypted string built so far. That flagged
 * call must come last, because later additions change paramString but not params.
 */
package com.bellerio.fangsgou.Common.request;

import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;

public class SignedParams {
  private String paramString = "";
  private RequestParams params;

  /**
   * Null or empty values pass through unchanged, and any encoding failure also returns the input.
   */
  public static String urlEncode(String value) {
    String result = value;
    if ((result != null) && (result.length() != 0)) {
      try {
        result = URLEncoder.encode(new String(result.getBytes(), "UTF-8"), "UTF-8");
      } catch (Exception e) {
        result = value;
      }
    }
    return result;
  }

  public RequestParams getParams() {
    // Null until an addParam call with signed equal to 10000 and a non-empty name and value has
    // run.
    return params;
  }

  // Appends name=value to the query string; passing 10000 builds the RSA-encrypted "secret" params.
  public void addParam(String value, String name, int signed) {
    // A null or empty name or value skips the whole call, including the encryption step.
    if ((name != null) && (name.length() != 0) && (value != null) && (value.length() != 0)) {
      if (paramString.length() == 0) {
        paramString = (name + "=" + urlEncode(value));
      } else {
        paramString = (paramString + "&" + name + "=" + urlEncode(value));
      }
      if (signed == 10000) {
        params = new RequestParams();
        params.put("secret", RsaEncryptor.encrypt(paramString));
      }
    }
  }
}
