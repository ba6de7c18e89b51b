/*
 * Robolectric tests of the file jobs reached from the menu: loading an .ecu file chosen in
 * FileListActivity, the contents of the file list, saving through FileSaveActivity and reading the
 * result back with Map.Load, replaying a log, and editing tables through AdjMapActivity and
 * EditTableActivity. Every file lives in the static OptimiserActivity.mPublicPath. The helpers
 * open and returnResult from OptimiserActivityTest get the activity a menu item starts and pass
 * its result back to the main activity.
 */
package com.dalveria.MyECU;

import static com.dalveria.MyECU.BluetoothJobsTest.assertSameMap;
import static com.dalveria.MyECU.BluetoothJobsTest.engineMap;
import static com.dalveria.MyECU.OptimiserActivityTest.connect;
import static com.dalveria.MyECU.OptimiserActivityTest.log;
import static com.dalveria.MyECU.OptimiserActivityTest.open;
import static com.dalveria.MyECU.OptimiserActivityTest.pixels;
import static com.dalveria.MyECU.OptimiserActivityTest.returnResult;
import static com.dalveria.MyECU.OptimiserActivityTest.startApp;
import static com.dalveria.MyECU.OptimiserActivityTest.started;
import static com.dalveria.MyECU.OptimiserActivityTest.text;
import static com.dalveria.MyECU.OptimiserActivityTest.views;
import static com.dalveria.MyECU.OptimiserActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ecu.EcuStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileJobsTest {

	/**
	 * Lines are joined with CRLF; called with no lines, it writes an empty file.
	 */
	private static void write(String name, String... lines) throws Exception {
		Files.write(new File(OptimiserActivity.mPublicPath, name).toPath(), String.join("\r\n", lines).getBytes());
	}

	private static List<Object> listed(Activity list) {
		ListView view = (ListView) list.findViewById(R.id.ecu_files);
		List<Object> names = new ArrayList<>();
		for (int i = 0; i < view.getCount(); i++) names.add(view.getItemAtPosition(i));
		return names;
	}

	/**
	 * Clicks the row whose item equals name, found by its position in the list.
	 */
	private static void pick(Activity list, Object name) {
		shadowOf((ListView) list.findViewById(R.id.ecu_files)).performItemClick(listed(list).indexOf(name));
	}

	@Test
	public void loadFillsTheMapFromThePickedFileAndRebuildsTheAxes() throws Exception {
		OptimiserActivity activity = startApp(true);
		write("engine.ecu",
				"# hand-made map",
				"MyECU Cfg TDC=0x140, CylOffs=360, PulsesPer=24, MissingPulses=2",
				"THR      0    10    20    30    40    50    60    70    80    90   100   110   120   130   140",
				"RPM    500  1000  1500  2000  2500  3000  3500  4000  4500  5000  5500  6000  6500  7000  7500  8000",
				"SpkAdv 03 10.00 11.00 12.00 13.00 14.00 15.00 16.00 17.00 18.00 19.00 20.00 21.00 22.00 23.00 24.00 25.00");
		// Not an .ecu file, so GetFile must not list it.
		write("notes.txt", "not a map");
		int[] thrAxis = pixels(activity, R.id.imageThr);
		int[] rpmAxis = pixels(activity, R.id.imageRPM);

		FileListActivity list = open(activity, R.id.GetFile, FileListActivity.class);
		assertEquals(Arrays.asList("engine.ecu"), listed(list));
		pick(list, "engine.ecu");
		returnResult(activity, list);
		// Runs the work posted to the main looper so the map load and axis redraw finish before
		// the checks.
		shadowOf(activity.getMainLooper()).idle();

		Map map = OptimiserActivity.TheMap;
		assertTrue(map.staticConfig.toString().startsWith("TDC=0x0140, CylOffs=360, PulsesPer=24, Missing=2"));
		assertEquals(140, map.ThrIdxTbl[14]);
		assertEquals(8000, map.TimIdxTbl[15]);
		assertEquals(25f, map.mapEntries[3][15].SpkAdv, 0f);
		assertFalse(Arrays.equals(thrAxis, pixels(activity, R.id.imageThr)));
		assertFalse(Arrays.equals(rpmAxis, pixels(activity, R.id.imageRPM)));

		// Each of the 15 throttle labels shows in the right half of its axis, the first too.
		int[] px = pixels(activity, R.id.imageThr);
		int labels = 0, rows = 0;
		for (int y = 0; y < 200; y++) {
			boolean lit = false;
			for (int x = 40; x < 80; x++) lit |= px[y * 80 + x] != Color.BLACK;
			rows = lit ? rows + 1 : 0;
			if (rows == 4) labels++;
		}
		assertEquals(15, labels);
	}

	@Test
	public void fileListShowsTheNamesWithItsFilterOrANoFilesRow() throws Exception {
		OptimiserActivity activity = startApp(true);
		FileListActivity list = open(activity, R.id.GetFile, FileListActivity.class);
		assertEquals(Arrays.asList("No files found"), listed(list));
		pick(list, "No files found");
		assertTrue(list.isFinishing());
		// Picking the placeholder row finishes the list as canceled, so nothing is loaded.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());

		write("a.ecu");
		write("a.ecu.txt");
		// Both new files are empty. The replay list shows a.ecu.txt and a Log_ file, but not
		// a.ecu.
		list = open(activity, R.id.ReplayFile, FileListActivity.class);
		List<Object> names = listed(list);
		assertEquals(2, names.size());
		assertTrue(names.contains("a.ecu.txt"));
		assertTrue(names.stream().anyMatch(name -> ((String) name).startsWith("Log_")));

		// A folder that cannot be listed shows the same row.
		OptimiserActivity.mPublicPath = new File(OptimiserActivity.mPublicPath, "missing");
		assertEquals(Arrays.asList("No files found"), listed(open(activity, R.id.GetFile, FileListActivity.class)));
	}

	@Test
	public void saveWritesTheMapAsAFileThatLoadsBack() throws Exception {
		// A phone that writes decimal commas; a spark after TDC counts on past 100 degrees.
		Locale.setDefault(Locale.GERMANY);
		OptimiserActivity activity = startApp(true);
		Map map = engineMap();
		map.config.O2Sensors = 1;
		map.mapEntries[0][0].SpkAdv = 715.5f;
		OptimiserActivity.TheMap = map;

		FileSaveActivity save = open(activity, R.id.SetFile, FileSaveActivity.class);
		EditText name = (EditText) save.findViewById(R.id.SaveFileName);
		name.setText("mymap");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		returnResult(activity, save);

		Map loaded = new Map();
		// The typed name "mymap" is saved as mymap.ecu.
		loaded.Load(new File(OptimiserActivity.mPublicPath, "mymap.ecu"));
		assertSameMap(map, loaded);
		for (int i = 0; i < 240; i++)
			assertEquals(map.mapEntries[i / 16][i % 16].toString(), loaded.mapEntries[i / 16][i % 16].toString());
	}

	@Test
	public void replayOfALogMovesTheDialsAsTheLiveDataDid() throws Exception {
		OptimiserActivity live = startApp(true);
		EcuStandIn ecu = connect(live);
		ecu.sendAnalogs(512, 300, 400, 500, 180, 430, 256);
		ecu.sendTiming(5000, 3000, 0x23, 128, 128);
		ecu.sendCompInfo(1000, 16384, 0xB400, 102, 205, 0, 2000, 0x0200, 0);
		waitFor("live frames", 10, () -> !text(live, R.id.ClosedLoopTextView).isEmpty());
		OptimiserActivity.mChatService.stop();
		ecu.stop();
		write("drive.txt", log());

		OptimiserActivity activity = startApp(true);
		// Pixels of the last dial are captured before the replay so that the check below can see
		// it was redrawn.
		int[] grid = pixels(activity, R.id.imageView7);
		FileListActivity list = open(activity, R.id.ReplayFile, FileListActivity.class);
		pick(list, "drive.txt");
		returnResult(activity, list);
		waitFor("replay", 20, () -> "Replay finished".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("Throttle 180d", text(activity, R.id.ThrottleTextView));
		assertFalse(Arrays.equals(grid, pixels(activity, R.id.imageView7)));
	}

	@Test
	public void adjustMapOpensEachTableAndSavesItsEdits() throws Exception {
		OptimiserActivity activity = startApp(true);
		Map map = engineMap();
		OptimiserActivity.TheMap = map;
		AdjMapActivity adjust = open(activity, R.id.AdjMap, AdjMapActivity.class);

		int[] buttons = { R.id.btnInjOnTime, R.id.btnBoost, R.id.btnPrime, R.id.btnRPMbreaks, R.id.btnTHRbreaks };
		String[] names = { "InjOn", "Boost", "Prime", "RPM", "THR" };
		int[][] tables = { map.InjOnTbl, map.BoostTbl, map.PrimeTbl, map.TimIdxTbl, map.ThrIdxTbl };
		EditTableActivity edit = null;
		for (int t = 0; t < buttons.length; t++) {
			adjust.findViewById(buttons[t]).performClick();
			edit = started(adjust, EditTableActivity.class);
			// Each button starts EditTableActivity with its table's name under "which", and the
			// fields show that table's values in order.
			assertEquals(names[t], edit.getIntent().getStringExtra("which"));
			List<String> shown = new ArrayList<>();
			for (EditText field : views(edit.getWindow().getDecorView(), EditText.class))
				shown.add(field.getText().toString());
			List<String> values = new ArrayList<>();
			for (int value : tables[t]) values.add(Integer.toString(value));
			assertEquals(values, shown);
		}

		// The THR table is open: a field that is not a number keeps it open with the table as it was.
		List<EditText> fields = views(edit.getWindow().getDecorView(), EditText.class);
		Button saveChanges = views(edit.getWindow().getDecorView(), Button.class).get(0);
		for (int i = 0; i < fields.size(); i++) fields.get(i).setText(Integer.toString(5 * i));
		// "4O" ends in a letter O, so parsing it as a number fails. The error names field 9, and
		// ThrIdxTbl[9] keeps engineMap's 90.
		fields.get(9).setText("4O");
		saveChanges.performClick();
		assertFalse(edit.isFinishing());
		assertTrue(views(edit.getWindow().getDecorView(), TextView.class).stream()
				.anyMatch(view -> view.getText().toString().equals("NFE Error field Thr 9")));
		assertEquals(90, map.ThrIdxTbl[9]);

		fields.get(9).setText("45");
		saveChanges.performClick();
		assertTrue(edit.isFinishing());
		// Once every field parses, the whole table is replaced with 5 * i and the editor finishes.
		assertArrayEquals(new int[] { 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70 }, map.ThrIdxTbl);
	}
}
