/*
 * Holds one map cell: spark advance, injector duration and advance, a cylinder offset and an O2
 * index. set fills it from a received record, and Tx packs it into seven bytes in the same field
 * order and sends it.
 */
package com.dalveria.MyECU;

public class MapEntry {
	
	float	SpkAdv;
	int		InjAdv;
	int		InjDur;
	int		CylOffs;
	int		o2idx;	
	
	public MapEntry(MapEntry other) {
	 	SpkAdv 	= other.SpkAdv;
		InjAdv 	= other.InjAdv;
		InjDur 	= other.InjDur;
		CylOffs = other.CylOffs;
		o2idx 	= other.o2idx;
	}
	 
	public MapEntry() {
		SpkAdv 	= 0;
		InjAdv 	= 0;
		InjDur 	= 0;
		CylOffs = 0;
		o2idx 	= 0;
	}

	@Override
	public String toString() {
		return String.format("MapEntry SpkAdv %.2f, InjDur %d, InjAdv %d, CylOffs %d, O2idx %d",SpkAdv,InjDur,InjAdv,CylOffs,o2idx);
	}

	public boolean set(byte [] buffer, int start, int cnt) {
		
		// A record of any size other than 7 is rejected, and the fields are left unchanged.
		if (cnt != 7) 
			return false;  
	        	
		int sparkpp = ECUData.WordFromHex(buffer, start+4);        
		SpkAdv = ECUData.PPtoBTDC(sparkpp);  
		   
		int injdur = ECUData.WordFromHex(buffer, start+8);      	
		// The top bit of the duration word is dropped.
		InjDur = injdur &0x7fff;
	        	
		int o2mix = ECUData.FromHex(buffer, start+12,2);        	
		// One byte packs two fields: the low 3 bits are the O2 index and the rest the cylinder
		// offset. For example 0x2B gives o2idx 3 and CylOffs 5, and Tx packs them back to 0x2B.
		o2idx = o2mix & 0x7;
	        	
		CylOffs = o2mix >>3;
	        	
		int injadv = ECUData.WordFromHex(buffer, start+14);        
		InjAdv = ECUData.ImportInjAdv(injadv);
	        	
		return true;
	}

	public boolean Tx() {

		// Create a byte buffer with the map entry in binary format

		int i = 0;

		// Layout: two bytes of spark, two of duration, one packed byte and two of injector
		// advance.
		byte [] buffer = new byte[7];

		ECUData.toWord(buffer, i, ECUData.BTDCtoPP(SpkAdv));
		i += 2;

		ECUData.toWord(buffer, i, InjDur);
		i += 2;      	

		byte byt = 0;
		byt |= (o2idx & 0x7);
		byt |= (CylOffs<<3 ) & 0xf8;
		buffer[i++] = byt;

		ECUData.toWord(buffer, i, ECUData.ExportInjAdv(InjAdv));
		i += 2;

		try {
			ECUData.sendStruc(buffer, 'M', 100, false);
			OptimiserActivity.mChatService.write("x\r");
			// The method returns false only when this pause is interrupted.
			Thread.sleep(100);
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
}
