/*
 * Turns a bitmap into one raster command. The image is first shrunk to at most 192 pixels wide,
 * then a four-byte header is written, then each column is packed top to bottom into bytes of eight
 * vertical dots. Dark pixels become set bits and light ones become clear bits, and the bytes come
 * back as one array.
 */
package com.dralero.print;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Class description: 图片生成指令
 */
public class BitmapRasterEncoder {

    private static ByteArrayOutputStream output;
    private static int maxWidth = 192;

    public static byte[] createPrintByte(Bitmap srcBytmap) {
        Bitmap bitmap = BitmapRasterEncoder.scaleToMaxWidth(srcBytmap);
        output = new ByteArrayOutputStream();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();


        output.write(0x1f);
        output.write('*');

        // Header sizes are in units of eight pixels and fit in one byte each: a 192x96 image gives
        // 24 and 12.
        output.write(width / 8);
        output.write(height / 8);

        // 每列自上而下每8个像素点组成一个字节，最上面的点对应最高位(1 << 7)
        int grey = 0;
        // Only whole eight-row bands are encoded, so with a height of 100 the last 4 rows are
        // dropped.
        int num = height / 8;
        int judgeValue = 0x808080;
        for (int i = 0; i < width; i++) {
            for (int k = 0; k < num; k++) {
                int value = 0;
                for (int j = 0; j < 8; j++) {
                    int pixel = bitmap.getPixel(i, k * 8 + j);
                    grey = pixel & 0x00FFFFFF;
                    // The packed RGB value is compared as one integer, so red dominates: 0x7FFFFF
                    // counts as ink, 0x810000 as blank.
                    if (grey > judgeValue) {
                        // 空白
                        value = 0x00 + value;
                    } else {
                        // 线划
                        value = (0x01 << (7 - j)) + value;
                    }
                }
                output.write(value);
            }
        }
        byte[] bytes = output.toByteArray();
        try {
            output.flush();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * 宽度不小于maxWidth时按比例缩放至maxWidth
     */
    private static Bitmap scaleToMaxWidth(Bitmap bitmap) {
        // 重设位图大小
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = 1;
        float scaleHeight = 1;
        if (width < maxWidth) {
            return bitmap;
        } else {
            if (width >= maxWidth) {
                scaleWidth = (float) maxWidth / width;
                scaleHeight = scaleWidth;
            }
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // 得到新的图片
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
    }
}
