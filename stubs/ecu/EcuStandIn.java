/*
 * Stand-in for the engine control unit (ECU), a device that is not rebuilt here. Under
 * Robolectric every BluetoothDevice hands the app the same BluetoothSocket; this stand-in sits at
 * that socket's far end. It reads what the app writes from the socket's output sink and answers
 * into its input feeder, on a thread of its own, in the app's line protocol. It holds the bytes of
 * each struct and of the 240 map entries, which its caller sets, and every answer is computed from
 * them. Used by the tests and the start (mvn -B test -Dtest=StartApp).
 */
package ecu;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EcuStandIn {
	public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public final BluetoothDevice device;
	/** The bytes of each struct, by the code the app asks for it with ('7', '2', '5', ...). */
	public final Map<Character, byte[]> structs = new ConcurrentHashMap<>();
	/** The 7 bytes of each of the 240 map entries; a null entry is not answered. */
	public final byte[][] entries = new byte[240][7];
	/** Every line the app sent, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<>());

	private int selected = -1;
	private OutputStream toApp;
	private Thread thread;

	/** Pairs a device of this name and address with the default adapter. */
	public EcuStandIn(String name, String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
	}

	/** Starts answering on the socket the app connects with. */
	public void start() throws IOException {
		ShadowBluetoothSocket socket = Shadow.extract(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
		toApp = socket.getInputStreamFeeder();
		InputStream fromApp = socket.getOutputStreamSink();
		thread = new Thread(() -> serve(fromApp), "EcuStandIn");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		thread.interrupt();
	}

	private void serve(InputStream in) {
		StringBuilder line = new StringBuilder();
		while (true) {
			int c;
			try {
				c = in.read();
			} catch (InterruptedIOException e) {
				return;
			} catch (IOException e) {
				continue;	// the app's writing thread has ended; the next one writes again
			}
			if (c < 0) return;
			if (c != '\r') {
				line.append((char) c);
				continue;
			}
			try {
				answer(line.toString());
			} catch (UncheckedIOException e) {
				return;		// the app no longer reads
			}
			line.setLength(0);
		}
	}

	private void answer(String line) {
		received.add(line);
		if (line.startsWith("?") && line.length() == 2) {
			byte[] struct = structs.get(line.charAt(1));
			if (struct != null) send("=" + line.charAt(1) + frame(struct));
		} else if (line.startsWith("=") && line.length() > 2) {
			byte[] struct = unframe(line.substring(2));
			if (struct != null) structs.put(line.charAt(1), struct);
		} else if (line.startsWith("g")) {
			selected = Integer.parseInt(line.substring(1), 16);
			if (entries[selected] != null) send(line + "M" + frame(entries[selected]));
		} else if (line.startsWith("M")) {
			byte[] entry = unframe(line.substring(1));
			if ((entry != null) && (entry.length == 7) && (selected >= 0)) entries[selected] = entry;
		}
		// "x" and "X4" are taken with nothing to answer.
	}

	/** An analog frame of the seven raw readings. */
	public void sendAnalogs(int o2In0, int oilTemp, int airTemp, int airPressure, int throttle, int battery, int o2In1) {
		send("=0" + frame(words(o2In0, oilTemp, airTemp, airPressure, throttle, battery, o2In1)));
	}

	/**
	 * A timing frame: the pulse period and injection time are the words at bytes 6 and 8, the map
	 * cell (row in the high nibble, column in the low one) and its fractions fy and fx bytes 15 to 17.
	 */
	public void sendTiming(int pulsePeriod, int injDur, int mapCell, int fy, int fx) {
		byte[] b = new byte[18];
		putWord(b, 6, pulsePeriod);
		putWord(b, 8, injDur);
		b[15] = (byte) mapCell;
		b[16] = (byte) fy;
		b[17] = (byte) fx;
		send("=1" + frame(b));
	}

	/**
	 * A comp-info frame of nine words: air pressure, baro adjust, O2 state of input 0 and its
	 * target, the target of input 1, cylinder offset, injection time, O2 state of input 1 and
	 * injection advance. An O2 state is the adjustment in bits 0-11, the reading used in bits 12-14
	 * and closed loop in bit 15.
	 */
	public void sendCompInfo(int airPressure, int baroAdjust, int o2State0, int o2Target0, int o2Target1,
			int cylOffs, int injDur, int o2State1, int injAdv) {
		send("=3" + frame(words(airPressure, baroAdjust, o2State0, o2Target0, o2Target1, cylOffs, injDur, o2State1, injAdv)));
	}

	private synchronized void send(String line) {
		try {
			toApp.write((line + "\r").getBytes());
			toApp.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Words go low byte first. */
	public static byte[] words(int... values) {
		byte[] b = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) putWord(b, i * 2, values[i]);
		return b;
	}

	private static void putWord(byte[] b, int at, int value) {
		b[at] = (byte) value;
		b[at + 1] = (byte) (value >> 8);
	}

	/** Count, bytes and their 8-bit sum, each as two hex digits. */
	public static String frame(byte[] bytes) {
		StringBuilder s = new StringBuilder(String.format("%02X", bytes.length));
		int sum = 0;
		for (byte b : bytes) {
			s.append(String.format("%02X", b & 0xff));
			sum += b;
		}
		return s.append(String.format("%02X", sum & 0xff)).toString();
	}

	/** The bytes of a frame, or null when its length or checksum is wrong. */
	static byte[] unframe(String frame) {
		int count = Integer.parseInt(frame.substring(0, 2), 16);
		if (frame.length() != count * 2 + 4) return null;
		byte[] bytes = new byte[count];
		int sum = 0;
		for (int i = 0; i < count; i++) {
			bytes[i] = (byte) Integer.parseInt(frame.substring(2 + i * 2, 4 + i * 2), 16);
			sum += bytes[i];
		}
		return Integer.parseInt(frame.substring(2 + count * 2), 16) == (sum & 0xff) ? bytes : null;
	}
}
