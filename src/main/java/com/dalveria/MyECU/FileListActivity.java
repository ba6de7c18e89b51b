/*
 * Shows the files in OptimiserActivity.mPublicPath as a tappable list and returns the tapped name
 * to the caller. An optional "filter" extra limits the list to names containing that text, applied
 * through the ECUFile filter while listing. Tapping a file finishes with RESULT_OK and the name
 * under EXTRA_USE_FILE. Tapping the no-files placeholder, or leaving any other way, finishes with
 * RESULT_CANCELED.
 */
package com.dalveria.MyECU;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveria.R;

import java.io.File;
import java.io.FilenameFilter;

public class FileListActivity extends Activity {
    // Return Intent extra
    public static String EXTRA_USE_FILE = "Use_File";
    private ArrayAdapter<String> mFileListArrayAdapter;
    /**
     * Text that listed names must contain; it stays null when no extras arrive, which lets every
     * name through.
     */
    String FileFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which follows immediately.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.file_list);

        // Default result, so backing out without a tap reports cancellation.
        setResult(Activity.RESULT_CANCELED);     
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	FileFilter = extras.getString("filter");
        }
              
        // Initialize the array adapter for the file list
        mFileListArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        ListView fileListView = findViewById(R.id.ecu_files);
        fileListView.setAdapter(mFileListArrayAdapter);
        fileListView.setOnItemClickListener(mFileClickListener);
              
        FilenameFilter ecufile = new ECUFile();    	
    	// Names appear in the order File.list returns them, which is not guaranteed to be sorted.
    	String fileNames[] = OptimiserActivity.mPublicPath.list(ecufile);
    	
    	// list gives null when the folder is missing or unreadable, which shows the placeholder.
    	if ((fileNames != null) && (fileNames.length > 0)) {
    		for (String fn : fileNames) {
    			mFileListArrayAdapter.add(fn);
    		}
    	}
    	else {
    		String noFiles = getResources().getText(R.string.no_files).toString();
    		mFileListArrayAdapter.add(noFiles);
    	}
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public class ECUFile implements FilenameFilter {
        public boolean accept(File dir, String name) {
        	
            // Case-sensitive match anywhere in the name; with filter "ecu", "run1.ecu" and
            // "ecu_old" pass while "ECU.bin" does not.
            if (FileFilter == null) 
            	return true;
            
            if ( name.contains(FileFilter) ) 
            	return true;
            
            return false;
        }
    }
    
    // The on-click listener for the file list
    private AdapterView.OnItemClickListener mFileClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Get the chosen file name
            String info = ((TextView) v).getText().toString();
            String noFiles = getResources().getText(R.string.no_files).toString();
     
            // Create the result Intent and include the file name
            Intent intent = new Intent();
            // The placeholder row is recognised by comparing its text with the same string
            // resource that is shown when the list is empty.
            if (noFiles.equals(info)) {
            	setResult(Activity.RESULT_CANCELED, intent);
            	finish();
            	return;
            }
            intent.putExtra(EXTRA_USE_FILE, info);

            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

}
