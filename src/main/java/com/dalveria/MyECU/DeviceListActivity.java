/*
 * Shows bonded devices as soon as it is created and, once Scan is pressed, adds unbonded devices
 * as discovery broadcasts report them. The receiver is registered in onCreate and unregistered in
 * onDestroy, so it only fills the list while the activity exists. Both lists share one click
 * listener, which pulls the address from the tapped row. The activity's result stays canceled
 * unless a row with an address is tapped.
 */
package com.dalveria.MyECU;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.R;

/**
 * Lists the paired devices and, after Scan, the ones discovery finds, each row as name and address
 * on two lines. The tapped device's address is returned under EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class DeviceListActivity extends Activity {
	// Return Intent extra
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Set in onCreate and used afterwards by discovery, the click listener and onDestroy, which
	 * all rely on onCreate having run first.
	 */
	private BluetoothAdapter mBtAdapter;
	/**
	 * Kept as a field because the receiver adds to it; the paired list's adapter is only filled in
	 * onCreate and stays local.
	 */
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content, so
		// this order cannot be swapped.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);

		// Canceled by default, so leaving with Back connects to nothing.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The button hides itself after one press; doDiscovery would otherwise restart a
				// scan already in progress.
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedListView = findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView newDevicesListView = findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before any scan can start, so no ACTION_FOUND broadcast arrives without a
		// receiver; onDestroy must unregister it.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		}
		// The placeholder row has no newline, which is how the click listener recognises it and
		// ignores it.
		if (pairedDevicesArrayAdapter.isEmpty()) {
			pairedDevicesArrayAdapter.add(getText(R.string.none_paired).toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery is an adapter-wide operation, so it is cancelled here in case a scan is still
		// running when the screen closes.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// Cancelling first restarts a running scan from scratch instead of leaving it part-way
		// through.
		if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	// The on-click listener for both device lists
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// The address is the row's second line; the "none" rows have no second line.
			String info = ((TextView) v).getText().toString();
			// For "ECU\n00:11:22:33:44:66", nl is 3 and substring(4) is the address. Taking the
			// last newline keeps the address correct even if the name contains a newline.
			int nl = info.lastIndexOf('\n');
			if (nl < 0) return;
			// Stopped before returning so a scan does not go on running once a device has been
			// chosen.
			mBtAdapter.cancelDiscovery();

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(nl + 1));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	// Adds each device discovery finds that is not paired already
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are already in the paired list, so they are skipped here to avoid
				// listing them twice.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				// A placeholder row is added only when the scan ends with nothing found; an empty
				// list still gets no placeholder while a scan is running.
				if (mNewDevicesArrayAdapter.isEmpty()) {
					mNewDevicesArrayAdapter.add(getText(R.string.none_found).toString());
				}
			}
		}
	};
}
