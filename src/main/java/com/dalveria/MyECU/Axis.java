/*
 * Renders a table axis as a fixed image: the constructor draws the bitmap once and attaches it to
 * the ImageView, and later set calls only invalidate the view. A vertical axis stacks one label
 * per table entry down the height, and a horizontal axis spreads labels across the width, each
 * turned to read upward. With a null table, "NoMap" fills 15 vertical or 16 horizontal slots.
 */
package com.dalveria.MyECU;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ImageView;

public class Axis {
	Bitmap mBmp1;
	int mBottom;
	private ImageView mIV;
	private Canvas mCanvas;
	Matrix mMatrix;
	Paint mPaint;
	private int mWidth;
	private int mHeight;
	int mTop = 18;

	public Axis(ImageView iv, String name, int w, int h, boolean bvertical, int[] tbl) {
		int i, num;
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
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.CYAN);
		mPaint.setTextSize(20);
		// Under the -90 degree rotation a point (x, y) lands at device (y, -x), so the title at
		// (-h/2, 30) appears 30 px from the left edge, centred vertically, reading bottom to top.
		if(bvertical) {
			mCanvas.save();
			mCanvas.rotate(-90);
			mCanvas.drawText(name, -h/2, 30, mPaint);
			mCanvas.restore();

			mPaint.setColor(Color.RED);
			if(tbl != null)
				num = tbl.length;
			else
				num = 15;
			// Row spacing and text size are equal. Each label's baseline is the bottom of its row,
			// so the first label sits below the top edge. With no table, 15 rows and h=301 give
			// inc = 300/15 = 20.
			float y, inc = (float) (h - 1) / num;
			y=inc;
			mPaint.setTextSize(inc);
			for(i = 0; i < num; i++) {
				// %4d pads each value to four characters, so shorter numbers right-align in the
				// column.
				mCanvas.drawText((tbl != null) ? String.format("%4d", tbl[i]) : "NoMap", w/2, y, mPaint);
				y += inc;
			}
		} else {
			mCanvas.drawText(name, 20, 20, mPaint);

			mCanvas.save();
			mCanvas.rotate(-90);
			mPaint.setColor(Color.RED);
			if(tbl != null)
				num = tbl.length;
			else
				num = 16;
			// The first label sits at x=90 and the last 399 px further on; with 16 labels inc =
			// 399/15 = 26.6, so the last lands at 489. Each label drawn at (-40, x) maps to device
			// (x, 40) and grows upward from there.
			float x, inc = 399f / (num-1);
			x = 90;
			mPaint.setTextSize(16);
			for(i = 0; i < num; i++) {
				mCanvas.drawText((tbl != null) ? String.format("%4d", tbl[i]) : "NoMap", -40, x, mPaint);
				x += inc;
			}
			mCanvas.restore();
		}
		iv.setImageBitmap(mBmp1);
		set(0f, "12.0V");
	}

	/**
	 * Both arguments are ignored; the image drawn in the constructor stays as it is.
	 */
	public boolean set(float v, String str) {
		mIV.invalidate();
		return true;
	}
}
