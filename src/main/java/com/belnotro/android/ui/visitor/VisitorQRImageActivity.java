/*
 * Turns a URL passed in the launching intent into a QR code image, frames it with caption lines on
 * a white border, shows it and saves it as qrcode.png under the app image directory. onCreate runs
 * initViews before handleIntent, because createQRImage writes into the imgQR view that initViews
 * looks up. handleIntent reads the VIP flag before encoding because that flag picks the caption
 * strings. The saved file is the shared hand-off: the share methods read it back from the same
 * path and return silently if it does not exist.
 */
package com.belnotro.android.ui.visitor;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.BitmapUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class VisitorQRImageActivity extends MMBaseActivity {
    final static String TAG = VisitorQRImageActivity.class.getSimpleName();
    /**
     * Extra keys a caller sets: a String URL to encode and a boolean that selects the VIP
     * captions; a missing VIP extra counts as false.
     */
    final static String INTENT_PARMS_URL = "INTENT_PARMS_URL";
    final static String INTENT_PARMS_VIP = "INTENT_PARMS_VIP";


    ImageView imgQR;
    Button btnShareWX;
    Button btnShareOther;
    /**
     * Created in initViews and used by shareToWeixin to send the image request.
     */
    IWXAPI mWxApi;

    /**
     * Set from the intent in handleIntent; createQRImage checks it to swap the three lower caption
     * lines for their VIP versions.
     */
    boolean isVIP = false;
    public VisitorQRImageActivity() {
    }
    @Override
    protected int getLayoutId() {
        return R.layout.visitor_qrcode;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        handleIntent();
    }
    protected void initViews() {
        setMMTitle(R.string.title_visitor_qrcode);
        setBtnLeft(R.drawable.action_bar_back);
        setBtnLeft(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        imgQR = (ImageView) findViewById(R.id.visitor_imgQR);
        btnShareWX = (Button) findViewById(R.id.visitor_btnShareWX);
        btnShareOther = (Button) findViewById(R.id.visitor_btnShareOther);
        mWxApi = WXAPIFactory.createWXAPI(VisitorQRImageActivity.this, "WX_APP_ID_PLACEHOLDER");
        btnShareWX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeixin();
            }
        });
        btnShareOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSms();
            }
        });

    }
    protected void handleIntent() {
        String url = getIntent().getStringExtra(INTENT_PARMS_URL);
        isVIP = getIntent().getBooleanExtra(INTENT_PARMS_VIP, false);
        // An absent or empty URL skips encoding entirely, so the image view keeps what the layout
        // gives it and no file is written here.
        if (!TextUtils.isEmpty(url)) {
            // The 330x330 code is later padded by 90 pixels per side, giving a 510x510 saved
            // image.
            createQRImage(url, 330, 330);
        }
    }
    protected void shareSms() {
        String path = AppConfig.getImages() + "qrcode.png";
        File file = new File(path);

        // Without the saved image there is nothing to attach, so the button does nothing.
        if(!file.exists()) return;

        Uri smsToUri = Uri.parse("smsto:");
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW, smsToUri);

        intent.putExtra("sms_body", "");
        intent.setType("vnd.android-dir/mms-sms");

        //使用queryIntentActivities找到可以响应此Intent的Activity列表
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, 0);

        // Each app that answers the SMS view intent gets its own ACTION_SEND intent carrying the
        // image as EXTRA_STREAM and pinned to that package with setPackage, so the chooser lists
        // only those apps rather than every image receiver.
        List<Intent> targetIntentList = new ArrayList<Intent>();
        for (ResolveInfo resInfo : resInfoList) {
            //此处获取包名和权限信息
            String packageName = resInfo.activityInfo.packageName.toLowerCase();
            String permissionName = resInfo.activityInfo.permission;
            Log.d(TAG, packageName + " " + permissionName);

            Intent targeted = new Intent(Intent.ACTION_SEND);
            targeted.putExtra(Intent.EXTRA_STREAM, uri);
            targeted.setType("image/*");
            targeted.setPackage(packageName);

            targetIntentList.add(targeted);
        }

        // With no matching app, a toast is shown and nothing is started.
        if( targetIntentList.size() <= 0 ) {
            Toast.makeText(this, "未找到匹配的短信应用", Toast.LENGTH_SHORT).show();
            return ;
        }
        // The first targeted intent becomes the chooser's main intent and is removed from the list
        // so it is not offered twice; the rest go in as EXTRA_INITIAL_INTENTS. With three matching
        // apps, one is the main target and two are extra entries.
        Intent chooserIntent = Intent.createChooser(targetIntentList.remove(0), "短信分享");
        if(chooserIntent == null){
            return ;
        }
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntentList.toArray(new Parcelable[]{}));
        startActivity(chooserIntent);
    }
    /**
     * Offers the saved image to any app accepting ACTION_SEND with an image type, through a system
     * chooser started as a new task.
     */
    public void shareOther() {
        String path = AppConfig.getImages() + "qrcode.png";
        File file = new File(path);

        if(!file.exists()) return;

        Intent imageIntent = new Intent(Intent.ACTION_SEND);
        imageIntent.setType("image/jpg");

        Uri uri = Uri.fromFile(file);

        imageIntent.putExtra(Intent.EXTRA_STREAM, uri);
        imageIntent.putExtra(Intent.EXTRA_SUBJECT, "其它分享");
        imageIntent.putExtra(Intent.EXTRA_TEXT, "分享");

        imageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(Intent.createChooser(imageIntent, "其它分享"));
    }
    /**
     * Sends the saved QR image to WeChat: the full image goes by file path, while a scaled copy is
     * encoded as the thumbnail bytes the message carries.
     */
    public void shareToWeixin() {
        String path = AppConfig.getImages() + "qrcode.png";
        File file = new File(path);

        if(!file.exists()) return;
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(path);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        msg.title = "";

        Bitmap beforeBitmap = BitmapFactory.decodeFile(path);

        Bitmap afterBitmap = BitmapUtils.resizeBitmap(beforeBitmap, 250, 250);

        Log.d(TAG, "before:"+beforeBitmap.getWidth()+"x"+beforeBitmap.getHeight()
                             +"after:"+afterBitmap.getWidth()+"x"+afterBitmap.getHeight());

        byte[] bmpThumbData = BitmapUtils.bmpToByteArray(afterBitmap, true);

        Log.d(TAG, "thumbData.length:"+ bmpThumbData.length);

        // Thumbnail too large: fall back to a smaller one
        if (bmpThumbData.length > 30000) {
            // The retry scales from the original decode, not from the 250x250 copy; a thumbnail
            // still over 30000 bytes after this is sent as it is.
            Bitmap afterBitmap2 = BitmapUtils.resizeBitmap(beforeBitmap, 100, 100);
            bmpThumbData = BitmapUtils.bmpToByteArray(afterBitmap2, true);
        }
        // Only the decoded original is recycled here, once both thumbnail attempts have been
        // encoded from it.
        beforeBitmap.recycle();
        msg.thumbData = bmpThumbData;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        // WXSceneSession sends the image to a chat session.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        mWxApi.sendReq(req);
    }
    /**
     * The id is the type prefix followed by the current milliseconds, such as "img" plus the clock
     * value; a null type yields the bare number.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    /**
     * Encodes url as a UTF-8 QR matrix of the given size, converts it to an ARGB bitmap, adds the
     * caption frame, saves it as PNG and shows it. Encoding and file errors are only printed, and
     * the view is then left unchanged.
     */
    public void createQRImage(String url, int width, int height) {
        try {
            if (url == null || "".equals(url) || url.length() < 1) {
                return;
            }
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, width, height, hst);
            // Pixels are row-major: the module at column x, row y lands at index y*width+x, so
            // (2,1) in a 330-wide image is index 332. Set modules become opaque black and clear
            // ones opaque white.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y))
                        pixels[y * width + x] = 0xff000000;
                    else
                        pixels[y * width + x] = 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            String title = getString(R.string.txt_qrcode_description2);
            String txt2 = getString(R.string.txt_qrcode_description_common_2);
            String txt3 = getString(R.string.txt_qrcode_description_common_3);
            String txt4 = getString(R.string.txt_qrcode_description_common_4);

            // The title is the same in both modes; only the three lines under it change.
            if (isVIP) {
                txt2 = getString(R.string.txt_qrcode_description_vip_2);
                txt3 = getString(R.string.txt_qrcode_description_vip_3);
                txt4 = getString(R.string.txt_qrcode_description_vip_4);
            }

            // This is the seven-argument overload, which returns a bitmap larger than the raw code
            // (width+180 by height+180).
            Bitmap bitmap2 = createQrImageWithText(bitmap, title, txt2, txt3, txt4, width, height);


            String dest = AppConfig.getImages() + "qrcode.png";


            FileOutputStream outPut = new FileOutputStream(new File(dest));

            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap2.compress(Bitmap.CompressFormat.PNG, 100, outPut);
            outPut.close();
            imgQR.setImageBitmap(bitmap2);

        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Draws the QR scaled into the top width-by-height area of a bitmap 30 pixels taller, plus one
     * title line starting 40 pixels in. Its baseline is 5 pixels above the QR area's bottom, so
     * the text lies over the QR area and the 30-pixel strip stays transparent.
     */
    protected Bitmap createQrImageWithText(Bitmap qrImage, String title, int width, int height) {
        // 修改画板大小
        height = height + 30;
        Bitmap desPic = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(desPic);
        // 重画二维码位图, 按照画板指定大小
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
        Rect src = new Rect(0, 0, qrImage.getWidth(), qrImage.getHeight());
        Rect dst = new Rect(0, 0, width, height - 30);
        canvas.drawBitmap(qrImage, src, dst, paint);
        // 单独为二维码文字添加一个画笔 - 保持控件一致大小的单一画笔

        Paint txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.DEV_KERN_TEXT_FLAG);
        txtPaint.setTextSize(25);
        txtPaint.setTypeface(Typeface.DEFAULT);
        txtPaint.setColor(getResources().getColor(R.color.gray_light));
        canvas.drawText(title, 40, dst.bottom  - 5, txtPaint);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return desPic;
    }
    /**
     * Uses the same 30-pixel-taller layout as the four-argument version, with 23-pixel text: txt1
     * starts at x 12 with its baseline 5 above the QR bottom, and title sits 25 pixels higher at x
     * 55.
     */
    protected Bitmap createQrImageWithText(Bitmap qrImage, String title, String txt1, int width, int height) {
        // 修改画板大小
        height = height + 30;
        Bitmap desPic = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(desPic);
        // 重画二维码位图, 按照画板指定大小
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
        Rect src = new Rect(0, 0, qrImage.getWidth(), qrImage.getHeight());
        Rect dst = new Rect(0, 0, width, height - 30);

        canvas.drawBitmap(qrImage, src, dst, paint);
        // 单独为二维码文字添加一个画笔 - 保持控件一致大小的单一画笔
        Paint txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.DEV_KERN_TEXT_FLAG);
        txtPaint.setTextSize(23);
        txtPaint.setTypeface(Typeface.DEFAULT);
        txtPaint.setColor(getResources().getColor(R.color.gray_light));
        canvas.drawText(txt1, 12, dst.bottom - 5, txtPaint);
        canvas.drawText(title, 55, dst.bottom - 30, txtPaint);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();


        return desPic;
    }
    /**
     * Centers the QR on a white canvas padded by 90 pixels per side and stacks four caption lines
     * from the bottom up. With the 330x330 input, the canvas is 510x510 and the QR spans 90 to 420
     * on both axes.
     */
    protected Bitmap createQrImageWithText(Bitmap qrImage,String txt1, String txt2, String txt3, String txt4, int width, int height) {
        int padding = 90;
        width = width + padding * 2;
        height = height + padding * 2;

        int txt_padding_left = 20;
        int txt_padding_right = 135;
        int txt_padding_bottom = 15;
        int txt_padding_row_height = 25;
        int txt_size = 23;

        // These offsets equal the padding (90) when the QR bitmap matches the width and height
        // passed in, as createQRImage ensures.
        int x = (width - qrImage.getWidth()) / 2;
        int y = (height - qrImage.getHeight()) / 2;

        int qr_width = qrImage.getWidth();//qr_width_height

        Bitmap desPic = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(desPic);

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);

        Rect src = new Rect(0, 0, qrImage.getWidth(), qrImage.getHeight());
        // The bottom edge uses the width, so this placement assumes a square QR, which
        // createQRImage supplies.
        Rect dst = new Rect(x, y, qrImage.getWidth() + x, qr_width + y);

        // The white fill makes the padding opaque in the saved PNG instead of transparent.
        canvas.drawColor(Color.WHITE);

        canvas.drawBitmap(qrImage,src, dst, paint);

        Paint txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG| Paint.DEV_KERN_TEXT_FLAG);
        txtPaint.setTextSize(txt_size);
        txtPaint.setTypeface(Typeface.DEFAULT);
        txtPaint.setColor(getResources().getColor(R.color.gray_light));

        // Rows are 25 pixels apart, counting up from 15 above the bottom. On a 510 canvas, txt4 at
        // 495 and txt3 at 470 both start at x 225, while txt2 at 445 and txt1 at 420 start at x
        // 110, so txt1's baseline sits on the QR's bottom edge.
        int pos_x, pos_y;
        //右1
        pos_x = x + txt_padding_right;
        pos_y = height - txt_padding_bottom;
        canvas.drawText(txt4, pos_x, pos_y, txtPaint);
        //右2
        pos_y = height - txt_padding_bottom - txt_padding_row_height;
        canvas.drawText(txt3, pos_x, pos_y, txtPaint);
        //左1
        pos_x = x + txt_padding_left;
        pos_y = height - txt_padding_bottom - txt_padding_row_height * 2;
        canvas.drawText(txt2, pos_x, pos_y, txtPaint);
        //左2
        pos_y = height - txt_padding_bottom - txt_padding_row_height * 3;
        canvas.drawText(txt1, pos_x, pos_y, txtPaint);

        canvas.save(Canvas.ALL_SAVE_FLAG);

        canvas.restore();

        return desPic;
    }
}
