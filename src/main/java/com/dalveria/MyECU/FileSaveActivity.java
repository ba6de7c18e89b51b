/*
 * Asks for a file name in a text field and returns it when the keyboard's Done action fires. The
 * text goes back unchanged under EXTRA_USE_FILE with RESULT_OK; backing out leaves the default
 * RESULT_CANCELED.
 */
package com.dalveria.MyECU;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dalveria.R;

import java.io.File;
import java.io.FilenameFilter;

public class FileSaveActivity extends Activity {
    // Return Intent extra
    public static String EXTRA_USE_FILE = "Use_File";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.file_save);

        // Default result until Done is pressed.
        setResult(Activity.RESULT_CANCELED);
        
		TextView tv = findViewById(R.id.SaveFileName);
		tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions are ignored. Only Done returns a result, and an empty field
				// is returned as an empty string.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String info = v.getText().toString();    	     
					// Create the result Intent and include the file name
					Intent intent = new Intent();
					intent.putExtra(EXTRA_USE_FILE, info);
					// Set result and finish this Activity
					setResult(Activity.RESULT_OK, intent);
			        finish();
				}
				// Returning false lets the default handling process the action as well.
				return false;
			}
		});
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public class ECUFile implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return name.contains("ecu");
        }
    }
 }
