/*
 * Shows five buttons, each opening EditTableActivity for one table, named by a string extra under
 * "which" and given its own request code from 0 to 4. This activity's result is set to canceled at
 * creation and never changed, and results coming back from the editor are only logged.
 */
package com.dalveria.MyECU;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.dalveria.R;

public class AdjMapActivity extends Activity {

	/**
	 * The key string and request code pass through unchanged; the code comes back as req in
	 * onActivityResult, which does not use it.
	 */
	private void StartActivity(String strwhich, int requestCode) {
		Intent serverIntent = new Intent(this, EditTableActivity.class);
		serverIntent.putExtra("which", strwhich);
        startActivityForResult(serverIntent, requestCode);
		
	}
	
    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.adjmap);
        // Set before any button is pressed, so leaving this screen reports RESULT_CANCELED to the
        // activity that started it.
        this.setResult(Activity.RESULT_CANCELED);

      	Button btn = findViewById(R.id.btnInjOnTime);
    	btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				StartActivity("InjOn",0);
			}
			});

      	btn = findViewById(R.id.btnBoost);
    	btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				StartActivity("Boost",1);
			}
			});

      	btn = findViewById(R.id.btnPrime);
    	btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				StartActivity("Prime",2);
			}
			});

      	btn = findViewById(R.id.btnRPMbreaks);
    	btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				StartActivity("RPM",3);
			}
			});

      	btn = findViewById(R.id.btnTHRbreaks);
    	btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				StartActivity("THR",4);
			}
			});
    }

  public void onActivityResult(int req, int res, Intent data) {
	  // Only the result code is logged; req and the returned Intent are ignored.
	  Log("AdjMap.onActivityResult "+res);
  }
  
	public static void Log(String s) {
		Logger.Log(s, true);
	}
}
