/*
 * Throttle dial that redraws only when the value changes, labelling it with one decimal place,
 * e.g. 42.53 as "42.5".
 */
package com.dalveria.MyECU;

import android.widget.ImageView;

////////////////////////////
// Throttle display
////////////////////////////
public class Throttle extends Dial {

	float last;
	
	public Throttle(ImageView iv, String name, int width, int height) {
		super(iv, name, width, height, 14);
	}

	public void set(float y) {
		if (y != last) {
			last = y;
			String str = String.format("%3.1f",y);
			set (y, str);
		}
	}

	
}
