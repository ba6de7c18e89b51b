/*
 * Tests how Map.Load reads a map text file into its tables, its row entries and its two configs.
 * Each test writes its lines to a temporary file and loads them, sometimes into a Map whose fields
 * were set beforehand. The assertions check which fields a line changes, which fields keep their
 * earlier values, and what is logged when a line is rejected.
 */
package com.dalveria.MyECU;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class MapFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Joins the lines with CRLF and adds no line end after the last one. The text is encoded in
	 * the platform charset.
	 */
	private Map load(Map map, String... lines) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), String.join("\r\n", lines).getBytes());
		map.Load(file);
		return map;
	}

	private static String row(String label, String cell) {
		StringBuilder line = new StringBuilder(label);
		// Adds 16 cells after the label, formatting each with its index 1 to 16. "%+d" gives "+1 …
		// +16" and "-%d" gives "-1 … -16", so entry [4][15] gets 16 and entry [5][0] gets -1.
		for (int i = 1; i <= 16; i++) line.append(' ').append(String.format(cell, i));
		return line.toString();
	}

	@Test
	public void aLineWithTheWrongFieldCountIsLoggedAndChangesNothing() throws Exception {
		File log = folder.newFile();
		Logger.Init(log);
		// THR has 4 fields where 16 are wanted, and SpkAdv has 4 where 18 are wanted (label, row
		// and 16 cells). Both lines are left out, while InjVOn with its 9 fields is read.
		Map map = load(new Map(), "THR 10 20 30", "SpkAdv 02 1.0 2.0", "InjVOn 1 2 3 4 5 6 7 8");
		Logger.Stop();

		assertArrayEquals(new int[15], map.ThrIdxTbl);
		assertEquals(0f, map.mapEntries[2][0].SpkAdv, 0f);
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8 }, map.InjOnTbl);
		String logged = new String(Files.readAllBytes(log.toPath()));
		assertTrue(logged.contains("Line contains 4 fields, expected 16"));
		assertTrue(logged.contains("Line contains 4 fields, expected 18"));
	}

	@Test
	public void mapRowsTakeBothCylinderOffsetLabelsAndTheO2IndexOfEachFlagsCell() throws Exception {
		Map map = new Map();
		// Cell 1 of the Flags row is "(-)", so this preset 7 must survive the load. That is
		// asserted below.
		map.mapEntries[6][1].o2idx = 7;
		load(map, row("CylOffs 04", "%+d"), row("CylOfs 05", "-%d"),
				"Flags  06  (O3)  (-)  (O5)  (O1)  (O1)  (O1)  (O1)  (O1)  (O1)  (O1)  (O1)  (O1)  (O1)  (O1)  (O1)  (O2)");

		assertEquals(16, map.mapEntries[4][15].CylOffs);
		assertEquals(-1, map.mapEntries[5][0].CylOffs);
		assertEquals(3, map.mapEntries[6][0].o2idx);
		assertEquals(7, map.mapEntries[6][1].o2idx);
		assertEquals(2, map.mapEntries[6][15].o2idx);
	}

	@Test
	public void tempRHoldsTheDividerReadingOfEachResistance() throws Exception {
		// The readings match 1024·R/(R+1500): 1500 Ω gives 512, and 3000 Ω gives 682.7, rounded to
		// 683. Turning 683 back into ohms gives 3004, which is 4 Ω off.
		Map map = load(new Map(), "TempR  1500  3000     0  1500  1500  1500  1500  1500  1500  1500  1500  1500  1500  1500  1500  1500  1500");

		assertEquals(512, map.TempRTbl[0]);
		assertEquals(683, map.TempRTbl[1]);
		assertEquals(0, map.TempRTbl[2]);
		assertEquals(3004, map.getTempOhm(1));
	}

	@Test
	public void cfgLinesSetTheKeysTheyName() throws Exception {
		Map map = new Map();
		// The O2 line sets only three targets and ends in an empty field, so index 5 should keep
		// 0.9. It shows as 0.90V in the string checked below.
		map.config.o2TargTbl[5] = 0.9f;
		load(map, "MyECU Cfg TDC=0x1A0, CylOffs=180, PulsesPer=36, MissingPulses=1",
				"MyECU Cfg CoilCharge0=4000,CoilCharge1=3500",
				"MyECU Cfg Pressure=400mV,900mB,4600mV,2100mB",
				"MyECU Cfg O2=0.00V,0.45V,-0.50V,",
				"MyECU Cfg O2Sensors=2",
				"MyECU Cfg RPM=7200, TPS=35",
				"MyECU Cfg TDCWhileCranking=1");

		// The hex TDC comes back as four digits, MissingPulses prints as Missing, and the spaces
		// after commas in the input are accepted.
		assertEquals("TDC=0x01A0, CylOffs=180, PulsesPer=36, Missing=1, CoilCharge0=4000, CoilCharge1=3500 Pressure 400mV,900mB,4600mV,2100mB",
				map.staticConfig.toString());
		assertEquals("Config idleTPS 35, Redline 7200, O2Sensors=2, TDCWhileCranking=1 O2Targs=  0.00V  0.45V -0.50V  0.00V  0.00V  0.90V  0.00V  0.00V",
				map.config.toString());
	}
}
