/*
 * Draws a battery icon with a text readout. The constructor paints the outline, terminals and
 * title into mBmp1, then points the shared canvas at a second bitmap that the ImageView displays.
 * Each set call with a new value copies mBmp1 over that bitmap and writes the text on top, so the
 * previous reading is wiped.
 */
package com.dalveria.MyECU;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

public class Battery {
	Bitmap mBmp1;
	int mBottom;
	private ImageView mIV;
	private Canvas mCanvas;
	Matrix mMatrix;
	Paint mPaint;
	private int mWidth;
	private int mHeight;
	int mTop = 18;

	public Battery(ImageView iv, String name, int w, int h) {
		mIV = iv;
		mWidth = w;
		mHeight = h;
		mBmp1 = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		mCanvas = new Canvas(mBmp1);
		mCanvas.drawColor(Color.BLACK);

		mPaint = new Paint();
		mBottom = mHeight - 25;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		int borderx = 20;
		int bordery = 30;
		int thick = 3;
		mCanvas.drawRect(new Rect(borderx, bordery, w - borderx, h - bordery), mPaint);
		// A white box with a black box inset 3 px inside it leaves a 3 px outline; this tab and
		// the next, 10 px wide from y=25 to 30, form the terminals.
		mCanvas.drawRect(new Rect(w/3, 25, w/3 + 10, bordery), mPaint);
		mCanvas.drawRect(new Rect(w*2/3 -10, 25, w*2/3, bordery), mPaint);
		mPaint.setColor(Color.BLACK);
		mCanvas.drawRect(new Rect(borderx+3, bordery + thick, w - borderx - thick, h - bordery - (thick)), mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.CYAN);
		int textheight = 20;
		mPaint.setTextSize(textheight);
    	Rect rect = new Rect();
		mPaint.getTextBounds(name, 0, name.length(), rect);
		// The title's baseline is the bottom edge; rect.right stands for the text width, so (w -
		// rect.right)/2 centres it.
		mCanvas.drawText(name, (w-rect.right)/2, h, mPaint);

		// Taken before the switch so set can copy mBmp1 back with this transform; from here on
		// mCanvas draws into bmp2, not the background.
		mMatrix = mCanvas.getMatrix();
		Bitmap bmp2 = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		mCanvas.setBitmap(bmp2);
		iv.setImageBitmap(bmp2);
		set(0f, "12.0V");
	}

	/**
	 * Starts at -1 so the constructor's set(0f, ...) repaints once.
	 */
	private float lastV = -1f;

	public boolean set(float v, String str) {
		boolean changed = false;
		// Only v is compared: an equal v with different str keeps the old text and returns false.
		if (v != lastV) {
			lastV = v;
			mCanvas.drawBitmap(mBmp1, mMatrix, null);
			mPaint.setColor(Color.GREEN);
	    	Rect rect = new Rect();
			mPaint.getTextBounds(str, 0, str.length(), rect);
			int textx = (mWidth - rect.right) / 2;
			mCanvas.drawText(str, textx, mHeight/ 2 + 5, mPaint);
			mIV.invalidate();
			changed = true;
		}
		return changed;
	}
}
