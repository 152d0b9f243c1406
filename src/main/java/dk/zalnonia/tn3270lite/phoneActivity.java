/*
 * Phone-layout host activity that loads the stored configuration, sets a lite or full title, and
 * then adds the detail screen chosen by the "item_id" intent extra. Most ids add a support-library
 * fragment, stored in myconfig.fragment. Settings instead uses a framework fragment, stored in
 * myconfig.nativeFragment. Locked configuration blocks ids 2 and 3 with an alert that offers
 * unlock.
 */
package dk.zalnonia.tn3270lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

public class phoneActivity extends FragmentActivity {

	private static final boolean DEBUG = false;
	
	void do_help()
	{
	    Dialog popdialog = new Dialog(this);
	    LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View v = vi.inflate(R.layout.helpdialog, null);
		popdialog.setContentView(v);
		popdialog.setTitle("Help");
		popdialog.setCancelable(true);
		WebView ww=(WebView)v.findViewById(R.id.myweb);
		ww.loadUrl("file:///android_asset/helpquick.htm");
		popdialog.show();	
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_detail);
		myconfig.is_tablet = false;
		// Must run before the checks below, because they read myconfig flags such as is_lite and
		// is_locked.
		myconfig.load_registry(getBaseContext(), true);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Only a store build that is still marked lite checks the license, and a valid license
		// switches it to the full title.
		if (myconfig.is_google_store && myconfig.is_lite)
		{
			if (myconfig.check_license()) myconfig.is_lite=false;
		}
		if (myconfig.is_lite)
		{
			setTitle("Mocha Lite TN3270");
		}
		else
		{
			setTitle("Mocha TN3270");
		}
		// On recreation the fragment managers restore the earlier fragment, so adding again would
		// stack a second copy.
		if (savedInstanceState == null) {
			boolean useNativeFragment=false;
			String tmp = getIntent().getStringExtra("item_id");
			// The extra must be a decimal number string. Ids outside 1, 2, 3, 7, 8, 9 and 10
			// return without adding any screen.
			switch( Integer.parseInt(tmp) ) {
				case 1: 
						// A non-store build without a valid license gets the About screen and a
						// notice, instead of the connection list.
						if (myconfig.is_google_store == false && myconfig.check_license() == false )
						{
							getActionBar().setTitle("About");
							myconfig.fragment = new aboutfragment();						
							AlertDialog.Builder alert3 = new AlertDialog.Builder(phoneActivity.this)
										.setTitle("Information")
										.setMessage("This version can only be used with a valid license key. New customers should use the version from Google Play")
										.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										});
							alert3.show();
						}
						else
						{
							getActionBar().setTitle("Connect");
							myconfig.configure_flag = false;
							myconfig.fragment = new iplistfragment();						
						}
						break;
				case 2:
					if (myconfig.is_locked)
					{
						locked_message();
						// Returns before any fragment is added, so only the alert is shown over
						// the empty container.
						return;
					}
					getActionBar().setTitle("Configure");
					myconfig.configure_flag = true;
					myconfig.fragment = new iplistfragment();
					break;
				case 3:
					if (myconfig.is_locked)
					{
						locked_message();
						return;
					}
					else
					{
						getActionBar().setTitle("Settings");
						myconfig.nativeFragment = new Settingsfragment();
						useNativeFragment = true;
						// break sits inside else because the locked branch has already returned,
						// so case 3 never falls into case 7.
						break;
					}
				case 7:
					getActionBar().setTitle("Net status");
					myconfig.fragment = new netstatusfragment();
					break;
				case 8:
					getActionBar().setTitle("Quick guide");
					myconfig.fragment = new quickfragment();
					break;
				case 9:
					getActionBar().setTitle("About");
					myconfig.fragment = new aboutfragment();
					break;
				case 10:
					myconfig.run_lock_unlock(this);
					return;
				default:
					return;
			}

			// Settings is a framework fragment. Any support fragment still in myconfig.fragment is
			// removed first, so the two managers never both show a screen in the container.
			if (useNativeFragment) {
				if (myconfig.fragment != null) {
					FragmentManager ff = getSupportFragmentManager();
					Log.e("devtrace", "remove fragment 1");
					ff.beginTransaction().remove(myconfig.fragment).commit();
					myconfig.fragment = null;
				}
				android.app.FragmentManager fr1 = getFragmentManager();
				fr1.beginTransaction().add(R.id.connect_detail_container, myconfig.nativeFragment).commit();
			} else {
				// Only the stored reference is cleared. The framework fragment manager is not
				// touched here.
				if (myconfig.nativeFragment != null) {
					Log.e("devtrace", "remove nativeFragment 2");
					myconfig.nativeFragment = null;
					Log.e("devtrace", "remove nativeFragment 2 done");
				}
				FragmentManager fr = getSupportFragmentManager();
				fr.beginTransaction().add(R.id.connect_detail_container, myconfig.fragment).commit();
			}
		}

	}

	private void run_unlock() {
		// Delegates to myconfig.run_unlock with this activity as its context. It is reached from
		// the Unlock button of locked_message.
		myconfig.run_unlock(phoneActivity.this);
	}

	private void locked_message() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Information");
        alertDialog.setMessage("The configuration is locked.");
        // The negative button is labelled Unlock and starts the unlock flow, while Ok just closes
        // the alert.
        alertDialog.setNegativeButton("Unlock",new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton) {
							run_unlock();
        				}
					}
		);

        alertDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton) {
        				}
					}
		);
		alertDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the action bar.
			NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
