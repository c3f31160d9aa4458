/*
 * Runs a full-screen barcode scanning screen built on a camera preview and a ZXing decode handler,
 * with a second keyboard page where a code can be typed. onResume creates the CameraManager and
 * opens it either at once or from surfaceCreated, after which the on-screen crop box is mapped
 * into preview coordinates for decoding; onPause tears the handler and camera down. Every exit,
 * whether a decoded code, typed text or a cancel, goes through finishWithResult, which returns the
 * text and SCAN_SUCCESS or SCAN_CANCEL as extras. Which page was last shown is kept in shared
 * preferences.
 */
package zenravex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brisatix.upay.dialog.InputDialog;
import cn.brisatix.upay.util.CommonUtils;
import cn.brisatix.upay.util.ResourceHelper;

import com.google.zxing.Result;

import java.io.IOException;
import java.lang.reflect.Field;

import zenravex.camera.CameraManager;
import zenravex.utils.BeepManager;
import zenravex.utils.CaptureActivityHandler;
import zenravex.utils.InactivityTimer;

public final class CaptureActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = CaptureActivity.class.getSimpleName();  // tag名
    private CameraManager cameraManager;
    /**
     * Created in initCamera once the camera opens and cleared in onResume and onPause; getHandler
     * exposes it, and it is null whenever the camera is not running.
     */
    private CaptureActivityHandler decodeHandler;

    /**********************************************************************************************/
    private SurfaceView previewView = null;
    private RelativeLayout container;//整个主容器
    private RelativeLayout cropView;//扫描区域
    private RelativeLayout scannerPage;//键盘模式下底部主容器
    private ImageView scanLine;//扫描线
    private EditText inputText;
    /**
     * Crop box in preview coordinates, set by updateCropRect and read through getCropRect; null
     * until the camera first opens.
     */
    private Rect cropRect = null;// 扫描框

    private TextView titleView;

    private TextView scanTitleView;
    private TextView payTypeView;

    /**
     * True while the preview surface exists; it decides whether onResume can open the camera at
     * once or must wait for surfaceCreated.
     */
    private boolean hasSurface = false;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;


    private ResourceHelper resourceHelper;

    /**
     * 横屏模式,true横屏,false则竖屏
     */
    private boolean landscape = true;
    /**
     * 当前设备类型，大屏：true，手机：false
     */
    private boolean pad = true;
    /**
     * 当前页面是否为键盘模式（非扫码模式）
     */
    private boolean scannerPageShown = false;

    /**
     * Stays 0, which equals ARG_PAY_TYPE_ALIPAY, when the intent carries no pay type.
     */
    private int payType;



    /**
     * 扫描成功返回码
     */
    public static final int SCAN_SUCCESS = 200;
    /**
     * 扫描取消返回码
     */
    public static final int SCAN_CANCEL = 400;

    public static final String ARG_SCAN_FILTER = "com.brisatix.upay.scan";
    /**
     * Keys of the two extras that finishWithResult puts in the returned intent.
     */
    public static final String ARG_SCAN_RESULT = "arg_scan_result";
    public static final String ARG_RESULT_CODE = "arg_result_scan_code";
    public static final String ARG_PAY_TYPE = "arg_paytype";
    public static final String ARG_SCAN_LANDSCAPE = "arg_scan_landscape";
    public static final int ARG_PAY_TYPE_ALIPAY = 0;
    public static final int ARG_PAY_TYPE_WECHAT = 1;

    public Handler getHandler()
    {
        return decodeHandler;
    }

    public CameraManager getCameraManager()
    {
        return cameraManager;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Window flags and the no-title feature are set before setContentView, which
        // requestWindowFeature requires.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        resourceHelper = new ResourceHelper(getPackageName());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent i = getIntent();

        if (null != i)
        {
            // Each extra is read only when present, so missing ones keep the field defaults of
            // landscape true and payType 0.
            if (i.hasExtra(ARG_SCAN_LANDSCAPE))
            {
                landscape = i.getBooleanExtra(ARG_SCAN_LANDSCAPE, true);
            }
            if (i.hasExtra(ARG_PAY_TYPE))
            {
                payType = i.getIntExtra(ARG_PAY_TYPE, ARG_PAY_TYPE_ALIPAY);
            }
        }

        pad = CommonUtils.isPad(this);
        scannerPageShown = loadScannerPageState();

        // The wide layout is used only for a pad in landscape; every other case, including a phone
        // asked for landscape, gets the standard layout.
        setContentView(resourceHelper
                .getLayout((pad && landscape) ? "upay_activity_capture_lan" : "upay_activity_capture"));

        initViews();

        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Camera work, including the inactivity timer, starts only when a back-facing camera
        // exists; onPause checks the same condition before closing the driver.
        if (hasBackFacingCamera())
        {
            cameraManager = new CameraManager(getApplication());
            // Cleared so initCamera builds a handler bound to the new CameraManager.
            decodeHandler = null;

            // If the surface survived the pause, the camera opens now; otherwise this activity
            // registers as the holder's callback and surfaceCreated opens it.
            if (hasSurface) {
                initCamera(previewView.getHolder());
            } else {
                previewView.getHolder().addCallback(this);
            }
            inactivityTimer.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The decode handler is stopped before the camera driver closes.
        if (decodeHandler != null) {
            decodeHandler.quitSynchronously();
            decodeHandler = null;
        }
        inactivityTimer.onPause();
        beepManager.close();
        if (hasBackFacingCamera())
        {
            cameraManager.closeDriver();
        }
        // The callback registered in onResume is removed when no surface was created, so a surface
        // appearing while paused cannot open the camera.
        if (!hasSurface) {
            previewView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * hasSurface keeps a repeated callback from opening the camera twice. A null holder is only
     * logged here; initCamera then throws IllegalStateException.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    /**
     * Only the flag changes; the camera itself is closed in onPause.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    /**
     * 扫描结果回调
     */
    public void handleDecode(Result rawResult, Bundle bundle) {
        // Called with a decoded result; it resets the inactivity timer, beeps and vibrates, then
        // returns the decoded text as a success.
        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();
        finishWithResult(rawResult.getText(), SCAN_SUCCESS);
    }

    /**
     * Requires a non-null holder and a CameraManager from onResume; an already open camera means a
     * duplicate call, which returns without change. The handler is created once per resume, since
     * onResume nulls it, and the crop rect is computed only after openDriver succeeds. Any
     * IOException or RuntimeException, including a division by zero in updateCropRect when the
     * container has no size yet, shows the camera error dialog.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            Log.w(TAG,
                    "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            if (decodeHandler == null) {
                decodeHandler = new CaptureActivityHandler(this, cameraManager, 768);
            }
            updateCropRect();
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            showCameraError();
        } catch (RuntimeException re) {
            Log.w(TAG, "Unexpected error initializing camera", re);
            showCameraError();
        }
    }

    /**
     * Pressing the button or cancelling the dialog finishes the activity without going through
     * finishWithResult, so no result extras are set.
     */
    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\u76f8\u673a");
        builder.setMessage("\u76f8\u673a\u6253\u5f00\u51fa\u9519\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * After delayMS milliseconds the decode handler receives the message whose id is looked up
     * from the resource name restart_preview; nothing is sent while no handler exists.
     */
    public void restartPreviewAfterDelay(long delayMS) {
        if (decodeHandler != null) {
            decodeHandler.sendEmptyMessageDelayed(resourceHelper.getId("restart_preview"), delayMS);
        }
    }

    public Rect getCropRect() {
        return cropRect;
    }


    /**
     *  获取扫描矩形在实际预览区中的位置
     */
    private void updateCropRect() {
        // The camera resolution's y is used as the preview width and its x as the preview height.
        int realPreviewWidth = cameraManager.getCameraResolution().y;
        int realPreviewHeight = cameraManager.getCameraResolution().x;

        //获取当前扫描识别区在当前设备彩屏位置体现
        int cropRectLeftOnDevice, cropRectTopOnDevice, cropRectRightOnDevice, cropRectBottomOnDevice;

        int cropRectWidthOnDevice, cropRectHeightOnDevice;

        //先获取当前扫描区域cropView左上角在当前窗口的绝对位置
        int[] cropRectAbsoluteTopLeft = new int[2];
        cropView.getLocationInWindow(cropRectAbsoluteTopLeft);

        //窗口为全屏，窗口坐标不含状态栏高度
        cropRectLeftOnDevice = cropRectAbsoluteTopLeft[0];
        cropRectTopOnDevice = cropRectAbsoluteTopLeft[1];

        cropRectWidthOnDevice = cropView.getWidth();
        cropRectHeightOnDevice = cropView.getHeight();


        int containerWidthOnDevice = container.getWidth();
        int containerHeightOnDevice = container.getHeight();

        //计算扫描区域在实际预览区的位置
        int cropRectLeftOnPreview = cropRectLeftOnDevice * realPreviewWidth / containerWidthOnDevice;
        int cropRectTopOnPreview = cropRectTopOnDevice * realPreviewHeight / containerHeightOnDevice;
        int cropRectWidthOnPreview = cropRectWidthOnDevice * realPreviewWidth / containerWidthOnDevice;
        int cropRectHeightOnPreview = cropRectHeightOnDevice * realPreviewHeight / containerHeightOnDevice;

        cropRect = new Rect(cropRectLeftOnPreview, cropRectTopOnPreview, cropRectLeftOnPreview +
                cropRectWidthOnPreview, cropRectTopOnPreview + cropRectHeightOnPreview);
    }


    /**
     * Looks up the platform's internal status_bar_height dimension by reflection and converts it
     * to pixels; any failure is printed and gives 0.
     */
    private int getStatusBarHeight() {
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int statusBarHeightId = Integer.parseInt(field.get(obj).toString());
            return getResources().getDimensionPixelSize(statusBarHeightId);
        } catch (Exception e) {
            e.printStackTrace();
        }



        return 0;
    }


    private void initViews() {

        titleView = (TextView) findViewById(resourceHelper.getId("tvTitle"));
        scanTitleView = (TextView) findViewById(resourceHelper.getId("tvScanTitle"));
        payTypeView = (TextView) findViewById(resourceHelper.getId("tvPayType"));

        previewView = (SurfaceView) findViewById(resourceHelper.getId("capture_preview"));
        container = (RelativeLayout) findViewById(resourceHelper.getId("capture_container"));
        cropView = (RelativeLayout) findViewById(resourceHelper.getId("capture_crop_view"));
        scanLine = (ImageView) findViewById(resourceHelper.getId("capture_scan_line"));

        // Both titles and the pay-type line follow the pay type; any other value blanks the title
        // and pay-type line but leaves scanTitleView with its layout text.
        if (payType == ARG_PAY_TYPE_ALIPAY)
        {
            titleView.setText(resourceHelper.getString("brisatix_upay_text_alipay"));
            scanTitleView.setText(resourceHelper.getString("brisatix_upay_text_alipay"));
            payTypeView.setText(resourceHelper.getString("brisatix_upay_text_use_alipay"));
        } else if (payType == ARG_PAY_TYPE_WECHAT)
        {
            titleView.setText(resourceHelper.getString("brisatix_upay_text_wechat"));
            scanTitleView.setText(resourceHelper.getString("brisatix_upay_text_wechat"));
            payTypeView.setText(resourceHelper.getString("brisatix_upay_text_use_wechat"));
        }else
        {
            titleView.setText("");
            payTypeView.setText("");
        }

        //pad时不做处理，手机时使用自定义大小
        if (!pad)
        {
            // On a phone the crop box becomes a centered square 80 pixels narrower than the
            // window, so a 1080-pixel-wide window gives 1000 x 1000.
            int presetCropWidth = CommonUtils.getWindowWidth(this);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(presetCropWidth - 80, presetCropWidth - 80);
            rl.addRule(RelativeLayout.CENTER_IN_PARENT);
            cropView.setLayoutParams(rl);
        }

        TranslateAnimation slideIn;

        // The scan line sweeps 90% of the parent to the left in the wide pad layout and 90% of the
        // parent downward otherwise, each pass taking 3 seconds and restarting from the start
        // forever.
        if ((pad && landscape))
        {
            slideIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -0.9f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        }else
        {
            slideIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.9f);
        }

        slideIn.setDuration(3000);

        slideIn.setRepeatCount(Animation.INFINITE);
        slideIn.setRepeatMode(Animation.RESTART);

        scanLine.startAnimation(slideIn);

        // Both cancel buttons return SCAN_CANCEL with an empty result.
        findViewById(resourceHelper.getId("btnCancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelScan();
            }
        });

        findViewById(resourceHelper.getId("btnCancelScan")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelScan();
            }
        });

        findViewById(resourceHelper.getId("btnInput")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTextInputDialog();
            }
        });
        findViewById(resourceHelper.getId("btnToScanPage")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScannerPageVisible(true);
            }
        });
        findViewById(resourceHelper.getId("btnToZxing")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScannerPageVisible(false);
            }
        });

        // The keyboard page starts hidden and is shown at the end only if the saved state says it
        // was last open.
        scannerPage = (RelativeLayout) findViewById(resourceHelper.getId("scannerPage"));

        scannerPage.setVisibility(View.GONE);

        inputText = (EditText) findViewById(resourceHelper.getId("etInput"));


        inputText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter returns the field's current text as a success; returning false lets the
                // field still handle the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    finishWithResult(inputText.getText().toString(), SCAN_SUCCESS);
                }
                return false;
            }
        });

        inputText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch switches the field from TYPE_NULL, set when the page is shown, to a
                // numeric input type; returning false lets the touch reach the field.
                inputText.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_NORMAL);
                return false;
            }
        });

        inputText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {

            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {

            }

            public void afterTextChanged(Editable s)
            {
                // Text reaching 18 characters is returned at once. Otherwise, when the last
                // character is not a digit, the text before that character's first occurrence is
                // returned: 1234a gives 1234, and 12a34a gives 12. Empty text and text ending in a
                // digit wait for more input.
                if (s.length() == 18)
                {
                    finishWithResult(s.toString(), SCAN_SUCCESS);
                }else
                {
                    String ss = s.toString();
                    if (TextUtils.isEmpty(ss))
                    {
                        return;
                    }
                    char lastChar = ss.charAt(ss.length() - 1);

                    if (!Character.isDigit(lastChar))
                    {
                        //截取到该非数字字符首次出现之前
                        String result = ss.substring(0, ss.indexOf(lastChar));
                        finishWithResult(result, SCAN_SUCCESS);
                    }
                }
            }
        });

        if (scannerPageShown)
        {
            setScannerPageVisible(true);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns SCAN_CANCEL with an empty result before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult("", SCAN_CANCEL);
        }

        return super.onKeyDown(keyCode, event);
    }

    private void cancelScan() {
        finishWithResult("", SCAN_CANCEL);
    }

    private void showTextInputDialog() {
        InputDialog d = new InputDialog(this);
        d.setOnTextInputListener(new InputDialog.OnTextInputListener() {

            @Override
            public void onTextInput(String textResult) {
                finishWithResult(textResult, SCAN_SUCCESS);
            }
        });

        d.show();
    }

    /**
     * Puts the text and SCAN_SUCCESS or SCAN_CANCEL into the extras; the activity result code is
     * RESULT_CANCELED in every case, so callers tell outcomes apart by ARG_RESULT_CODE.
     */
    private void finishWithResult(String result, int resultCode) {

        Intent i = new Intent();
        i.putExtra(ARG_SCAN_RESULT, result);
        i.putExtra(ARG_RESULT_CODE, resultCode);

        setResult(RESULT_CANCELED, i);

        finish();
    }

    /**
     * Showing the page focuses the field with TYPE_NULL until it is touched and, in the pad
     * landscape mode, locks the screen to landscape; hiding it locks to portrait there. Either way
     * the choice is saved, so the next launch opens on the same page.
     */
    private void setScannerPageVisible(boolean scannerPageVisible) {
        scannerPage.setVisibility(scannerPageVisible ? View.VISIBLE : View.GONE);
        if (scannerPageVisible)
        {

            if (landscape && pad)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            inputText.requestFocus();
            inputText.setInputType(InputType.TYPE_NULL);
            saveScannerPageState(true);
        }else
        {
            if (landscape && pad)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            saveScannerPageState(false);
        }
    }
    /**
     * 读取是否扫码页面状态，读取失败则为false
     */
    private boolean loadScannerPageState() {
        // Reads from the private preferences_setting file; a missing key gives false, so a first
        // launch opens the camera page.
        SharedPreferences sp = getSharedPreferences("preferences_setting", Activity.MODE_PRIVATE);
        if (null != sp)
        {
            return sp.getBoolean("preferences_setting_scanner_page", false);
        }

        return false;
    }

    /**
     * 保存当前扫描/键盘页状态
     */
    private void saveScannerPageState(boolean saving) {
        // apply writes in the background, so nothing waits for the save to finish.
        SharedPreferences sp = getSharedPreferences("preferences_setting", Activity.MODE_PRIVATE);

        if (null != sp)
        {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("preferences_setting_scanner_page", saving);
            editor.apply();
        }
    }


    /**
     * 检查设备是否有指定朝向的摄像头
     */

    private static boolean hasCamera(int requestCamera) {
        // Below Gingerbread this reports no camera at all; otherwise it checks each camera's info
        // and returns true on the first one facing the requested way.
        if (getSdkVersion() < Build.VERSION_CODES.GINGERBREAD) {
            return false;
        }
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (requestCamera == cameraInfo.facing) {
                return true;
            }
        }
        return false;
    }
    public static boolean hasBackFacingCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }
    public static boolean hasFrontFacingCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }
    /**
     * Returns the running device's API level, which hasCamera compares against Gingerbread.
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
