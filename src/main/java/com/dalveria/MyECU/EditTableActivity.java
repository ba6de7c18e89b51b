/*
 * Lets the user edit one integer table held in OptimiserActivity.TheMap, chosen by the "which"
 * extra. A private TableActivity adapter for each table supplies the row count, each row's label
 * and current value, and a setter that parses text into the array. onCreate picks the adapter and
 * builds a scrolling column: a save button, a message line, then one label-and-EditText row per
 * element. The button writes the rows back in index order. Saved values go straight into the
 * shared TheMap arrays, and the activity result is only ever set to RESULT_CANCELED.
 */
package com.dalveria.MyECU;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class EditTableActivity extends Activity {
	
	/**
	 * Message line under the save button; onClick overwrites it with the label of the first row
	 * that fails.
	 */
	TextView mInfoLine;
	/**
	 * Slot i holds the EditText for array index i; slots are filled in the row loop before the
	 * button is enabled.
	 */
	EditText [] mMyTextViews;
	
	TableActivity mActivity = null;
	
	/**
	 * Row count, read once from the adapter; the save loop and the row loop both use it, so they
	 * cover the same indices.
	 */
	int N;
	
	/**
	 * Adapter over one TheMap table: getN is the array length, getText the row label, getVal the
	 * current value as text, and setVal parses and stores row i. Every implementation here either
	 * returns true from setVal or throws NumberFormatException.
	 */
	private interface TableActivity {
		public int getN();
		public String getText(int i);
		public String getVal(int i);
		public boolean setVal(String s, int i) throws NumberFormatException;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
    	Logger.Log("EditTable onCreate", true);
    	
        // Set first so that any early finish below, or a back press, reports cancellation.
        setResult(Activity.RESULT_CANCELED);
       
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
        	finish();
        	return;
        }

        String which = extras.getString("which");
        
        // Matched by case-sensitive substring in this order, so the first hit wins; for example
        // "BoostRPM" selects the boost table. A value that matches none of them closes the
        // activity.
        if (which.contains("InjOn")) 
        	mActivity = new InjOnTableActivity();
        else if (which.contains("Boost")) 
        	mActivity = new BoostTableActivity();
        else if (which.contains("Prime")) 
        	mActivity = new PrimeTableActivity();
        else if (which.contains("RPM")) 
        	mActivity = new RPMTableActivity();
        else if (which.contains("THR")) 
        	mActivity = new THRTableActivity();
        else {
        	finish();
        	return;
        }
        
        N = mActivity.getN();
        mMyTextViews = new EditText[N]; 

        // Window features must be requested before setContentView below; requesting one afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
		LinearLayout myLinearLayout = new LinearLayout(this);
		myLinearLayout.setOrientation(LinearLayout.VERTICAL);		
		myLinearLayout.setVerticalScrollBarEnabled(true);
		        		
		ScrollView myScrollView = new ScrollView(this);
		myScrollView.addView(myLinearLayout);
	       
		setContentView(myScrollView);

		Button btnOK = new Button(this);
		btnOK.setText("Save Changes");
		// Kept disabled until every row's EditText is in mMyTextViews; it is enabled after the row
		// loop.
		btnOK.setEnabled(false);
		btnOK.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				Logger.Log("Edittable save changes", true);
			       
				// Rows are stored one at a time, so when row i fails, the rows before it are
				// already written to the table and the activity stays open.
				for(int i = 0; i < N; ++i) {

					try {
	            		
						boolean bVal = mActivity.setVal( mMyTextViews[i].getText().toString(), i);
	            		Logger.Log("Edittable valid "+bVal, true);
	            		if (!bVal) {
	            			mInfoLine.setText("Error field "+mActivity.getText(i));
	            			return;
	            		}
					}
					catch (NumberFormatException nfe) {
						Logger.Log("Edittable nfe", true);
	            		mInfoLine.setText("NFE Error field "+mActivity.getText(i));
	            		return;
					}
				}
				finish();
			}
		});

		myLinearLayout.addView(btnOK);

		mInfoLine = new TextView(this);
		mInfoLine.setText("WARNING - no input validation!!");
		myLinearLayout.addView(mInfoLine);

		
		for(int i = 0; i < N; ++i) {
			
			LinearLayout rowLinearLayout = new LinearLayout(this);
			rowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);		
			myLinearLayout.addView(rowLinearLayout);
	    
			TextView rowTextView = new TextView(this);
			rowTextView.setText(mActivity.getText(i));
			rowTextView.setId(i);
			rowLinearLayout.addView(rowTextView);
			
			EditText rowEditView = new EditText(this);
			rowEditView.setText( mActivity.getVal(i) );
			rowEditView.setSingleLine();
			rowLinearLayout.addView(rowEditView);
			// Uses the same index as the table element, so the save loop reads row i back into
			// array slot i.
			mMyTextViews[i] = rowEditView;
		}
	       
		btnOK.setEnabled(true);
    }
    
	/**
	 * Reads and writes InjOnTbl; rows are labelled "InjOn 0", "InjOn 1" and so on.
	 */
	private class InjOnTableActivity implements TableActivity {
		
		@Override
		public boolean setVal(String s, int i) throws NumberFormatException {
			OptimiserActivity.TheMap.InjOnTbl[i] = Integer.parseInt(s);
			return true;
		}
		@Override
		public String getVal(int i) {
	        return String.format("%d", OptimiserActivity.TheMap.InjOnTbl[i]);
		}
		@Override
		public String getText(int i) {
	        return String.format("InjOn %d", i);
		}

		@Override
		public int getN() {
			return OptimiserActivity.TheMap.InjOnTbl.length;
		}
	}
	/**
	 * Same pattern over TimIdxTbl, with rows labelled "RPM n".
	 */
	private class RPMTableActivity implements TableActivity {
		
		@Override
		public boolean setVal(String s, int i) throws NumberFormatException {
			OptimiserActivity.TheMap.TimIdxTbl[i] = Integer.parseInt(s);
			return true;
		}
		@Override
		public String getVal(int i) {
	        return String.format("%d", OptimiserActivity.TheMap.TimIdxTbl[i]);
		}
		@Override
		public String getText(int i) {
	        return String.format("RPM %d", i);
		}
		@Override
		public int getN() {
			return OptimiserActivity.TheMap.TimIdxTbl.length;
		}
	}
	/**
	 * Same pattern over ThrIdxTbl, with rows labelled "Thr n".
	 */
	private class THRTableActivity implements TableActivity {
		
		@Override
		public boolean setVal(String s, int i) throws NumberFormatException {
			OptimiserActivity.TheMap.ThrIdxTbl[i] = Integer.parseInt(s);
			return true;
		}
		@Override
		public String getVal(int i) {
	        return String.format("%d", OptimiserActivity.TheMap.ThrIdxTbl[i]);
		}
		@Override
		public String getText(int i) {
	        return String.format("Thr %d", i);
		}
		@Override
		public int getN() {
			return OptimiserActivity.TheMap.ThrIdxTbl.length;
		}
	}
	/**
	 * Same pattern over PrimeTbl, with rows labelled "Prime n".
	 */
	private class PrimeTableActivity implements TableActivity {
		
		@Override
		public boolean setVal(String s, int i) throws NumberFormatException {
			OptimiserActivity.TheMap.PrimeTbl[i] = Integer.parseInt(s);
			return true;
		}
		@Override
		public String getVal(int i) {
	        return String.format("%d", OptimiserActivity.TheMap.PrimeTbl[i]);
		}
		@Override
		public String getText(int i) {
	        return String.format("Prime %d", i);
		}
		@Override
		public int getN() {
			return OptimiserActivity.TheMap.PrimeTbl.length;
		}
	}
	/**
	 * Same pattern over BoostTbl, with rows labelled "Boost n".
	 */
	private class BoostTableActivity implements TableActivity {
		
		@Override
		public boolean setVal(String s, int i) throws NumberFormatException {
			OptimiserActivity.TheMap.BoostTbl[i] = Integer.parseInt(s);
			return true;
		}
		@Override
		public String getVal(int i) {
	        return String.format("%d", OptimiserActivity.TheMap.BoostTbl[i]);
		}
		@Override
		public String getText(int i) {
	        return String.format("Boost %d", i);
		}
		@Override
		public int getN() {
			return OptimiserActivity.TheMap.BoostTbl.length;
		}
	}
}
