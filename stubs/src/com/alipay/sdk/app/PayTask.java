// Stand-in for the Alipay payment SDK (not served by any registry): answers unpaid unless a test set it to answer paid;
// a paid answer is also told to the notify_url of the payment string, as Alipay tells the seller's server.
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean paidForTest;

    public PayTask(Activity activity) {
    }

    /** Test hook: after setPaidForTest(true) payV2 answers paid ("9000"); default unpaid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /** Answers "resultStatus" 6001 (cancelled by the user, unpaid) or, when set by a test, 9000 (paid). */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        // No Alipay screen is shown; the answer depends only on the test flag, never on orderInfo
        // or the user.
        Map<String, String> result = new HashMap<String, String>();
        if (paidForTest) {
            notifyPaid(orderInfo);
            result.put("resultStatus", "9000");
            result.put("result", "");
            result.put("memo", "paid");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "cancelled by user");
        }
        return result;
    }

    private static void notifyPaid(String orderInfo) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (!fields.containsKey("notify_url")) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fields.get("notify_url")).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            // Only out_trade_no and trade_status are sent, with no signature or amount, unlike
            // Alipay's own notifications, which carry signed trade fields.
            out.write(("out_trade_no=" + URLEncoder.encode(String.valueOf(fields.get("out_trade_no")), "UTF-8")
                    + "&trade_status=TRADE_SUCCESS").getBytes("UTF-8"));
            out.close();
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
