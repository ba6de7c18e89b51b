package com.dalveria.MyECU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.dalveria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptimiserActivityTest {

	/** Starts the app as the host does, with storage mounted and Bluetooth on. */
	static OptimiserActivity startApp() {
		OptimiserActivity.mChatService = null;
		OptimiserActivity.TheMap = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		return Robolectric.buildActivity(OptimiserActivity.class).setup().get();
	}

	static int litPixels(OptimiserActivity activity, int id) {
		Bitmap bmp = ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
		int lit = 0;
		for (int y = 0; y < bmp.getHeight(); y++)
			for (int x = 0; x < bmp.getWidth(); x++)
				if (bmp.getPixel(x, y) != Color.BLACK) lit++;
		return lit;
	}

	@Test
	public void startDrawsDialsLogsToFileAndListens() throws Exception {
		OptimiserActivity activity = startApp();

		int[] dials = { R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5,
				R.id.imageView6, R.id.imageView7, R.id.imageThr, R.id.imageRPM };
		for (int id : dials) assertTrue(litPixels(activity, id) > 0);

		File[] logs = OptimiserActivity.mPublicPath.listFiles();
		assertEquals("MyECU", OptimiserActivity.mPublicPath.getName());
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().matches("Log_\\d{4}_\\d{6}\\.txt"));
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("- Optimiser started"));
		assertEquals("Logging to file " + logs[0].getName(), ShadowToast.getTextOfLatestToast());
		assertEquals(BluetoothChatService.STATE_LISTEN, OptimiserActivity.mChatService.getState());
	}
}
