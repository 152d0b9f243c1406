package dk.zalnonia.tn3270lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

/**
 * An activity representing a list of Connect screens. This activity has
 * different presentations for handset and tablet-size devices. On handsets, the
 * activity presents a list of items, which when touched, lead to a
 * {@link phoneActivity} representing item details. On tablets, the activity
 * presents the list of items and item details side-by-side using two vertical
 * panes.
 * <p>
 * This activity also implements the required
 * {@link ConnectListFragment.Callbacks} interface to listen for item
 * selections.
 */
public class MainActivity extends FragmentActivity implements
		ConnectListFragment.Callbacks {

	private final static boolean DEBUG = false;

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;

	void do_help() {
		final Dialog popdialog;
		popdialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View vi = inflater.inflate(R.layout.helpdialog, null);
		
		popdialog.setContentView(vi);
		popdialog.setTitle("Help");
		popdialog.setCancelable(true);
		
		WebView myweb = (WebView) vi.findViewById(R.id.myweb);
		// The help page is bundled in the app assets, so it needs no network.
		myweb.loadUrl("file:///android_asset/helpquick.htm");
		
		popdialog.show();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// This is set before the registry load and regardless of the pane mode found below.
		myconfig.is_tablet = true;
		myconfig.load_registry(getBaseContext(), true);

		// This must run before the title is chosen, since a passing license check on store builds
		// clears lite mode.
		if(myconfig.is_google_store == true && myconfig.is_lite == true){
			if(myconfig.check_license()){
				myconfig.is_lite = false;	
			}
		}
		
		if(myconfig.is_lite == true)setTitle("Mocha Lite TN3270"); else setTitle("Mocha TN3270");

		if (findViewById(R.id.connect_detail_container) != null) {
			// If the detail container view is present, the activity
			// is in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((ConnectListFragment) getSupportFragmentManager().findFragmentById(
					R.id.connect_list)).setActivateOnItemClick(true);
		}
	}

	/**
	 * Callback method from {@link ConnectListFragment.Callbacks} indicating
	 * that the item with the given ID was selected. 
	 */
	@Override
	public void onItemSelected(String id) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			boolean use_native = false;
			
			// The id must be a decimal string or parseInt throws. Ids 4 to 6 and any unknown value
			// fall to default and leave the detail pane as it is.
			switch(Integer.parseInt(id)){
			case 1:
				if(myconfig.is_google_store == false && myconfig.check_license() == false){
					// The about page is still shown behind the notice, because the dialog does not
					// block and the switch falls through to the replace below.
					myconfig.fragment = new aboutfragment();
					AlertDialog.Builder alert3 = new AlertDialog.Builder(this)
					.setTitle("Information")
					.setMessage("This version can only be used with a valid license key. New customers should use the version from Google Play")
					.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
						}});
					alert3.show();
				}else{
						myconfig.configure_flag = false;
						myconfig.fragment = new iplistfragment();
				}
				break;
			case 2:
				// Returning here skips the transaction, so a locked configuration keeps the
				// current detail pane.
				if(myconfig.is_locked){
					locked_message();
					return;
				}
				// Cases 1 and 2 show the same fragment; this flag is what tells them apart.
				myconfig.configure_flag = true;
				myconfig.fragment = new iplistfragment();
				break;
			case 3:
				if(myconfig.is_locked){
					locked_message();
					return;
				}
				myconfig.nativeFragment = new Settingsfragment();
				use_native = true;
				break;
			case 7:
				myconfig.fragment = new netstatusfragment();
				break;
			case 8:
				do_help();
				return;
			case 9:
				myconfig.fragment = new aboutfragment();
				break;
			case 10:
				myconfig.run_lock_unlock(this);
				return;
			default:
				return;
			}
			// Settings is a framework fragment, the others are support fragments;
			// remove the one of the other kind before showing the new one.
			if(use_native){
				if(myconfig.fragment != null){
					FragmentManager ff = getSupportFragmentManager();
					Log.e("tn3270","remove fragment");
					ff.beginTransaction().remove(myconfig.fragment).commit();
				  	myconfig.fragment = null;
				  }
			    android.app.FragmentManager fragmentManager = getFragmentManager();
			    fragmentManager.beginTransaction()
			    .replace(R.id.connect_detail_container, myconfig.nativeFragment)
			    .commit();
			}else{
				if(myconfig.nativeFragment != null){
					Log.e("tn3270","remove nativeFragment");
					getFragmentManager().beginTransaction().remove(myconfig.nativeFragment).commit();
					myconfig.nativeFragment = null;
				  }
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction()
				.replace(R.id.connect_detail_container, myconfig.fragment)
				.commit();
			}
		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, phoneActivity.class);
			// In single-pane mode every id, including help and lock, goes to phoneActivity as a
			// string extra.
			detailIntent.putExtra("item_id", id);
			startActivity(detailIntent);
		}
	}

	/**
	 * This wrapper lets the dialog listener pass the activity, since "this" inside the listener is
	 * the listener.
	 */
	private void run_unlock() {
		myconfig.run_unlock(this);
	}

	private void locked_message() {
		AlertDialog.Builder alertDialog6 = new AlertDialog.Builder(this); 
		alertDialog6.setTitle("Information"); 
		alertDialog6.setMessage("The configuration is locked."); 
		alertDialog6.setNegativeButton("Unlock", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					run_unlock();
				}
		});
		alertDialog6.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}); 
		alertDialog6.show();
	}
}
