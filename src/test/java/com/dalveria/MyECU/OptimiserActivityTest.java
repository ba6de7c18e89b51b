/*
 * Drives OptimiserActivity under Robolectric with native graphics, and gives StartApp its shared
 * helpers. The launch helpers reset the activity's static link and map, mount storage and set the
 * Bluetooth state before the activity is set up. connect starts an EcuStandIn and opens
 * DeviceListActivity through the scan item. It then clicks the first paired device, returns that
 * result and waits on the main looper until the chat service reports a connection. The test checks
 * that the dials are drawn, the log file and toast appear and the service listens. It also checks
 * that, after a recreate, frames from the link still update the new screen.
 */
package com.dalveria.MyECU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ecu.EcuStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptimiserActivityTest {

	/** Starts the app as the host does, with storage mounted. */
	static OptimiserActivity startApp(boolean bluetoothOn) {
		return launch(bluetoothOn).get();
	}

	static ActivityController<OptimiserActivity> launch(boolean bluetoothOn) {
		// Both fields are static, so they are cleared here; otherwise a launch could pick up a
		// link or map left over from an earlier one.
		OptimiserActivity.mChatService = null;
		OptimiserActivity.TheMap = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(bluetoothOn ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
		// setup() takes the activity through create, start and resume, so its start-up work has
		// already run when this returns.
		return Robolectric.buildActivity(OptimiserActivity.class).setup();
	}

	/** Idles the main looper until the condition holds; fails after the given seconds. */
	static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		// The multiply uses a long, so large second counts cannot overflow an int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// The condition is read before idling. Work posted to the main looper is therefore run
			// once more before the method returns, even when the condition already holds.
			boolean done = condition.getAsBoolean();
			shadowOf(Looper.getMainLooper()).idle();
			if (done) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Starts the activity that the menu item asks for, as the host does. */
	static <T extends Activity> T open(OptimiserActivity activity, int menuItem, Class<T> type) {
		shadowOf(activity).clickMenuItem(menuItem);
		return started(activity, type);
	}

	static <T extends Activity> T started(Activity activity, Class<T> type) {
		// The item must have started its activity for a result; if nothing was started, this call
		// fails. The new activity is built with that same intent.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands what the started activity finished with back to the one that started it. */
	static void returnResult(Activity activity, Activity started) {
		assertTrue(started.isFinishing());
		// Delivers the started activity's result code and data to the caller's onActivityResult.
		shadowOf(activity).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
				shadowOf(started).getResultIntent());
	}

	/** Pairs an ECU stand-in and connects to it through the scan item and DeviceListActivity. */
	static EcuStandIn connect(OptimiserActivity activity) throws Exception {
		EcuStandIn ecu = new EcuStandIn("ECU stand-in", "00:11:22:33:44:55");
		ecu.start();
		DeviceListActivity list = open(activity, R.id.scan, DeviceListActivity.class);
		shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
		returnResult(activity, list);
		waitFor("connection", 10, () -> OptimiserActivity.mChatService.getState() == BluetoothChatService.STATE_CONNECTED);
		return ecu;
	}

	static int[] pixels(OptimiserActivity activity, int id) {
		// The view's drawable must be a BitmapDrawable; any other kind fails the cast.
		Bitmap bmp = ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return px;
	}

	static int litPixels(OptimiserActivity activity, int id) {
		int lit = 0;
		for (int px : pixels(activity, id))
			if (px != Color.BLACK) lit++;
		return lit;
	}

	/** The views of this type in the tree, in layout order. */
	static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		// The walk is depth-first and puts each parent before its children, which gives layout
		// order.
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(views(((ViewGroup) view).getChildAt(i), type));
		return found;
	}

	static String text(OptimiserActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String log() {
		// Reads whichever Log_ file comes first; listFiles gives no order, so this is exact only
		// when there is a single such file.
		File[] logs = OptimiserActivity.mPublicPath.listFiles((dir, name) -> name.startsWith("Log_"));
		try {
			return new String(Files.readAllBytes(logs[0].toPath()));
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so the method can be called where checked
			// exceptions are not allowed.
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void startDrawsDialsLogsToFileAndListens() throws Exception {
		// The controller is kept so the activity can be recreated later.
		ActivityController<OptimiserActivity> app = launch(true);
		OptimiserActivity activity = app.get();

		int[] dials = { R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5,
				R.id.imageView6, R.id.imageView7, R.id.imageThr, R.id.imageRPM };
		for (int id : dials) assertTrue(litPixels(activity, id) > 0);

		File[] logs = OptimiserActivity.mPublicPath.listFiles();
		assertEquals("MyECU", OptimiserActivity.mPublicPath.getName());
		assertEquals(1, logs.length);
		// Log names are "Log_", four digits, "_", six digits and ".txt".
		assertTrue(logs[0].getName().matches("Log_\\d{4}_\\d{6}\\.txt"));
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("- Optimiser started"));
		assertEquals("Logging to file " + logs[0].getName(), ShadowToast.getTextOfLatestToast());
		assertEquals(BluetoothChatService.STATE_LISTEN, OptimiserActivity.mChatService.getState());

		// A rotation recreates the screen: the link's messages reach the new one.
		OptimiserActivity rotated = app.recreate().get();
		EcuStandIn ecu = connect(rotated);
		// The fifth reading is the throttle, so 180 should show as "Throttle 180d" on the
		// recreated screen.
		ecu.sendAnalogs(512, 300, 400, 500, 180, 430, 256);
		waitFor("throttle text", 10, () -> text(rotated, R.id.ThrottleTextView).equals("Throttle 180d"));
		OptimiserActivity.mChatService.stop();
		ecu.stop();
	}
}
