package com.dalveria.MyECU;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * The start: plays the phone (storage mounted, Bluetooth on), launches OptimiserActivity as the
 * launcher does, prints the options menu and the screen's texts and writes the screen to
 * target/MyECU.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h640dp-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		OptimiserActivity activity = Robolectric.buildActivity(OptimiserActivity.class).setup().get();
		shadowOf(activity.getMainLooper()).idle();

		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		System.out.println("Options menu:");
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible()) System.out.println("  " + menu.getItem(i).getTitle());

		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen texts:");
		printTexts(screen);

		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/MyECU.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/MyECU.png");
	}

	private static void printTexts(View view) {
		if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}
}
