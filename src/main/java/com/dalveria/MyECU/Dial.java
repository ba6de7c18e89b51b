/*
 * Draws a half-circle gauge with a needle and a text readout. The constructor paints the arc,
 * major+1 ticks and the title into mBmp1, then retargets the canvas to a second bitmap shown in
 * the ImageView. Each set call copies mBmp1 onto it, writes the text and draws the needle from the
 * arc's centre, its angle growing by ainc per unit of v.
 */
package com.dalveria.MyECU;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.widget.ImageView;

public class Dial {
	Bitmap mBmp1;
	int bottom;
	double ainc;
	int textx, texty;
	int border = 10;
	/**
	 * Static, so every Dial shares it; the first constructor computes it.
	 */
	static double piOn2 = 0;
	Matrix mMatrix;
	Paint mPaint;
	private ImageView mIV;
	private int mWidth;
	private Canvas mCanvas;
	float mDialRadius;

	public Dial(ImageView iv, String name, int w, int h, int major) {
		mIV = iv;
		mWidth = w;
		mBmp1 = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Bitmap bmp2 = Bitmap.createBitmap(w, h, Config.ARGB_8888);

		mCanvas = new Canvas(mBmp1);
		mCanvas.drawColor(Color.BLACK);
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		int base = w - (border * 2);
		bottom = h - border;
		// The circle is centred on the bottom line, so clipping away everything below it leaves
		// only the upper half as an arc.
		mCanvas.clipRect(0, 0, w, bottom);
		mPaint.setStyle(Style.STROKE);
		mCanvas.drawCircle(w / 2, bottom, base / 2, mPaint);

		mPaint.setColor(Color.RED);

		if (piOn2 == 0)
			piOn2 = Math.asin(1.0);
		// piOn2 holds asin(1.0), which is π/2. major/2 is integer division, so major must be at
		// least 2. For major=8, ainc = π/8, and 9 ticks span π.
		ainc = piOn2 / (major / 2);
		float radiusPercent = 0.8f;
		for (int i = 0; i < (major + 1); i++) {
			double a = (i * ainc);
			float y = (float) ((base / 2) * Math.sin(a));
			float x = (float) ((base / 2) * Math.cos(a));
			// x is subtracted from the centre, so angle 0 points left and the ticks sweep over the
			// top to the right, each running from 80% of the radius out to the rim.
			mCanvas.drawLine(w / 2 - (x * radiusPercent), bottom
					- (y * radiusPercent), w / 2 - x, bottom - y, mPaint);
		}

		mPaint.setTextSize(20);
		Rect rect = new Rect();
		// Centring uses the bounds of only the first three characters, so name needs at least
		// three.
		mPaint.getTextBounds(name, 0, 3, rect);
		mCanvas.drawText(name, (w - rect.right) / 2,  h/2, mPaint);

		mPaint.setColor(Color.GREEN);
		// Compound assignment truncates to int: base 180 becomes 144, so the needle radius is 72,
		// reaching the inner end of the ticks.
		base *= radiusPercent; // 80% smaller
		String tname = "0000";
		mPaint.getTextBounds(tname, 0, 4, rect);
		// A readout of four characters is centred; longer ones extend further right.
		textx = (w - rect.right) / 2;
		texty = (h * 3) / 4;

		mMatrix = mCanvas.getMatrix();
		mCanvas.setBitmap(bmp2);
		mCanvas.drawColor(Color.BLACK);
		iv.setImageBitmap(bmp2);
		mDialRadius = base / 2;
		set(0, tname);
	}

	public boolean set(float v, String str) {
		// v counts ticks from the left: with major=8, v=4 gives a = π/2 and the needle points
		// straight up. Each call redraws, whether or not v changed.
		double a = (ainc * v);
		mCanvas.drawBitmap(mBmp1, mMatrix, null);
		mCanvas.drawText(str, textx,	texty, mPaint);
		float y = (float) (mDialRadius * Math.sin(a));
		float x = (float) (mDialRadius * Math.cos(a));
		mCanvas.drawLine(mWidth / 2.0f, bottom, mWidth / 2 - x, bottom - y,
				mPaint);
		mIV.invalidate();
		return true;
	}
}
