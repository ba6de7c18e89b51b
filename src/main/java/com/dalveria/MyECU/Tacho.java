/*
 * Rev-counter dial that redraws only when the RPM changes, labelling it with four zero-padded
 * digits, e.g. 850 as "0850".
 */
package com.dalveria.MyECU;

import android.widget.ImageView;

public class Tacho extends Dial {

	
	private int last;
	
	public Tacho(ImageView iv, String name, int width, int height) {
		super(iv, name, width, height, 10);
		ainc /= 1000.0;
	}

	public void set(int rpm) {
		if (rpm != last) {
			last = rpm;
			String str = String.format("%04d", rpm);
			set(rpm, str);
		}
	}
	
 }
