package zenravex.utils;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.brisatix.upay.util.ResourceHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import zenravex.CaptureActivity;
import zenravex.camera.CameraManager;

/**
 * Runs on the main thread: asks the camera for preview frames, decodes each on a background
 * thread and hands a result to the activity. decodeFormats: 0x100 bar codes, 0x200 QR codes.
 */
public final class CaptureActivityHandler extends Handler {

    private static final int DECODE = 1; // only on the decode thread's handler

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final int restartPreviewId;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    private volatile boolean running = true;

    public CaptureActivityHandler(CaptureActivity activity, CameraManager cameraManager,
                                  int decodeFormats) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        restartPreviewId = new ResourceHelper(activity.getPackageName()).getId("restart_preview");

        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if ((decodeFormats & 0x100) != 0) {
            formats.addAll(EnumSet.of(BarcodeFormat.CODABAR, BarcodeFormat.CODE_39,
                    BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.EAN_8,
                    BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.UPC_A,
                    BarcodeFormat.UPC_E));
        }
        if ((decodeFormats & 0x200) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);

        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        cameraManager.requestPreviewFrame(decodeHandler, DECODE);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == restartPreviewId && running) {
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    private void decode(byte[] data, int width, int height) {
        // Turn the frame upright: the crop rect is measured on a portrait preview (width and
        // height swapped).
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        Rect rect = new Rect(0, 0, height, width);
        Rect crop = activity.getCropRect();
        if (crop != null) {
            rect.intersect(crop);
        }
        Result result = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width,
                    rect.left, rect.top, rect.width(), rect.height(), false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // nothing found in this frame
        } finally {
            reader.reset();
        }
        final Result found = result;
        post(new Runnable() {
            public void run() {
                if (!running) {
                    return;
                }
                if (found != null) {
                    activity.handleDecode(found, new Bundle());
                } else {
                    cameraManager.requestPreviewFrame(decodeHandler, DECODE);
                }
            }
        });
    }

    public void quitSynchronously() {
        running = false;
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeCallbacksAndMessages(null);
    }
}
