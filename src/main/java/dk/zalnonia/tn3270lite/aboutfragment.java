/*
 * Shows the about page: a layout with clickable web and mail links, the version name from
 * resources, and license lines filled in according to how the build is distributed and licensed.
 * The is_google_store, is_lite and is_amazon_store flags in myconfig, or for other builds
 * myconfig.check_license, decide which texts appear and whether the buy button stays visible. On
 * creation the fragment stores itself in myconfig.fragment.
 */
package dk.zalnonia.tn3270lite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dk.zalnonia.tn3270lite.dummy.DummyContent;

public class aboutfragment extends Fragment {
	
	private static final boolean DEBUG = false;
	
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * The framework needs an empty public constructor to recreate the fragment.
	 */
	public aboutfragment() {
	}
	
	private View rootView;
	private DummyContent.DummyItem mItem;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
			inflater.inflate(R.menu.main_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean res = false;

		switch (item.getItemId()) 
		{

		case R.id.help_item:
			do_help();
			res = true;
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}
	

	
	/**
	 * Same help dialog as the settings screen, but it loads the main help page from the assets.
	 */
	void do_help(){
		Dialog popdialog;
		
		popdialog = new Dialog(getActivity());
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.helpdialog, null);
		popdialog.setContentView(v);
		popdialog.setTitle("Help");
		popdialog.setCancelable(true);
		
		WebView myWebView = (WebView) v.findViewById(R.id.myweb);
		myWebView.loadUrl("file:///android_asset/helpmain.htm");
		
		popdialog.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Save reference to this fragment in the configuration
		myconfig.fragment = this;	
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        // Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.about_fragment, container, false);

		// Link to web site
	 	TextView tv = (TextView) rootView.findViewById(R.id.www); 
		// Linkify.ALL makes web addresses, email addresses and phone numbers in the text
		// clickable, so the text in the layout decides what becomes a link.
		Linkify.addLinks(tv, Linkify.ALL); 
		
		// Link to email address
	 	TextView teml = (TextView) rootView.findViewById(R.id.mail); 
		Linkify.addLinks(teml, Linkify.ALL);
		
	
		
		// Text controls
		TextView tt1 = (TextView) rootView.findViewById(R.id.licinfo1);
		TextView tt2 = (TextView) rootView.findViewById(R.id.licinfo2);
		TextView tt3 = (TextView) rootView.findViewById(R.id.licinfo3);
		TextView tt4 = (TextView) rootView.findViewById(R.id.myname);
		
		// Version
		TextView ttversion = (TextView) rootView.findViewById(R.id.vname);			
		// The version shown comes from a string resource, not from the package metadata.
		String versionName = getResources().getString(R.string.app_versionName);		
		ttversion.setText("Version " + versionName);		
		
		// Button
		Button bbuy = (Button) rootView.findViewById(R.id.wwwbuy);
		// Opens the store search through an ACTION_VIEW intent, then shows a short toast after
		// startActivity returns.
		bbuy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
						
						Intent updateIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://market.android.com/search?q=pub:ExampleVendor"));
						startActivity(updateIntent);

					    
					    int duration = Toast.LENGTH_SHORT;
					    Toast toast = Toast.makeText(getActivity(), "Starting Google Play", duration);
					    toast.show();
						
			}
		});
		
		// Four outcomes. A store lite build shows the upsell text and hides the button only when
		// is_amazon_store is set. A full store build hides the button and clears the first two
		// lines, leaving the third as the layout has it. For other builds, check_license chooses
		// between a notice and the licensee details.
		if (myconfig.is_google_store == true)
		{
			if (myconfig.is_lite == true)
			{
				tt4.setText("Example TN3270 LITE for Android");
				tt1.setText("This lite version has a limited keyboard.");
				tt2.setText("A paid version with full keyboard,");
				if (myconfig.is_amazon_store == true)
				{
					bbuy.setVisibility(View.INVISIBLE);
					tt3.setText("can be purchased on Amazon Appstore. Price 29.99 USD");
				} else {
					tt3.setText("can be purchased on Google Play. Price 29.99 USD");
				}
			} else {
				bbuy.setVisibility(View.INVISIBLE);
				tt1.setText("");
				tt2.setText("");
			}
		} else {
			if (myconfig.check_license()==false)
			{
				tt1.setText("This version can only be");
				tt2.setText("used with a valid license key.");
				tt3.setText("New customers should use the version from Google Play");
			} else {
				
				bbuy.setVisibility(View.INVISIBLE);
				
				tt1.setText("This product is licensed to:");
				tt2.setText(myconfig.param_licensename);
				// lictype 0 is shown as a company license; any other value is printed as a count,
				// e.g. 5 gives "Type: 5 single user license".
				if(myconfig.lictype==0)
				{
					tt3.setText("Type: Company license");
				} else {
					tt3.setText("Type: " + myconfig.lictype + " single user license");
				}
				
			}
		}

		return rootView;
	}

	/**
	 * These lifecycle overrides only call the superclass.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

}
