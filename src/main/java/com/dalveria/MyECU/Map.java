/*
 * Holds a 15×16 grid of MapEntry cells, indexed by throttle row and RPM column, together with side
 * tables and two settings structs, and moves them between a text map file, the ECU link and
 * display strings. Load offers each file line to the UnFmt parsers, which write into the
 * preallocated arrays in place. Save, with its Fmt and Output helpers, writes the same keywords
 * back, so a saved file reloads. For the ECU link, most static Request methods send a '?x' command
 * with a DataReceived bit, the matching set method decodes a received buffer and ORs that bit into
 * ECUData.DataReceived, and the Tx methods pack a table for ECUData.sendStruc under the same
 * character. The table decoders derive their accepted byte counts from array lengths fixed in the
 * constructor, so table sizes, file field counts and ECU structure sizes must change together.
 */
package com.dalveria.MyECU;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Locale;

public class Map {

	/**
	 * MAX_THRIDX rows by MAX_TIMIDX columns size mapEntries, so a grid row line in the map file
	 * has 18 space-separated fields: keyword, row index and 16 cells.
	 */
	static final int MAX_THRIDX = 15;
	static final int MAX_TIMIDX = 16;
	private static final int MAX_AIRTEMPCORR = 10;
	private static final int MAX_OILTEMPCORR = 10;
	private static final int MAX_PRIMEIDX = 12;
	private static final int MAX_BOOSTIDX = 16;
	private static final int MAX_TEMPIDX = 17;
	private static final int MAX_O2TARGIDX = 8;
	private static final int MAX_INJONIDX = 8;
	
	/**
	 * Regex for one or more spaces, so column padding of any width splits cleanly; a tab is not a
	 * separator.
	 */
	private static final String mSplitter = " +";
	
	/**
	 * Allocates every table at its fixed length, including Config.o2TargTbl and
	 * StaticConfig.PressureTbl, which the nested classes never allocate themselves. Parsers and
	 * decoders fill these arrays in place at fixed positions, so they must keep these lengths.
	 */
	Map() {
		config = new Config();
		staticConfig = new StaticConfig();
		TimIdxTbl = new int[MAX_TIMIDX];
		ThrIdxTbl = new int[MAX_THRIDX];
		PrimeTbl = new int[MAX_PRIMEIDX];
		BoostTbl = new int[MAX_BOOSTIDX];
		OilTempCorrTbl = new float[MAX_OILTEMPCORR];
		AirTempCorrTbl = new float[MAX_AIRTEMPCORR];
		TempRTbl = new int[MAX_TEMPIDX];
		InjOnTbl = new int[MAX_INJONIDX];
        config.o2TargTbl = new float[MAX_O2TARGIDX];
        // Four entries, in the order mV, mB, mV, mB, used alike by set, Tx, toString and the map
        // file.
        staticConfig.PressureTbl = new int[4];
		// Every cell is created here, so parsers and Save can index any of the 15×16 cells without
		// null checks.
		mapEntries = new MapEntry[MAX_THRIDX][MAX_TIMIDX];
		for( int i = 0; i < MAX_THRIDX; i++ )
			for( int j = 0; j < MAX_TIMIDX; j++ )
				mapEntries[i][j] = new MapEntry();
	}

	/**
	 * Has MAX_TEMPIDX (17) entries: the temperature of each TempRTbl entry, and the column header
	 * in saved files.
	 */
	public static int[] TempCelsiusTable = { -30, -20, -10, 0, 10, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100, 110, 125 };
	
	/**
	 * Message from the most recent parser rejection; CheckRC logs it when a parser returns -1.
	 */
	private String errorstr = "";

	// Bluetooth name and PIN read from the map file
	String BluetoothName;
	String BluetoothPIN;
	
	/**
	 * Crank-trigger, coil and pressure settings exchanged with the ECU as an 18-byte structure
	 * tagged '7', and kept in the map file as 'MyECU Cfg' key=value lines.
	 */
	public static class StaticConfig {
		int TDC;			// The trigger count of crank pulses when TDC occurs 
		int CylOffs;		// The rotational offset between sequential fires 
		int PulsesPer;		// The number of pulses in a 4 stroke cycle 
		int MissingPulses;	// The number of missing pulses per revolution
		int CoilCharge0;	// Microsecond length of coil charge in cranking
		int CoilCharge1;	// Microsecond length of coil charge while running
		int[] PressureTbl;
		
		@Override
		public String toString() {
			return String.format("TDC=0x%04X, CylOffs=%d, PulsesPer=%d, Missing=%d, CoilCharge0=%d, CoilCharge1=%d Pressure %dmV,%dmB,%dmV,%dmB", 
					TDC, CylOffs, PulsesPer, MissingPulses, CoilCharge0, CoilCharge1,
					PressureTbl[0], PressureTbl[1], PressureTbl[2], PressureTbl[3] );				
		}				
	
		/**
		 * Each byte of the received structure takes two buffer positions after a 4-position lead,
		 * so a word spans four and the last word, at start+36, ends at start+40. Any cnt other
		 * than 18 is rejected with no field changed. Pressure entries 0 and 2 pass through
		 * ECUData.millivolts, while entries 1 and 3 are stored raw.
		 */
		public boolean set( byte[] buffer, int start, int cnt) {
			if( cnt !=  18 )
				return false;
			
			TDC = ECUData.WordFromHex(buffer, start + 4);			
			CylOffs = ECUData.WordFromHex( buffer, start + 8);
			PulsesPer = ECUData.FromHex(buffer, start + 12, 2);
			MissingPulses = ECUData.FromHex(buffer, start + 14, 2);
			CoilCharge0 = ECUData.WordFromHex( buffer, start + 16 );
			CoilCharge1 = ECUData.WordFromHex( buffer, start + 20 );
			PressureTbl[0] = ECUData.millivolts( ECUData.WordFromHex( buffer, start + 24 ));
			PressureTbl[1] = ECUData.WordFromHex( buffer, start + 28 );
			PressureTbl[2] = ECUData.millivolts( ECUData.WordFromHex( buffer, start + 32 ));
			PressureTbl[3] = ECUData.WordFromHex( buffer, start + 36 );
			
			// Bit 0x80 is the one Request hands to ECUData.WaitForRequest.
			ECUData.DataReceived |= 0x80;

			return true;
		}			
		
		
		/**
		 * Sends "?7" with bit 0x80, the same bit set ORs into ECUData.DataReceived, and returns
		 * WaitForRequest's result.
		 */
		public static boolean Request() {
			return ECUData.WaitForRequest("?7\r", 0x80 );			
		}

		/**
		 * Packs the same 18-byte layout set reads: words at byte offsets 0, 2, 6, 8, 10, 12, 14
		 * and 16, and single bytes at 4 and 5. The byte casts keep only the low 8 bits of
		 * PulsesPer and MissingPulses. Returns true without checking the send.
		 */
		public boolean Tx( int delay ) {
			int cnt = 18;
			byte[] buffer = new byte[cnt];
			
			ECUData.toWord( buffer, 0, TDC );
			ECUData.toWord( buffer, 2, CylOffs );
			buffer[ 4 ] = (byte) PulsesPer;
			buffer[ 5 ] = (byte) MissingPulses;
			ECUData.toWord( buffer, 6, CoilCharge0 );
			ECUData.toWord( buffer, 8, CoilCharge1 );
			ECUData.toWord( buffer, 10, ECUData.frommillivolts(PressureTbl[ 0 ]) );
			ECUData.toWord( buffer, 12, PressureTbl[ 1 ] );
			ECUData.toWord( buffer, 14, ECUData.frommillivolts(PressureTbl[ 2 ]) );
			ECUData.toWord( buffer, 16, PressureTbl[ 3 ] );
			ECUData.sendStruc( buffer, '7', delay );
			
			return true;
		}
	}
	
	/**
	 * Runtime settings exchanged with the ECU as a 20-byte structure tagged '2'. o2TargTbl comes
	 * from the Map constructor, so toString, set and Tx throw NullPointerException on a Config
	 * built alone.
	 */
	public static class Config {
		private int idleTPS;
		private int maxRPM;
		int O2Sensors;	// 0 = none, 1 = input 1, 2 = input 2, 3 = both
		int TDCWhileCranking;	// 0 = cranking advance from map, 1 = cranking from TDC
		float o2TargTbl[];

		@Override
		public String toString() {
			String o2targs = " O2Targs=";
			for( int i = 0; i < o2TargTbl.length; i++ ) {
				o2targs = o2targs + String.format("%6.2fV", o2TargTbl[ i ]);
			}
			
			String ret = String.format("Config idleTPS %d, Redline %d, O2Sensors=%d, TDCWhileCranking=%d", idleTPS, maxRPM, O2Sensors, TDCWhileCranking);
			ret = ret + o2targs;
			return ret;
		}
		
		/**
		 * Layout of the 20 bytes: word 0 is the RPM limit, words 1 to 8 are the eight O2 targets,
		 * byte 18 is idle TPS and byte 19 is the flags. Each byte spans two buffer positions after
		 * a 4-position lead. Flags bit 0 is TDCWhileCranking and bits 2–3 are O2Sensors, so a
		 * flags byte of 0x0D gives TDCWhileCranking 1 and O2Sensors 3.
		 */
		public boolean set( byte[] buffer, int start, int cnt) {
			boolean retval = false;
			
			if( cnt ==  20 ) {
				// Both this and Tx pass the value through ECUData.RPM2Tim.
				maxRPM = ECUData.RPM2Tim( ECUData.WordFromHex(buffer, start + 4) );			
				
				for( int i = 0; i < o2TargTbl.length; i++ ) {
					o2TargTbl[ i ] = ECUData.volts( ECUData.IntFromHex( buffer, start + 4 + 4 + i * 4));
				}
				
				idleTPS = ECUData.FromHex(buffer, start + 4 + 4 + 32, 2);
				int b = ECUData.FromHex(buffer, start + 4 + 4 + 32 + 2, 2);
				TDCWhileCranking = b & 1;
				O2Sensors = (b >> 2 ) & 3;
				
				ECUData.DataReceived |= 4;
				
				retval = true;
			}				
			
			return retval;
		}			

		public static boolean Request() {
			return ECUData.WaitForRequest("?2\r", 4 );			
		}
		
		/**
		 * Writes the layout set reads, with target i at byte offset 2 + 2i. Byte 18 keeps only the
		 * low 8 bits of idleTPS, flag bit 1 is forced to 0, and O2Sensors is masked to two bits,
		 * so 5 is sent as 1.
		 */
		public boolean Tx( int delay ) {
			byte[] buffer = new byte[20];
			ECUData.toWord(buffer, 0, ECUData.RPM2Tim(maxRPM));

			for( int i = 0; i < o2TargTbl.length; i++ )
				ECUData.toWord(buffer, i * 2 + 2, ECUData.fromvolts(o2TargTbl[i]));

            buffer[18] = (byte)idleTPS;

            byte b = 0;
			b |= (byte)(TDCWhileCranking & 1);
			b &= 0xfd;	// bit 1 stays 0
			b |= (byte)((O2Sensors << 2) & 0xc);
			buffer[19] = b;
	
			ECUData.sendStruc(buffer, '2', delay);

			return true;
		}
	}

	// map cells indexed by throttle and RPM breakpoint
	MapEntry[][] mapEntries;
	
	// These are the parallel tables
	int[] TimIdxTbl;
	int[] ThrIdxTbl;
	int[] PrimeTbl;
	/**
	 * BoostTbl holds percentages that the ECU exchanges on a 0–255 scale.
	 */
	int[] BoostTbl;
	/**
	 * Both correction tables hold percentages, but the ECU encodings differ: one byte centred on
	 * 128 for oil, one word centred on 16384 for air.
	 */
	float[] OilTempCorrTbl;
	float[] AirTempCorrTbl;
	/**
	 * Holds sensor values on the 0–1024 scale, not ohms; UnFmtTempR converts from ohms and
	 * getTempOhm converts back.
	 */
	int[] TempRTbl;
	/**
	 * In the units of the InjVOn file row; the ECU exchanges these values divided by 100.
	 */
	int[] InjOnTbl;
	StaticConfig staticConfig;
	Config config;

	/**
	 * Shared contract of the row parsers: return 0 when the line starts with another keyword, so
	 * Load tries the next parser; return -1 with errorstr set when the field count is wrong;
	 * return 1 after storing the 16 cells into row values[1]. The row index is used as written and
	 * must be 0 to 14, otherwise ArrayIndexOutOfBoundsException is thrown. A non-numeric cell
	 * throws NumberFormatException after the earlier cells are already stored.
	 */
	int UnFmtSparkAdv(String inps) {
		if (!inps.startsWith("SpkAdv"))
			return 0;

		String[] values = inps.split(mSplitter);
		
		int cntt = values.length;
		
		if (cntt != 18) {
			errorstr = "Line contains " + cntt + " fields, expected 18";
			return -1;
		}
				
		int thridx = Integer.parseInt(values[1]);
		
		for (int i = 2; i < 18; i++) {			
			mapEntries[thridx][i - 2].SpkAdv = Float.parseFloat(values[i]);
		}

		return 1;
	}

	/**
	 * Same contract as UnFmtSparkAdv with integer cells. On a wrong count it also logs every field
	 * from index 2 onward, which shows where the row split.
	 */
	int UnFmtInjAdv(String inps) {
		if (!inps.startsWith("InjAdv"))
			return 0;

		String[] values = inps.split(mSplitter);
		
		int cntt = values.length;
		
		if (cntt != 18) {
			errorstr = "Line contains " + cntt + " fields, expected 18";
			for( int i = 2; i < cntt; i++ )
				Log( "IA " + i + "->" + values[ i ] );
			return -1;
		}
				
		int thridx = Integer.parseInt(values[1]);
		
		for (int i = 2; i < 18; i++) {			
			mapEntries[thridx][i - 2].InjAdv = Integer.parseInt(values[i]);
		}

		return 1;
	}

	/**
	 * Integer cells, parsed like the InjAdv rows.
	 */
	int UnFmtInjDur(String inps) {
		if (!inps.startsWith("InjDur"))
			return 0;

		String[] values = inps.split(mSplitter);
		
		int cntt = values.length;
		
		if (cntt != 18) {
			errorstr = "Line contains " + cntt + " fields, expected 18";
			return -1;
		}
				
		int thridx = Integer.parseInt(values[1]);
		
		for (int i = 2; i < 18; i++) {			
			mapEntries[thridx][i - 2].InjDur = Integer.parseInt(values[i]);
		}

		return 1;
	}

	/**
	 * Integer.parseInt also accepts the leading '+' that Save prints for these cells.
	 */
	int UnFmtCylOffs(String inps) {
		// Save writes these lines as "CylOfs"
		if (!inps.startsWith("CylOffs") && !inps.startsWith("CylOfs"))
			return 0;

		String[] values = inps.split(mSplitter);
		
		int cntt = values.length;
		
		if (cntt != 18) {
			errorstr = "Line contains " + cntt + " fields, expected 18";
			return -1;
		}
				
		int thridx = Integer.parseInt(values[1]);
		
		for (int i = 2; i < 18; i++) {			
			mapEntries[thridx][i - 2].CylOffs = Integer.parseInt(values[i]);
		}

		return 1;
	}

	/**
	 * Cells here are not parsed as numbers; only the o2idx digit is extracted from each.
	 */
	int UnFmtFlags(String inps) {
		if (!inps.startsWith("Flags")) {
			return 0;
		}
		
		String[] values = inps.split(mSplitter);
		
		int cntt = values.length;
		
		if (cntt != 18) {
			errorstr = "Line contains " + cntt + " fields, expected 18";
			return -1;
		}
		
		int thridx = Integer.parseInt(values[1]);

		for (int i = 2; i < 18; i++) {
			// cells look like "(O3)": the digit after 'O' is the O2 target index
			int idx = values[i].indexOf('O');
			
			// indexOf gives -1 when there is no 'O' and 0 when 'O' is the first character; both
			// skip the cell and keep its old o2idx. Only the single character after 'O' is read,
			// so "(O12)" gives 1.
			if( idx > 0 ) {
				char ch = values[i].charAt(idx+1);
				// Subtracting 0x30 turns an ASCII digit into its value; for example '7' gives 7.
				mapEntries[thridx][i - 2].o2idx = ch - 0x30;
			}
		}
		
		return 1;
	}

	/**
	 * The 16 column breakpoints, with no row index, hence 17 fields. Save writes this row before
	 * each of the five grids, so loading a saved file sets TimIdxTbl five times with the same
	 * values.
	 */
	int UnFmtRPMS(String inps) {
		if (!inps.startsWith("RPM")) {
			return 0;
		}
		
		String[] values = inps.split(mSplitter);
			
		int cntt = values.length;
		
		if (cntt != 17) {
			errorstr = "Line contains " + cntt + " fields, expected 17";
			return -1;
		}
			
		for (int i = 1; i < 17; i++) {			
			TimIdxTbl[i - 1] = Integer.parseInt(values[i]);
		}

		return 1;
	}

	/**
	 * Fifteen throttle breakpoints, with no row index, hence 16 fields.
	 */
	int UnFmtThr(String inps) {
		if (!inps.startsWith("THR"))
			return 0;

		String[] values = inps.split(mSplitter);
		
		int cntt = values.length;

		if (cntt != 16) {
			errorstr = "Line contains " + cntt + " fields, expected 16";
			return -1;
		}

		for (int i = 1; i < 16; i++) {			
			ThrIdxTbl[i - 1] = Integer.parseInt(values[i]);
		}

		return 1;
	}

	/**
	 * Twelve values after the keyword, hence 13 fields.
	 */
	int UnFmtPrime(String inps) {
		if (!inps.startsWith("Prime"))
			return 0;

		String[] values = inps.split(mSplitter);
		
		int cntt = values.length;
		if (cntt != 13) {
			errorstr = "Line contains " + cntt + " fields, expected 13";
			return -1;
		}
		
		for (int i = 1; i < 13; i++) {			
			PrimeTbl[i - 1] = Integer.parseInt(values[i]);
		}

		return 1;
	}

	/**
	 * 'Crank' is the keyword Save writes for BoostTbl; 16 values follow it.
	 */
	int UnFmtBoost(String inps) {
		if (!inps.startsWith("Crank"))
			return 0;
		
		String[] values = inps.split(mSplitter);
		
		int cntt = values.length;

		if (cntt != 17) {
			errorstr = "Line contains " + cntt + " fields, expected 17";
			return -1;
		}

		for (int i = 1; i < 17; i++) {
			BoostTbl[i - 1] = Integer.parseInt(values[i]);
		}

		return 1;
	}

	/**
	 * The prefix also matches the 'OilT%' keyword Save writes. Float.parseFloat accepts the
	 * leading '+' Save prints.
	 */
	int UnFmtOilTempCorrections(String inps) {
		if (!inps.startsWith("OilT"))
			return 0;

		String[] values = inps.split(mSplitter);
		
		int cntt = values.length;
		
		if (cntt != 11) {
			errorstr = "Line contains " + cntt + " fields, expected 11";
			return -1;
		}

		for (int i = 1; i < 11; i++) {
			OilTempCorrTbl[i - 1] = Float.parseFloat(values[i]);
		}

		return 1;
	}

	/**
	 * Parsed like the OilT row, with the 'AirT%' keyword.
	 */
	int UnFmtAirTempCorrections(String inps) {
		if (!inps.startsWith("AirT"))
			return 0;
		
		String[] values = inps.split(mSplitter);
		
		int cntt = values.length;
		
		if (cntt != 11) {
			errorstr = "Line contains " + cntt + " fields, expected 11";
			return -1;
		}
		
		for (int i = 1; i < 11; i++) {
			AirTempCorrTbl[i - 1] = Float.parseFloat(values[i]);
		}

		return 1;
	}

	/**
	 * File values are ohms. For example, 1500 Ω maps to 512 and 500 Ω maps to 256.
	 */
	int UnFmtTempR(String inps) {
		if (!inps.startsWith("TempR"))
			return 0;

		String[] values = inps.split(mSplitter);
		
		int cntt = values.length;

		if (cntt != 18) {
			errorstr = "Line contains " + cntt + " fields, expected 18";
			return -1;
		}

		for (int i = 1; i < 18; i++) {
		
			float var = Integer.parseInt(values[i]);

			// The transfer function is Tr = 1024*var/(1500+var)
			var = (1024 * var) / (1500 + var);
			
			// Rounding to an integer means an ohm value read back through getTempOhm can differ
			// slightly from the file.
			TempRTbl[i - 1] = Math.round(var);
		}

		return 1;
	}

	/**
	 * Eight values after the keyword, hence 9 fields.
	 */
	int UnFmtInjOnTime(String inps) {
		if (!inps.startsWith("InjVOn"))
			return 0;

		String[] values = inps.split(mSplitter);

		int cntt = values.length;
		
		if (cntt != 9) {
			errorstr = "Line contains " + cntt + " fields, expected 9";
			return -1;
		}

		for (int i = 1; i < 9; i++) {
			InjOnTbl[i - 1] = Integer.parseInt(values[i]);
		}

		return 1;
	}

	/**
	 * Exactly two words must follow the keyword, so a name or PIN containing a space is rejected
	 * with -1.
	 */
	int UnFmtBluetoothParms(String inps) {
		if (!inps.startsWith("Bluetooth"))
			return 0;

		String[] values = inps.split(mSplitter);
		
		int cntt = values.length;
		
		if (cntt != 3) {
			errorstr = "Line contains " + cntt + " fields, expected 3";
			return -1;
		}

		BluetoothName = values[1];
		BluetoothPIN = values[2];

		return 1;
	}

	/**
	 * Handles every 'MyECU Cfg' line. A line containing 'O2=' or 'Pressure=' is consumed by that
	 * key alone and the method returns at once, so those keys must sit on their own lines, as Save
	 * writes them. On other lines, each key found is decoded with Integer.decode, which accepts
	 * the '0x' form Save uses for TDC. Each value runs to the next comma or the end of the line.
	 * Keys not present keep their values, and the method returns 1 even when no key is found.
	 */
	int UnFmtCfgInfo(String inps) {
		int idx;
		int cntt;
		String str;
		
		if (!inps.startsWith("MyECU Cfg")) {
			return 0;
		}
		
		if( ( idx = inps.indexOf( "O2=" ) ) >= 0 ) {

			// Save ends each target with 'V,', so splitting "0.00V,0.45V,…" yields just the
			// numbers, because String.split drops the trailing empty piece.
			String[] values = inps.substring(idx + 3).split("V,");
			cntt = values.length;
			// A short list only sets errorstr; the method still returns 1, so CheckRC does not log
			// it. Targets past cntt keep their old values.
			if (cntt < MAX_O2TARGIDX ) {
				errorstr = "Line contains " + cntt + " fields, expected 3";
			}

			for (int i = 0; i < cntt; i++)
				config.o2TargTbl[i] = Float.parseFloat(values[i]);

			return 1;
		} 

		if( ( idx = inps.indexOf( "Pressure=" ) ) >= 0 ) {

			// Splits after each 'mV' or 'mB' and any following commas, so
			// "1000mV,500mB,4500mV,1100mB" gives 1000, 500, 4500 and 1100.
			String[] values = inps.substring(idx + 9).split("m[VB],*");
			cntt = values.length;
			if (cntt < 4 ) {
				errorstr = "Line contains " + cntt + " fields, expected 3";
			}

			for (int i = 0; i < cntt; i++)
				staticConfig.PressureTbl[i] = Integer.parseInt(values[i]);

			return 1;
		} 
		
		// 'TDC=' does not match inside 'TDCWhileCranking=', because the character after 'TDC'
		// there is 'W'.
		if(( idx = inps.indexOf( "TDC=" ) ) >= 0 ) {
			str = inps.substring( idx + 4 );
			if(( idx = str.indexOf( ',' ) ) >= 0 ) {
				String word = str.substring(0, idx);
				staticConfig.TDC = Integer.decode(word);
			}
			else
				staticConfig.TDC = Integer.decode(str);							
		}
		
		if(( idx = inps.indexOf( "CylOffs=" ) ) >= 0 ) {
			str = inps.substring( idx + 8 );
			if(( idx = str.indexOf( ',' ) ) >= 0 ) {
				String word = str.substring(0, idx);
				staticConfig.CylOffs = Integer.decode(word);
			}
			else
				staticConfig.CylOffs = Integer.decode(str);							
		}
		
		if(( idx = inps.indexOf( "PulsesPer=" ) ) >= 0 ) {
			str = inps.substring( idx + 10 );
			if(( idx = str.indexOf( ',' ) ) >= 0 ) {
				String word = str.substring(0, idx);
				staticConfig.PulsesPer = Integer.decode(word);
			}
			else
				staticConfig.PulsesPer = Integer.decode(str);							
		}
		
		if(( idx = inps.indexOf( "MissingPulses=" ) ) >= 0 ) {
			str = inps.substring( idx + 14 );
			if(( idx = str.indexOf( ',' ) ) >= 0 ) {
				String word = str.substring(0, idx);
				staticConfig.MissingPulses = Integer.decode(word);
			}
			else
				staticConfig.MissingPulses = Integer.decode(str);							
		}
		
		if(( idx = inps.indexOf( "TDCWhileCranking=" ) ) >= 0 ) {
			str = inps.substring( idx + 17 );
			if(( idx = str.indexOf( ',' ) ) >= 0 ) {
				String word = str.substring(0, idx);
				config.TDCWhileCranking = Integer.decode(word);
			}
			else
				config.TDCWhileCranking = Integer.decode(str);									
		}
		
		// Stores the file value directly, while Config.set stores the received word after RPM2Tim.
		if(( idx = inps.indexOf( "RPM=" ) ) >= 0 ) {
			str = inps.substring( idx + 4 );
			if(( idx = str.indexOf( ',' ) ) >= 0 ) {
				String word = str.substring(0, idx);
				config.maxRPM = Integer.decode(word);
			}
			else
				config.maxRPM = Integer.decode(str);												
		}
		
		if(( idx = inps.indexOf( "TPS=" ) ) >= 0 ) {
			str = inps.substring( idx + 4 );
			if(( idx = str.indexOf( ',' ) ) >= 0 ) {
				String word = str.substring(0, idx);
				config.idleTPS = Integer.decode(word);
			}
			else
				config.idleTPS = Integer.decode(str);												
		}
					
		if(( idx = inps.indexOf( "O2Sensors=" ) ) >= 0 ) {
			str = inps.substring( idx + 10 );
			if(( idx = str.indexOf( ',' ) ) >= 0 ) {
				String word = str.substring(0, idx);
				config.O2Sensors = Integer.decode(word);
			}
			else
				config.O2Sensors = Integer.decode(str);									
		}
		
		if(( idx = inps.indexOf( "CoilCharge0=" ) ) >= 0 ) {
			str = inps.substring( idx + 12 );
			if(( idx = str.indexOf( ',' ) ) >= 0 ) {
				String word = str.substring(0, idx);
				staticConfig.CoilCharge0 = Integer.decode(word);
			}
			else
				staticConfig.CoilCharge0 = Integer.decode(str);									
		}
		
		if(( idx = inps.indexOf( "CoilCharge1=" ) ) >= 0 ) {
			str = inps.substring( idx + 12 );
			if(( idx = str.indexOf( ',' ) ) >= 0 ) {
				String word = str.substring(0, idx);
				staticConfig.CoilCharge1 = Integer.decode(word);
			}
			else
				staticConfig.CoilCharge1 = Integer.decode(str);									
		}
		
		return 1;
	}

	/**
	 * Reads the file line by line and offers each line not starting with '#' to the parsers in
	 * turn until one claims it; lines no parser recognises, such as blank lines, are ignored.
	 * Tables update in place, so values absent from the file keep their prior contents. A missing
	 * file and I/O errors are printed and swallowed, while other runtime exceptions, such as an
	 * out-of-range row index, propagate to the caller.
	 */
	void Load(File file) {
		FileInputStream 	fis = null;
		DataInputStream 	in = null;
		BufferedReader 	br = null;

		Log( "Load map from file" );

		try {
			int rc;
			fis = new FileInputStream(file);
			in = new DataInputStream(fis);
			// InputStreamReader here uses the platform default charset.
			br = new BufferedReader(new InputStreamReader(in));

			String strLine;

			try {
				while ((strLine = br.readLine()) != null) {
					Log(strLine);
					if (strLine.startsWith("#"))
						continue;

					// A line is claimed by the first parser whose keyword it starts with. A -1
					// result counts as claimed too, so a malformed line is logged once and not
					// offered to later parsers.
					if (CheckRC(rc = UnFmtSparkAdv(strLine)))
						continue;
					if (CheckRC(rc = UnFmtInjAdv(strLine)))
						continue;
					if (CheckRC(rc = UnFmtInjDur(strLine)))
						continue;
					if (CheckRC(rc = UnFmtCylOffs(strLine)))
						continue;
					if (CheckRC(rc = UnFmtFlags(strLine)))
						continue;
					if (CheckRC(rc = UnFmtRPMS(strLine)))
						continue;
					if (CheckRC(rc = UnFmtThr(strLine)))
						continue;
					if (CheckRC(rc = UnFmtPrime(strLine)))
						continue;
					if (CheckRC(rc = UnFmtBoost(strLine)))
						continue;
					if (CheckRC(rc = UnFmtOilTempCorrections(strLine)))
						continue;
					if (CheckRC(rc = UnFmtAirTempCorrections(strLine)))
						continue;
					if (CheckRC(rc = UnFmtTempR(strLine)))
						continue;
					if (CheckRC(rc = UnFmtInjOnTime(strLine)))
						continue;
					if (CheckRC(rc = UnFmtBluetoothParms(strLine)))
						continue;
					if (CheckRC(rc = UnFmtCfgInfo(strLine)))
						continue;
				}

			} catch (IOException | NumberFormatException e) {
				e.printStackTrace();
			}

			// A NumberFormatException from any parser ends the read at that line, leaving the
			// tables partly updated.
			in.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Maps a parser result to whether the line was handled: 0 means not this parser, positive
	 * means handled, and negative means handled but rejected, in which case errorstr is logged.
	 */
	private boolean CheckRC(int rc) {
		if (rc == 0) {
			return false;
		} else if (rc < 0) {
			Log(errorstr);
		}

		return true;
	}

    private void Log(String message) {
        Logger.Log(message, false);
    }

    /**
     * Writes the whole map in the text format Load reads back: config lines, Bluetooth, the side
     * tables, then the five grids, each preceded by an RPM row and listed from row 14 down to 0.
     * Each row carries its own index, so the reverse order does not matter to Load. Float values
     * use Locale.US so the decimal separator is '.', as Float.parseFloat needs. Lines end in CR
     * LF, which readLine accepts.
     */
    public void Save(PrintWriter writer) {

		FmtStaticCfgInfo(writer);
		FmtCfgInfo(writer);
		
		// Write Bluetooth
		writer.write("Bluetooth " + BluetoothName + " " + BluetoothPIN + "\r\n\r\n");
		
		writer.write("# This table relates to the injector open/close times as a function of voltage\r\n");
		writer.write("# The value here is roughly the time ( in us )\r\n");
		writer.write("#         16V   15V   14V   13V   12V   11V   10V    9V\r\n\r\n");
		writer.write("InjVOn ");
		for (int ti = 0; ti < MAX_INJONIDX; ti++)
			writer.printf("%6d", InjOnTbl[ti]);
		writer.write("\r\n\r\n");

		writer.write("# TempR gives the value in ohms of the NTC temperature sensor\r\n\r\n");
		WriteTemperatures(writer);
		writer.write("TempR  ");
		for (int ti = 0; ti < TempRTbl.length; ti++)
			writer.printf("%6d", getTempOhm(ti));
		writer.write("\r\n\r\n");

		writer.write("# Prime gives the fuel injection time in ms while cranking\r\n\r\n");

		WriteTemperatures(writer);
		writer.write("Prime  ");
		for (int ti = 0; ti < MAX_PRIMEIDX; ti++)
			writer.printf("%6d", PrimeTbl[ti]);
		writer.write("\r\n\r\n");

		writer.write("# Crank is the %% boost of the map injection times right after start\r\n");
		writer.write("# this boost decays to 0 over about 20s\r\n\r\n");

		WriteTemperatures(writer);
		writer.write("Crank  ");
		for (int ti = 0; ti < MAX_BOOSTIDX; ti++)
			writer.printf("%6d", BoostTbl[ti]);
		writer.write("\r\n\r\n");

		writer.write("# OilT is the permanent choking boost\r\n\r\n");

		WriteTemperatures(writer);
		writer.write("OilT%  ");
		for (int ti = 0; ti < MAX_OILTEMPCORR; ti++) {
			float raw = OilTempCorrTbl[ti];
			writer.printf(Locale.US, "%+6.1f", raw);
		}
		writer.write("\r\n\r\n");

		writer.write( "# AirT is the barometric adjustment for air temp(based on ideal gas law)\r\n\r\n" );

		WriteTemperatures(writer);
		writer.write("AirT%  ");
		for (int ti = 0; ti < MAX_AIRTEMPCORR; ti++) {
			float raw = AirTempCorrTbl[ti];
			writer.printf(Locale.US, "%+6.1f", raw);
		}
		writer.write("\r\n\r\n");

		writer.write("# This defines the throttle breakpoints. This on top of TPS base above\r\n");

		OutputThr(writer);

		OutputRPMS(writer);
		for (int thr = MAX_THRIDX - 1; thr >= 0; thr--) {
			writer.printf("SpkAdv %02d", thr);
			for (int rpm = 0; rpm < MAX_TIMIDX; rpm++) {
				float adv = mapEntries[thr][rpm].SpkAdv;
				// The space flag keeps a separator before a spark after TDC, which reads 100 or more.
				writer.printf(Locale.US, "% 6.2f", adv);
			}
			writer.write("\r\n");
		}

		OutputRPMS(writer);
		for (int thr = MAX_THRIDX - 1; thr >= 0; thr--) {
			writer.printf("InjAdv %02d", thr);
			for (int rpm = 0; rpm < MAX_TIMIDX; rpm++) {
				int adv = mapEntries[thr][rpm].InjAdv;
				writer.printf("%6d", adv);
			}
			writer.write("\r\n");
		}

		OutputRPMS(writer);
		for (int thr = MAX_THRIDX - 1; thr >= 0; thr--) {
			writer.printf("InjDur %02d", thr);
			for (int rpm = 0; rpm < MAX_TIMIDX; rpm++) {
				writer.printf("%6d", mapEntries[thr][rpm].InjDur);
			}
			writer.write("\r\n");
		}

		OutputRPMS(writer);
		for (int thr = MAX_THRIDX - 1; thr >= 0; thr--) {
			writer.printf("CylOfs %02d", thr);
			for (int rpm = 0; rpm < MAX_TIMIDX; rpm++) {
				writer.printf("%+6d", mapEntries[thr][rpm].CylOffs);
			}
			writer.write("\r\n");
		}

		OutputRPMS(writer);
		for (int thr = MAX_THRIDX - 1; thr >= 0; thr--) {
			writer.printf("Flags  %02d", thr);
			for (int rpm = 0; rpm < MAX_TIMIDX; rpm++) {
				// Writes the "(On)" form UnFmtFlags reads; since only one digit is read back, an
				// o2idx of 10 or more reloads as its first digit.
				writer.printf("  (O%d)", mapEntries[thr][rpm].o2idx);
			}
			writer.write("\r\n");
		}
	}

	/**
	 * Writes three 'MyECU Cfg' lines: trigger settings, coil charges, and the Pressure line, which
	 * must stay alone because UnFmtCfgInfo returns after reading it. The 'MyECU Cfg' prefixes are
	 * written only inside the writeComments branches, so with it false the keys would carry no
	 * prefix Load recognises.
	 */
	private void FmtStaticCfgInfo( PrintWriter writer ) {
		
		boolean writeComments = true;
		
		if (writeComments) {
			writer.write("# TDC is the pulse count for TDC power stroke of cylinder 1 ( i.e. When the spark fires\r\n");
			writer.write("# CylOffs is the number of degrees between success cylinders ( 0-720)\r\n");
			writer.write("# PulsesPer is the number of pulses for the 720 degree 4 stroke cycle\r\n");
			writer.write("\r\nMyECU Cfg ");
		}

		writer.printf("TDC=0x%x, CylOffs=%d, PulsesPer=%d, MissingPulses=%d", staticConfig.TDC, staticConfig.CylOffs, staticConfig.PulsesPer, staticConfig.MissingPulses );

		if (writeComments) {
			writer.write("\r\n\r\n# CoilCharge is the period in us for charging the coils. 0 for cranking, 1 for running\r\n");
			writer.write("# Warning, Setting coil charge too high can  cook the output transistors and coils\r\n\r\n");
			writer.write( "MyECU Cfg" );
		}
		
		writer.printf(" CoilCharge0=%d,CoilCharge1=%d", staticConfig.CoilCharge0, staticConfig.CoilCharge1 );
		
		if (writeComments) {
			writer.write("\r\n\r\n# Pressure - mV and mB values defines a line representing the air pressure conversion\r\n\r\n");
			writer.write( "MyECU Cfg" );
		}
		writer.printf(" Pressure=%dmV,%dmB,%dmV,%dmB", staticConfig.PressureTbl[0], staticConfig.PressureTbl[1], staticConfig.PressureTbl[2], staticConfig.PressureTbl[3] );

		if (writeComments) {
			writer.write("\r\n\r\n");
		}

	}

	/**
	 * Writes four 'MyECU Cfg' lines; the O2 line carries only the eight targets, because
	 * UnFmtCfgInfo stops reading after 'O2='. Targets print with two decimals and '.', for example
	 * "0.45V,".
	 */
	private void FmtCfgInfo( PrintWriter writer ) {

		boolean writeComments = true;

		if (writeComments) {
			writer.write("# There are 8 possible voltage targets available 0-7\r\n");
			writer.write("# The first number for 0 should be 0.0 and means open loop\r\n");
			writer.write("# For simple sensors where richer is more voltage, all numbers should be positive\r\n");
			writer.write("# For later sensors where leaner is more voltage, all numbers should be negative\r\n");
			writer.write("\r\nMyECU Cfg " );
		}

		writer.write("O2=");
		for( int i = 0; i < MAX_O2TARGIDX; i++ ) {
			writer.printf(Locale.US, "%1.2fV,", config.o2TargTbl[ i ]);
		}

		if (writeComments) {		
			writer.write("\r\n# 0 = None, 1 = Inp1, 2 = Inp2, 3 = Both\r\n" );
			writer.write( "MyECU Cfg " );
		}

		writer.printf("O2Sensors=%d", config.O2Sensors );

		
		if (writeComments) {
			writer.write("\r\n\r\n# RPM specifies the maximum RPM.\r\n");
			writer.write("# TPS specifies the throttle value at idle (no fast idle).\r\n");
			writer.write("\r\nMyECU Cfg" );
		}

		writer.printf(" RPM=%d, TPS=%d", config.maxRPM, config.idleTPS );
		
		if (writeComments)
		{
			writer.write("\r\n\r\n# TDCWhileCranking=1 will fire the spark at TDC\r\n");
			writer.write("# TDCWhileCranking=0 will fire with advance from the map\r\n");
			writer.write( "\r\nMyECU Cfg" );			
		}

		writer.printf(" TDCWhileCranking=%d", config.TDCWhileCranking );
							
		if (writeComments) {
			writer.write("\r\n\r\n");
		}		
	}

	/**
	 * Produces the 'THR' row UnFmtThr reads: keyword plus 15 values, 16 fields in all.
	 */
	private void OutputThr(PrintWriter writer) {

		writer.write("\r\nTHR      ");

		for (int thr = 0; thr < MAX_THRIDX; thr++) {
			writer.printf("%6d", ThrIdxTbl[thr]);
		}

		writer.write("\r\n");
	}

	/**
	 * Produces the 'RPM' row UnFmtRPMS reads: keyword plus 16 values, 17 fields in all.
	 */
	private void OutputRPMS(PrintWriter writer) {

		writer.write("\r\nRPM      ");

		for (int rpm = 0; rpm < MAX_TIMIDX; rpm++) {
			int period = TimIdxTbl[rpm];
			writer.printf("%6d", period);
		}

		writer.write("\r\n");
	}

	/**
	 * A '#' line, so Load skips it; it always lists all 17 temperatures, whatever the length of
	 * the table below it.
	 */
	private void WriteTemperatures(PrintWriter writer) {
		writer.write("#Temp C");
		for (int ti = 0; ti < TempCelsiusTable.length; ti++)
			writer.printf("%6d", TempCelsiusTable[ti]);
		writer.write("\r\n");
	}
	
	/**
	 * Sends "?5" with bit 0x20, which setTimIdxTbl sets.
	 */
	public static boolean TimIdxTblRequest() {
	    return ECUData.WaitForRequest("?5\r", 0x20 );
    }
	
	/**
	 * Accepts only a cnt of 32, two bytes per breakpoint. Words are read four buffer positions
	 * apart after a 4-position lead, and each passes through RPM2Tim.
	 */
	public boolean setTimIdxTbl( byte[] buffer, int start, int cnt ) {
		int len = TimIdxTbl.length;
		
		if( cnt == len * 2 ) {
			for( int i = 0; i < len; i++ ) {
				TimIdxTbl[i] = ECUData.RPM2Tim(ECUData.WordFromHex(buffer, start + 4 + i * 4));
			}
			ECUData.DataReceived |= 0x20;
			return true;
		} else {
			return false;
		}
	}

	public String TimIdxTbltoString() {
		String res = "RPMS";
		int len = TimIdxTbl.length;

		for( int i = 0; i < len; i++ ) {
			res = res + String.format("%5d", TimIdxTbl[i]);
		}

		return res;
	}

	/**
	 * Sends 16 words at byte offsets 0, 2, … 30 under tag '5', each passed through RPM2Tim as in
	 * setTimIdxTbl.
	 */
	public boolean TimIdxTblTx( int delay ) {
		int len = TimIdxTbl.length;
		byte[] buffer = new byte[len*2];
		
		for( int i = 0; i < len; i++ ) {
			ECUData.toWord(buffer, i * 2, ECUData.RPM2Tim(TimIdxTbl[i]));
		}
		
		ECUData.sendStruc(buffer, '5', delay);		
		
		return true;
	}
	
	/**
	 * Sends "?6" with bit 0x40, which setThrIdxTbl sets.
	 */
	public static boolean ThrIdxTblRequest() {
	    return ECUData.WaitForRequest("?6\r", 0x40 );
    }
	
	/**
	 * A cnt of 30, fifteen words stored with no conversion.
	 */
	public boolean setThrIdxTbl( byte[] buffer, int start, int cnt ) {
		int len = ThrIdxTbl.length;
		
		if( cnt == len * 2 ) {
			for( int i = 0; i < len; i++ ) {
				ThrIdxTbl[i] = ECUData.WordFromHex(buffer, start + 4 + i * 4);
			}
			ECUData.DataReceived |= 0x40;
			return true;
		} else {
			return false;
		}
	}

	public String ThrIdxTbltoString() {
		String res = "Thr breaks";
		int len = ThrIdxTbl.length;

		for( int i = 0; i < len; i++ ) {
			res = res + String.format("%5d", ThrIdxTbl[i]);
		}

		return res;
	}
	
	public boolean ThrIdxTblTx( int delay ) {
		int len = ThrIdxTbl.length;
		byte[] buffer = new byte[len*2];
		
		for( int i = 0; i < len; i++ ) {
			ECUData.toWord(buffer, i * 2, ThrIdxTbl[i]);
		}
		
		ECUData.sendStruc(buffer, '6', delay);		
		
		return true;
	}
	
	/**
	 * Sends "?B" with bit 0x800, which setTempValTbl sets.
	 */
	public static boolean TempValueTblRequest() {
	    return ECUData.WaitForRequest("?B\r", 0x800 );
    }
	
	/**
	 * Inverse of the UnFmtTempR mapping, R = 1500/(1 − Tr/1024) − 1500, so 512 gives 1500 Ω and
	 * 256 gives 500 Ω. At Tr = 1024 the float division yields infinity and Math.round returns
	 * Integer.MAX_VALUE.
	 */
	public int getTempOhm( int idx ) {
		return Math.round(1500f / (1 - (TempRTbl[idx] / 1024f)) - 1500); 		
	}
	
	/**
	 * A cnt of 34, seventeen raw words on the 0–1024 scale.
	 */
	public boolean setTempValTbl( byte[] buffer, int start, int cnt ) {
		int len = TempRTbl.length;
		
		if( cnt == len * 2 ) {
			for( int i = 0; i < len; i++ ) {
				TempRTbl[i] = ECUData.WordFromHex(buffer, start + 4 + i * 4);
			}
			ECUData.DataReceived |= 0x800;
			return true;
		} else {
			return false;
		}
	}

	public String TempValTbltoString() {
		String res = "Temp Ohms";
		int len = TempRTbl.length;

		for( int i = 0; i < len; i++ ) {
			res = res + String.format("%6d", getTempOhm(i));
		}

		return res;
	}
	
	public boolean TempValueTblTx( int delay ) {
		int len = TempRTbl.length;
		byte[] buffer = new byte[len*2];
		
		for( int i = 0; i < len; i++ ) {
			ECUData.toWord(buffer, i * 2, TempRTbl[i]);
		}
		
		ECUData.sendStruc(buffer, 'B', delay);		
		
		return true;
	}

	/**
	 * Sends "?C" with bit 0x1000, which setOilTempCorrTbl sets.
	 */
	public static boolean OilTempCorrTblRequest() {
	    return ECUData.WaitForRequest("?C\r", 0x1000 );
    }
	
	/**
	 * One byte per entry (cnt 10), centred on 128: percent = (raw − 128)/128 × 100. So 192 gives
	 * +50%, 128 gives 0% and 0 gives −100%.
	 */
	public boolean setOilTempCorrTbl( byte[] buffer, int start, int cnt ) {
		int len = OilTempCorrTbl.length;
		
		if( cnt == len * 1 ) {
			for( int i = 0; i < len; i++ ) {
				float raw = ECUData.FromHex(buffer, start + 4 + i * 2, 2);
				OilTempCorrTbl[i] = (((raw - 128.0f) / 128.0f) * 100f );
			}
			ECUData.DataReceived |= 0x1000;
			return true;
		} else {
			return false;
		}
	}

	public String OilTempCorrTbltoString() {
		String res = "Oil Temp corr";
		int len = OilTempCorrTbl.length;

		for( int i = 0; i < len; i++ ) {
			// String.format here uses the default locale, unlike the Locale.US output in Save.
			res = res + String.format("%5.1f%%", OilTempCorrTbl[i]);
		}

		return res;
	}
	
	public boolean OilTempCorrTblTx( int delay ) {
		int len = OilTempCorrTbl.length;
		byte[] buffer = new byte[len];
		
		for( int i = 0; i < len; i++ ) {
			// Inverse mapping with rounding, so +50% sends 192. A result above 255, such as 256
			// for +100%, keeps only its low 8 bits in the byte cast and sends 0.
			buffer[i] = (byte) Math.round(((OilTempCorrTbl[i] / 100.0f) * 128.0f) + 128.0f);
		}
		
		ECUData.sendStruc(buffer, 'C', delay);
		
		return true;
	}	
	
	/**
	 * Sends "?D" with bit 0x2000, which setAirTempCorrTbl sets.
	 */
	public static boolean AirTempCorrTblRequest() {
	    return ECUData.WaitForRequest("?D\r", 0x2000 );
    }
	
	/**
	 * One word per entry (cnt 20), centred on 16384: 24576 gives +50% and 8192 gives −50%.
	 */
	public boolean setAirTempCorrTbl( byte[] buffer, int start, int cnt ) {
		int len = AirTempCorrTbl.length;
		
		if( cnt == len * 2 ) {
			for( int i = 0; i < len; i++ ) {
				float raw = ECUData.WordFromHex(buffer, start + 4 + i * 4);
				
				AirTempCorrTbl[i] = (((raw - 16384.0f) / 16384.0f) * 100f);	
			}
			ECUData.DataReceived |= 0x2000;
			return true;
		} else {
			return false;
		}
	}

	public String AirTempCorrTbltoString() {
		String res = "Air Temp corr";
		int len = AirTempCorrTbl.length;

		for( int i = 0; i < len; i++ ) {
			res = res + String.format("%5.1f%%", AirTempCorrTbl[i]);
		}

		return res;
	}
	
	public boolean AirTempCorrTblTx( int delay ) {
		int len = AirTempCorrTbl.length;
		byte[] buffer = new byte[len*2];
		
		for( int i = 0; i < len; i++ ) {
			// 16 × 1024 equals 16384, so this inverts setAirTempCorrTbl up to rounding; +50% sends
			// 24576.
			ECUData.toWord( buffer, i * 2, Math.round( 16384.0f + (AirTempCorrTbl[i] / 100.0f) * 16.0f * 1024.0f ));
		}
		
		ECUData.sendStruc(buffer, 'D', delay);
		
		return true;
	}

	/**
	 * Sends "?E" with bit 0x4000, which setInjOnTbl sets.
	 */
	public static boolean InjVAdjTblRequest() {
	    return ECUData.WaitForRequest("?E\r", 0x4000 );
    }
	
	/**
	 * One byte per entry (cnt 8), multiplied by 100, so a byte of 12 gives 1200.
	 */
	public boolean setInjOnTbl( byte[] buffer, int start, int cnt ) {
		int len = InjOnTbl.length;
		
		if( cnt == len * 1 ) {
			for( int i = 0; i < len; i++ ) {
				int raw = ECUData.FromHex(buffer, start + 4 + i * 2, 2);
				InjOnTbl[i] = raw * 100;
			}
			ECUData.DataReceived |= 0x4000;
			return true;
		} else {
			return false;
		}
	}

	public String InjOnTbltoString() {
		String res = "InjVon";
		int len = InjOnTbl.length;

		for( int i = 0; i < len; i++ ) {
			res = res + String.format("%5d", InjOnTbl[i]);
		}

		return res;
	}
	
	public boolean InjVAdjTblTx( int delay ) {
		int len = InjOnTbl.length;
		byte[] buffer = new byte[len];
		
		for( int i = 0; i < len; i++ ) {
			// Integer division truncates, so 1250 sends 12 and reads back as 1200.
			buffer[ i ] = (byte) (InjOnTbl[ i ] / 100);
		}
		
		ECUData.sendStruc(buffer, 'E', delay);
		
		return true;
	}

	/**
	 * Sends "?9" with bit 0x200, which setPrimeTbl sets.
	 */
	public static boolean PrimeTblRequest() {
	    return ECUData.WaitForRequest("?9\r", 0x200 );
    }
	
	/**
	 * One byte per entry (cnt 12), stored unscaled.
	 */
	public boolean setPrimeTbl( byte[] buffer, int start, int cnt ) {
		int len = PrimeTbl.length;
		
		if( cnt == len * 1 ) {
			for( int i = 0; i < len; i++ ) {
				int raw = ECUData.FromHex(buffer, start + 4 + i * 2, 2);
				PrimeTbl[i] = raw;
			}
			ECUData.DataReceived |= 0x200;
			return true;
		} else {
			return false;
		}
	}

	public String PrimeTbltoString() {
		String res = "Prime";
		int len = PrimeTbl.length;

		for( int i = 0; i < len; i++ ) {
			res = res + String.format("%5d", PrimeTbl[i]);
		}

		return res;
	}
	
	public boolean PrimeTblTx( int delay ) {
		int len = PrimeTbl.length;
		byte[] buffer = new byte[len];
		
		for( int i = 0; i < len; i++ ) {
			// The byte cast keeps only the low 8 bits, so values above 255 wrap.
			buffer[ i ] = (byte) (PrimeTbl[ i ]);
		}
		
		ECUData.sendStruc(buffer, '9', delay);
		
		return true;
	}
	
	/**
	 * Sends "?A" with bit 0x400, which setBoostTbl sets.
	 */
	public static boolean BoostTblRequest() {
	    return ECUData.WaitForRequest("?A\r", 0x400 );
    }
	
	/**
	 * Converts percentages to the 0–255 scale and sends them under tag 'A'. Values above 100%
	 * exceed 255 and wrap in the byte cast: 101% becomes 258 and is sent as 2.
	 */
	public boolean BoostTblTx( int delay ) {
		int len = BoostTbl.length;
		byte[] buffer = new byte[len];
		
		for( int i = 0; i < len; i++ ) {
			float raw = BoostTbl[i];

			// The same 255 scale as setBoostTbl. For example, 50% sends 128 and 100% sends 255.
			buffer[i] = (byte) Math.round((255f * raw) / 100f );
		}
		
		ECUData.sendStruc(buffer, 'A', delay);
		
		return true;
	}

	/**
	 * Reverse of BoostTblTx with rounding: 128 gives 50 and 255 gives 100, so 50% survives a round
	 * trip as 50 → 128 → 50.
	 */
	public boolean setBoostTbl( byte[] buffer, int start, int cnt ) {
		int len = BoostTbl.length;
		
		if( cnt == len * 1 ) {
			for( int i = 0; i < len; i++ ) {
				float raw = ECUData.FromHex(buffer, start + 4 + i * 2, 2);
				
				BoostTbl[i] = Math.round((raw * 100.0f) / 255.0f);
			}
			ECUData.DataReceived |= 0x400;
			return true;
		} else {
			return false;
		}
	}

	public String BoostTbltoString() {
		String res = "Boost";
		int len = BoostTbl.length;

		for( int i = 0; i < len; i++ ) {
			res = res + String.format("%5d", BoostTbl[i]);
		}

		return res;
	}
	
	/**
	 * Sends "?F" with bit 0x8000.
	 */
	public static boolean BluetoothRequest() {
	    return ECUData.WaitForRequest("?F\r", 0x8000 );
    }
}
