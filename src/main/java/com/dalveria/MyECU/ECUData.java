/*
 * Decodes ASCII-hex frames from the ECU into the nested holder objects and encodes outgoing frames
 * in the same format. ParseLine passes each received line to ParseStruct, which checks the length
 * and checksum and then dispatches on the struct id. Depending on the id, it calls a holder's set
 * method or a table setter on OptimiserActivity.TheMap, logs the result and, for some ids, posts
 * MESSAGE_STRUCT_CHANGE to the handler. The static helpers turn raw counts, pulse positions and
 * degrees into display units. They use TheMap's calibration and fall back to 0 or -50 when no map
 * is loaded. sendStruc and WaitForRequest write through OptimiserActivity.mChatService and block
 * the calling thread.
 */
package com.dalveria.MyECU;

import android.os.Handler;

public class ECUData {

	/**
	 * The constructor creates these holders once, and each valid frame overwrites their fields in
	 * place, so readers see the most recently received values.
	 */
	O2Info o2Info0 = null;
	O2Info o2Info1 = null;
	CompInfo compInfo = null;
	TimingInfo timingInfo = null;
	Analogs analogs = null;
	MapEntry ECUMapInfo = null;
	/**
	 * Set from the two hex digits after a leading 'g' in ParseLine, and only when the frame that
	 * follows passes ParseStruct.
	 */
	public int MapIdx;
	
	/**
	 * Closed-loop state for one O2 sensor, filled from a packed word and a target by CompInfo.set.
	 */
	public class O2Info{
		int target;
		int index;
		int closedLoopActive;
		int adjust;
		
		public O2Info(){}
		public boolean set(int o2union, int targ){
			// Bits 0-11: adjustment, bits 12-14: O2 reading used, bit 15: closed loop active
			adjust  = o2union & 0x0fff;
			int i = o2union >> 12;
			index = i & 0x7;
			closedLoopActive = (i >> 3) & 1;
			target = targ;
			return true;
		}
		
		public String toString(int idx){
			String o2Text;

			// The adjustment is a percentage of 1024, so adjust 512 gives 50.0.
			float adj = (adjust * 100 / 1024.0f);

			int o2Enabled = 1 << idx;
			// Bit idx of O2Sensors enables sensor idx; with no map loaded, only closedLoopActive
			// decides the text.
			if((OptimiserActivity.TheMap != null) && ((OptimiserActivity.TheMap.config.O2Sensors & o2Enabled) == 0))
				o2Text = "";
			else if(closedLoopActive != 0)
				o2Text = String.format( "o2Info%d ( O%d, trg %.2fV, adj %.1f)", idx, index, volts(target), adj);
			else
				o2Text = "Not active";
			return o2Text;
		}
	}
	
	/**
	 * Nine little-endian words from struct '3', which also feed both O2Info holders of the
	 * enclosing ECUData.
	 */
	public class CompInfo{
		int AirPressure;
		int BaroAdjust;
		int CylOffs;
		int InjDur;
		int InjVAdv;
		public CompInfo() {
		}
		public String toString(){
			float baro = BaroAdjust;
			// 16384 counts mean 100 percent, so BaroAdjust 8192 shows as 50.0%.
			baro *= 100.0f / 16384.0f; 
			return String.format("CompInfo AirP %dmb, InjDur %dus, InjVAdv %dus, CylOffs %d, Baro %.1f%% %s %s",
					AirPressure, InjDur, InjVAdv, CylOffs, baro, 
					o2Info0.toString(0), o2Info1.toString(1));
		}
		
		/**
		 * Frames of any other byte count are ignored and leave every field unchanged.
		 */
		public boolean set(byte[] buffer, int start, int cnt){
			boolean rc = false;
			if(cnt!=18){
				return rc;
			}
			// Offset 4 skips the lead byte, the struct id and the two count digits; each word
			// takes four hex characters, low byte first.
			int i = 4;
			AirPressure  = WordFromHex(buffer, start+i);
			i += 4;
			BaroAdjust = WordFromHex(buffer, start+i);

			i += 4;
			int o2union = WordFromHex(buffer, start + i);
			i += 4;
			// Word 3 is the signed target for sensor 0; word 4 is the target for sensor 1, held
			// until sensor 1's packed word at word 7 is read.
			int o2Target = IntFromHex(buffer, start + i);
			o2Info0.set(o2union, o2Target );
			
			i += 4;
			o2Target = IntFromHex(buffer, start + i);

			i += 4;
			CylOffs = WordFromHex(buffer, start + i);

			i += 4;
			InjDur = WordFromHex(buffer, start + i);
			
			i += 4;
			o2union = WordFromHex(buffer, start + i);
			o2Info1.set(o2union, o2Target );
			
			i += 4;
			InjVAdv = WordFromHex(buffer, start + i);
			rc = true;
			return rc;
		}
	}

	/**
	 * Engine speed, injector duration and fractional map position from struct '1'.
	 */
	public class TimingInfo{
		float x, y;
		int pulsePeriod;
		int injDur;
		int mapIdx;
		int fy, fx;
		
		public TimingInfo() {
		}
		
		public String toString(){
			// RPM2Tim applies the same reciprocal formula, so the pulse period is shown as RPM.
			return String.format("TimingInfo RPM %d, InjDur %dus, MapXY (%3.1f,%3.1f)", RPM2Tim(pulsePeriod), injDur, x, y); 
		}
		public boolean set(byte[] buffer, int start, int cnt){
			boolean rc = false;
			if(cnt!=18){
				return rc;
			}
			// Offset 16 is data word 3; the first three words are skipped.
			int i = 16;
			pulsePeriod = WordFromHex(buffer, start+i);

			i += 4;
			injDur = WordFromHex(buffer, start + i);

			// Offset 34 is data byte 15, read as a single byte; bytes 16 and 17 follow as fy and
			// fx.
			i = 34;
			// Map cell index: low nibble is the column, high nibble the row
			mapIdx = FromHex(buffer, start + i, 2);
			
			i += 2;
			fy = FromHex(buffer, start + i, 2);

			i += 2;
			fx= FromHex(buffer, start + i, 2);
			// mapIdx 0x35 with fx 128 gives x = 5 + 0.5 = 5.5, and y = 3 + fy/256.
			x= fx; x = (mapIdx % 16) + x/256;  
			y = fy; y = (mapIdx / 16) + y/256; 
					
			rc = true;
			return rc;
		}
	}
	
	/**
	 * Raw 10-bit sensor counts from struct '0', converted to units only when read through the
	 * getters.
	 */
	public class Analogs{
		int Throttle;
		int AirTemp;
		int AirPressure;
		int OilTemp;
		int Battery;
		int o2_0;
		int o2_1;

		public boolean set(byte[] buffer, int start, int cnt){
			boolean rc = false;
			// Seven words, so the byte count must be 14.
			if(cnt!=14)
				return rc;
			int i = 4;
			o2_0  = WordFromHex(buffer, start+i);	// O2 sensor 0

			i =8;
			OilTemp  = WordFromHex(buffer, start+i);	// Engine temperature

			i = 12;
			AirTemp  = WordFromHex(buffer, start+i);	// Intake temperature

			i = 16;
			AirPressure  = WordFromHex(buffer, start+i);	
			
			i = 20;
			Throttle  = WordFromHex(buffer, start+i);	// Throttle position

			i = 24;
			Battery  = WordFromHex(buffer, start+i);	// Battery volts

			i = 28;
			o2_1  = WordFromHex(buffer, start+i);	// O2 sensor 1

			rc = true;
			return rc;
		}
		
		public String toString(){
			String ret = String.format("Thro=%s, airT=%s, airP=%s, EngT=%s, Batt=%s, o21=%s, o22=%s", 
					GetThrottle(), GetAirTemp(), GetAirPressure(), GetOilTemp(), getBatteryVolts(), GetO2(0), GetO2(1));
			return ret;
		}
		
		public String GetThrottle(){
			return Throttle+"d";
		}
		
		public String GetAirTemp(){
			return getAirTemp()+"C";
		}
		public int getAirTemp(){
			// Converted through the map's resistance table, so it reads -50 when no map is loaded.
			return Raw2Temp(AirTemp);
		}

		public int getOilTemp(){
			return Raw2Temp(OilTemp);
		}
		
		public String GetOilTemp(){
			return getOilTemp()+"C";
		}
		
		/**
		 * Converts the raw count to millivolts, then maps it linearly between the two calibration
		 * points in PressureTbl; returns 0 without a map.
		 */
		public int getAirPressure(){
			int press = 0;
			
			if(OptimiserActivity.TheMap != null){
				int temp = millivolts(AirPressure);
				int lowV = OptimiserActivity.TheMap.staticConfig.PressureTbl[0];
				int highV = OptimiserActivity.TheMap.staticConfig.PressureTbl[2];
				int lowmB = OptimiserActivity.TheMap.staticConfig.PressureTbl[1];
				int highmB = OptimiserActivity.TheMap.staticConfig.PressureTbl[3];
				// Readings outside the table's voltage range are clamped to the end pressures
				// rather than extrapolated.
				if(temp <= lowV)
					press = lowmB;
				else{
					if(temp >= highV)
						press = highmB;
					else {
						float diffmB = highmB - lowmB;
						float voltdiff = highV - lowV;
						float diffraw = temp - lowV;
						float ratio = diffraw/voltdiff;
						// Example: lowV 500, highV 4500, lowmB 200, highmB 1000 and 2500 mV give
						// ratio 0.5 and 600 mb.
						press = lowmB + (int)(diffmB * ratio);
					}
				}
			}

			return press;
		}
		
		public String GetAirPressure(){
			String ret;
			if(OptimiserActivity.TheMap == null)
				ret = "No map loaded";
			else
				ret = getAirPressure() + "mb";
			return ret;
		}
		
		public String GetO2(int i){
			int raw;
			if(i==0)
				raw = o2_0;
			else
				raw = o2_1;
			return String.format("%.2fV", volts(raw));
		}
		
		public float getBatteryVolts(){
			// The 5.7 scale means raw 512 (2.5 V at the pin) reads 14.25 V.
			return volts(Battery)*57/10;
		}
		public String GetBatteryVolts(){
			return String.format("%.2f", getBatteryVolts()) + "V";
		}
	}

	/**
	 * Sends a frame with the leading '='.
	 */
	public static void sendStruc(byte[] struc, char desto, int delayms){
		sendStruc(struc, desto, delayms, true);
	}

	/**
	 * Frames are '=' when prefixed, desto, the count in hex, each byte as two hex digits, the 8-bit
	 * wrapping sum in hex, and CR. The caller blocks for delayms after writing.
	 */
	public static void sendStruc(byte[] struc, char desto, int delayms, boolean prefixed){
		int offs;
		byte[] msg;

		// The prefixed size is '=', desto, two count digits, 2n data digits, two checksum digits
		// and CR.
		int strucSize = struc.length;
		if(prefixed)
			msg = new byte[strucSize*2 + 1 + 1 +2 +2 + 1]; 
		else
			msg = new byte[strucSize*2 + 1 +2 +2 + 1]; 
		offs = 0;
		if(prefixed)
			msg[offs++] = '=';
		msg[offs++] = (byte) desto;
		// Only the low 8 bits of the length are written.
		ExpandByte(msg, offs, (byte) strucSize);
		offs += 2;

		byte b;
		// The byte sum wraps modulo 256, matching the check in ParseStruct.
		byte chk = 0;
		for(int i = 0; i < strucSize; i++){
			b = struc[i];
			ExpandByte(msg, offs, b);
			offs += 2;
			chk += b;
		}
		ExpandByte(msg, offs, chk);
		// The frame without its CR is 2n+6 characters, the same length ParseStruct expects.
		msg[offs+2] = 13;
		OptimiserActivity.mChatService.write(new String(msg));  // Send struc request to ECU
		
		try {
			// Blocks the calling thread; an interrupt only prints a trace and ends the wait early.
			Thread.sleep(delayms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks a frame that begins at start, updates the matching holder or map table, and returns
	 * whether the length and checksum were valid.
	 */
	boolean ParseStruct(byte[] line, int start, int len, Handler mHandler){
		boolean ret = false;
		byte Struc;
		int cnt;
		int offset;

		offset = start;
		
		// The lead byte at start is not examined; the struct id follows it.
		Struc = line[offset+1];
		cnt = FromHex(line, offset+1+1, 2);
		// 18 data bytes need len 42: lead, id, two count digits, 36 data digits and two checksum
		// digits.
		if(len == cnt*2 +6){
			byte chk = 0;
			offset = 1+1+2;
			for(int i = 0; i<cnt; i++){
				byte b = (byte) FromHex(line, start+offset, 2);
				chk += b;
				offset += 2;
			}
			// The checksum digits immediately follow the last data byte.
			byte lchk = (byte) FromHex(line, start+offset, 2);
			
			if(chk != lchk){
				Log(String.format("Bad Chksum %2X %2X", chk, lchk));
				return ret;
			}
					
			switch(Struc){
			case '0':
				analogs.set(line, start, cnt);
				Logger.Log(analogs.toString(), false);
				// Only structs '0', '1' and '3' notify the handler; map and config updates are
				// logged only.
				if(mHandler!=null)
					mHandler.obtainMessage(OptimiserActivity.MESSAGE_STRUCT_CHANGE, Struc, -1).sendToTarget();
				break;
			case '1':
				timingInfo.set(line, start, cnt);
				if(mHandler!=null)
					mHandler.obtainMessage(OptimiserActivity.MESSAGE_STRUCT_CHANGE, Struc, -1).sendToTarget();
				Logger.Log(timingInfo.toString(), false);
				break;
			case '2':
				if(OptimiserActivity.TheMap != null){
					OptimiserActivity.TheMap.config.set(line, start, cnt);
					Logger.Log(OptimiserActivity.TheMap.config.toString(), false);
				}
				break;
			case '3':
				compInfo.set(line, start, cnt);
				if(mHandler!=null)
					mHandler.obtainMessage(OptimiserActivity.MESSAGE_STRUCT_CHANGE, Struc, -1).sendToTarget();
				Logger.Log(compInfo.toString(), false);
				break;
			case '5':
				// Each table setter's result decides only whether the table is logged.
				if(OptimiserActivity.TheMap.setTimIdxTbl(line, start, cnt))
					Logger.Log(OptimiserActivity.TheMap.TimIdxTbltoString(), false);
				break;
			case '6':
				if(OptimiserActivity.TheMap.setThrIdxTbl(line, start, cnt))
					Logger.Log(OptimiserActivity.TheMap.ThrIdxTbltoString(), false);
				break;
			case '7':
				OptimiserActivity.TheMap.staticConfig.set(line, start, cnt);
				Logger.Log(OptimiserActivity.TheMap.staticConfig.toString(), false);
				break;
			case '9':
				if(OptimiserActivity.TheMap.setPrimeTbl(line, start, cnt))
					Logger.Log(OptimiserActivity.TheMap.PrimeTbltoString(), false);
				break;
			case 'A':
				if(OptimiserActivity.TheMap.setBoostTbl(line, start, cnt))
					Logger.Log(OptimiserActivity.TheMap.BoostTbltoString(), false);
				break;
			case 'B':
				if(OptimiserActivity.TheMap.setTempValTbl(line, start, cnt))
					Logger.Log(OptimiserActivity.TheMap.TempValTbltoString(), false);
				break;
			case 'C':
				if(OptimiserActivity.TheMap.setOilTempCorrTbl(line, start, cnt))
					Logger.Log(OptimiserActivity.TheMap.OilTempCorrTbltoString(), false);
				break;
			case 'D':
				if(OptimiserActivity.TheMap.setAirTempCorrTbl(line, start, cnt))
					Logger.Log(OptimiserActivity.TheMap.AirTempCorrTbltoString(), false);
				break;
			case 'E':
				if(OptimiserActivity.TheMap.setInjOnTbl(line, start, cnt))
					Logger.Log(OptimiserActivity.TheMap.InjOnTbltoString(), false);
				break;
			case 'M':
				ECUMapInfo.set(line, start, cnt);
				break;
			default:
				break;
			}		
			// Valid frames return true even when the id matches no case or a set method rejects
			// the count.
			ret = true;
		}else
			Log("Bad Struc "+(int) Struc+" of"+cnt+"bytes "+len);
		return ret;
	}
	
	// Parse option and struc updates from ECU
	public boolean ParseLine(byte[] line, int len, Handler mHandler) {
		// Every line returns true; rc only decides whether a 'g' line updates MapIdx.
		boolean ret = true;
		boolean rc = false;
		
		String t = new String(line, 0, len); 
		Log(t);
		int num;
		int offset = 0;
		switch(line[offset]){
		case '=':
			rc = ParseStruct(line, offset, len, mHandler);
			break;
		case 'g':	// Index info
			num = FromHex(line, offset+1, 2);
			// The map index takes line[1..2]; starting ParseStruct at 2 makes line[3] the struct
			// id.
			offset += 2;
			rc = ParseStruct(line, offset, len-offset, mHandler);
			if(rc){
				MapIdx = num;
				Logger.Log(String.format("Idx %02X %s", num, ECUMapInfo.toString()), false);
			}
			break;
		}
		return ret;
	}
	
	private void Log(String text){
		Logger.Log(text, false);
	}
	
	/**
	 * Parses count hex digits big-endian, so "1F" gives 31; any non-hex character counts as digit
	 * 0.
	 */
	static int FromHex(byte[] line, int offset, int count){
		int ret = 0;
		
		for (int i = 0; i < count; i++){
			byte b = line[offset+i]; 
			int n = 0;
			
			if((b >= '0') && (b <= '9')){
				n = b - '0';
			}else if((b >= 'A') && (b <= 'F'))
				n = b - 'A'+10;
			else if((b >= 'a') && (b <= 'f'))
				n = b - 'a'+10;
			
			ret <<= 4;
			ret += n;
		}
		return ret;
	}
	
	/**
	 * Two hex bytes, low byte first, so "3412" gives 0x1234.
	 */
	static int WordFromHex(byte[] line, int offset){
		int ret1 = FromHex(line, offset, 2);
		offset += 2;
		int ret2 = FromHex(line, offset, 2);
		int ret = (ret2<<8) + ret1;
		return ret;
	}
	
	static int IntFromHex(byte[] line, int offset){
		int ret = WordFromHex(line, offset);
		if((ret & 0x8000)!=0)
			ret = (ret & 0x7fff) - 0x8000;   // sign extend
		return ret;
	}
	/**
	 * Bit flags shared by every caller of WaitForRequest.
	 */
	static int DataReceived = 0;
	/**
	 * Sends msg up to five times, 200 ms apart, and returns true as soon as any masked bit is set
	 * after a sleep, taking about one second at most.
	 */
	static boolean WaitForRequest(String msg, int bitmask){
		boolean ret = false;
		// The masked bits are cleared first, so flags left from an earlier exchange cannot end the
		// wait at once.
		DataReceived &= ~bitmask;
		for (int i=0; i<5; i++){
			OptimiserActivity.mChatService.write(msg);  // Send request to ECU
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}// Poll until data is returned
			if((DataReceived & bitmask) !=0){
				ret = true;
				break;
			}
		}		
		return ret;
	}
	
	/**
	 * The holders must exist before any frame is parsed or CompInfo.toString runs, since both
	 * dereference them.
	 */
	ECUData(){
		analogs = new Analogs();
		ECUMapInfo = new MapEntry();
		compInfo = new CompInfo();
		timingInfo = new TimingInfo();
		o2Info0 = new O2Info(); 
		o2Info1 = new O2Info(); 
	}

	/**
	 * Returns 0 without a map or when either input is zero, avoiding a division by zero.
	 */
	static int RPM2Tim(int rpm){
		int ret;
		int PulsesPer = 0;
		if(OptimiserActivity.TheMap != null)
			PulsesPer = OptimiserActivity.TheMap.staticConfig.PulsesPer;
		if((PulsesPer==0) || (rpm==0))
			ret = 0;
		else{
			// PulsesPer 24 and 1000 give 120000000 / 24000 = 5000.
			ret = (int) Math.round(120000000.0 / ((float) PulsesPer * rpm));
		}
		return ret;
	}
	/**
	 * 1024 counts equal 5 V, so 512 gives 2.5 V.
	 */
	static float volts(int i){ return (float) (i * 5 *(1.0/1024.0));} // Voltage 0-1023 (0-5V)
	/**
	 * 204.8 counts per volt, so 2.5 V gives 512.
	 */
	static int fromvolts(float f){ return Math.round((float) (f * 204.8));} // Voltage 0-1023 (0-5V)
	/**
	 * Truncates, so 512 gives 2500 mV.
	 */
	static int millivolts(int i){ return (int) (i * 5 *(1000.0/1024.0));} // Millivoltage 0-1023 (0-5V)
	static int frommillivolts(int millivolts){ return	Math.round((float) (millivolts * 0.2048));} // Voltage 0-1023 (0-5V)

	/**
	 * Looks up tempR in a descending table and returns the index of the entry at or above it in
	 * the high bits and an 8-bit fraction toward the next entry in the low byte.
	 */
	static int TableIndex(int tempR, int[] IndexTable){
		int fx = 0;  // Fractional X
		int x = IndexTable[0];
		int ti = 0;
		int idx;

		// Values above the first entry pin to index 0 with no fraction.
		if(tempR > x)
			idx = 0;
		else {
			int x0 = x;
			int x1 = x;
			idx = 0;
			int MaxIdx = IndexTable.length -1;
			boolean BelowFlag = false;
			// Stops at the first entry below tempR, leaving idx at the entry before it, x0.
			for(; idx < MaxIdx; idx++){
				x0 = x1;
				x1 = IndexTable[++ti];
				if(x1 < tempR){
					BelowFlag = true;
					break;
				}
			}
			// No fraction when tempR equals x0 or lies at or below every entry; the latter returns
			// the last index.
			if(BelowFlag && (tempR!=x0) && (x0!=x1)){
				int dx = tempR - x1;
				int midbit = 0;
				// Shifts dx up to 8 bits left for precision, stopping early once bit 15 is set;
				// the shift is undone on the quotient.
				while(midbit<8){
					if((dx & 0x8000)!=0)
						break;
					dx <<= 1;
					midbit++;
				}
				// Table [1000, 800, ...] with tempR 900: dx 100 shifted by 8 is 25600, and
				// 25600/200 = 128.
				fx = (dx / (x0-x1));
				fx <<= (8-midbit);
	        	// Inverts the fraction so it measures from x0: 255-128 = 127, so the result is
	        	// index 0 with fraction 127.
	        	fx = 255-fx;
	        	idx <<=8;
	        	idx |= fx;
			} else
	        	idx <<= 8;
		}
		return idx;
	}
	
	/**
	 * Moves z0 toward z1 by fx/256 of their difference, rounding the step down: 70, 90 and 128
	 * give 80.
	 */
	static int fInterpolate(int z0, int z1, int fx){
    	if(fx != 0){
    		long tmp;
			if((z1 > z0)){
				tmp = z1 - z0;
				tmp *= fx;
				z0 += (tmp >> 8);
			}else{
				tmp = z0-z1;
				tmp *= fx;
				z0 -= (tmp >> 8);
			}
    	}
		return z0;
	}
	
	/**
	 * Converts a raw temperature count to degrees Celsius by locating it in TheMap.TempRTbl and
	 * interpolating the matching Map.TempCelsiusTable entries.
	 */
	static int Raw2Temp(int tempR){
		int unsignedtemp;
		if(OptimiserActivity.TheMap == null)
			unsignedtemp = -50; 
		else{
			int res = TableIndex(tempR, OptimiserActivity.TheMap.TempRTbl);
			int idx = res>>8;
			int fx = res & 0xff;
			// At the last entry, no neighbour exists, so the value is used without interpolation.
			if(idx >= Map.TempCelsiusTable.length)     // Cap temperature index for interpolation purposes
				idx = Map.TempCelsiusTable.length-1;
			unsignedtemp = Map.TempCelsiusTable[idx];
			if((idx+1) < Map.TempCelsiusTable.length){
				int z1 = Map.TempCelsiusTable[idx+1];
				unsignedtemp += 50;
				z1 += 50;
				unsignedtemp = fInterpolate(unsignedtemp, z1, fx);
				unsignedtemp -= 50;
			}
		}
		return unsignedtemp;
	}
	
	/**
	 * Converts a spark position, in 1/256-pulse units, to degrees before TDC; 720/256 = 2.8125
	 * degrees per unit over a two-turn cycle, or half that when bit 7 of MissingPulses is set.
	 */
	public static float PPtoBTDC(int sparkpp){
		float ret;
		int tdc, ppc;
		float ppcf, sparkppf;
		
		tdc = OptimiserActivity.TheMap.staticConfig.TDC;
		ppc = OptimiserActivity.TheMap.staticConfig.PulsesPer;
		ppcf = ppc;

		// Positions after TDC wrap by one full cycle of PulsesPer*256 units.
		if(tdc >= sparkpp)
			sparkppf = tdc - sparkpp;
		else
			sparkppf = (ppc << 8) + tdc - sparkpp;
			
		if((OptimiserActivity.TheMap.staticConfig.MissingPulses & 0x80)==0){
			// PulsesPer 24, TDC 1280 and sparkpp 1000 give 280/24*2.8125 = 32.8125 degrees.
			ret = (float) (sparkppf/ppcf * 2.8125);
		}else
			ret = (float) (sparkppf/ppcf * 1.40625);
		return ret;
	}	

	/**
	 * Inverse of PPtoBTDC: 32.8125 degrees with PulsesPer 24 gives 280 units, and TDC 1280 then
	 * gives 1000.
	 */
	public static int BTDCtoPP(float adv){
		int TDC = OptimiserActivity.TheMap.staticConfig.TDC;
		int PulsesPer = OptimiserActivity.TheMap.staticConfig.PulsesPer;
		int advw;

		if((OptimiserActivity.TheMap.staticConfig.MissingPulses & 0x80)==0){
			advw = (int) Math.round(PulsesPer * adv * 256.0 / 720.0);
		}else{
			advw = (int) Math.round(PulsesPer * adv * 256.0 / 360.0);
		}
		
		if(advw <= TDC)
			advw = TDC - advw;
		else
			advw = (PulsesPer << 8) + TDC - advw;
		return advw;
	}	

	/**
	 * Degrees to 1/256-pulse units: 90 degrees, a 720-degree cycle and PulsesPer 24 give 768.
	 */
	public static int ExportInjAdv(int injAdv) {
		float adv = injAdv;
		float degreesPerCycle;
		if((OptimiserActivity.TheMap.staticConfig.MissingPulses & 0x80)!=0)
			degreesPerCycle = 360;
		else
			degreesPerCycle = 720;
		adv = (float) (adv * (256.0/degreesPerCycle));
		return Math.round(adv * OptimiserActivity.TheMap.staticConfig.PulsesPer);
	}
	
	/**
	 * Inverse of ExportInjAdv, so 768 returns 90 with the same settings.
	 */
	public static int ImportInjAdv(int injpos) {
		int ret;
		float ppc = OptimiserActivity.TheMap.staticConfig.PulsesPer;
		float InjAdv = injpos;
		if((OptimiserActivity.TheMap.staticConfig.MissingPulses & 0x80)==0)
			ret = (int) Math.round((InjAdv * 2.8125) / ppc);
		else
			ret = (int) Math.round((InjAdv * 1.40625) / ppc);
			
		return ret;
	}
	
	private static void ExpandByte(byte[] dest, int offset, byte b) {
		// Masking after the shift drops sign extension, so byte -1 becomes "FF".
		int offs1 = (b >> 4) & 0x0f;
		int offs2 = (b & 0x0f);
		dest[offset+0] = toHex(offs1);
		dest[offset+1] = toHex(offs2);
	}
	
	private static byte toHex(int off) {
		// Digits above 9 use uppercase letters.
		if(off < 10)
			off += '0';
		else
			off += 'A' - 10;
		return (byte) off;
	}

	/**
	 * Writes value as two binary bytes, low byte first, in the order WordFromHex reads.
	 */
	public static void toWord(byte[] buffer, int offset, int value) {
		int offs1 = (value >> 8) & 0x0ff;
		int offs2 = (value & 0x0ff);
		buffer[offset] = (byte) offs2;
		buffer[offset+1] = (byte) offs1;
	}
}
