package com.dalveria.MyECU;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.FileOutputStream;

import com.dalveria.R;

import ecu.EcuStandIn;

/**
 * The start: plays the phone (storage mounted, Bluetooth on), launches OptimiserActivity as the
 * launcher does, connects through the scan item and DeviceListActivity to the ECU stand-in
 * (stubs/ecu), lets a few live frames arrive, prints the options menu and the screen's texts and
 * writes the screen to target/MyECU.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h640dp-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		OptimiserActivity activity = OptimiserActivityTest.startApp(true);
		EcuStandIn ecu = OptimiserActivityTest.connect(activity);
		System.out.println("Connected to " + ecu.device.getName());
		for (int i = 1; i <= 3; i++) {
			ecu.sendAnalogs(400, 300, 400, 500, 60 * i, 430, 300);
			ecu.sendTiming(5000 / i, 3000, 0x23 + 0x11 * i, 128, 128);
			ecu.sendCompInfo(1000, 16384, 0xB400, 102, 205, 0, 2000, 0x0200, 0);
		}
		OptimiserActivityTest.waitFor("live frames", 10, () -> OptimiserActivityTest.text(activity, R.id.ThrottleTextView).equals("Throttle 180d"));

		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		System.out.println("Options menu:");
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible()) System.out.println("  " + menu.getItem(i).getTitle());

		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen texts:");
		for (TextView text : OptimiserActivityTest.views(screen, TextView.class))
			System.out.println("  " + text.getText());

		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/MyECU.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/MyECU.png");
		OptimiserActivity.mChatService.stop();
		ecu.stop();
	}
}
