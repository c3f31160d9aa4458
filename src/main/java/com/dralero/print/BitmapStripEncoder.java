/*
 * Converts a bitmap into a list of printer commands, one per eight-row strip, top to bottom. The
 * image is scaled to at most 384 pixels wide and cut into strips by splitIntoStrips. Each strip
 * becomes a 0x1B '*' 1 header followed by one byte per column, whose bit 7 is the strip's top row
 * and whose set bits mark dark pixels.
 */
package com.dralero.print;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.dralero.mpos.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Class description: 图片生成指令
 */
public class BitmapStripEncoder {

    private static ByteArrayOutputStream output;
    private static int maxWidth = 384;
    private static int WHITE_VALUE = 0xffffffff;
    private static int BLACK_VALUE = 0xff000000;
    /**
     * 图片合理大小长度
     */
    private static int LOGO_MAX_WIDTH = 192;

    public static ArrayList<byte[]> createPrintByte(Bitmap srcBytmap) {
        Bitmap[] bitmaps = BitmapStripEncoder.splitIntoStrips(srcBytmap);
        ArrayList<byte[]> resultList = new ArrayList<byte[]>();
        for (int k = 0; k < bitmaps.length; k++) {

            output = new ByteArrayOutputStream();

            int grey = 0;

            int width = bitmaps[k].getWidth();
            int height = bitmaps[k].getHeight();

            output.write(0x1b);
            output.write('*');
            output.write(1);
            // The column count in the header is the strip's width, low byte first: 384 is 0x80, 1.
            output.write(width & 0xff);
            output.write(width >> 8);
            for (int i = 0; i < width; i++) {
                int value = 0;

                int pixel;
                for (int j = 0; j < 8; j++) {

                    // Rows past a short final strip default to white, so a 4-row strip leaves the
                    // low four bits of each byte clear.
                    pixel = 0xffffff;
                    if (j < height) {
                        pixel = bitmaps[k].getPixel(i, j);
                    }
                    grey = pixel & 0x00FFFFFF;
                    //灰度阈值
                    if (grey > 0x808080) {
                        value = 0x00 + value;
                    } else {
                        value = (0X01 << (7 - j)) + value;

                    }
                }

                output.write(value);
            }

            // The bytes are copied out before close, which has no effect on a
            // ByteArrayOutputStream anyway.
            resultList.add(output.toByteArray());

            try {
                output.flush();
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultList;
    }

    private static Bitmap[] splitIntoStrips(Bitmap bitmap) {
        Bitmap resizeBitmap = scaleToMaxWidth(bitmap);
        int height = resizeBitmap.getHeight();
        int width = resizeBitmap.getWidth();
        int piece = 0;
        // Strip count is the height divided by 8, rounded up: a height of 20 gives 3 strips of 8,
        // 8 and 4 rows.
        if (height % 8 == 0) {
            piece = height / 8;
        } else {
            piece = height / 8 + 1;
        }
        LogUtil.d("piece", piece + "==" + height + "==" + width);
        Bitmap[] bitmaps = new Bitmap[piece];
        for (int i = 0; i < piece; i++) {
            // Only the final strip can be shorter than 8 rows; it takes whatever rows remain.
            if ((i + 1) * 8 > height) {
                bitmaps[i] = Bitmap.createBitmap(resizeBitmap, 0, i * 8, width,
                        (height - i * 8));
            } else {
                bitmaps[i] = Bitmap.createBitmap(resizeBitmap, 0, i * 8, width,
                        8);
            }
        }
        return bitmaps;
    }

    private static Bitmap scaleToMaxWidth(Bitmap bmp) {
        // 重设位图大小

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        float scaleWidth = 1;
        float scaleHeight = 1;
        // Narrower images pass through; images 384 or wider are scaled uniformly, so 768x200
        // becomes 384x100.
        if (width < maxWidth) {
            return bmp;
        } else {
            if (width >= maxWidth) {
                scaleWidth = (float) maxWidth / width;
                scaleHeight = scaleWidth;
            }
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // 得到新的图片
            return Bitmap.createBitmap(bmp, 0, 0, width, height,
                    matrix, true);
        }
    }
}
