package com.dalveria.MyECU;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static file log. Every Log call does nothing until Init has opened the file, and also after a
 * failed open or a Stop.
 */
public class Logger {

	static FileOutputStream mLogFile = null;
	static SimpleDateFormat mLogDF = null;
	
	public static void Init(File file) {
        // "hh" is a 12-hour clock with no AM/PM marker.
        mLogDF = new SimpleDateFormat("hh:mm:ss");
        mLogDF.setLenient(false);

        try {
			// Any existing content is overwritten, not appended to.
			mLogFile = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	static public synchronized void Stop() {
		if (mLogFile != null) {
	 		try {
				mLogFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mLogFile = null;
		}
	}

	/**
	 * Synchronized so lines from different threads are not interleaved. Each line is flushed at
	 * once.
	 */
	private synchronized static void Log(byte [] buf) {
		try {
			mLogFile.write(buf);
			mLogFile.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static public synchronized void Log(String text, boolean bTime) {
		if (mLogFile != null) {			
			
			String s;
			if (bTime) {
				s = mLogDF.format(new Date())+"- "+text+"\n";
			}
			else
				s = text + "\n";
			
			Log(s.getBytes());
		} 
	}
}
