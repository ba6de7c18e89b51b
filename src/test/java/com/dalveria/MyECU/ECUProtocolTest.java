/*
 * Unit tests of ECUData's parsing with no connection involved. They feed it frames built by
 * EcuStandIn.frame, check that corrupted frames change nothing, and check how Analogs turns a raw
 * pressure reading into millibars.
 */
package com.dalveria.MyECU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ecu.EcuStandIn;

@RunWith(RobolectricTestRunner.class)
public class ECUProtocolTest {

	/**
	 * Parses the whole line from offset 0 with no handler, so no message is sent.
	 */
	private static boolean parse(ECUData data, String line) {
		return data.ParseStruct(line.getBytes(), 0, line.length(), null);
	}

	@Test
	public void framesAreTakenOnlyWithTheirCountAndChecksum() {
		ECUData data = new ECUData();
		String good = "=0" + EcuStandIn.frame(EcuStandIn.words(1, 2, 3, 4, 180, 6, 7));
		assertTrue(parse(data, good));
		assertEquals(180, data.analogs.Throttle);

		String other = "=0" + EcuStandIn.frame(EcuStandIn.words(1, 2, 3, 4, 90, 6, 7));
		// Replaces the last two characters, the checksum position, with "00".
		String badSum = other.substring(0, other.length() - 2) + "00";
		assertFalse(parse(data, badSum));
		// Replaces the two characters right after the "=0" tag; the frame must then be rejected,
		// so Throttle stays at the 180 from the good frame.
		String short1 = other.substring(0, 2) + "0D" + other.substring(4);
		assertFalse(parse(data, short1));
		assertEquals(180, data.analogs.Throttle);

		// A map entry reply sets MapIdx only when its frame is good.
		OptimiserActivity.TheMap = new Map();
		// Index 0x2A is 42; bytes 0x34, 0x12 read little-endian give InjDur 0x1234.
		String entry = "g2AM" + EcuStandIn.frame(new byte[] { 0, 0, 0x34, 0x12, 0x2B, 0, 0 });
		data.ParseLine(entry.getBytes(), entry.length(), null);
		assertEquals(0x2A, data.MapIdx);
		assertEquals(0x1234, data.ECUMapInfo.InjDur);
		String badEntry = "g2BM" + EcuStandIn.frame(new byte[] { 0, 0, 0x35, 0x12, 0x2B, 0, 0 }).replaceFirst("..$", "00");
		data.ParseLine(badEntry.getBytes(), badEntry.length(), null);
		assertEquals(0x2A, data.MapIdx);
		assertEquals(0x1234, data.ECUMapInfo.InjDur);
	}

	@Test
	public void airPressureIsInterpolatedInMillivoltsAndClampedAtTheEnds() {
		OptimiserActivity.TheMap = new Map();
		OptimiserActivity.TheMap.staticConfig.PressureTbl = new int[] { 500, 1000, 4500, 2000 };
		ECUData.Analogs analogs = new ECUData().analogs;

		analogs.AirPressure = 205;	// 1000mV
		// 1000mV lies between 500 and 4500mV, so the result is 1000 + 500 * 1000 / 4000 = 1125mB.
		// Readings below 500mV clamp to 1000mB and readings above 4500mV clamp to 2000mB.
		assertEquals(1125, analogs.getAirPressure());
		analogs.AirPressure = 50;	// 244mV
		assertEquals(1000, analogs.getAirPressure());
		analogs.AirPressure = 1000;	// 4882mV
		assertEquals(2000, analogs.getAirPressure());
	}
}
