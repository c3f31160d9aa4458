/*
 * Composes the upload image for a signed trade. The background drawable is copied onto a white
 * bitmap, each trade field is written as a grey text line, and the signature is placed below the
 * last line. The image is compressed to JPEG at quality 30 at the given path, and the file is
 * returned if it exists afterwards, otherwise null.
 */
package com.fenvetix.signature;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.fenvetix.mpos.sdk.util.ResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SignatureFileBuilder {

	private Context context;

	private Map<Integer, String> tradeFields;

	private Bitmap signatureBitmap;

	private String filePath;

	public SignatureFileBuilder(Context context,
			Map<Integer, String> tradeFields, Bitmap signatureBitmap,
			String filePath) {
		this.context = context;
		this.tradeFields = tradeFields;
		this.signatureBitmap = signatureBitmap;
		this.filePath = filePath;
	}

	@SuppressWarnings("deprecation")
	public File createSignatureFile() {

		int fieldOffset = 218;
		Resources resources = context.getResources();
		InputStream inStream = resources
				.openRawResource(ResourceUtil.getIdByName(
						context, "drawable", "signature_upload_bg"));
		BitmapDrawable imageDrawable = new BitmapDrawable(resources, inStream);
		try {
			inStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap originImageMap = imageDrawable.getBitmap();
		// A new ARGB bitmap filled white is drawn onto, so transparent parts of the background
		// come out white in the JPEG.
		Bitmap bitmap = Bitmap.createBitmap(originImageMap.getWidth(),
				originImageMap.getHeight(), Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);

		Canvas cvs = new Canvas();
		cvs.setBitmap(bitmap);

		cvs.drawBitmap(originImageMap, 0, 0, null);
		Paint textPaint = new Paint();
		textPaint.setTextSize(32);
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.rgb(102, 102, 102));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(3);
		// The extra final pass draws the signature horizontally centred, 25px below the next free
		// row. With 11 fields the text baselines run from 218 to 1098, and the signature's top
		// lands at 1211.
		for (int i = 0; i < tradeFields.size() + 1; i++) {
			if (i < tradeFields.size()) {
				// Fields are looked up by Integer keys 0 to size-1, so the map's keys must be
				// contiguous from 0.
				String value = tradeFields.get(i);
				cvs.drawText(value, 320, fieldOffset, textPaint);
				fieldOffset += 88;
			} else {

				int x = (originImageMap.getWidth() - signatureBitmap.getWidth()) / 2;
				cvs.drawBitmap(signatureBitmap, x, fieldOffset + 25, null);
			}
		}
		File signatureFile = new File(filePath);
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(signatureFile);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// The composed bitmap is recycled whether or not writing succeeded, and a failed flush
			// or close returns null.
			bitmap.recycle();
			try {
				if (stream != null) {
					stream.flush();
					stream.close();
				}
			} catch (IOException e) {
				return null;
			}
		}

		// A missing output file, for example after FileNotFoundException, yields null.
		if (signatureFile.exists()) {
			return signatureFile;
		}

		return null;
	}

}
