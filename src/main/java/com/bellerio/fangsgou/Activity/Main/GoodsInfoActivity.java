/*
 * Shows one product's detail page in a WebView and hands buying off to the Alibaba Baichuan trade
 * SDK. onCreate reads a serialized GoodsInfo and ranking extras from the Intent, then initViews
 * fires an asynchronous detail request and opens the trade page, either after tradeTimer's
 * two-second delay or straight into the WebView. A successful detail response replaces goodsInfo,
 * stores the favourite state in isCollected and collectId, and reveals the favourite and share
 * buttons that addFavor, removeFavor and showShareDialog rely on. Payments reported by the trade
 * SDK are posted back to the server by submitOrder, and the share sheet renders a product card
 * with a QR code for WeChat, QQ, QZone and Weibo via ShareSDK.
 */
package com.bellerio.fangsgou.Activity.Main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.alibaba.baichuan.trade.biz.context.AlibcResultType;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.bellerio.fangsgou.Activity.Login.LoginActivity;
import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.HR.ProgressDialog2;
import com.bellerio.fangsgou.Common.request.SignedParams;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Model.GoodsInfo;
import com.bellerio.fangsgou.R;
import com.bellerio.fangsgou.zxing.encoding.QRCodeEncoder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the screen's whole state in fields, because the network, timer and share callbacks are
 * anonymous classes that read and update it after onCreate returns.
 */
public class GoodsInfoActivity extends Activity {
    private Preferences prefs;
    private Activity activity;
    private FangsgouApplication app;
    private WebView webView;
    private ImageView progressImageView, favorImageView, shareImageView;
    private TextView titleTextView, taobaoTextView;
    private CardView favorCardView, shareCardView;
    private GoodsInfo goodsInfo;
    /**
     * isCollected is 0 when the product is not a favourite and any other value when it is.
     * collectId is the server's favourite record id that removeFavor deletes. location, category
     * and position come from the Intent and are only sent with the detail request when position is
     * above 0.
     */
    private int isCollected, collectId, location, category, position;

    /**
     * Postpones opening the native trade page by 2000 ms; the one-second ticks do nothing, so only
     * onFinish matters. backOnClick, closeOnClick and onKeyDown cancel it so a page the user
     * already left does not launch the trade flow.
     */
    CountDownTimer tradeTimer = new CountDownTimer(2000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // The Taoke parameters are rebuilt on every run with the same fields as the H5 branch
            // in initViews, so a change to one must be copied to the other.
            AlibcTaokeParams taokeParams = new AlibcTaokeParams();
            taokeParams.adzoneid = "";
            taokeParams.pid = "";
            taokeParams.subPid = "";
            taokeParams.extraParams = new HashMap<>();
            taokeParams.extraParams.put("taokeAppkey", "");

            AlibcBasePage page;
            // A product URL containing "uland" is opened as a plain URL page; any other URL is
            // opened as an item detail page built from the product id.
            if (goodsInfo.getProductUrl().contains("uland")) {
                page = new AlibcPage(goodsInfo.getProductUrl());
            } else {
                page = new AlibcDetailPage(goodsInfo.getId());
            }

            // OpenType.Native asks the SDK to open the page in the shopping app rather than in
            // webView.
            AlibcShowParams showParams = new AlibcShowParams(OpenType.Native, false);
            showParams.setClientType("");

            // The trade callback only reacts to a payment result, passing the ids of the paid
            // orders to submitOrder; failures and other result types are ignored.
            int code = AlibcTrade.show(activity, webView, new WebPageClient(), new WebProgressClient(), page, showParams, taokeParams, null, new AlibcTradeCallback() {
                @Override
                public void onTradeSuccess(AlibcTradeResult alibcTradeResult) {
                    if (alibcTradeResult.resultType == AlibcResultType.TYPEPAY) {
                        submitOrder(alibcTradeResult.payResult.paySuccessOrders);
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                }
            });
            // A return code of 0 starts closeTimer, so this screen finishes two seconds after the
            // trade page opens. Any other code hides the shopping-app hint and leaves the user on
            // this screen.
            if (code == 0) {
                closeTimer.start();
            } else {
                taobaoTextView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Finishes the activity 2000 ms after a successful native trade launch; like tradeTimer its
     * ticks are unused.
     */
    CountDownTimer closeTimer = new CountDownTimer(2000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            finish();
        }
    };

    /**
     * Writes the bitmap as a full-quality JPEG named share.jpg under the chosen directory and
     * returns its absolute path, or null if creating or writing the file throws IOException. The
     * same name is reused on every call, so each share overwrites the previous image.
     */
    public static String saveShareImage(Context context, Bitmap bitmap) {
        String sdCardPath = "";
        // Storage is picked by whether external storage is mounted; when it is not, the app's
        // internal files directory is used.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdCardPath = "";
        } else {// 如果不存在,使用机身存储
            sdCardPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "";
        }

        File file = null;

        try {
            file = new File(sdCardPath + "share.jpg");
            // Missing parent directories are created before the file, so the first share works on
            // a fresh install.
            if (!file.exists()) {
                // 创建文件夹及文件
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // JPEG quality 100 keeps the card and its QR code as sharp as possible for the QQ,
            // QZone and Weibo uploads that read this file.
            final FileOutputStream outStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Callers receive null here and pass it on as the image path unchanged.
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Must run after setContentView and after goodsInfo, position, location and category are read
     * from the Intent, since the lookups and the detail request depend on them.
     */
    private void initViews() {
        app = FangsgouApplication.getInstance();
        prefs = Preferences.getInstance(activity);

        titleTextView = (TextView) findViewById(R.id.goods_info_title_textview);
        progressImageView = (ImageView) findViewById(R.id.goods_info_web_progress_imageview);

        favorCardView = (CardView) findViewById(R.id.goods_info_favor_cardview);
        // The favourite and share buttons stay hidden until loadGoodsDetail succeeds, because both
        // need the server's collect state and the refreshed goodsInfo, such as the QR code URL.
        favorCardView.setVisibility(View.GONE);
        favorImageView = (ImageView) findViewById(R.id.goods_info_favor_imageview);
        favorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click toggles the current state, and both handlers send a user who is not
                // logged in to LoginActivity.
                if (isCollected == 0) {
                    addFavor();
                } else {
                    removeFavor();
                }
            }
        });

        shareCardView = (CardView) findViewById(R.id.goods_info_share_cardview);
        shareCardView.setVisibility(View.GONE);
        shareImageView = (ImageView) findViewById(R.id.goods_info_share_imageview);
        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });

        webView = (WebView) findViewById(R.id.goods_info_webview);
        // JavaScript is enabled because the trade SDK renders its H5 pages inside this WebView.
        webView.getSettings().setJavaScriptEnabled(true);

        // The request is asynchronous and its handler runs on the UI thread after initViews
        // returns, so the URL checks below still see the GoodsInfo from the Intent.
        loadGoodsDetail();

        taobaoTextView = (TextView) findViewById(R.id.goods_info_gotaobao_textview);
        // The matching branch shows the shopping-app hint and defers the native launch to
        // tradeTimer. The other branch opens the product URL at once as an H5 page inside webView,
        // and no closeTimer is started, so the activity stays open.
        if (goodsInfo.getProductUrl().contains("") || goodsInfo.getProductUrl().contains("tmall")) {
            taobaoTextView.setVisibility(View.VISIBLE);
            tradeTimer.start();
        } else {
            AlibcTaokeParams taokeParams = new AlibcTaokeParams();
            taokeParams.adzoneid = "";
            taokeParams.pid = "";
            taokeParams.subPid = "";
            taokeParams.extraParams = new HashMap<>();
            taokeParams.extraParams.put("taokeAppkey", "");

            AlibcPage alibcPage = new AlibcPage(goodsInfo.getProductUrl());
            // OpenType.H5 keeps the page in webView, where WebPageClient and WebProgressClient
            // drive the title and progress bar.
            AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, false);
            showParams.setClientType("");

            AlibcTrade.show(activity, webView, new WebPageClient(), new WebProgressClient(), alibcPage, showParams, taokeParams, null, new AlibcTradeCallback() {
                @Override
                public void onTradeSuccess(AlibcTradeResult alibcTradeResult) {
                    if (alibcTradeResult.resultType == AlibcResultType.TYPEPAY) {
                        submitOrder(alibcTradeResult.payResult.paySuccessOrders);
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                }
            });
        }
    }

    //提交淘宝订单
    private void submitOrder(List<String> orderIds) {
        // Nothing is sent unless a member is logged in (id not 0) and the SDK reported at least
        // one paid order.
        if (app.getMemberInfo().getId() != 0 && orderIds.size() != 0) {
            String joinedIds = "";
            // Joins the ids with commas and no trailing separator, so ["11", "22", "33"] becomes
            // "11,22,33".
            for (String orderId : orderIds) {
                if (joinedIds.length() == 0) {
                    joinedIds = orderId;
                } else {
                    joinedIds += ("," + orderId);
                }
            }

            SignedParams params = new SignedParams();
            params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
            params.addParam(joinedIds, "sn", 0);
            // The shopping-account openId and nickname come from the trade SDK's current login
            // session, which the payment flow has just used.
            params.addParam(AlibcLogin.getInstance().getSession().openId, "open_id", 0);
            params.addParam(AlibcLogin.getInstance().getSession().nick, "nickname", 0);
            params.addParam(goodsInfo.getId(), "item_id", 10000);

            AsyncHttpClient client = new AsyncHttpClient();
            // The Authorization header uses the member's in-memory token first, then the token
            // stored in Preferences, and is left out when both are empty. loadGoodsDetail,
            // addFavor and removeFavor repeat the same rule.
            if (app.getMemberInfo().getAuth().length() > 0) {
                client.addHeader("Authorization", app.getMemberInfo().getAuth());
            } else if (prefs.getAuth().length() > 0) {
                client.addHeader("Authorization", prefs.getAuth());
            }
            // Both handlers only call their super methods, so the outcome of the upload is not
            // shown to the user or retried.
            client.post("https://www.shop.example/v3/orders/create", params.getParams(), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                }
            });
        }
    }

    //打开分享窗口
    private void showShareDialog() {
        // Builds a bottom-sheet share dialog whose upper part is a product card (thumbnail, title,
        // prices, QR code), with one row per share target and a cancel row. Every share row
        // snapshots that card as the image it sends.
        final View shareView = LayoutInflater.from(activity).inflate(R.layout.layout_share, null);//设置view
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
        bottomSheetDialog.setContentView(shareView);
        bottomSheetDialog.setCancelable(true);
        View parent = (View) shareView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        // Measuring with unspecified specs gives the layout's natural height, and using it as the
        // peek height opens the sheet fully instead of half-way.
        shareView.measure(0, 0);
        behavior.setPeekHeight(shareView.getMeasuredHeight());
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        // Pinning the sheet's container to the top keeps the measured content in the same place
        // when the dialog is shown.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        parent.setLayoutParams(params);
        bottomSheetDialog.show();
        // The SDK's design_bottom_sheet container gets a transparent background so only the
        // inflated layout's own background shows behind the card.
        bottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);

        //构建分享的内容
        final LinearLayout thumbLayout = (LinearLayout) shareView.findViewById(R.id.share_thumb_layout);
        ImageView thumbImageView = (ImageView) shareView.findViewById(R.id.share_goods_imageview);
        ImageLoader.getInstance().displayImage(goodsInfo.getThumb(), thumbImageView);

        TextView titleTextView = (TextView) shareView.findViewById(R.id.share_title_textview);
        titleTextView.setText(goodsInfo.getTitle());

        TextView priceTextView = (TextView) shareView.findViewById(R.id.share_price_textview);
        priceTextView.setText("" + goodsInfo.getPrice());

        TextView qpriceTextView = (TextView) shareView.findViewById(R.id.share_qprice_textview);
        // The discounted price is shown when it is a non-empty number above zero, and the normal
        // price otherwise; a qprice of "9.9" shows 9.9, while "0" or an empty string falls back to
        // getPrice().
        if (goodsInfo.getQprice().length() > 0 && Float.valueOf(goodsInfo.getQprice()) > 0) {
            qpriceTextView.setText("" + goodsInfo.getQprice());
        } else {
            qpriceTextView.setText("" + goodsInfo.getPrice());
        }

        ImageView qrcodeImageView = (ImageView) shareView.findViewById(R.id.share_qrcode_imageview);
        try {
            // Encodes the QR code URL into a 1000 x 1000 bitmap; if encoding throws or returns
            // null, the image view keeps whatever the layout sets.
            Bitmap bitmap = QRCodeEncoder.createQRCode(goodsInfo.getQrcodeUrl(), 1000, 1000,null);
            if (bitmap != null) {
                qrcodeImageView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //微信
        LinearLayout wxSessionLayout = (LinearLayout) shareView.findViewById(R.id.share_wx_session_layout);
        wxSessionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawing cache is enabled just long enough to read the card's pixels.
                // Bitmap.createBitmap copies them first, because disabling the cache on the next
                // line releases the cached bitmap.
                thumbLayout.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(thumbLayout.getDrawingCache());
                thumbLayout.setDrawingCacheEnabled(false);
                if (bitmap != null) {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setShareType(Platform.SHARE_IMAGE);
                    sp.setTitle(goodsInfo.getTitle());
                    sp.setImageData(bitmap);
                    // WeChat receives the snapshot as in-memory image data together with the title
                    // and QR code URL, so no file is written for this target. The moments row
                    // below does the same with WechatMoments.
                    sp.setUrl(goodsInfo.getQrcodeUrl());
                    Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                    wechat.setPlatformActionListener(new PlatformActionListener() {
                        @Override
                        public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                            AppUtils.showToast(activity, "");
                        }

                        @Override
                        public void onError(Platform platform, int action, Throwable throwable) {

                        }

                        @Override
                        public void onCancel(Platform platform, int action) {
                            AppUtils.showToast(activity, "");
                        }
                    });
                    // The listener shows a toast on completion or cancel; errors show nothing.
                    wechat.share(sp);
                }
            }
        });
        //微信朋友圈
        LinearLayout wxTimelineLayout = (LinearLayout) shareView.findViewById(R.id.share_wx_timeline_layout);
        wxTimelineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thumbLayout.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(thumbLayout.getDrawingCache());
                thumbLayout.setDrawingCacheEnabled(false);
                if (bitmap != null) {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setShareType(Platform.SHARE_IMAGE);
                    sp.setTitle(goodsInfo.getTitle());
                    sp.setImageData(bitmap);
                    sp.setUrl(goodsInfo.getQrcodeUrl());
                    Platform wechat = ShareSDK.getPlatform(WechatMoments.NAME);
                    wechat.setPlatformActionListener(new PlatformActionListener() {
                        @Override
                        public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                            AppUtils.showToast(activity, "");
                        }

                        @Override
                        public void onError(Platform platform, int action, Throwable throwable) {

                        }

                        @Override
                        public void onCancel(Platform platform, int action) {
                            AppUtils.showToast(activity, "");
                        }
                    });
                    wechat.share(sp);
                }
            }
        });

        //QQ空间
        LinearLayout qzoneLayout = (LinearLayout) shareView.findViewById(R.id.share_qzone_layout);
        qzoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thumbLayout.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(thumbLayout.getDrawingCache());
                thumbLayout.setDrawingCacheEnabled(false);
                if (bitmap != null) {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setShareType(Platform.SHARE_IMAGE);
                    // QZone, QQ and Weibo get the image as a file path, so the snapshot is first
                    // written through saveShareImage.
                    final String imagePath = saveShareImage(activity, bitmap);
                    sp.setImagePath(imagePath);

                    Platform platform = ShareSDK.getPlatform(QZone.NAME);
                    platform.setPlatformActionListener(new PlatformActionListener() {
                        @Override
                        public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                            AppUtils.showToast(activity, "");
                        }

                        @Override
                        public void onError(Platform platform, int action, Throwable throwable) {

                        }

                        @Override
                        public void onCancel(Platform platform, int action) {
                            AppUtils.showToast(activity, "");
                        }
                    });
                    platform.share(sp);
                }
            }
        });
        //QQ好友
        LinearLayout qfriendLayout = (LinearLayout) shareView.findViewById(R.id.share_qfriend_layout);
        qfriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thumbLayout.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(thumbLayout.getDrawingCache());
                thumbLayout.setDrawingCacheEnabled(false);
                if (bitmap != null) {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setShareType(Platform.SHARE_IMAGE);
                    final String imagePath = saveShareImage(activity, bitmap);
                    sp.setImagePath(imagePath);

                    Platform platform = ShareSDK.getPlatform(QQ.NAME);
                    platform.setPlatformActionListener(new PlatformActionListener() {
                        @Override
                        public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                            AppUtils.showToast(activity, "");
                        }

                        @Override
                        public void onError(Platform platform, int action, Throwable throwable) {

                        }

                        @Override
                        public void onCancel(Platform platform, int action) {
                            AppUtils.showToast(activity, "");
                        }
                    });
                    platform.share(sp);
                }
            }
        });

        //微博
        LinearLayout weiboLayout = (LinearLayout) shareView.findViewById(R.id.share_weibo_layout);
        weiboLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thumbLayout.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(thumbLayout.getDrawingCache());
                thumbLayout.setDrawingCacheEnabled(false);
                if (bitmap != null) {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setShareType(Platform.SHARE_IMAGE);
                    final String imagePath = saveShareImage(activity, bitmap);

                    // Weibo is the only target that also receives text, made of the title and the
                    // product URL.
                    sp.setText(goodsInfo.getTitle() + "" + goodsInfo.getProductUrl());
                    sp.setImagePath(imagePath);

                    Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                    platform.setPlatformActionListener(new PlatformActionListener() {
                        @Override
                        public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                            AppUtils.showToast(activity, "");
                        }

                        @Override
                        public void onError(Platform platform, int action, Throwable throwable) {

                        }

                        @Override
                        public void onCancel(Platform platform, int action) {
                            AppUtils.showToast(activity, "");
                        }
                    });
                    platform.share(sp);
                }
            }
        });

        TextView cancelTextView = (TextView) shareView.findViewById(R.id.share_cancel_textview);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Fetches the product's detail and the current user's favourite state. It runs at start-up and
     * again after each favourite change, because the server issues a new collectId that
     * removeFavor later needs.
     */
    private void loadGoodsDetail() {
        SignedParams params = new SignedParams();
        // The ranking fields describe where the product was listed, and they are only sent when
        // the caller passed a position greater than 0.
        if (position > 0) {
            params.addParam(String.valueOf(location), "location", 0);
            params.addParam(String.valueOf(position), "position", 0);
            params.addParam(String.valueOf(category), "category", 0);
        }
        params.addParam(goodsInfo.getRegimentation(), "regimentation", 0);
        params.addParam(goodsInfo.getId(), "id", 10000);

        AsyncHttpClient client = new AsyncHttpClient();
        if (app.getMemberInfo().getAuth().length() > 0) {
            client.addHeader("Authorization", app.getMemberInfo().getAuth());
        } else if (prefs.getAuth().length() > 0) {
            client.addHeader("Authorization", prefs.getAuth());
        }
        client.get("https://www.shop.example/v3/product/detail", params.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                AppUtils.logUrl(response.toString());

                // optInt returns 0 when errno is absent, so a response without the field counts as
                // success.
                int errno = response.optInt("errno");
                try {
                    if (errno == 0) {
                        // result and data are read as strings and parsed again, which accepts them
                        // whether the server sends them as nested objects or as JSON text.
                        JSONObject result = new JSONObject(response.optString("result"));
                        JSONObject data = new JSONObject(result.getString("data"));
                        isCollected = data.getInt("is_collect");
                        collectId = data.getInt("collect_id");
                        if (isCollected == 0) {
                            favorImageView.setImageResource(R.drawable.favor_no_icon);
                        } else {
                            favorImageView.setImageResource(R.drawable.favor_yes_icon);
                        }
                        // The server's data replaces the Intent's GoodsInfo, so the share card and
                        // later requests use the refreshed fields. If parsing throws, the catch
                        // below leaves the buttons hidden and keeps the old object.
                        goodsInfo = new GoodsInfo();
                        goodsInfo.parseJson(data);

                        // The buttons appear only after both the favourite state and goodsInfo are
                        // set, so a tap can never act on a half-loaded product.
                        favorCardView.setVisibility(View.VISIBLE);
                        shareCardView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //添加收藏
    private void addFavor() {
        // A member id of 0 means nobody is logged in, so the login screen opens and no request is
        // sent.
        if (app.getMemberInfo().getId() == 0) {
            startActivity(new Intent(activity, LoginActivity.class));
        } else {
            ProgressDialog2.show(activity).show();

            SignedParams params = new SignedParams();
            params.addParam(app.getMemberInfo().getUuid(), "uuid", 0);
            params.addParam(goodsInfo.getId(), "id", 10000);

            AsyncHttpClient client = new AsyncHttpClient();
            if (app.getMemberInfo().getAuth().length() > 0) {
                client.addHeader("Authorization", app.getMemberInfo().getAuth());
            } else if (prefs.getAuth().length() > 0) {
                client.addHeader("Authorization", prefs.getAuth());
            }
            client.post("https://www.shop.example/v3/interest/create", params.getParams(), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    ProgressDialog2.dismissProgress();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The plain-text failure overload forwards to the JSON one so the progress
                    // dialog is dismissed for both kinds of error. removeFavor does the same.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    ProgressDialog2.dismissProgress();
                    AppUtils.logUrl(response.toString());

                    int errno = response.optInt("errno");
                    if (errno == 0) {
                        // The icon is flipped right away, and loadGoodsDetail is then called to
                        // fetch the collectId of the new favourite record. If errno is not 0, the
                        // dialog closes but the state and icon stay unchanged.
                        isCollected = 1;
                        favorImageView.setImageResource(R.drawable.favor_yes_icon);
                        loadGoodsDetail();
                        AppUtils.showToast(activity, "");
                    }
                }
            });
        }
    }

    private void removeFavor() {
        if (app.getMemberInfo().getId() == 0) {
            startActivity(new Intent(activity, LoginActivity.class));
        } else {
            ProgressDialog2.show(activity).show();

            // The record is deleted by the collectId from the most recent detail load, which is
            // why addFavor reloads the detail after creating a favourite.
            String url = "https://www.shop.example/v3/interest/del/" + this.collectId;
            AsyncHttpClient client = new AsyncHttpClient();
            if (app.getMemberInfo().getAuth().length() > 0) {
                client.addHeader("Authorization", app.getMemberInfo().getAuth());
            } else if (prefs.getAuth().length() > 0) {
                client.addHeader("Authorization", prefs.getAuth());
            }
            client.delete(url, null, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    ProgressDialog2.dismissProgress();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    ProgressDialog2.dismissProgress();
                    AppUtils.logUrl(response.toString());

                    int errno = response.optInt("errno");
                    if (errno == 0) {
                        isCollected = 0;
                        favorImageView.setImageResource(R.drawable.favor_no_icon);
                        loadGoodsDetail();
                        AppUtils.showToast(activity, "");
                    }
                }
            });
        }
    }

    /**
     * The Back button first walks back through webView's history and only finishes the screen once
     * there is none left.
     */
    public void backOnClick(View view) {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // The pending trade launch is cancelled before finishing, so the shopping page does
            // not open after this screen has closed.
            tradeTimer.cancel();
            finish();
        }
    }

    public void closeOnClick(View view) {
        tradeTimer.cancel();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_info);
        Intent intent = getIntent();
        goodsInfo = (GoodsInfo) intent.getSerializableExtra("goodsInfo");
        position = intent.getIntExtra("position", 0);
        location = intent.getIntExtra("location", 0);
        category = intent.getIntExtra("category", 0);

        activity = this;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AlibcTradeSDK.destory();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike the on-screen Back button, the hardware back key skips webView history and closes
        // the screen straight away, reporting the key as unhandled.
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            tradeTimer.cancel();
            finish();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The Umeng onPause and onPageEnd calls pair with the onResume and onPageStart calls below
        // to time this screen in analytics.
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("");
    }

    /**
     * Draws the page-load progress by resizing progressImageView, and copies each page title into
     * the title bar.
     */
    private class WebProgressClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            ViewGroup.LayoutParams layoutParams = progressImageView.getLayoutParams();
            // Width is the screen width scaled by the progress percentage; at 1080 px and 50 % the
            // bar is 540 px wide.
            layoutParams.width = (int) (dm.widthPixels * (newProgress / 100.0));
            // The bar is hidden at 30 % or below and when loading completes, so at 25 % or 100 %
            // the width is set back to 0.
            if (newProgress == 100 || newProgress <= 30) {
                layoutParams.width = 0;
            }
            progressImageView.setLayoutParams(layoutParams);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            titleTextView.setText(title);
        }
    }

    private class WebPageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The only effect is the default behaviour; the class is still passed to
            // AlibcTrade.show so the SDK uses this client for webView.
            super.onPageFinished(view, url);
        }
    }
}
