/*
 * Draws a vertical bar gauge into an ImageView: a thermometer with a red bulb, or, when isthermo
 * is false, a cyan column on a white base. The constructor paints the tube, base and name label
 * once into mBmp1, then points the canvas at a second bitmap that the ImageView shows. Each set
 * with a new value copies mBmp1 over that bitmap, fills the column to a scaled height and writes
 * the text above it.
 */
package com.dalveria.MyECU;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

public class Thermometer {
	
	
	int mTop = 18;

	int textx;
	int texty;
	
	private int lowTemp = 0;
	private int rangeTemp = 100;
	
	/**
	 * Starts outside the 0 to 100 scale, so the constructor's first set always draws.
	 */
	private int lastTemp = -100;
	
	private ImageView mIV;
	private int mWidth;
	private int mHeight;
	int mBottom;
	private int mCentre;
	
	boolean mIsThermo;
	
	Bitmap mBmp1;
	
	private Canvas mCanvas;
	Paint mPaint;
	Matrix mMatrix;
		
	public Thermometer(ImageView iv, String name, int width, int height, boolean isthermo) {
		
		mIV = iv;
		mWidth = width;
		mHeight = height;
			
		mIsThermo = isthermo;
		
		mCentre = width/2;
		
		mBmp1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	 	mCanvas = new Canvas(mBmp1);
	 	mCanvas.drawColor(Color.BLACK);
	 	
		mPaint = new Paint();
		
		// Leaves 25 pixels under the bulb for the name, whose baseline sits on the bitmap's bottom
		// edge.
		mBottom = mHeight - 25;
		int bottom = height;
		mPaint.setStyle(Paint.Style.FILL);
		
		if (mIsThermo) {
			mPaint.setColor(Color.RED);
			mCanvas.drawCircle(mCentre, mBottom, 8, mPaint);
		}
		else {
			mPaint.setColor(Color.WHITE);
			mCanvas.drawRect(new Rect(mCentre-width/8,mBottom-7,mCentre+width/8,mBottom+7), mPaint);
			mPaint.setColor(Color.CYAN);
			mCanvas.drawRect(new Rect(mCentre-width/8+2,mBottom-7,mCentre+width/8-2,mBottom+5), mPaint);

		}
		
		
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE);
		mCanvas.drawCircle(mCentre, mTop, 4, mPaint);
		
		
		if (mIsThermo) 
			mCanvas.drawCircle(mCentre, mBottom, 8, mPaint);
		
		mCanvas.drawRect(new Rect(mCentre-4, mTop, mCentre+3, mBottom-7), mPaint);
		
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.FILL);
		// Clears the inside of the outlined tube, so the column drawn in set sits within the
		// outline.
		mCanvas.drawRect(new Rect(mCentre-3, mTop, mCentre+2, mBottom+1), mPaint);
		mPaint.setColor(mIsThermo ? Color.RED : Color.CYAN);
		mPaint.setTextSize(20);
		Rect bounds = new Rect();
		mPaint.getTextBounds(name, 0, name.length(), bounds);
		mCanvas.drawText(name, (width-bounds.right)/2, bottom, mPaint);

		mMatrix = mCanvas.getMatrix();
		Bitmap bmp2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas.setBitmap(bmp2);
		
		iv.setImageBitmap(bmp2);
		
		if (mIsThermo)
			set(0, "10C"); 	
		else
			set(0, "1000mB"); 	

	}
	
	public boolean set(int temp, String str) {
		
		// Only a changed value redraws and returns true; a new str with the same temp is not
		// shown.
		if (temp != lastTemp) {
			
			lastTemp = temp;

			float y;
			
			mCanvas.drawBitmap(mBmp1, mMatrix, null);
			
			mPaint.setColor(mIsThermo ? Color.RED : Color.CYAN);
			
			// Values are clamped to the 0 to 100 scale. With height 200, mBottom is 175, so temp
			// 50 gives y = 175 - 0.5 * 157 = 96.5.
			if (temp <= lowTemp)
				y = mBottom;
			else if (temp >= lowTemp + rangeTemp)
				y = mTop;
			else {
				y = (float)(temp - lowTemp) / rangeTemp;
				y *= (mBottom - mTop);
				y = mBottom - y ;
			}

			mCanvas.drawRect(mCentre-3, y, mCentre+2, mBottom, mPaint);
			
			mPaint.setColor(Color.GREEN);
			
			Rect bounds = new Rect();
			mPaint.getTextBounds(str, 0, str.length(), bounds);
			// Centres the text using bounds.right as its width; the baseline is fixed at 15, near
			// the top.
			textx = (mWidth-bounds.right)/2;
			mCanvas.drawText(str, textx, 15, mPaint);
			
			mIV.invalidate();
			return true;
		}
		return false;	
	}
	
}
