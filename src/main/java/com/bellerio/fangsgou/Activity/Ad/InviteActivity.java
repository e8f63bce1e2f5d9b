/*
 * Shows the current member's invite code as text and as a QR code, and lets the user copy the code
 * or save the QR image. onCreate inflates the layout and sets activity before initViews runs.
 * initViews reads the invite code from the application singleton, builds the QR bitmap once and
 * wires both click listeners. The bitmap is kept in qrBitmap so saveQrCode can write it later. If
 * building it failed, qrBitmap stays null and saving only shows a toast. onPause and onResume
 * report this screen to Umeng analytics under one page name.
 */
package com.bellerio.fangsgou.Activity.Ad;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellerio.fangsgou.Application.FangsgouApplication;
import com.bellerio.fangsgou.Common.util.AppUtils;
import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.R;
import com.bellerio.fangsgou.zxing.encoding.QRCodeEncoder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 推荐界面
 */
public class InviteActivity extends Activity {
    private FangsgouApplication app;
    private Activity activity;
    private Preferences preferences;
    private ImageView qrCodeImageView;
    private TextView saveTextView;
    private TextView codeTextView;
    private Button saveButton;
    /**
     * Built once in initViews and reused by saveQrCode. It is null when encoding threw or returned
     * nothing, and saveQrCode checks for that before writing.
     */
    private Bitmap qrBitmap;

    /**
     * 初始化视图
     */
    private void initViews() {
        preferences = Preferences.getInstance(activity);
        app = FangsgouApplication.getInstance();
        saveTextView = (TextView) findViewById(R.id.invite_save_textview);
        qrCodeImageView = (ImageView) findViewById(R.id.invite_code_imageview);
        codeTextView = (TextView) findViewById(R.id.invite_code_textview);
        saveButton = (Button) findViewById(R.id.invite_save_button);

        // 设置推荐码
        codeTextView.setText(app.getMemberInfo().getInviteCode());

        // 生成二维码
        try {
            // The launcher icon is passed to the encoder as a logo, and the code is rendered at
            // 600 by 600 pixels. Any exception here is only logged, which leaves the image view
            // empty and qrBitmap null.
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            qrBitmap = QRCodeEncoder.createQRCode(app.getMemberInfo().getInviteCode(), 600, 600, logoBitmap);
            if (qrBitmap != null) {
                qrCodeImageView.setImageBitmap(qrBitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 保存图片按钮点击
        saveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveQrCode();
            }
        });

        // 复制推荐码按钮点击
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // saveButton copies the invite code, not the image, as plain text with no clip
                // label.
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText(null, app.getMemberInfo().getInviteCode()));
                AppUtils.showToast(activity, "复制推荐码成功");
            }
        });
    }

    /**
     * 保存二维码
     */
    public void saveQrCode() {
        if (qrBitmap == null) {
            AppUtils.showToast(activity, "二维码不存在");
        } else {
            // Writes to the shared public Pictures directory and creates it when missing. The file
            // name is fixed, so each save replaces the previous invite_code.jpg.
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!path.exists()) {
                path.mkdirs();
            }

            File file = new File(path, "invite_code.jpg");
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // Compresses as JPEG at quality 100. The finally block closes the stream on every
                // path, including when opening or compressing throws, and each failure shows the
                // same toast.
                qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                AppUtils.showToast(activity, "二维码已保存到相册");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                AppUtils.showToast(activity, "二维码保存失败");
            } catch (IOException e) {
                e.printStackTrace();
                AppUtils.showToast(activity, "二维码保存失败");
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * 返回按钮点击
     *
     * @param view 按钮视图
     */
    public void backOnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        // activity must be set before initViews, which passes it to Preferences and to every
        // toast.
        activity = this;

        initViews();
    }

    /**
     * 集成友盟统计
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume pair page end with page start under the same name, so the analytics
        // session covers exactly the time this screen is visible.
        MobclickAgent.onPause(activity);
        MobclickAgent.onPageEnd("推荐界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(activity);
        MobclickAgent.onPageStart("推荐界面");
    }
}
