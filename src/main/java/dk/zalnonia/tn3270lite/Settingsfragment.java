/*
 * Builds the settings screen from an XML preference resource and routes taps on single preferences
 * to dialogs: color pickers, a confirmation before resetting colors, the license text, license key
 * entry and a configuration lock. All settings live in static fields of myconfig. When a picker
 * opens, the fragment reads the current value from there. The shared color listener writes the
 * chosen value back and then calls myconfig.save_registry. The field current_color_id links the
 * two steps: onPreferenceTreeClick sets it just before opening a ColorDialog, and the listener
 * reads it later to choose which myconfig field receives the color.
 */
package dk.zalnonia.tn3270lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Settingsfragment extends PreferenceFragment {

	private static final boolean DEBUG = false;
	
    /**
     * Preference handles looked up by key in onCreate; onPreferenceTreeClick compares the clicked
     * preference against them by reference, so a key missing from the XML leaves its field null
     * and that row matches no block.
     */
    private Preference lockconfiguration;
    private Preference colorbg;
    private Preference colorturq;
    private Preference colorcursor;
    private Preference colorred;
    private Preference colorgreen;
    private Preference colorblue;
    private Preference coloryellow;
    private Preference colorpink;
    private Preference colorwhite;
    private Preference colorborder;
    private Preference colorbutton;
    private Preference colorselect;
    private Preference colorreset;
    private Preference licensetext;
    private Preference abouttext;
    private Preference licensekey; 
    
	/**
	 * One listener is shared by every color picker; the setting it updates depends on
	 * current_color_id at the moment a dialog reports a color.
	 */
	private ColorDialog.OnColorChangedListener mColorChangeListener;
	/**
	 * Written just before each ColorDialog opens and read by mColorChangeListener; tapping the
	 * next color row overwrites it. It starts at 0, which is COLOR_BG.
	 */
	private int current_color_id = 0;
	
	/**
	 * Values for current_color_id; each selects one myconfig color field in the listener's switch,
	 * so they only need to be distinct.
	 */
	private final int COLOR_BG = 0;
	private final int COLOR_CURSOR = 1;
	private final int COLOR_RED = 2;
	private final int COLOR_GREEN = 3;
	private final int COLOR_BLUE = 4;
	private final int COLOR_YELLOW = 5;
	private final int COLOR_WHITE = 6;
	private final int COLOR_PINK = 7;
	private final int COLOR_TURQ = 8;
	private final int COLOR_BUTTON = 9;
	private final int COLOR_BORDER = 10;
	private final int COLOR_SELECT = 11;
	
	/**
	 * Runs before super.onPause while getActivity() still returns the hosting activity needed by
	 * load_registry.
	 */
	@Override
	public void onPause()
	{
		// Force reload from registry.
		myconfig.load_registry(getActivity(), false);
        
		super.onPause();
	}

	/**
	 * Called only because onCreate calls setHasOptionsMenu(true).
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.set_menu, menu);
	}

	/**
	 * Handles the help entry here and returns true to mark it consumed; any other item goes to the
	 * superclass, whose result is returned unchanged.
	 */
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
	 * Builds a new cancelable dialog on every call; its WebView loads the settings help page
	 * bundled in the app's assets, and no reference to the dialog is kept.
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
		myWebView.loadUrl("file:///android_asset/helpsettings.htm");
		
		popdialog.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Without this, onCreateOptionsMenu is not called for this fragment and the help entry
		// never appears.
		setHasOptionsMenu(true);
			   
		// Save reference to our object for later use
		myconfig.nativeFragment = this;

		// Add settings lines from resource.
		addPreferencesFromResource(R.xml.settings);                                   	
       
        // force reload of registry
        myconfig.load_registry(getActivity(), false);

        // Set up Preference lookups
        colorborder = findPreference("Border Color");
        // Each key must match a key in the settings XML resource; findPreference returns null for
        // an unknown key.
        colorbg = findPreference("Background Color");
        colorbutton = findPreference("Button Color");
        colorcursor = findPreference("Cursor Color");
        colorred = findPreference("Color Red");
        colorgreen = findPreference("Color Green");
        colorblue = findPreference("Color Blue");
        coloryellow = findPreference("Color Yellow");
        colorwhite = findPreference("Color White");
        colorpink = findPreference("Color Pink");
        colorturq = findPreference("Color Turquoise");
        colorselect = findPreference("Color Select");
        colorreset = findPreference("Reset Colors");
        licensetext = findPreference("License agreement");
        lockconfiguration = findPreference("Lock configuration");
        abouttext = findPreference("Version");
        licensekey = findPreference("License key");
        
   

    	// Created once per fragment instance and passed to every ColorDialog opened later.
    	mColorChangeListener = new ColorDialog.OnColorChangedListener() 
    	{
			
			@Override
			public void colorChanged(int color) 
			{
				// Each case ORs in 0xff000000 so the stored ARGB value is fully opaque whatever
				// alpha the picker supplies, e.g. 0x00336699 is stored as 0xff336699. Saving
				// happens after the switch for every id.
				switch (current_color_id){
				case COLOR_BG:
					myconfig.param_color_bg = 0xff000000|color;
					break;
				case COLOR_CURSOR:
					myconfig.param_color_cursor = 0xff000000|color;
					break;
				case COLOR_RED:
					myconfig.param_color_red = 0xff000000|color;
					break;
				case COLOR_GREEN:
					myconfig.param_color_green = 0xff000000|color;
					break;
				case COLOR_BLUE:
					myconfig.param_color_blue = 0xff000000|color;
					break;
				case COLOR_YELLOW:
					myconfig.param_color_yellow = 0xff000000|color;
					break;
				case COLOR_WHITE:
					myconfig.param_color_white = 0xff000000|color;
					break;
				case COLOR_PINK:
					myconfig.param_color_pink = 0xff000000|color;
					break;
				case COLOR_TURQ:
					myconfig.param_color_turq = 0xff000000|color;
					break;
				case COLOR_BUTTON:
					myconfig.param_color_button = 0xff000000|color;
					break;
				case COLOR_BORDER:
					myconfig.param_color_border = 0xff000000|color;
					break;
				case COLOR_SELECT:
					myconfig.param_color_select = 0xff000000|color;
					break;
				}
				// Save configuration
				myconfig.save_registry(getActivity());
			}
		};
        
        
	}
	
	/**
	 * Reads the asset named eulag line by line into one text, ending every line with '\n' whatever
	 * line ending the file uses. It returns an empty string if the asset can't be opened or read.
	 * The reader is closed in finally, and an error while closing is ignored, so it cannot replace
	 * the returned text.
	 */
	private static CharSequence readEula_google(Activity activity)
	{
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(activity.getAssets()
					.open("eulag")));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			
			return buffer;
		} catch (IOException e)
		{
			return "";
		} finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				} catch (IOException e)
				{
				}
			}
		}
	}
	
	
	
	/**
	 * Same reading scheme as readEula_google but from the asset named eula; onPreferenceTreeClick
	 * uses it when myconfig.is_google_store is false.
	 */
	private static CharSequence readEula(Activity activity)
	{
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(activity.getAssets()
					.open("eula")));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			
			return buffer;
		} catch (IOException e)
		{
			return "";
		} finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				} catch (IOException e)
				{
				}
			}
		}
	}
	
	
	/**
	 * Opens licenseDialogFragment as a cancelable dialog titled "License", added through the
	 * fragment manager under the tag "input dialog".
	 */
	private void showlicenseDialog() {
	    FragmentManager fm = getFragmentManager();
	    licenseDialogFragment editNameDialog = new licenseDialogFragment();
	    editNameDialog.setCancelable(true);
	    editNameDialog.setDialogTitle("License");
	    editNameDialog.show(fm, "input dialog");
	}
	

	/**
	 * Checks the clicked preference against each stored handle in separate if blocks, not else-if,
	 * and every path ends in the superclass call, so the base class still sees every click.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) 
	{
		if (preference == licensekey)
		{
			// On store builds the entry dialog is replaced by an information dialog whose Ok
			// button does nothing beyond closing it.
			if (myconfig.is_google_store == true)
			{
				AlertDialog.Builder alert3 = new AlertDialog.Builder(getActivity())
				.setTitle("Information")
				.setMessage("License keys are only used in the version downloaded from http://vendor.example")
				.setNeutralButton("Ok", new DialogInterface.OnClickListener() 
				{
				     public void onClick(DialogInterface dialog, int whichButton) 
				     {
				     }
				});
				
				alert3.show();
			} else {
				showlicenseDialog();
			}
		}
		
		// Hands the lock action to myconfig.run_lock with the hosting activity.
		if (preference == lockconfiguration)
		{
			myconfig.run_lock(getActivity());
		}
		
		// Picks the license text by distribution: readEula_google when is_google_store is true,
		// otherwise readEula; an unreadable asset gives an empty message rather than an error.
		if (preference == licensetext){

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("License");
			builder.setCancelable(true);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
				}
			});

			if (myconfig.is_google_store == true)
			{
				builder.setMessage(readEula_google(getActivity()));
			} else {
				builder.setMessage(readEula(getActivity()));			
			}
			builder.create().show();
			
		}
		
		// Only Yes changes anything: it writes a fixed default palette into all twelve color
		// fields and saves it. No leaves the settings as they were.
		if (preference == colorreset)
		{
			AlertDialog.Builder alert3 = new AlertDialog.Builder(getActivity())
			.setTitle("Warning")
			.setMessage("Do you want to reset all colors?")
 			.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
			{
			     public void onClick(DialogInterface dialog, int whichButton) 
			     {
						// Defaults are full-alpha ARGB values, the same form the color listener
						// produces with its 0xff000000 mask.
						myconfig.param_color_bg = 0xFF000000;
						myconfig.param_color_blue = 0xFF0000FF;
						myconfig.param_color_red = 0xffff0000;
						myconfig.param_color_pink = 0xffff00ff;
						myconfig.param_color_white = 0xffffffff;
						myconfig.param_color_green = 0xff00ff00;
						myconfig.param_color_yellow = 0xffffff00;
						myconfig.param_color_turq = 0xff00ffff;
						myconfig.param_color_cursor = 0xffffff80;
						myconfig.param_color_select = 0xff808080;
						myconfig.param_color_border = 0xff474747;
						myconfig.param_color_button = 0xff080808;
						// Save configuration
						myconfig.save_registry(getActivity());
			     }
			}).setNegativeButton("No", new DialogInterface.OnClickListener() 
			{
			     public void onClick(DialogInterface dialog, int whichButton) 
			     {
			     }
			});
			
			alert3.show();
		
		}
		
		
		// Each color row follows the same order: set current_color_id first, then open ColorDialog
		// with the field's current value, so that when the user picks, the listener writes the
		// right field.
		if (preference == colorbg)
		{	
			current_color_id = COLOR_BG;
			new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_bg, "Background").show();
		}
		
		if (preference == colorbutton)
		{
			current_color_id = COLOR_BUTTON;
			new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_button, "Button text").show();
		}
		
		if (preference == colorborder)
		{
			current_color_id = COLOR_BORDER;
			new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_border, "Border").show();
		}
		
		if (preference == colorcursor)
		{
			current_color_id = COLOR_CURSOR;
			new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_cursor, "Cursor").show();
		}
		
		if (preference == colorselect)
		{
			current_color_id = COLOR_SELECT;
			new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_select, "Select").show();
		}
		
		if (preference == colorred)
		{
			current_color_id = COLOR_RED;
			new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_red, "Red").show();
		}
		
		if (preference == colorgreen)
		{
			current_color_id = COLOR_GREEN;
			new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_green, "Green").show();
		}
		
		if (preference == colorblue)
		{
			current_color_id = COLOR_BLUE;
			new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_blue, "Blue").show();
		}

		if (preference == colorwhite)
		{
			current_color_id = COLOR_WHITE;
			new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_white, "White").show();
		}
		
		if (preference == coloryellow)
		{
			current_color_id = COLOR_YELLOW;
			new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_yellow, "Yellow").show();
		}
		
		if (preference == colorpink)
		{
			current_color_id = COLOR_PINK;
			new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_pink, "Pink").show();
		}
		
		if (preference == colorturq)
		{
			current_color_id = COLOR_TURQ;
			new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_turq, "Turquoise").show();
		}
		
		
   
		// Returned even when a block above has opened a dialog.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
    
}
