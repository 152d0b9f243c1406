/*
 * Shows the bundled helpquick.htm guide in a WebView and registers itself as myconfig.fragment
 * when created. Because onCreate turns options menus off, the framework does not call
 * onCreateOptionsMenu, so main_menu is not inflated by this class. do_help opens helpmain.htm in a
 * cancelable dialog. The lifecycle overrides only call the superclass.
 */
package dk.zalnonia.tn3270lite;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import dk.zalnonia.tn3270lite.dummy.DummyContent;

public class quickfragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	private static final boolean DEBUG = false;

	private DummyContent.DummyItem mItem;

	private View rootView;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	  inflater.inflate(R.menu.main_menu, menu);
	}

	void do_help()
	{
	    Dialog popdialog = new Dialog(getActivity());
	    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View v = vi.inflate(R.layout.helpdialog, null);
		popdialog.setContentView(v);
		popdialog.setTitle("Help");
		popdialog.setCancelable(true);
		WebView ww=(WebView)v.findViewById(R.id.myweb);
		ww.loadUrl("file:///android_asset/helpmain.htm");
		popdialog.show();	
		
	}
	
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public quickfragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myconfig.fragment = this;
		// With false, the host does not ask this fragment for menu items or pass it item clicks.
		setHasOptionsMenu(false);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.quick_fragment, container, false);
		WebView ww=(WebView)rootView.findViewById(R.id.myweb);
		// Loads the page from the APK assets, so no network connection is needed.
		ww.loadUrl("file:///android_asset/helpquick.htm");
		return rootView;
	}

	@Override
	public void onStart() {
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
