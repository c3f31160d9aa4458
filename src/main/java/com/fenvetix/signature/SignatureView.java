/*
 * Captures a handwritten signature: touch moves draw line segments into an off-screen white bitmap
 * prefilled with spaced-out gray text, and a background thread keeps copying that bitmap onto the
 * surface while the surface exists. Callers check isDraw, clear with resetCanvas and take a 680 x
 * 226 copy from saveCanvas. A separate helper reads a file at a fixed path, keeps its first 62
 * bytes aside and returns the rest.
 */
package com.fenvetix.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.fenvetix.mpos.sdk.util.ResourceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureView extends SurfaceView implements SurfaceHolder.Callback {
	
	SurfaceHolder holder;
	int scale=1;
	/**
	 * Written by the surface callbacks and read by DrawThread on its own thread; volatile so the
	 * loop sees the change and stops after surfaceDestroyed.
	 */
	volatile boolean running = false; 
	/**
	 * Always bound to the current bitmap; strokes and the gray text go through it, while the
	 * screen gets a separate locked canvas in drawToSurface.
	 */
	private Canvas canvas;
	private Paint strokePaint;
	
	private Paint textPaint;
	private int signWidth;
	private int signHeight;
	private Bitmap bitmap;
	
	private String displayText;
	private int lastX;
	private int lastY;
	public static String filename=Environment.getDataDirectory().getPath()+ "/data/com.dralero.ctmpos/DrawCanvas.bmp";
	
	/**
	 * Holds the first 62 bytes of the last file read by InputStreamTOByte; stays null until that
	 * method reads a file.
	 */
	public byte[] topBytes;
	
	/** 判斷是否已簽名*/
	private boolean drawn = false;
	
	/**
	 * 初始化函数
	 */
	public SignatureView(Context context,String text,int width,int height) {
		super(context);
		holder= this.getHolder();
		holder.addCallback(this);
		String dis="";
		// The text is split into two-character groups, each preceded by three spaces. An
		// odd-length text ends with a one-character group.
		for (int i = 0; i < text.length(); i += 2) {
			String part = text.substring(i, Math.min(i + 2, text.length()));
			dis += "   " + part;
		}
		this.displayText = dis;
		this.signWidth = width;
		this.signHeight = height;
		// Integer division, at least 1, so heights below 400 give 1.
		// For example, a height of 450 gives 2, a stroke width of 10 and a text size of 70.
		this.scale = Math.max(1, signHeight/ 200);
		// 签名画笔
		this.strokePaint = new Paint();
		this.strokePaint.setColor(Color.BLACK);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
		this.strokePaint.setStrokeWidth(5 * this.scale);
		this.strokePaint.setLinearText(true);
		this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
		this.strokePaint.setDither(true);
		this.strokePaint.setAntiAlias(true);
		
		// 显示文本画笔
		this.textPaint = new Paint();
		Typeface font = Typeface.create("Times New Roman", Typeface.NORMAL);
		this.textPaint.setTypeface(font);
		this.textPaint.setTextSize(35 * this.scale);
		this.textPaint.setAntiAlias(true);
		this.textPaint.setColor(context.getResources().getColor(ResourceUtil.getIdByName(context, "color", "signature_gray")));
		this.textPaint.setStyle(Paint.Style.FILL);
		this.textPaint.setStrokeWidth(5);

		
		// The bitmap is 30 pixels wider than the requested width; scaleBitmap later cuts those 30
		// columns from the left.
		bitmap = Bitmap.createBitmap(this.signWidth + 30, this.signHeight, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		canvas = new Canvas();
		canvas.setBitmap(bitmap);
		// Multiplication and division bind before the subtraction, so width 800 with scale 2 puts
		// the text at x = 400 - 300 = 100, and with scale 1 at 400 - 150 = 250, vertically at half
		// the height.
		canvas.drawText(this.displayText, this.signWidth / 2 - 300
				* this.scale / 2, this.signHeight / 2,
				this.textPaint);

		canvas.setBitmap(bitmap);	
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {	
	}

	/**
	 * Each time a surface is created a new DrawThread starts, and it runs until surfaceDestroyed
	 * clears running.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		running=true;
		DrawThread thread=new DrawThread();
		thread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		running=false;
	}

	class DrawThread extends Thread{
		@Override
		public void run() {
			while(running){
				long start=System.currentTimeMillis();
				drawToSurface(canvas);
				long end=System.currentTimeMillis();
				// Frames are paced to about one per 15 ms: a draw that took 4 ms is followed by an
				// 11 ms sleep, while a draw of 15 ms or more loops again at once.
				if(end-start<15){
					try {
						Thread.sleep(15-(end-start));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
	}
	
	/**
	 * Returns null when the file is missing. Otherwise reads it whole in 10000-byte chunks, stores
	 * the first 62 bytes in topBytes, also writes them to top.txt in external storage, and returns
	 * the remaining bytes, so a 1000-byte file yields 938. A file under 62 bytes makes the header
	 * copy throw ArrayIndexOutOfBoundsException.
	 */
	public byte[] InputStreamTOByte() throws IOException{
		File file=new File(filename);
		if(!file.exists()){
			return null;
		}
		
		FileInputStream in=new FileInputStream(filename);
		
		ByteArrayOutputStream byt=new ByteArrayOutputStream();
		byte[] temp=new byte[10000];
		int len=-1;
		while((len=in.read(temp, 0, temp.length))!=-1){
			byt.write(temp, 0, len);
		}
		in.close();
		byte[] result=byt.toByteArray();
		topBytes=new byte[62];
		for(int i=0;i<62;i++){
			topBytes[i]=result[i];
		}
		writeFile(Environment.getExternalStorageDirectory().getPath()
				+ "/top.txt",topBytes);
		byte[] result2=new byte[result.length-62];
		for(int i=0;i<result.length-62;i++){
			result2[i]=result[i+62];
		}
		
		return result2;
	}
	
	
	/**
	 * Replaces any existing file at the path with data; an IOException is printed and swallowed,
	 * so the caller cannot tell that the write failed.
	 */
	private void writeFile(String filePath, byte[] data) {
		try {
			File file = new File(filePath);
			if(!file.exists()){
				file.createNewFile();
			}else{
				file.delete();
				file.createNewFile();
			}		
			FileOutputStream out = new FileOutputStream(filePath);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Swaps in a new blank bitmap, which drops every stroke, and redraws the gray text; the
	 * drawing thread shows the new bitmap on a later frame because it reads the field each time.
	 */
	public void resetCanvas() {
		drawn = false;
		bitmap = Bitmap.createBitmap(this.signWidth + 30, this.signHeight,
				Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		canvas.setBitmap(bitmap);
		canvas.drawText(this.displayText, this.signWidth / 2 - 300
				* this.scale / 2, this.signHeight / 2,
				this.textPaint);
		canvas.setBitmap(bitmap);
	}

	/**
	 * Returns a new scaled bitmap; the live bitmap keeps being drawn on.
	 */
	public Bitmap saveCanvas() {
		return scaleBitmap(bitmap);
	}
	
	/**
	 * 判斷是否已簽名
	 */
	public boolean isDraw(){
		return drawn;
	}
	
	/**
	 * Renders the view's current appearance into a new bitmap of the view's size; the view needs a
	 * nonzero width and height, since Bitmap.createBitmap rejects zero sizes.
	 */
	public static Bitmap saveImage(View view) {  		   
	        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);     
	        Canvas canvas = new Canvas(bmp);     
	        view.draw(canvas);   

	        return bmp;
	    }

	private Bitmap scaleBitmap(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		// The leftmost 30 columns are dropped and the rest is scaled to 680 x 226.
		matrix.postScale(680.0F / (bitmap.getWidth() - 30), 226.0F
				/ bitmap.getHeight());
		// With signWidth 800 the bitmap is 830 wide; the 800 columns from x = 30 are scaled by
		// 680/800 = 0.85, and a height of 300 by 226/300, giving 680 x 226.
		return Bitmap.createBitmap(bitmap, 30, 0, bitmap.getWidth() - 30,
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * 将签名位图绘制到界面上
	 */
	protected void drawToSurface(Canvas canvas){
		// The parameter is overwritten with the surface's locked canvas; when the lock returns
		// null the frame is skipped.
		canvas = holder.lockCanvas();
		if(null == canvas)return;
		canvas.drawBitmap(bitmap, 0, 0, strokePaint);
		holder.unlockCanvasAndPost(canvas);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch, even a tap with no movement, marks the view as signed.
		drawn = true;
		if(event.getAction()==MotionEvent.ACTION_MOVE){
			// Only moves draw: each segment runs from the previous event's point to this one, and
			// since the last point is updated on every event, a down event sets where the next
			// stroke starts. View coordinates map straight onto the bitmap because drawToSurface
			// draws it at 0,0.
			canvas.drawLine(lastX, lastY, event.getX(), event.getY(), strokePaint);
		}
		if(event.getAction() == MotionEvent.ACTION_UP){
			lastX=(int)event.getX();
			lastY=(int)event.getY();
		}
		lastX=(int)event.getX();
		lastY=(int)event.getY();
		return true;
	}
}
