/*
 * Lets the user pick a streaming bitrate from a list of radio rows and hands the chosen index back
 * to the activity that started it. onCreate reads either VideoSettingsData or MobileSettingsData,
 * together with CameraData, from the intent extras, pre-checks the radio matching the incoming
 * bitrateIndex, and shows or hides rows through setBandwidthItemVisibility. onClick keeps a single
 * radio checked and records an index in returned_bandwidth_index, and the back button returns that
 * index under "BandwidthIndex" with RESULT_OK. The meaning of the index depends on the mode: an
 * 8-entry table (64K to 15M) for video settings, or a 12-entry (32K to 3M) or 6-entry (32K to
 * 512K) table for mobile settings, chosen by the low three bits of function_bits[6].
 */
package com.lorvitia.ISee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.starvedia.utility.MobileSettingsData;
import com.starvedia.utility.VideoSettingsData;

/**
 * One onClick handler serves all 24 rows and radios, so the view id alone decides the selection,
 * and not3gppSettings plus the camera bits decide which index table applies.
 */
public class SetBandwidth extends Activity implements View.OnClickListener {
	Bundle bundle;
	RadioButton button_32k;
	RadioButton button_64k;
	RadioButton button_128k;
	RadioButton button_192k;
	RadioButton button_256k;
	RadioButton button_512k;
	RadioButton button_768k;
	RadioButton button_1M;
	RadioButton button_12M;
	RadioButton button_15M;
	RadioButton button_2M;
	RadioButton button_3M;
	RelativeLayout relative_32k;
	RelativeLayout relative_64k;
	RelativeLayout relative_128k;
	RelativeLayout relative_192k;
	RelativeLayout relative_256k;
	RelativeLayout relative_512k;
	RelativeLayout relative_768k;
	RelativeLayout relative_1M;
	RelativeLayout relative_12M;
	RelativeLayout relative_15M;
	RelativeLayout relative_2M;
	RelativeLayout relative_3M;
	/**
	 * Written only by onClick, so if the user leaves without tapping a row the caller receives -1,
	 * even though a radio was pre-checked from the incoming bitrateIndex.
	 */
	int returned_bandwidth_index = -1;
	/**
	 * Set true only in video mode (VideoSettingsData present, MobileSettingsData absent) and false
	 * only in mobile mode; if the extras carry both or neither, it keeps its default of false and
	 * onClick takes the mobile branches.
	 */
	boolean not3gppSettings;
	
	/**
	 * Filled from the intent extras in onCreate; only bitrateIndex of vsd and msd and
	 * function_bits and model_id of cd are read here.
	 */
	VideoSettingsData vsd;
	MobileSettingsData msd;
	CameraData cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Add activity to control closing all activities by exiting program.
		ControlProcess.getInstance().addActivity(this);
		
		setContentView(R.layout.set_bandwidth);

		// When the intent has no extras, nothing is pre-checked, the mode flag stays false and
		// setBandwidthItemVisibility is never called, so rows keep the visibility the layout gives
		// them.
		bundle = this.getIntent().getExtras();
		
		button_64k = (RadioButton) findViewById(R.id.RadioButton_64K);
		button_128k = (RadioButton) findViewById(R.id.RadioButton_128K);
		button_256k = (RadioButton) findViewById(R.id.RadioButton_256K);
		button_512k = (RadioButton) findViewById(R.id.RadioButton_512K);
		button_768k = (RadioButton) findViewById(R.id.RadioButton_768K);
		button_1M = (RadioButton) findViewById(R.id.RadioButton_1M);
		button_12M = (RadioButton) findViewById(R.id.RadioButton_12M);
		button_15M = (RadioButton) findViewById(R.id.RadioButton_15M);
		button_2M = (RadioButton) findViewById(R.id.RadioButton_2M);
		button_3M = (RadioButton) findViewById(R.id.RadioButton_3M);
		button_32k = (RadioButton) findViewById(R.id.RadioButton_32K);
		button_192k = (RadioButton) findViewById(R.id.RadioButton_192K);
		
		relative_64k = (RelativeLayout) findViewById(R.id.RelativeLayout_64K);
		relative_128k = (RelativeLayout) findViewById(R.id.RelativeLayout_128K);
		relative_256k = (RelativeLayout) findViewById(R.id.RelativeLayout_256K);
		relative_512k = (RelativeLayout) findViewById(R.id.RelativeLayout_512K);
		relative_768k = (RelativeLayout) findViewById(R.id.RelativeLayout_768K);
		relative_1M = (RelativeLayout) findViewById(R.id.RelativeLayout_1M);
		relative_12M = (RelativeLayout) findViewById(R.id.RelativeLayout_12M);
		relative_15M = (RelativeLayout) findViewById(R.id.RelativeLayout_15M);
		relative_2M = (RelativeLayout) findViewById(R.id.RelativeLayout_2M);
		relative_3M = (RelativeLayout) findViewById(R.id.RelativeLayout_3M);
		relative_32k = (RelativeLayout) findViewById(R.id.RelativeLayout_32K);
		relative_192k = (RelativeLayout) findViewById(R.id.RelativeLayout_192K);
		
		// The back button is the only shown way to return a result; its label is set later to the
		// title of whichever settings page opened this screen.
		final Button back_bt = (Button) findViewById(R.id.cancel_videoSettings);
		back_bt.setSelected(true);
		back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends whatever index the last tap recorded, or -1 if none; the caller must read
				// it against the same table the current mode used.
				Bundle bundle_return = new Bundle();
				bundle_return.putInt("BandwidthIndex", returned_bandwidth_index);
				Intent intent_return = new Intent();
				intent_return.putExtras(bundle_return);
				setResult(RESULT_OK, intent_return);
				finish();
			}
		});
		
		// Each radio and its surrounding row both route to onClick, and every case label pairs the
		// row id with the radio id, so a tap anywhere on the row selects it.
		button_64k.setOnClickListener(this);
		button_128k.setOnClickListener(this);
		button_256k.setOnClickListener(this);
		button_512k.setOnClickListener(this);
		button_768k.setOnClickListener(this);
		button_1M.setOnClickListener(this);
		button_12M.setOnClickListener(this);
		button_15M.setOnClickListener(this);
		button_2M.setOnClickListener(this);
        button_3M.setOnClickListener(this);
        button_32k.setOnClickListener(this);
        button_192k.setOnClickListener(this);
        
		relative_64k.setOnClickListener(this);
		relative_128k.setOnClickListener(this);
		relative_256k.setOnClickListener(this);
		relative_512k.setOnClickListener(this);
		relative_768k.setOnClickListener(this);
		relative_1M.setOnClickListener(this);
		relative_12M.setOnClickListener(this);
		relative_15M.setOnClickListener(this);
		relative_2M.setOnClickListener(this);
		relative_3M.setOnClickListener(this);
		relative_32k.setOnClickListener(this);
		relative_192k.setOnClickListener(this);
		
		// The casts assume the extras were put with these exact keys and types; a missing key
		// gives null, which is what the two mode tests below check.
		if(bundle != null)
		{
			vsd = (VideoSettingsData)bundle.getSerializable("VideoSettingsData");
			msd = (MobileSettingsData)bundle.getSerializable("MobileSettingsData");
			cd = (CameraData)bundle.getSerializable("CameraData");
			
			// Video mode maps bitrateIndex 0..7 to 64K, 128K, 256K, 512K, 768K, 1M, 12M, 15M; for
			// example index 3 checks 512K, and any value outside 0..7 leaves every radio
			// unchecked.
			if(vsd != null && msd == null)
			{
				switch (vsd.bitrateIndex) {
				case 0:
					button_64k.setChecked(true);
					break;
				case 1:
					button_128k.setChecked(true);
					break;
				case 2:
					button_256k.setChecked(true);
					break;
				case 3:
					button_512k.setChecked(true);
					break;
				case 4:
					button_768k.setChecked(true);
					break;
				case 5:
					button_1M.setChecked(true);
					break;
				case 6:
					button_12M.setChecked(true);
					break;
				case 7:
					button_15M.setChecked(true);
					break;				
				default:
					break;
				}
				
				// The label names the page the user goes back to, here the video settings page.
				back_bt.setText(R.string.vsettings_title);
				
				not3gppSettings = true;
			}

			// Mobile mode uses a different table that starts at 32K and includes 192K, so the same
			// bitrateIndex can mean a different rate than in video mode.
			if(msd != null && vsd == null)
			{
				// The full 12-entry table is used only when the low three bits of function_bits[6]
				// are all set: 0x0F & 0x07 is 7 and passes, 0x05 & 0x07 is 5 and takes the shorter
				// table; the same test is repeated in setBandwidthItemVisibility and onClick, so
				// all three must stay in step.
				if(7 == (cd.function_bits[6] & 0x07))
				{
					// 12-entry table: 0 is 32K, 1 is 64K, 2 is 128K, 3 is 192K, 4 is 256K, 5 is
					// 512K, up to 11 for 3M; for example index 3 checks 192K here, where video
					// mode would check 512K.
					switch (msd.bitrateIndex) {
    				case 0:
    					button_32k.setChecked(true);
    					break;
    				case 1:
    					button_64k.setChecked(true);
    					break;
    				case 2:
    					button_128k.setChecked(true);
    					break;
    				case 3:
    					button_192k.setChecked(true);
    					break;
    				case 4:
    					button_256k.setChecked(true);
    					break;
    				case 5:
    					button_512k.setChecked(true);
    					break;
    				case 6:
    					button_768k.setChecked(true);
    					break;
    				case 7:
    					button_1M.setChecked(true);
    					break;
    				case 8:
    					button_12M.setChecked(true);
    					break;
    				case 9:
    					button_15M.setChecked(true);
    					break;
    				case 10:
    					button_2M.setChecked(true);
    					break;
    				case 11:
    					button_3M.setChecked(true);
    					break;
    				default:
    					break;
					}
				}
				else
				{
					// Six-entry table: 0..5 map to 32K, 64K, 128K, 192K, 256K, 512K, and any
					// higher stored index leaves every radio unchecked.
					switch (msd.bitrateIndex) {
					case 0:
						button_32k.setChecked(true);
						break;
					case 1:
						button_64k.setChecked(true);
						break;
					case 2:
						button_128k.setChecked(true);
						break;
					case 3:
						button_192k.setChecked(true);
						break;
					case 4:
						button_256k.setChecked(true);
						break;
					case 5:
						button_512k.setChecked(true);
						break;
					default:
						break;
					}
				}

				// The label here names the mobile settings page as the return target.
				back_bt.setText(R.string.msettings_title);
				
				not3gppSettings = false;
			}
			
			// Runs after the mode flag is set, because the flag picks which group of rows is
			// shown; in mobile mode the method also reads cd.
			setBandwidthItemVisibility(not3gppSettings);
		}
	}
	
	// Set visibility of some bandwidth option items in turn according to input flag.
	private void setBandwidthItemVisibility(boolean not3gppSettings)
	{
		// The View03 to View11 views are toggled together with the neighbouring row: view3 with
		// 512K, view4 with 768K, view5 with 1M, view6 with 12M, view7 with 15M, view8 with 32K,
		// view9 with 192K, view10 with 2M and view11 with 3M.
		View view3 = findViewById(R.id.View03);
    	View view4 = findViewById(R.id.View04);
    	View view5 = findViewById(R.id.View05);
    	View view6 = findViewById(R.id.View06);
    	View view7 = findViewById(R.id.View07);
    	View view8 = findViewById(R.id.View08);
    	View view9 = findViewById(R.id.View09);
    	View view10 = findViewById(R.id.View10);
    	View view11 = findViewById(R.id.View11);
    	
    	// Mobile mode: which rows appear depends on the same function_bits test as in onCreate and
    	// on cd.model_id.
    	if(!not3gppSettings)
        {
			// With the full table, rows keep their current visibility except that model ids 23 to
			// 26 lose both 2M and 3M, and model ids 111, 131 and 132 lose only 3M; every other
			// model keeps all twelve rows.
			if(7 == (cd.function_bits[6] & 0x07))
			{
				if(cd.model_id == 26 || cd.model_id == 25 || cd.model_id == 24 || cd.model_id == 23)
            	{
					relative_2M.setVisibility(View.GONE);
					view10.setVisibility(View.GONE);
					
					relative_3M.setVisibility(View.GONE);
					view11.setVisibility(View.GONE);
				}
            	else if(cd.model_id == 132 || cd.model_id == 131 || cd.model_id == 111)
            	{
            		relative_3M.setVisibility(View.GONE);
            		view11.setVisibility(View.GONE);
            	}
			}
        	else if(cd.model_id != 26 && cd.model_id != 25 && cd.model_id != 24 && cd.model_id != 23
        			&& cd.model_id != 132 && cd.model_id != 131 && cd.model_id != 111)
        	{
        		view3.setVisibility(View.GONE);
        		relative_512k.setVisibility(View.GONE);
        		
        		view4.setVisibility(View.GONE);
            	relative_768k.setVisibility(View.GONE);
            	
            	view5.setVisibility(View.GONE);
            	relative_1M.setVisibility(View.GONE);
            	
            	view6.setVisibility(View.GONE);
            	relative_12M.setVisibility(View.GONE);
            	
            	view7.setVisibility(View.GONE);
            	relative_15M.setVisibility(View.GONE);
            	
            	relative_32k.setVisibility(View.VISIBLE);
            	view8.setVisibility(View.VISIBLE);
            	relative_192k.setVisibility(View.VISIBLE);
            	view9.setVisibility(View.VISIBLE);
        		
        		relative_2M.setVisibility(View.GONE);
        		view10.setVisibility(View.GONE);
        		
        		relative_3M.setVisibility(View.GONE);
        		view11.setVisibility(View.GONE);
        		
        		if(cd.model_id == 132 || cd.model_id == 131 || cd.model_id == 111)
        		{
		    		relative_2M.setVisibility(View.INVISIBLE);
		    		view10.setVisibility(View.INVISIBLE);
	        		
	        		relative_3M.setVisibility(View.INVISIBLE);
	        		view11.setVisibility(View.INVISIBLE);
        		}
        	}
        	else
        	{
				// For the seven listed model ids without the full table, the same rows are removed
				// as in the branch above except 512K, which stays, so all six entries of the short
				// table can be shown.
				view4.setVisibility(View.GONE);
            	relative_768k.setVisibility(View.GONE);
            	
            	view5.setVisibility(View.GONE);
            	relative_1M.setVisibility(View.GONE);
            	
            	view6.setVisibility(View.GONE);
            	relative_12M.setVisibility(View.GONE);
            	
            	view7.setVisibility(View.GONE);
            	relative_15M.setVisibility(View.GONE);
            	
            	// 32K and 192K exist only in the mobile tables, so they are turned on here
            	// explicitly.
            	relative_32k.setVisibility(View.VISIBLE);
            	view8.setVisibility(View.VISIBLE);
            	relative_192k.setVisibility(View.VISIBLE);
            	view9.setVisibility(View.VISIBLE);

            	relative_2M.setVisibility(View.GONE);
            	view10.setVisibility(View.GONE);
            	relative_3M.setVisibility(View.GONE);
            	view11.setVisibility(View.GONE);
        	}
        }
        else
        {
        	// Video mode shows exactly the eight rates of the video table, 64K through 15M, and
        	// removes 32K, 192K, 2M and 3M, which have no video index; 64K, 128K and 256K rows are
        	// never touched and keep their layout visibility.
        	view3.setVisibility(View.VISIBLE);
        	relative_512k.setVisibility(View.VISIBLE);
        	
        	view4.setVisibility(View.VISIBLE);
        	relative_768k.setVisibility(View.VISIBLE);
        	
        	view5.setVisibility(View.VISIBLE);
        	relative_1M.setVisibility(View.VISIBLE);
        	
        	view6.setVisibility(View.VISIBLE);
        	relative_12M.setVisibility(View.VISIBLE);
        	
        	view7.setVisibility(View.VISIBLE);
        	relative_15M.setVisibility(View.VISIBLE);
        	
        	relative_32k.setVisibility(View.GONE);
        	view8.setVisibility(View.GONE);
    		relative_192k.setVisibility(View.GONE);
    		view9.setVisibility(View.GONE);
    		
    		relative_2M.setVisibility(View.GONE);    		
    		view10.setVisibility(View.GONE);
    		
    		relative_3M.setVisibility(View.GONE);
    		view11.setVisibility(View.GONE);
        }
	}

	@Override
	public void onClick(View v) {
		// The branch is chosen the same way as in onCreate, so the written index uses the table
		// the caller expects; for example tapping 512K records 3 in video mode, 5 with the
		// 12-entry table and 5 with the six-entry table.
		if(not3gppSettings)
        {
			// Video table: the ten radios used in this mode are set by hand so only the tapped one
			// stays checked; 32K and 192K are hidden in this mode, and their ids fall to default
			// and change nothing.
			switch (v.getId()) {
			case R.id.RelativeLayout_64K:
			case R.id.RadioButton_64K:
				button_64k.setChecked(true);
				button_128k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				// Indexes 0..7 here follow the same order as the vsd.bitrateIndex switch in
				// onCreate, so a value returned and later passed back in re-checks the same radio.
				returned_bandwidth_index = 0;
				break;
			case R.id.RelativeLayout_128K:
			case R.id.RadioButton_128K:
				button_64k.setChecked(false);
				button_128k.setChecked(true);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				returned_bandwidth_index = 1;
				break;
			case R.id.RelativeLayout_256K:
			case R.id.RadioButton_256K:
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_256k.setChecked(true);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				returned_bandwidth_index = 2;
				break;
			case R.id.RelativeLayout_512K:
			case R.id.RadioButton_512K:
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(true);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				returned_bandwidth_index = 3;
				break;
			case R.id.RelativeLayout_768K:
			case R.id.RadioButton_768K:
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(true);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				returned_bandwidth_index = 4;
				break;
			case R.id.RelativeLayout_1M:
			case R.id.RadioButton_1M:
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(true);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				returned_bandwidth_index = 5;
				break;
			case R.id.RelativeLayout_12M:
			case R.id.RadioButton_12M:
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(true);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				returned_bandwidth_index = 6;
				break;
			case R.id.RelativeLayout_15M:
			case R.id.RadioButton_15M:
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(true);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				returned_bandwidth_index = 7;
				break;
			default:
				break;
			}
        }
		else if(7 == (cd.function_bits[6] & 0x07))
		{
			// 12-entry table, with the same order as the msd switch in onCreate: 32K is 0 and 3M
			// is 11, and every one of the twelve radios is cleared except the tapped one.
			switch (v.getId()) {
			case R.id.RelativeLayout_32K:
			case R.id.RadioButton_32K:
				button_32k.setChecked(true);
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_192k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				// In this table 32K takes index 0, so every later rate sits one or more places
				// higher than in video mode.
				returned_bandwidth_index = 0;
				break;
			case R.id.RelativeLayout_64K:
			case R.id.RadioButton_64K:
				button_32k.setChecked(false);
				button_64k.setChecked(true);
				button_128k.setChecked(false);
				button_192k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				returned_bandwidth_index = 1;
				break;
			case R.id.RelativeLayout_128K:
			case R.id.RadioButton_128K:
				button_32k.setChecked(false);
				button_64k.setChecked(false);
				button_128k.setChecked(true);
				button_192k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				returned_bandwidth_index = 2;
				break;
			case R.id.RelativeLayout_192K:
			case R.id.RadioButton_192K:
				button_32k.setChecked(false);
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_192k.setChecked(true);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				// 192K is only reachable in the mobile tables; it sits at index 3 between 128K and
				// 256K.
				returned_bandwidth_index = 3;
				break;
			case R.id.RelativeLayout_256K:
			case R.id.RadioButton_256K:
				button_32k.setChecked(false);
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_192k.setChecked(false);
				button_256k.setChecked(true);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				returned_bandwidth_index = 4;
				break;
			case R.id.RelativeLayout_512K:
			case R.id.RadioButton_512K:
				button_32k.setChecked(false);
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_192k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(true);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				returned_bandwidth_index = 5;
				break;
			case R.id.RelativeLayout_768K:
			case R.id.RadioButton_768K:
				button_32k.setChecked(false);
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_192k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(true);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				returned_bandwidth_index = 6;
				break;
			case R.id.RelativeLayout_1M:
			case R.id.RadioButton_1M:
				button_32k.setChecked(false);
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_192k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(true);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				returned_bandwidth_index = 7;
				break;
			case R.id.RelativeLayout_12M:
			case R.id.RadioButton_12M:
				button_32k.setChecked(false);
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_192k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(true);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				// 12M follows 1M here at index 8, matching case 8 of the msd switch in onCreate.
				returned_bandwidth_index = 8;
				break;
			case R.id.RelativeLayout_15M:
			case R.id.RadioButton_15M:
				button_32k.setChecked(false);
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_192k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(true);
				button_2M.setChecked(false);
				button_3M.setChecked(false);

				returned_bandwidth_index = 9;
				break;
			case R.id.RelativeLayout_2M:
			case R.id.RadioButton_2M:
				button_32k.setChecked(false);
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_192k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(true);
				button_3M.setChecked(false);

				// 2M and 3M, at 10 and 11, exist only in this table and may be hidden for some
				// model ids by setBandwidthItemVisibility.
				returned_bandwidth_index = 10;
				break;
			case R.id.RelativeLayout_3M:
			case R.id.RadioButton_3M:
				button_32k.setChecked(false);
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_192k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);
				button_768k.setChecked(false);
				button_1M.setChecked(false);
				button_12M.setChecked(false);
				button_15M.setChecked(false);
				button_2M.setChecked(false);
				button_3M.setChecked(true);

				returned_bandwidth_index = 11;
				break;
			default:
				break;
			}
		}
        else
        {
        	// Six-entry table: only the radios for 32K through 512K are managed, and taps on 768K
        	// and higher rates fall to default, so neither the checked state nor the returned
        	// index changes.
        	switch (v.getId()) {
			case R.id.RelativeLayout_32K:
			case R.id.RadioButton_32K:
				button_32k.setChecked(true);
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_192k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);

				// Index 0 here means 32K, matching case 0 of the short msd switch in onCreate.
				returned_bandwidth_index = 0;
				break;
    		case R.id.RelativeLayout_64K:
    		case R.id.RadioButton_64K:
    			button_32k.setChecked(false);
    			button_64k.setChecked(true);
				button_128k.setChecked(false);
				button_192k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);

    			returned_bandwidth_index = 1;
    			break;
    		case R.id.RelativeLayout_128K:
			case R.id.RadioButton_128K:
				button_32k.setChecked(false);
				button_64k.setChecked(false);
				button_128k.setChecked(true);
				button_192k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(false);

				returned_bandwidth_index = 2;
				break;
    		case R.id.RelativeLayout_192K:
    		case R.id.RadioButton_192K:
    			button_32k.setChecked(false);
    			button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_192k.setChecked(true);
				button_256k.setChecked(false);
				button_512k.setChecked(false);

    			returned_bandwidth_index = 3;
    			break;
			case R.id.RelativeLayout_256K:
			case R.id.RadioButton_256K:
				button_32k.setChecked(false);
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_192k.setChecked(false);
				button_256k.setChecked(true);
				button_512k.setChecked(false);

				returned_bandwidth_index = 4;
				break;
			case R.id.RelativeLayout_512K:
			case R.id.RadioButton_512K:
				button_32k.setChecked(false);
				button_64k.setChecked(false);
				button_128k.setChecked(false);
				button_192k.setChecked(false);
				button_256k.setChecked(false);
				button_512k.setChecked(true);

				// 512K is the last entry of the short table, index 5, the highest value this
				// branch can return.
				returned_bandwidth_index = 5;
				break;
    		default:
    			break;   
        	}
        }
	}
}
