/*
 * Drives the main activity under Robolectric. Each entry of the main list is opened either as its
 * own activity on a normal screen or in the detail pane on a large screen, and the tests check the
 * title, fragment, dialog, web page or started intent it produces. The static helpers drain the
 * main looper before they read the newest alert or dialog, because clicks post their work there.
 * SessionTest imports alert, message and press for the same reason. Several tests set static
 * fields of myconfig and then reload the registry to check what was stored.
 */
package dk.zalnonia.tn3270lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dk.zalnonia.tn3270lite.dummy.DummyContent;

/** The main screen and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppRun {

	/**
	 * Runs the tasks queued on the main looper, so that posted clicks, fragment transactions and
	 * dialog shows have taken effect before the test inspects them.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so that a dialog shown by a posted task is already the latest. Pollers such as
	 * failure in SessionTest call this over and over until a dialog appears.
	 */
	static AlertDialog alert() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * which is one of the AlertDialog.BUTTON_ constants. The idle afterwards lets the button's
	 * handler, and any dialog it opens, run before the caller looks again.
	 */
	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	/**
	 * Returns the message as plain text so that tests can use equals or startsWith on it.
	 */
	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/**
	 * Help opens as a dialog that holds a WebView with id myweb. The shadow records the last URL
	 * loaded, which tests compare with an asset path.
	 */
	static String page(Dialog d) {
		return shadowOf((WebView) d.findViewById(R.id.myweb)).getLastLoadedUrl();
	}

	/** Taps the preference with this key on the settings screen. */
	static void click_pref(Settingsfragment f, String key) {
		// The fragment's view must already exist. Rows that are not Preference objects are
		// skipped, and the first row whose key matches exactly is clicked.
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			Object p = list.getItemAtPosition(i);
			if (p instanceof android.preference.Preference
					&& key.equals(((android.preference.Preference) p).getKey())) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		// Failing here keeps a renamed key from turning the test into a silent no-op.
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void main_list_shows_each_entry_under_its_id() {
		// Each row's item is a DummyItem, and its id and toString are joined. Reordering or
		// renaming an entry changes the whole expected string. The ids are the ones the other
		// tests pass to open and onItemSelected.
		MainActivity main = main();
		ListView list = ((ConnectListFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.connect_list)).getListView();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			DummyContent.DummyItem item = (DummyContent.DummyItem) list.getItemAtPosition(i);
			shown.add(item.id + " " + item);
		}
		assertEquals("[1 Connect, 2 Configure, 3 Settings, 7 Net status, 8 Quick guide, 9 About, 10 Lock/Unlock]",
				shown.toString());
		assertEquals("Mocha Lite TN3270", main.getTitle());
	}

	@Test
	public void phone_entry_opens_its_screen_and_up_goes_back() {
		// On a normal screen, open starts a phoneActivity for the entry id. The about fragment
		// lands in the detail container through the support fragment manager.
		phoneActivity about = open(main(), "9");
		assertEquals("About", about.getActionBar().getTitle());
		assertTrue(about.getSupportFragmentManager().findFragmentById(R.id.connect_detail_container)
				instanceof aboutfragment);

		// Up navigates to the parent that the manifest names (Robolectric does not run the
		// navigation itself).
		assertTrue(shadowOf(about).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), android.support.v4.app.NavUtils
				.getParentActivityIntent(about).getComponent().getClassName());
		leave(about);

		// The settings fragment is looked up in the framework fragment manager, not the support
		// one, so each screen must be checked in the manager that holds it.
		phoneActivity settings = open(main(), "3");
		assertEquals("Settings", settings.getActionBar().getTitle());
		assertTrue(settings.getFragmentManager().findFragmentById(R.id.connect_detail_container)
				instanceof Settingsfragment);
	}

	@Test
	@Config(qualifiers = "large")
	public void tablet_fills_the_detail_pane_and_opens_help() {
		// With the large qualifier the layout has a detail pane, so onItemSelected swaps fragments
		// in place instead of starting an activity.
		MainActivity main = main();
		View pane = main.findViewById(R.id.connect_detail_container);
		assertNotNull(pane);

		main.onItemSelected("3");
		idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.connect_detail_container)
				instanceof Settingsfragment);

		main.onItemSelected("9");
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.connect_detail_container)
				instanceof aboutfragment);
		// The two managers share the container id. Selecting about after settings must also clear
		// the framework manager's fragment, as this null check shows.
		assertEquals(null, main.getFragmentManager().findFragmentById(R.id.connect_detail_container));

		// The quick guide is not placed in the pane but shown as a help dialog at once, with no
		// idle before the read.
		main.onItemSelected("8");
		assertEquals("file:///android_asset/helpquick.htm", page(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void connect_without_a_host_says_so() {
		phoneActivity connect = open(main(), "1");
		assertEquals("Connect", connect.getActionBar().getTitle());
		// With no host configured, tapping the first connect row must show the warning and start
		// no session activity.
		shadowOf((ListView) connect.findViewById(R.id.ListView1)).performItemClick(0);
		assertTrue(message(alert()).startsWith("An IBM Mainframe IP address has not been defined"));
		assertEquals(null, shadowOf(connect).getNextStartedActivity());
	}

	@Test
	public void configure_help_pages() {
		phoneActivity conf = open(main(), "2");
		shadowOf(conf).clickMenuItem(R.id.help_item);
		assertEquals("file:///android_asset/helpconfig.htm", page(ShadowDialog.getLatestDialog()));

		// The help menu item and the help button inside the add dialog open different help pages.
		shadowOf(conf).clickMenuItem(R.id.add_item);
		idle();
		// The dialog is found by the tag it was shown under. The idle above is needed because
		// showing a DialogFragment goes through a posted transaction.
		iplistDialogFragment dialog = (iplistDialogFragment) conf.getSupportFragmentManager()
				.findFragmentByTag("input dialog");
		dialog.bhelp.performClick();
		assertEquals("file:///android_asset/helpconfig2.htm", page(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void settings_show_licence_text_notice_version_and_help() {
		phoneActivity act = open(main(), "3");
		Settingsfragment f = (Settingsfragment) act.getFragmentManager()
				.findFragmentById(R.id.connect_detail_container);

		click_pref(f, "License agreement");
		// Only the length of the licence text is checked, not its wording.
		assertTrue(message(alert()).length() > 100);

		click_pref(f, "License key");
		assertTrue(message(alert()).startsWith("License keys are only used in the version downloaded"));

		// The Version preference's summary must equal the app_versionName string resource.
		assertEquals(act.getString(R.string.app_versionName),
				f.findPreference("Version").getSummary().toString());

		shadowOf(act).clickMenuItem(R.id.help_item);
		assertEquals("file:///android_asset/helpsettings.htm", page(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void net_status_shows_wifi_and_pings() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0500A8C0;
		dhcp.netmask = 0x00FFFFFF;
		dhcp.gateway = 0x0100A8C0;
		shadowOf(wifi).setDhcpInfo(dhcp);

		phoneActivity act = open(main(), "7");
		assertEquals("Net status", act.getActionBar().getTitle());
		assertEquals("WiFi IP Address : 192.168.0.5", text(act, R.id.wifiip));
		assertEquals("WiFi net mask : 255.255.255.0", text(act, R.id.wifimask));
		assertEquals("WiFi gateway : 192.168.0.1", text(act, R.id.wifigateway));

		EditText ip = (EditText) act.findViewById(R.id.pingip);
		Button ping = (Button) act.findViewById(R.id.bping);
		// The text "1" is refused with the missing-address message instead of being pinged.
		ip.setText("1");
		assertEquals("Missing an IP address to ping", ping_result(ping, act));

		// The loopback address gets a real ping, and its result text must report four packets
		// sent.
		ip.setText("127.0.0.1");
		assertTrue(ping_result(ping, act).contains("4 packets transmitted"));
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The loop waits while the button is disabled during the ping. It sleeps and drains the looper
	 * so that the result posted to the UI thread can land. After 15 seconds it gives up and
	 * returns whatever text is there. If the button never turns disabled, it returns at once.
	 */
	static String ping_result(Button ping, phoneActivity act) throws InterruptedException {
		ping.performClick();
		long end = System.currentTimeMillis() + 15000;
		while (!ping.isEnabled() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle();
		}
		return text(act, R.id.pingres);
	}

	@Test
	public void quick_guide_page() {
		phoneActivity act = open(main(), "8");
		assertEquals("Quick guide", act.getActionBar().getTitle());
		assertEquals("file:///android_asset/helpquick.htm",
				shadowOf((WebView) act.findViewById(R.id.myweb)).getLastLoadedUrl());
	}

	@Test
	public void about_shows_version_lite_text_and_the_store_search() {
		phoneActivity act = open(main(), "9");
		assertEquals("Version " + act.getString(R.string.app_versionName), text(act, R.id.vname));
		assertEquals("This lite version has a limited keyboard.", text(act, R.id.licinfo1));
		assertTrue(text(act, R.id.licinfo3).contains("Google Play"));

		// The buy link must start a view intent whose data holds a search query, and it must also
		// show a toast.
		act.findViewById(R.id.wwwbuy).performClick();
		Intent store = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("search?q="));
		assertEquals("Starting Google Play", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lock_refuses_configure_and_settings_until_the_right_key() {
		MainActivity main = main();
		// Entry 10 opens a key prompt as an alert whose custom view is the EditText. Confirming a
		// key while unlocked sets the lock with that key.
		open(main, "10");
		AlertDialog lock = alert();
		((EditText) shadowOf(lock).getView()).setText("k3y");
		press(lock, AlertDialog.BUTTON_POSITIVE);
		assertTrue(myconfig.is_locked);

		// While the lock is set, opening configure or settings shows the locked message and
		// attaches no detail fragment in either manager.
		for (String id : new String[] { "2", "3" }) {
			phoneActivity refused = open(main(), id);
			AlertDialog locked = alert();
			assertEquals("The configuration is locked.", message(locked));
			assertEquals(null, refused.getSupportFragmentManager().findFragmentById(R.id.connect_detail_container));
			assertEquals(null, refused.getFragmentManager().findFragmentById(R.id.connect_detail_container));
		}

		// The negative button of the last locked alert leads to the unlock prompt. A wrong key
		// there leaves the lock set.
		AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
		press(locked, AlertDialog.BUTTON_NEGATIVE);
		AlertDialog unlock = alert();
		((EditText) shadowOf(unlock).getView()).setText("wrong");
		press(unlock, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Wrong key", message(alert()));
		assertTrue(myconfig.is_locked);

		open(main(), "10");
		unlock = alert();
		((EditText) shadowOf(unlock).getView()).setText("k3y");
		press(unlock, AlertDialog.BUTTON_POSITIVE);
		assertFalse(myconfig.is_locked);
		// The flag must stay clear after a registry reload, and configure must open normally
		// again.
		myconfig.load_registry(main, true);
		assertFalse(myconfig.is_locked);
		assertTrue(open(main(), "2").getSupportFragmentManager()
				.findFragmentById(R.id.connect_detail_container) instanceof iplistfragment);
	}

	@Test
	public void without_the_store_flag_the_key_is_stored_but_a_wrong_one_refused() {
		// With the store flag cleared, the licence key preference opens a form with company and
		// key fields.
		myconfig.is_google_store = false;
		phoneActivity act = open(main(), "3");
		Settingsfragment f = (Settingsfragment) act.getFragmentManager()
				.findFragmentById(R.id.connect_detail_container);
		click_pref(f, "License key");
		licenseDialogFragment dialog = (licenseDialogFragment) act.getFragmentManager()
				.findFragmentByTag("input dialog");
		dialog.EditText_company.setText("Example Company");
		dialog.EditText_key.setText("512345");
		dialog.btn.performClick();

		// Reloading reads back both values, which shows the button stored them even though
		// check_license rejects this key.
		myconfig.load_registry(act, true);
		assertEquals("Example Company", myconfig.param_licensename);
		assertEquals("512345", myconfig.param_licensekey);
		assertFalse(myconfig.check_license());

		// With an invalid key, the connect entry opens the about screen instead and shows a notice
		// alert.
		phoneActivity connect = open(main(), "1");
		assertEquals("About", connect.getActionBar().getTitle());
		assertTrue(message(alert()).startsWith("This version can only be used with a valid license key"));
		assertEquals("used with a valid license key.", text(connect, R.id.licinfo2));
	}
}
