/*
 * Shows live engine data from an ECU reached over Bluetooth, and moves a fuel map between the ECU,
 * files on external storage and the shared static TheMap. The BluetoothChatService and the replay,
 * upload and download worker threads never touch views directly. They post messages to mHandler,
 * which updates gauges, status lines, the progress bar and the map axes on the UI thread. onCreate
 * prepares storage, logging and views. onStart creates the static service and onResume starts it.
 * Map transfers need a connected service, and each ends by rebuilding the axes from TheMap through
 * MESSAGE_MAP_CHANGE.
 */
package com.dalveria.MyECU;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalveria.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OptimiserActivity extends Activity {
	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;		// connection state changed
	public static final int MESSAGE_SET_PROGRESSBAR = 2;	// arg1/2 progress / max
	public static final int MESSAGE_SET_STATUS = 3;			// bundle Stat1/2
	public static final int MESSAGE_DEVICE_NAME = 4;		// bundle device_name
	public static final int MESSAGE_TOAST = 5;				// bundle toast
	public static final int MESSAGE_STRUCT_CHANGE = 6;		// arg1 live data struct ID
	public static final int MESSAGE_MAP_CHANGE = 7;			// map loaded, rebuild axes
	
	// Key names received from the BluetoothChatService Handler
	public static final String STATUS1 = "Stat1";
	public static final String STATUS2 = "Stat2";
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE	= 1;
	/**
	 * Each code is matched in onActivityResult to route the result of the activity that
	 * startActivityForResult launched.
	 */
	private static final int REQUEST_ENABLE_BT		= 2;
	private static final int REQUEST_GET_FILE		= 3;
	private static final int REQUEST_SET_FILE		= 4;
	private static final int REQUEST_REPLAY_FILE	= 5;
	private static final int REQUEST_ADJMAP 		= 6;
	
	// External storage
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	/**
	 * Static so the file cases in onActivityResult can resolve picked names against the directory
	 * that onCreate created.
	 */
	static File mPublicPath;
    
	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the chat services
	static BluetoothChatService mChatService = null;
	// The actual map
	public static Map TheMap = null;
	
	// Layout views
	private TextView mTitle;
	private TextView mThrottleTV, mO2Inp0TV, mO2Inp1TV;
	private TextView mClosedLoopTV;	
	private ProgressBar mProgressBar;
	private TextView mStatus1TV, mStatus2TV;
	// Dials / meters
    private Tacho mTachoDial;
    private Thermometer mOilTemp;
    private Thermometer mAirTemp;
    private Thermometer mAirPress;
    private Battery mBattery;
    private Throttle mThrottleDial;
    private GridView mGridView;
    private Axis	mThrAxis;
    private Axis	mRPMAxis;
    
    /**
     * Every log line in this class goes through Logger; if storage was not writeable, Logger.Init
     * was never called.
     */
    public static void Log(String str) {
    	Logger.Log(str, true);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.main0);

		// The name is built from month, day and time down to the second, so separate launches
		// normally write to separate log files.
		SimpleDateFormat df = new SimpleDateFormat("MMdd_hhmmss");
		df.setLenient(false);
		String fn = "Log_" + df.format(new Date()) + ".txt";

		// The two flags come only from the mount state; only the writeable flag is used later, to
		// decide whether file logging starts.
		String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    	    // We can read and write the media
    		mExternalStorageWriteable = true;
    		mExternalStorageAvailable = true;
    		Log("External Storage writeable");
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    	    // We can only read the media
    		mExternalStorageAvailable = true;
    		mExternalStorageWriteable = false;
    		Log("External Storage readonly");
    	} else {
    	    // Something else is wrong. It may be one of many other states, but all we need
    	    // to know is we can neither read nor write
    		mExternalStorageWriteable = mExternalStorageAvailable = false;
    		Log("External Storage not");
    	}

    	// The directory is created whatever the storage state, and the result of mkdirs is
    	// ignored; the file cases in onActivityResult rely on this path.
    	mPublicPath = Environment.getExternalStoragePublicDirectory("MyECU");
    	mPublicPath.mkdirs();
    	
		File file = new File(mPublicPath, fn);
		if (mExternalStorageWriteable) {
    		Logger.Init(file);
    		Toast.makeText(this, "Logging to file " + fn, Toast.LENGTH_LONG).show();
    		Log("Optimiser started");
		}

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// Startup goes on without Bluetooth; onStart and onPrepareOptionsMenu check the
			// adapter for null, so BT menu items are hidden and no enable request is made.
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
		}

		
		// Set up the window layout
		mThrottleTV = findViewById(R.id.ThrottleTextView);
		mO2Inp0TV = findViewById(R.id.o2Inp0TextView);
		mO2Inp1TV = findViewById(R.id.o2Inp1TextView);
		mClosedLoopTV = findViewById(R.id.ClosedLoopTextView);
		mProgressBar = findViewById(R.id.progressBar1);
		// Stays hidden until setProgressBar receives a progress of 0 from a transfer thread.
		mProgressBar.setVisibility(View.INVISIBLE);
		mStatus1TV = findViewById(R.id.Status1TextView);
		mStatus2TV = findViewById(R.id.Status2TextView);
		
		// Create the dials/meters
		mTachoDial 		= new Tacho(findViewById(R.id.imageView1), "RPM", 200, 100);
		mThrottleDial	= new Throttle(findViewById(R.id.imageView2), "THR", 200, 100);
		mOilTemp		= new Thermometer(findViewById(R.id.imageView3), "OilT", 52, 100, true);
		mAirTemp		= new Thermometer(findViewById(R.id.imageView4), "AirT", 52, 100, true);
		mAirPress		= new Thermometer(findViewById(R.id.imageView5), "AirP", 80, 100, false);
		mBattery		= new Battery(findViewById(R.id.imageView6), "Batt", 100, 100);
		mGridView       = new GridView(findViewById(R.id.imageView7), "Map", 400, 200, 3);
		// Both axes start with null breakpoint tables; MESSAGE_MAP_CHANGE replaces them with axes
		// built from TheMap's tables.
		mThrAxis        = new Axis(findViewById(R.id.imageThr), "Thr", 80, 200, true, null);
		mRPMAxis        = new Axis(findViewById(R.id.imageRPM), "RPM", 500, 50, false, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log("OnStart");
		
		// If BT is not on, request that it be enabled.
		// setupChat() will then be called during onActivityResult
		if (mBluetoothAdapter != null) {
			// If Bluetooth is off, the enable request's result arrives in onActivityResult, which
			// calls setupChat again when the user agrees.
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				// Otherwise, it's already setup
			} 
		}
		
		// mChatService is static, so a later instance of this activity reuses a running service.
		// One that onDestroy stopped is replaced, so that its messages reach this instance.
		if ((mChatService == null) || (mChatService.getState() == BluetoothChatService.STATE_NONE)) setupChat();
	}
	
    @Override
    public synchronized void onResume() {
        super.onResume();
        Log("+ ON RESUME +");

        // Starts the service only when it has not started yet, so resuming while connected or
        // connecting leaves the link alone.
        if (mChatService != null) {
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
              // ie we haven't started yet
              mChatService.start();
            }
        }
    }

	/**
	 * Replaces the static service with one bound to this instance's mHandler; the previous
	 * instance is not stopped here.
	 */
	private void setupChat() {
		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(this, mHandler);
	}
	
    @Override
    public synchronized void onPause() {
        super.onPause();
        Log("- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log("-- ON STOP --");
    }

    @Override
    public void onDestroy() {
    	Log("--- ON DESTROY ---");
        super.onDestroy();
        // Stops the service after super.onDestroy, so the static field keeps a stopped service
        // until the next onStart replaces it.
        if (mChatService != null) mChatService.stop();
    }

	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread, so the view updates below are safe to make from messages
			// posted by worker threads.
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				Log("MESSAGE_STATE_CHANGE: " + msg.arg1);
				// mTitle is only updated when it is non-null, so state changes are still logged
				// even without a title view.
				if (mTitle != null) switch (msg.arg1) {
				case BluetoothChatService.STATE_CONNECTED:
					mTitle.setText(R.string.title_connected_to);
					mTitle.append(mConnectedDeviceName);
					break;
				case BluetoothChatService.STATE_CONNECTING:
					mTitle.setText(R.string.title_connecting);
					break;
				case BluetoothChatService.STATE_LISTEN:
				case BluetoothChatService.STATE_NONE:
					mTitle.setText(R.string.title_not_connected);
					break;
				}
				break;
				
			case MESSAGE_SET_STATUS: {
				String stat1 = msg.getData().getString(STATUS1);
				String stat2 = msg.getData().getString(STATUS2);
				// StatusUpdate only fills Stat1, so stat2 is null there, and
				// TextView.setText(null) shows empty text, clearing the second line.
				mStatus1TV.setText(stat1);
				mStatus2TV.setText(stat2);
			} break;
			
			case MESSAGE_SET_PROGRESSBAR: {
				setProgressBar(msg.arg1, msg.arg2);
			} break;
			
			case MESSAGE_TOAST: {
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
			} break;

			case MESSAGE_STRUCT_CHANGE: {
				UpdateStruct(msg.arg1);
			} break;
				
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Log("MESSAGE_DEVICE_NAME: " + mConnectedDeviceName);
				Toast.makeText(getApplicationContext(), "Connected to "
						+ mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				break;
				
			case MESSAGE_MAP_CHANGE: {
				// Both senders of this message make sure TheMap exists first: the file-load case
				// creates it, and the UploadMap menu item creates it before starting MapUploader.
				mThrAxis = new Axis(findViewById(R.id.imageThr), "Thr", 80, 200, true, TheMap.ThrIdxTbl);
				mRPMAxis = new Axis(findViewById(R.id.imageRPM), "RPM", 500, 50, false, TheMap.TimIdxTbl);
			} break;
			}
		}
		
		// Progress 0 resets the bar, shows it and sets its maximum; a later call with max 0 hides
		// it; any other call moves it. For example, an upload sends (0,10), then (1,10) to
		// (10,10), then (100,0) to hide it, then (0,240) to restart it for the entries.
		private void setProgressBar(int progress, int max) {
        	if (progress == 0) {
        		mProgressBar.setProgress(0);
        		mProgressBar.setVisibility(ProgressBar.VISIBLE);
        		mProgressBar.setMax(max);
        	} else {
        		if (max == 0) {
        			mProgressBar.setVisibility(ProgressBar.INVISIBLE);
        		} else {
        			mProgressBar.setProgress(progress);
        		}
        	}
		}
		
		// Set on an analog frame and shown on the next comp-info frame.
		private String closedLoopValue = "Inactive";

		// Only struct IDs 0x30, 0x31 and 0x33 change the display; any other ID does nothing.
		private void UpdateStruct(int StructId) {
			if (StructId == 0x30) {
				// throttle
				mThrottleTV.setText(String.format(getString(R.string.ThrottleStr), mChatService.ecuData.analogs.GetThrottle()));
				mThrottleTV.invalidate();
			
				// other analogs
				mOilTemp.set(mChatService.ecuData.analogs.getOilTemp(),mChatService.ecuData.analogs.GetOilTemp());
				mAirTemp.set(mChatService.ecuData.analogs.getAirTemp(),mChatService.ecuData.analogs.GetAirTemp());
				mAirPress.set(mChatService.ecuData.analogs.getAirPressure(),mChatService.ecuData.analogs.GetAirPressure());
				mBattery.set(mChatService.ecuData.analogs.getBatteryVolts(),mChatService.ecuData.analogs.GetBatteryVolts());
			
				// O2 inputs
				if (TheMap != null) {
					// Bit 0 selects input 0 and bit 1 selects input 1, so 3 means both. Any other
					// value leaves both O2 views and closedLoopValue as they were.
					switch (TheMap.config.O2Sensors) {
					case 0x01: // Just one
						mO2Inp0TV.setText(String.format(getString(R.string.O2Input0Str), mChatService.ecuData.analogs.GetO2(0)));
						mO2Inp1TV.setText(String.format(getString(R.string.O2Input1Str), "---"));
						closedLoopValue = mChatService.ecuData.o2Info0.toString(0);
						break;
					case 0x02: // Second
						mO2Inp0TV.setText(String.format(getString(R.string.O2Input0Str), "---"));
						mO2Inp1TV.setText(String.format(getString(R.string.O2Input1Str), mChatService.ecuData.analogs.GetO2(1)));
						closedLoopValue = mChatService.ecuData.o2Info1.toString(1);
						break;
					case 0x03: // Both
						mO2Inp0TV.setText(String.format(getString(R.string.O2Input0Str), mChatService.ecuData.analogs.GetO2(0)));
						mO2Inp1TV.setText(String.format(getString(R.string.O2Input1Str), mChatService.ecuData.analogs.GetO2(1)));
						closedLoopValue = mChatService.ecuData.o2Info0.toString(0) + mChatService.ecuData.o2Info1.toString(1);
						break;
					case 0: // None
					default:
						break;
					}
				}
			}
				
			if (StructId == 0x31) { // RPM, throttle
				// The tacho shows the value converted from the pulse period, and the throttle dial
				// shows the timing struct's y value.
				int RPM = ECUData.RPM2Tim(mChatService.ecuData.timingInfo.pulsePeriod);
				mTachoDial.set(RPM);
				mThrottleDial.set(mChatService.ecuData.timingInfo.y);
			}
			
			// O2 correction and grid position come from this struct. closedLoopValue is what the
			// last analog frame set.
			if (StructId == 0x33) {
				int adj = mChatService.ecuData.o2Info0.adjust;
				// clamp the O2 correction to the grid colour range
				if (adj < 0x380) adj = 0x380;
				if (adj > 0x480) adj = 0x480;
				float cidx = (float)(adj - 0x380) / 0x100;
				// The grid cell is placed from timingInfo x and y, which the 0x31 or 0x33 frames
				// filled in, and coloured by cidx.
				mGridView.set(mChatService.ecuData.timingInfo.x, mChatService.ecuData.timingInfo.y, cidx);
				mClosedLoopTV.setText(String.format(getString(R.string.ClosedLoopStr), closedLoopValue));
			}
		} 
	};

	private void StatusUpdate(String status) {
		// Goes through mHandler so the worker threads can call it; only Stat1 is set.
		Message msg = mHandler.obtainMessage(OptimiserActivity.MESSAGE_SET_STATUS);
		Bundle bundle = new Bundle();
		bundle.putString(OptimiserActivity.STATUS1, status);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
    /**
     * Requests a map entry from the ECU.
     * @param MapId  Index of the map entry.
     */
	static private void ReqMap(int MapId) {
        // MapId is sent as two upper-case hex digits, for example 31 becomes "g1F\r". Values above
        // 0xFF give three digits.
        String message = String.format("g%02X\r", MapId);
		mChatService.write(message);
	}
	
	private boolean RequestMapWait(int MapId) {
		// MapIdx is reset first so an index left from an earlier reply cannot satisfy the wait.
		// The loop only reads it and never sets it.
		mChatService.ecuData.MapIdx = -1;
        // There are at most 100 passes of 10 ms, about one second. The request is resent when i is
        // 0, 16, 32 and so on up to 96, which is seven sends. An interrupt ends the wait with
        // false.
        for (int i=0; i<100; i++) {
        	if ((i & 0x0F) == 0) ReqMap(MapId);
        	if (mChatService.ecuData.MapIdx == MapId) return(true);
        	try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
        }
        return(false);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log("onActivityResult " + resultCode);
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            if (resultCode == Activity.RESULT_OK) {
                // The device address comes back from DeviceListActivity in the result intent's
                // extras.
                String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                Log("Connect to " + address);
                mChatService.connect(address);
            }
            break;
        case REQUEST_ENABLE_BT:
            if (resultCode == Activity.RESULT_OK) {
                // Enabling Bluetooth always builds a fresh service; onResume starts it once its
                // state is STATE_NONE.
                setupChat();
            } else {
            	Log("BT not enabled");
            }
            break;

        case REQUEST_GET_FILE:
            if (resultCode == Activity.RESULT_OK) {
            	String filename = data.getExtras().getString(FileListActivity.EXTRA_USE_FILE);
            	Log("Load map from file " + mPublicPath + "/" + filename);
               	File file = new File(mPublicPath, filename);
            	// A map is created lazily, filled from the file, and then the axes are rebuilt
            	// through the handler.
            	if (TheMap == null) TheMap = new Map();
              	TheMap.Load(file);
              	{
					Message msg = mHandler.obtainMessage(OptimiserActivity.MESSAGE_MAP_CHANGE, 0, 0);
					mHandler.sendMessage(msg);
              	}
            }
            break;
            
        case REQUEST_SET_FILE:
            if (resultCode == Activity.RESULT_OK) {
            	String fname = data.getExtras().getString(FileListActivity.EXTRA_USE_FILE);
            	// Adding the extension means the GetFile picker, which filters on ".ecu", will
            	// list the saved file.
            	if (!fname.endsWith(".ecu" )) fname = fname + ".ecu";
            	Log("Save map to file " + mPublicPath + "/" + fname);
               	File file = new File(mPublicPath, fname);
              	try {
					// If the file cannot be opened, the constructor throws FileNotFoundException,
					// which is an IOException, so the toast below reports it.
					PrintWriter writer = new PrintWriter(file);
					TheMap.Save(writer);
					writer.flush();
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, "Could not save file "+file.getName(), Toast.LENGTH_LONG).show();
				}
            }
            break;
            
        case REQUEST_REPLAY_FILE:
            if (resultCode == Activity.RESULT_OK) {
            	String fname = data.getExtras().getString(FileListActivity.EXTRA_USE_FILE);
            	Log("Replay from file " + mPublicPath + "/" + fname);
               	File file = new File(mPublicPath, fname);
               	try {
               		// The constructor opens the file, so a missing file is reported here before
               		// any thread starts.
               		ReplayFileThread replayer = new ReplayFileThread(file);
               		replayer.start();
               	} catch (FileNotFoundException e) {
               		Toast.makeText(this, "Could not open file "+file.getName(), Toast.LENGTH_LONG).show();
               	}
            }
            break;
       }
    }

	    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.option_menu, menu);
	    return(true);
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item;
    	
    	// The item rules below follow from this flag: scan shows only when Bluetooth is on and not
    	// connected, UploadMap needs a connection, and DownloadMap needs both a connection and a
    	// map.
    	boolean IsConnected = ((mChatService != null) && (mChatService.getState() == BluetoothChatService.STATE_CONNECTED));
    	
    	// Saving and adjusting need a map in memory, so both items are hidden until TheMap exists.
    	item = menu.findItem(R.id.SetFile); item.setVisible(TheMap != null);
    	
      if (mBluetoothAdapter == null) {
    	  menu.findItem(R.id.enableBT).setVisible(false);
    	  menu.findItem(R.id.scan).setVisible(false);
      } else {
		if (!mBluetoothAdapter.isEnabled()) {
			menu.findItem(R.id.enableBT).setVisible(true);
			menu.findItem(R.id.scan).setVisible(false);
		} else {
			menu.findItem(R.id.enableBT).setVisible(false);
			menu.findItem(R.id.scan).setVisible(!IsConnected);
		}
      }
      menu.findItem(R.id.UploadMap).setVisible(IsConnected);
      menu.findItem(R.id.DownloadMap).setVisible((TheMap != null) && IsConnected);
      menu.findItem(R.id.AdjMap).setVisible(TheMap != null);
      
      return(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serverIntent = null;

        // Each handled item returns true; any other ID returns false, leaving it to default
        // handling.
        switch (item.getItemId()) {
        case R.id.enableBT:
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            return(true);
            
        case R.id.scan: {
            // Launch the DeviceListActivity to see devices and do scan
            serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            }
            return(true);
            
        case R.id.DownloadMap: {
        	// Transfers run on their own threads because RequestMapWait sleeps and would block the
        	// UI thread.
        	MapDownloader mapDownloader = new MapDownloader();
        	mapDownloader.start();
        	}
            return(true);
            
        case R.id.UploadMap: {
            // The map must exist before the uploader stores entries into it and before its
            // MESSAGE_MAP_CHANGE reads its tables.
            if (TheMap == null) TheMap = new Map();
        	MapUploader mapUploader = new MapUploader();
        	mapUploader.start();
        	}
            return(true);
            
        case R.id.AdjMap:
            startActivityForResult(new Intent(this, AdjMapActivity.class), REQUEST_ADJMAP);
            return(true);
            
        case R.id.GetFile: {
            // Launch the FileListActivity to pick a map file
            serverIntent = new Intent(this, FileListActivity.class);
            serverIntent.putExtra("filter",".ecu");
            startActivityForResult(serverIntent, REQUEST_GET_FILE);
            }
            return(true);
            
        case R.id.SetFile:
            startActivityForResult(new Intent(this, FileSaveActivity.class), REQUEST_SET_FILE);
            return(true);
            
        case R.id.ReplayFile: {
            serverIntent = new Intent(this, FileListActivity.class);
            serverIntent.putExtra("filter",".txt");
            startActivityForResult(serverIntent, REQUEST_REPLAY_FILE);
        } return(true);
       }
        
       return(false);
    }
    
    /**
     * Feeds a saved log back through ecuData.ParseLine with mHandler, so the display reacts as if
     * the lines came from the ECU.
     */
    private class ReplayFileThread extends Thread {
    	BufferedReader		mBR;
    	
    	public ReplayFileThread(File file) throws FileNotFoundException {
            FileInputStream fis = new FileInputStream(file);
            DataInputStream in = new DataInputStream(fis);
            mBR = new BufferedReader(new InputStreamReader(in));
    	}
    	
		@Override
		public void run() {
			Log("BEGIN ReplayThread");
			int lineno = 0;
	        try {
	        	while (true) {
	                String line = mBR.readLine();
	                if (line != null) {
	                	byte[] buffer = line.getBytes();
	                	int len = line.length();
	                	lineno++;
	                	// Empty lines still count toward lineno and the status text, but they are
	                	// not parsed.
	                	if (len > 0) mChatService.ecuData.ParseLine(buffer, len, mHandler);
	                	StatusUpdate("Replay line "+lineno);
	                	// The 5 ms pause spaces out the lines and their status messages; an
	                	// interrupt is logged and the replay goes on.
	                	try { sleep(5); } catch (InterruptedException e)  { e.printStackTrace(); }
	                } else {
	                	mChatService.Toast("Replay finished");
	                	break;
	                }
	        	}
	        	
	        } catch (IOException e) { e.printStackTrace(); }
	        // The reader is closed on both exits, at end of file or after an IOException.
	        try { mBR.close(); } catch (IOException e) { e.printStackTrace(); }
			return;
		}
    	
    }

    /**
     * Reads the configuration, the tables and then every map entry from the ECU into TheMap,
     * reporting each step through the progress bar and status line.
     */
    private class MapUploader extends Thread {
    	private void UpdateProgress(int progress, int max) {
     		Message msg = mHandler.obtainMessage(OptimiserActivity.MESSAGE_SET_PROGRESSBAR, progress, max);
    		mHandler.sendMessage(msg);
    	}
    	
    	private void VisUpdate(String status) {
    		StatusUpdate(status);
    	}

    	public void Upload() {
    		// Step through all the maps and config info, uploading into a local map structure ...
    		UpdateProgress(0, 10);
    		VisUpdate("Get static config");
    		if (Map.StaticConfig.Request()) {
    			UpdateProgress(1, 10);
    			VisUpdate("Get config");
    			if (Map.Config.Request()) {
    				UpdateProgress(2, 10);
    				VisUpdate("RPM breakpoints");
    				if (Map.TimIdxTblRequest()) {
    					UpdateProgress(3, 10);
    					VisUpdate("Throttle breakpoints");
    					if (Map.ThrIdxTblRequest()) {
    						UpdateProgress(4, 10);
    						VisUpdate("Temp values");
    						if (Map.TempValueTblRequest()) {
    							UpdateProgress(5, 10);
    							VisUpdate("Oil Temp Trim");
    							if (Map.OilTempCorrTblRequest()) {
    								UpdateProgress(6, 10);
    								VisUpdate("Air Temp Trim");
    								if (Map.AirTempCorrTblRequest()) {
    									UpdateProgress(7, 10);
    									VisUpdate("Injector On Times");
    									if (Map.InjVAdjTblRequest()) {
    										UpdateProgress(8, 10);
    										VisUpdate("Prime values");
    										if (Map.PrimeTblRequest()) {
    											UpdateProgress(9, 10);
    											VisUpdate("Initial boost values");
    											if (Map.BoostTblRequest()) {
    												UpdateProgress(10, 10);
    											} else return;	// failed
    										} else return;	// failed
    									} else return;	// failed
    								} else return;	// failed
    							} else return;	// failed
    						} else return;	// failed
    					} else return;	// failed
    				} else return;	// failed
    			} else return;	// failed
    		} else return;	// failed
    		
    		// (100,0) hides the bar, and (0,240) shows it again, reset, with one step per map
    		// entry.
    		UpdateProgress(100, 0);
    		UpdateProgress(0, 240);
    		int idx = 0;
    		// The map is 15 throttle rows by 16 RPM columns, 240 entries, and idx equals ti * 16 + ri.
    		// The first request that fails ends the whole loop.
    		entries:
    		for (int ti=0; ti < Map.MAX_THRIDX; ti++) {
    			for (int ri=0; ri < Map.MAX_TIMIDX; ri++) {
    				VisUpdate("Get map entry "+idx);
    				if (!RequestMapWait(idx)) {
    					Log(String.format("Failed to load map entry %02X", idx));
    					break entries;
    				}
    				// The entry is built from ecuData.ECUMapInfo, which the reply for idx has
    				// filled by the time RequestMapWait returns true.
    				TheMap.mapEntries[ti][ri] = new MapEntry(mChatService.ecuData.ECUMapInfo);
    				idx++;
    				// After the increment, idx counts finished entries, so entry 0 reports 1 of
    				// 240.
    				UpdateProgress(idx, 240);
    			}
    		}

    		UpdateProgress(100, 0);
    		VisUpdate("Done");
    	}
     	
    	@Override
    	public void run() {
    		Log("BEGIN MapUploaderThread");
    		setName("MapUploaderThread");
    		Upload();
    		{
    			// Sent even when Upload returned early, so the axes are always rebuilt from
    			// whatever TheMap now holds.
    			Message msg = mHandler.obtainMessage(OptimiserActivity.MESSAGE_MAP_CHANGE, 0, 0);
    			mHandler.sendMessage(msg);
    		}
    	}
    }

    /**
     * Mirrors MapUploader in the other direction: it sends TheMap's configuration and tables, then
     * every entry, and reports progress the same way.
     */
    private class MapDownloader extends Thread {
		public void Download() {
			// Step through all the maps and config info, sending from the local map structure ...
			UpdateProgress(0, 10);
			VisUpdate("Set static config");
			// Each step's Tx result gates the next. A failure here returns before any entries are
			// sent and before the closing command.
			if (TheMap.staticConfig.Tx(150)) {
				UpdateProgress(1, 10);
				VisUpdate("set config");
				if (TheMap.config.Tx(150)) {
					UpdateProgress(2, 10);
					VisUpdate("RPM breakpoints");
					if (TheMap.TimIdxTblTx(150)) {
						UpdateProgress(3, 10);
						VisUpdate("Throttle breakpoints");
						if (TheMap.ThrIdxTblTx(150)) {
							UpdateProgress(4, 10);
							VisUpdate("Temp values");
							if (TheMap.TempValueTblTx(150)) {
								UpdateProgress(5, 10);
								VisUpdate("Oil Temp Trim");
								if (TheMap.OilTempCorrTblTx(150)) {
									UpdateProgress(6, 10);
									VisUpdate("Air Temp Trim");
									if (TheMap.AirTempCorrTblTx(150)) {
										UpdateProgress(7, 10);
										VisUpdate("Injector On Times");
										if (TheMap.InjVAdjTblTx(150)) {
											UpdateProgress(8, 10);
											VisUpdate("Prime values");
											if (TheMap.PrimeTblTx(150)) {
												UpdateProgress(9, 10);
												VisUpdate("Initial boost values");
												if (TheMap.BoostTblTx(150)) {
													UpdateProgress(10, 10);
												} else return;	// failed
											} else return;	// failed
										} else return;	// failed
									} else return;	// failed
								} else return;	// failed
							} else return;	// failed
						} else return;	// failed
					} else return;	// failed
				} else return;	// failed
			} else return;	// failed
			
			UpdateProgress(100, 0);
			UpdateProgress(0, 240);
			int idx = 0;
			entries:
			for (int ti=0; ti < Map.MAX_THRIDX; ti++) {
				for (int ri=0; ri < Map.MAX_TIMIDX; ri++) {
					if (!TxMap(idx, TheMap.mapEntries[ti][ri])) {
						Log(String.format("Failed to set map entry %02X", idx));
						break entries;
					}
					idx++;
					UpdateProgress(idx, 240);
				}
			}
			
	    	// Sent once the entry loop ends, whether it finished or broke off at a failed entry;
	    	// an early return in the config steps skips it.
	    	mChatService.write("X4\r");

			UpdateProgress(100, 0);
			VisUpdate("Done");
		}

    	/**
    	 * Asks the ECU for entry idx and waits for the matching index before sending, so an entry
    	 * is written only after the ECU has answered for that same index; on timeout nothing is
    	 * sent and the loop stops.
    	 */
    	private boolean TxMap(int idx, MapEntry mapEntry) {
    		VisUpdate("Set map entry - "+idx);
    		if (RequestMapWait(idx)) {
   				mapEntry.Tx();
    			return(true);
    		}
   			return(false);
    	}
    	
    	/**
    	 * Same message format as MapUploader's helper, so setProgressBar treats both transfers
    	 * alike.
    	 */
    	private void UpdateProgress(int progress, int max) {
    		Message msg = mHandler.obtainMessage(OptimiserActivity.MESSAGE_SET_PROGRESSBAR, progress, max);
    		mHandler.sendMessage(msg);
    	}
    	
    	private void VisUpdate(String status) {
    		StatusUpdate(status);
    	}
    	
		@Override
		public void run() {
			Log("BEGIN MapDownloaderThread");
			setName("MapDownloaderThread");
			Download();
			return;
		}
    }
}
