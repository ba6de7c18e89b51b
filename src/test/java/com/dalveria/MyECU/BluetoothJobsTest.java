package com.dalveria.MyECU;

import static com.dalveria.MyECU.OptimiserActivityTest.connect;
import static com.dalveria.MyECU.OptimiserActivityTest.log;
import static com.dalveria.MyECU.OptimiserActivityTest.pixels;
import static com.dalveria.MyECU.OptimiserActivityTest.startApp;
import static com.dalveria.MyECU.OptimiserActivityTest.text;
import static com.dalveria.MyECU.OptimiserActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalveria.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ecu.EcuStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothJobsTest {
	/**
	 * The seven dial views; each one's pixels are compared before and after frames arrive to show
	 * that it was redrawn.
	 */
	private static final int[] DIALS = { R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4,
			R.id.imageView5, R.id.imageView6, R.id.imageView7 };
	/**
	 * Only set by tests that connect; otherwise it stays null, which disconnect checks before
	 * stopping it.
	 */
	private EcuStandIn ecu;

	@After
	public void disconnect() {
		// mChatService is static, so without this stop a link opened by one test would still be
		// running in the next.
		if (OptimiserActivity.mChatService != null) OptimiserActivity.mChatService.stop();
		if (ecu != null) ecu.stop();
	}

	/** The visible items, as the host shows the menu. */
	static List<Integer> visibleItems(OptimiserActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible()) ids.add(menu.getItem(i).getItemId());
		return ids;
	}

	@Test
	public void menuFollowsBluetoothAndTheMap() {
		OptimiserActivity activity = startApp(true);
		assertEquals(Arrays.asList(R.id.scan, R.id.GetFile, R.id.ReplayFile), visibleItems(activity));

		// TheMap is static, so assigning it is enough; visibleItems runs onPrepareOptionsMenu
		// again and picks up the change.
		OptimiserActivity.TheMap = new Map();
		assertEquals(Arrays.asList(R.id.scan, R.id.GetFile, R.id.SetFile, R.id.AdjMap, R.id.ReplayFile),
				visibleItems(activity));

		// With the adapter off, enableBT replaces scan at the head of the list, while the items
		// that depend on the map stay.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
		assertEquals(Arrays.asList(R.id.enableBT, R.id.GetFile, R.id.SetFile, R.id.AdjMap, R.id.ReplayFile),
				visibleItems(activity));
	}

	@Test
	public void enableBluetoothAsksTheSystemAndSetsUpTheLinkOnOk() throws Exception {
		// With startApp(false), the app asks to enable Bluetooth when it starts, which the first
		// started-for-result intent shows; the menu item then asks again.
		OptimiserActivity activity = startApp(false);
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult onStart = shadow.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, onStart.intent.getAction());
		shadow.clickMenuItem(R.id.enableBT);
		ShadowActivity.IntentForResult fromMenu = shadow.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, fromMenu.intent.getAction());

		BluetoothChatService service = OptimiserActivity.mChatService;
		// A canceled reply keeps the same service object and logs the refusal; only the RESULT_OK
		// reply below replaces the service.
		shadow.receiveResult(onStart.intent, Activity.RESULT_CANCELED, null);
		assertSame(service, OptimiserActivity.mChatService);
		assertTrue(log().contains("BT not enabled"));

		shadow.receiveResult(fromMenu.intent, Activity.RESULT_OK, null);
		assertNotSame(service, OptimiserActivity.mChatService);
	}

	@Test
	public void connectsToTheDevicePickedFromTheList() throws Exception {
		OptimiserActivity activity = startApp(true);
		ecu = connect(activity);

		assertEquals("Connected to ECU stand-in", ShadowToast.getTextOfLatestToast());
		// While connected, scan is gone and UploadMap appears; DownloadMap appears only once a map
		// exists to send.
		assertEquals(Arrays.asList(R.id.GetFile, R.id.UploadMap, R.id.ReplayFile), visibleItems(activity));
		OptimiserActivity.TheMap = new Map();
		assertEquals(Arrays.asList(R.id.GetFile, R.id.SetFile, R.id.AdjMap, R.id.UploadMap, R.id.DownloadMap,
				R.id.ReplayFile), visibleItems(activity));
	}

	/** A map of a 24-pulse engine with every table and entry filled. */
	static Map engineMap() {
		Map map = new Map();
		map.staticConfig.TDC = 320;
		map.staticConfig.CylOffs = 360;
		map.staticConfig.PulsesPer = 24;
		map.staticConfig.PressureTbl = new int[] { 498, 1000, 4501, 2000 };
		map.config.o2TargTbl[3] = -0.45f;
		// RPMs whose pulse periods at 24 pulses are whole numbers
		map.TimIdxTbl = new int[] { 500, 625, 800, 1000, 1250, 1600, 2000, 2500, 3125, 4000, 5000, 6250, 8000,
				10000, 12500, 15625 };
		// Fills the first 15 throttle breakpoints with 0, 10, ..., 140.
		for (int i = 0; i < 15; i++) map.ThrIdxTbl[i] = 10 * i;
		Arrays.fill(map.TempRTbl, 700);
		Arrays.fill(map.OilTempCorrTbl, 25f);
		Arrays.fill(map.AirTempCorrTbl, -5f);
		Arrays.fill(map.InjOnTbl, 1200);
		Arrays.fill(map.PrimeTbl, 9);
		Arrays.fill(map.BoostTbl, 50);
		// The 240 entries fill 15 rows of 16: i / 16 is the row and i % 16 the column, so i = 239
		// lands in [14][15]. InjDur = 1000 + i gives every entry a different value, so an entry
		// stored in the wrong cell fails a comparison.
		for (int i = 0; i < 240; i++) {
			MapEntry e = map.mapEntries[i / 16][i % 16];
			e.SpkAdv = 30f;
			e.InjDur = 1000 + i;
			e.InjAdv = 300;
			e.CylOffs = i % 32;
			e.o2idx = i % 8;
		}
		return map;
	}

	/** The configs, tables and entries agree, within what their encodings round. */
	static void assertSameMap(Map sent, Map got) {
		assertEquals(sent.staticConfig.toString(), got.staticConfig.toString());
		assertEquals(sent.config.toString(), got.config.toString());
		assertArrayEquals(sent.TimIdxTbl, got.TimIdxTbl);
		assertArrayEquals(sent.ThrIdxTbl, got.ThrIdxTbl);
		assertArrayEquals(sent.TempRTbl, got.TempRTbl);
		assertArrayEquals(sent.OilTempCorrTbl, got.OilTempCorrTbl, 0.01f);
		assertArrayEquals(sent.AirTempCorrTbl, got.AirTempCorrTbl, 0.01f);
		assertArrayEquals(sent.InjOnTbl, got.InjOnTbl);
		assertArrayEquals(sent.PrimeTbl, got.PrimeTbl);
		assertArrayEquals(sent.BoostTbl, got.BoostTbl);
	}

	@Test
	public void scanListsTheDevicesFoundAndReturnsTheTappedOnesAddress() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		DeviceListActivity list = Robolectric.setupActivity(DeviceListActivity.class);
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		ListView found = (ListView) list.findViewById(R.id.new_devices);
		// With no bonded devices only the placeholder row shows; tapping it leaves the activity
		// open because that row has no address.
		assertEquals("No devices have been paired", paired.getItemAtPosition(0));
		shadowOf(paired).performItemClick(0);
		assertFalse(list.isFinishing());

		list.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals("scanning for devices…", list.getTitle().toString());
		BluetoothDevice ecuDevice = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(ecuDevice).setName("ECU");
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, ecuDevice));
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// The broadcasts are delivered on the main looper, so the list and title only change once
		// it has been idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, found.getCount());
		assertEquals("ECU\n00:11:22:33:44:66", found.getItemAtPosition(0));
		assertEquals("Select a device to connect", list.getTitle().toString());
		shadowOf(found).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("00:11:22:33:44:66", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		// Tapping a device also cancels discovery before the activity returns its result.
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void liveFramesMoveTheDialsAndTexts() throws Exception {
		OptimiserActivity activity = startApp(true);
		ecu = connect(activity);
		Map map = engineMap();
		// O2Sensors = 3 fits both inputs, so both O2 voltage texts are shown; later it is set to
		// 2, which fits only the second.
		map.config.O2Sensors = 3;
		OptimiserActivity.TheMap = map;
		List<int[]> before = new ArrayList<>();
		for (int id : DIALS) before.add(pixels(activity, id));

		// Input 0 in closed loop on reading 3 with a 0.50V target and adjustment 1024; input 1 not.
		ecu.sendCompInfo(1000, 16384, 0xB400, 102, 205, 0, 2000, 0x0200, 0);
		ecu.sendAnalogs(512, 300, 400, 500, 180, 430, 256);
		ecu.sendTiming(5000, 3000, 0x23, 128, 128);
		ecu.sendCompInfo(1000, 16384, 0xB400, 102, 205, 0, 2000, 0x0200, 0);
		waitFor("closed loop text", 10, () -> text(activity, R.id.ClosedLoopTextView).contains("o2Info0"));

		assertEquals("Closed loop: o2Info0 ( O3, trg 0.50V, adj 100.0)Not active", text(activity, R.id.ClosedLoopTextView));
		assertEquals("Throttle 180d", text(activity, R.id.ThrottleTextView));
		assertEquals("O2 input 1: 2.50V", text(activity, R.id.o2Inp0TextView));
		assertEquals("O2 input 2: 1.25V", text(activity, R.id.o2Inp1TextView));
		for (int i = 0; i < DIALS.length; i++)
			assertFalse("dial " + i + " unchanged", Arrays.equals(before.get(i), pixels(activity, DIALS[i])));
		// Each frame type received is logged on a line of its own starting with "=" and its type.
		String log = log();
		for (String frame : new String[] { "=0", "=1", "=3" })
			assertTrue(log.contains("\n" + frame));

		// With only the second input fitted, its own closed-loop state is shown.
		map.config.O2Sensors = 2;
		ecu.sendCompInfo(1000, 16384, 0x0200, 102, 205, 0, 2000, 0xD200, 0);
		ecu.sendAnalogs(512, 300, 400, 500, 180, 430, 256);
		ecu.sendCompInfo(1000, 16384, 0x0200, 102, 205, 0, 2000, 0xD200, 0);
		waitFor("closed loop text", 10, () -> text(activity, R.id.ClosedLoopTextView).contains("o2Info1"));
		assertEquals("Closed loop: o2Info1 ( O5, trg 1.00V, adj 50.0)", text(activity, R.id.ClosedLoopTextView));
		// With the first input not fitted, its voltage text shows dashes instead of a value.
		assertEquals("O2 input 1: ---", text(activity, R.id.o2Inp0TextView));
	}

	private static ByteBuffer bytes(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Builds count little-endian shorts starting at first and adding step each time; for example
	 * words(17, 900, -50) runs 900, 850, ..., 100 over 34 bytes.
	 */
	private static byte[] words(int count, int first, int step) {
		ByteBuffer b = bytes(count * 2);
		for (int i = 0; i < count; i++) b.putShort((short) (first + i * step));
		return b.array();
	}

	private static byte[] fill(int count, int value) {
		byte[] b = new byte[count];
		Arrays.fill(b, (byte) value);
		return b;
	}

	@Test
	public void uploadFillsTheMapFromTheEcu() throws Exception {
		OptimiserActivity activity = startApp(true);
		ecu = connect(activity);
		// TDC 320, CylOffs 360, 24 pulses, 1 missing, coil charges, pressure 102 raw = 1000mB, 922 raw = 2000mB
		ecu.structs.put('7', bytes(18).putShort((short) 320).putShort((short) 360).put((byte) 24).put((byte) 1)
				.putShort((short) 3000).putShort((short) 2500).putShort((short) 102).putShort((short) 1000)
				.putShort((short) 922).putShort((short) 2000).array());
		// redline period 625 (8000 rpm), O2 target 1 at 92 raw, idle TPS 40, flags: both sensors, TDC cranking
		ecu.structs.put('2', bytes(20).putShort((short) 625).putShort((short) 0).putShort((short) 92)
				.put(new byte[12]).put((byte) 40).put((byte) 0x0D).array());
		ecu.structs.put('5', words(16, 10000, -500));
		// 15 words running 10, 20, ..., 150, so ThrIdxTbl[14] is expected to be 10 + 14 * 10 =
		// 150.
		ecu.structs.put('6', words(15, 10, 10));
		// The last of the 17 words is 900 - 16 * 50 = 100, which is the value TempRTbl[16] is
		// expected to hold.
		ecu.structs.put('B', words(17, 900, -50));
		ecu.structs.put('C', fill(10, 160));
		ecu.structs.put('D', words(10, 17203, 0));
		ecu.structs.put('E', fill(8, 12));
		ecu.structs.put('9', fill(12, 7));
		ecu.structs.put('A', fill(16, 128));
		// spark at 64 (30 degrees BTDC), InjDur 100 + index, CylOffs 5 with O2 index 3, InjAdv 2560 (300)
		for (int i = 0; i < 240; i++)
			ecu.entries[i] = bytes(7).putShort((short) 64).putShort((short) (100 + i)).put((byte) 0x2B)
					.putShort((short) 2560).array();
		// Captured before the upload so the wait can tell when the throttle axis has been redrawn.
		int[] thrAxis = pixels(activity, R.id.imageThr);

		shadowOf(activity).clickMenuItem(R.id.UploadMap);
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar1);
		Set<String> seen = new HashSet<>();
		// Statuses and bar sizes are collected on every poll because they only show briefly; the
		// wait ends once "Done" has been seen and the axis has changed.
		waitFor("upload", 60, () -> {
			seen.add(text(activity, R.id.Status1TextView));
			if (bar.getVisibility() == View.VISIBLE) seen.add("bar of " + bar.getMax());
			return seen.contains("Done") && !Arrays.equals(thrAxis, pixels(activity, R.id.imageThr));
		});

		Map map = OptimiserActivity.TheMap;
		// A bar maximum of 240 matches the number of map entries fetched.
		assertTrue(seen.contains("bar of 240"));
		assertTrue(seen.stream().anyMatch(status -> status.startsWith("Get map entry ")));
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals("TDC=0x0140, CylOffs=360, PulsesPer=24, Missing=1, CoilCharge0=3000, CoilCharge1=2500 Pressure 498mV,1000mB,4501mV,2000mB",
				map.staticConfig.toString());
		assertTrue(map.config.toString().startsWith("Config idleTPS 40, Redline 8000, O2Sensors=3, TDCWhileCranking=1 O2Targs=  0.00V  0.45V"));
		assertEquals(500, map.TimIdxTbl[0]);
		assertEquals(2000, map.TimIdxTbl[15]);
		assertEquals(150, map.ThrIdxTbl[14]);
		assertEquals(100, map.TempRTbl[16]);
		assertEquals(25.0f, map.OilTempCorrTbl[9], 0.01f);
		assertEquals(5.0f, map.AirTempCorrTbl[9], 0.01f);
		assertEquals(1200, map.InjOnTbl[7]);
		assertEquals(7, map.PrimeTbl[11]);
		assertEquals(50, map.BoostTbl[15]);
		for (int i = 0; i < 240; i++)
			assertEquals("MapEntry SpkAdv 30.00, InjDur " + (100 + i) + ", InjAdv 300, CylOffs 5, O2idx 3",
					map.mapEntries[i / 16][i % 16].toString());

		// An entry the ECU does not answer ends the upload there: the rows after it keep what they held.
		byte[] held = ecu.entries[20];
		// Index 20 is 0x14, which is why the log names entry 14: entry indexes are printed in hex.
		ecu.entries[20] = null;
		shadowOf(activity).clickMenuItem(R.id.UploadMap);
		waitFor("failed entry", 20, () -> log().contains("Failed to load map entry 14"));
		ecu.entries[20] = held;
		waitFor("upload", 20, () -> text(activity, R.id.Status1TextView).equals("Done"));
		// Index 32 is row 2, column 0; 132 is 100 + 32, the value the first upload stored there.
		assertEquals(132, map.mapEntries[2][0].InjDur);
	}

	@Test
	public void downloadLeavesTheMapInTheEcu() throws Exception {
		OptimiserActivity activity = startApp(true);
		ecu = connect(activity);
		Map map = engineMap();
		map.config.O2Sensors = 2;
		// Changes one boost value away from the fill of 50, so the read-back shows the table was
		// sent as it is and not as the default.
		map.BoostTbl[15] = 100;
		OptimiserActivity.TheMap = map;

		shadowOf(activity).clickMenuItem(R.id.DownloadMap);
		waitFor("X4", 150, () -> ecu.received.contains("X4"));

		// What the ECU holds, read back through the app's own parser, is the map that was sent.
		Map sent = map;
		OptimiserActivity.TheMap = new Map();
		ECUData data = OptimiserActivity.mChatService.ecuData;
		for (char c : "7256BCDE9A".toCharArray()) {
			String line = "=" + c + EcuStandIn.frame(ecu.structs.get(c));
			assertTrue(data.ParseStruct(line.getBytes(), 0, line.length(), null));
		}
		assertSameMap(sent, OptimiserActivity.TheMap);
		for (int i = 0; i < 240; i++) {
			// Rebuilds the reply line for entry i, "g" plus two hex digits plus "M" and the frame,
			// so ParseLine decodes it as it would a live reply.
			String line = String.format("g%02XM", i) + EcuStandIn.frame(ecu.entries[i]);
			data.ParseLine(line.getBytes(), line.length(), null);
			assertEquals(i, data.MapIdx);
			assertEquals(sent.mapEntries[i / 16][i % 16].toString(), data.ECUMapInfo.toString());
		}

		// An entry the ECU does not answer ends the download there: the ECU keeps what it held.
		OptimiserActivity.TheMap = sent;
		byte[] held = ecu.entries[20];
		ecu.entries[20] = null;
		// Cleared so that the wait below can only be met by the X4 from the second download.
		ecu.received.clear();
		shadowOf(activity).clickMenuItem(R.id.DownloadMap);
		waitFor("failed entry", 20, () -> log().contains("Failed to set map entry 14"));
		ecu.entries[20] = held;
		waitFor("X4", 60, () -> ecu.received.contains("X4"));
		// assertSame checks object identity, so the slot still holds the restored array and
		// nothing wrote over it.
		assertSame(held, ecu.entries[20]);
	}
}
