/*
 * Plots the last 32 readings as coloured dots over a fixed grid inside an ImageView. The
 * constructor draws the grid once into mBmp1, then points its canvas at mBmp2, which the ImageView
 * shows. Each set call adds a point to a 32-slot ring, copies the grid back over mBmp2 and redraws
 * every stored point oldest first, so the newest dot lands on top.
 */
package com.dalveria.MyECU;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.widget.ImageView;

/////////////////////////
//  Grid display
//////////////////////////
public class GridView {

	private ImageView mIV;
	private int mWidth;
	private int mHeight;
	
	Bitmap mBmp1;
	Bitmap mBmp2;
	private Canvas mCanvas;
	Paint mPaint;
	Matrix mMatrix;
	
	/**
	 * The & 31 masks in set depend on this being 32.
	 */
	final int NUM_PTS = 32;
	PointF [] ptcoord;
	int [] ptcol;
	private int nextidx = 0;
	
	public GridView(ImageView iv, String name, int width, int height, int major) {
		
		mIV = iv;
		mWidth = width;
		mHeight = height;
			
		mBmp1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mBmp2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	 	mCanvas = new Canvas(mBmp1);
	 	mCanvas.drawColor(Color.BLACK);
	 	
		mPaint = new Paint();
		mPaint.setColor(Color.GRAY);
		mPaint.setStrokeWidth(1);
		mPaint.setStyle(Paint.Style.STROKE);
		
		float y = 0;
		// 15 horizontal lines split the height into 14 equal bands; below, 16 vertical lines split
		// the width into 15.
		float inc = (mHeight-1)/14.0f;
		for (int i = 0; i < 15; ++i) {
			mCanvas.drawLine(0, y, width, y,mPaint);
			y += inc;
		}
		float x = 0;
		inc = (mWidth-1)/15.0f;
		for (int i = 0; i < 16; ++i) {
			mCanvas.drawLine(x, 0, x, height,mPaint);
			x += inc;
		}
				
		mPaint.setStrokeWidth(3);
		
		mMatrix = mCanvas.getMatrix();
		// From here on mBmp1 keeps only the bare grid, and all later drawing goes to mBmp2.
		mCanvas.setBitmap(mBmp2);
		mCanvas.drawColor(Color.BLACK);
		
		iv.setImageBitmap(mBmp2);
		
		ptcoord = new PointF[NUM_PTS];
		ptcol = new int[NUM_PTS];
		for (int i = 0; i < NUM_PTS; ++i) {
			ptcoord[i] = new PointF(0,0);
			ptcol[i] = 0;
		}

		set(0,0,0); 	
	}
	
	/**
	 * Maps cidx from 0 to 1 through red, yellow, green, cyan and blue in four quarter-wide bands;
	 * for example 0.1 gives r 255 and g 102, an orange, and 0.6 gives g 255 and b 102.
	 */
	private static int GetSpectrumColor(float cidx)	{
		   
		int r;
		int g;
		int b;
		
		if (cidx < 0.25)	{
			r = 255;
			g = (int) (1020.0f * cidx);
			b = 0;
		}
		else if (cidx < 0.5) {				
			r = (int) (255.0 - 255.0 * (cidx - 0.25) / 0.25);
			g = 255;
			b = 0;
		}
		else if (cidx < 0.75) {
			r = 0;
			g = 255;
			b = (int) (255.0 * (cidx - 0.5) / 0.25);
		}
		else {
			r = 0;
			g = (int) (255.0 - 255.0 * (cidx - 0.75) / 0.25);
			b = 255;
		}
		return Color.rgb(r, g, b);
	}
	
	public boolean set(float x, float y, float cidx) {
				
			ptcol[nextidx] = GetSpectrumColor (cidx);

			// x spans 0 to 16 across the width, and y is flipped so that 0 is the bottom edge and
			// 15 the top; in a 320 by 240 view, x 8 and y 3 land at (160, 192).
			ptcoord[nextidx].x = mWidth*x/16;
			ptcoord[nextidx].y = (15-y)*mHeight/15;		
			nextidx = (nextidx+1) & 31;

			mCanvas.drawBitmap(mBmp1, mMatrix, null);
			
			// After the increment, nextidx is the oldest slot, so this loop walks from oldest to
			// newest. Unused slots hold colour 0, which is fully transparent, so they draw
			// nothing.
			for (int i = 0; i < NUM_PTS; ++i) {
				int idx = (nextidx + i) & 31;
				mPaint.setColor (ptcol[idx]);
				mCanvas.drawPoint(ptcoord[idx].x, ptcoord[idx].y, mPaint);
			}
						
			mIV.invalidate();
			return true;
	}
	
}
