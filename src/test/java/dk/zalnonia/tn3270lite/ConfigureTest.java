package dk.zalnonia.tn3270lite;

import static dk.zalnonia.tn3270lite.MainScreenTest.alert;
import static dk.zalnonia.tn3270lite.MainScreenTest.click_pref;
import static dk.zalnonia.tn3270lite.MainScreenTest.idle;
import static dk.zalnonia.tn3270lite.MainScreenTest.message;
import static dk.zalnonia.tn3270lite.MainScreenTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Configure and Settings. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest extends AppRun {

	static ListView list(phoneActivity a) {
		return (ListView) a.findViewById(R.id.ListView1);
	}

	/** The rows as "address/name". */
	static List<String> rows(phoneActivity a) {
		ListView l = list(a);
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < l.getCount(); i++) {
			// Asking the adapter for each row, rather than reading the ListView's children, reads
			// every entry whether or not the list has been laid out.
			View row = l.getAdapter().getView(i, null, l);
			r.add(((TextView) row.findViewById(R.id.txtPresidentName)).getText() + "/"
					+ ((TextView) row.findViewById(R.id.txtDescription)).getText());
		}
		return r;
	}

	static iplistDialogFragment dialog(phoneActivity a) {
		// The dialog comes from a fragment transaction that runs on the main looper, so the looper
		// is idled before the lookup by tag.
		idle();
		return (iplistDialogFragment) a.getSupportFragmentManager().findFragmentByTag("input dialog");
	}

	/** The "New..." row of an empty list is configured by a tap; later hosts come by Add. */
	static void add(phoneActivity conf, String ip, String name) {
		// An empty list holds one placeholder entry whose address starts with "New...", shown as
		// "New.../". Tapping it edits slot 0 in place instead of adding a second entry.
		if (myconfig.hostary[0].ip.startsWith("New...")) {
			shadowOf(list(conf)).performItemClick(0);
		} else {
			shadowOf(conf).clickMenuItem(R.id.add_item);
		}
		iplistDialogFragment d = dialog(conf);
		d.EditText_ip.setText(ip);
		d.EditText_name.setText(name);
		// Clicking btn saves the entry. Idling afterwards lets the list refresh before its rows
		// are read.
		d.btn.performClick();
		idle();
	}

	@Test
	public void add_a_host_with_every_field() {
		// On a fresh registry, Configure shows only the placeholder row.
		phoneActivity conf = open(main(), "2");
		assertEquals("[New.../]", rows(conf).toString());
		add(conf, "10.0.0.1", "one");
		shadowOf(conf).clickMenuItem(R.id.add_item);
		iplistDialogFragment d = dialog(conf);
		d.EditText_name.setText("Payroll");
		d.EditText_ip.setText("10.1.2.3");
		d.EditText_port.setText("992");
		d.EditText_luname.setText("LU000002");
		d.EditText_user.setText("ALICE");
		d.EditText_password.setText("pw");
		d.CheckBox_use_ssl.setChecked(true);
		d.CheckBox_tn3270e.setChecked(true);
		d.CheckBox_keepalive.setChecked(true);
		d.CheckBox_enable_auto_login.setChecked(true);
		d.r32x80.setChecked(true);
		d.spinner_codepage.setSelection(7);
		d.btn.performClick();
		idle();
		assertEquals("[10.0.0.1/one, 10.1.2.3/Payroll]", rows(conf).toString());

		// Reloading replaces hostary with what was stored, so the next checks test persistence,
		// not the dialog. The code page spinner at position 7 is expected to come back as 277.
		myconfig.load_registry(conf, false);
		myconfig.host_list h = myconfig.hostary[1];
		assertEquals("Payroll 10.1.2.3 992 LU000002 ALICE pw 277",
				h.name + " " + h.ip + " " + h.port + " " + h.luname + " " + h.user + " " + h.password + " " + h.codepage);
		assertTrue(h.use_ssl && h.tn3270e && h.keepalive && h.enable_auto_login && h.size32x80);

		// Back saves as Done does.
		shadowOf(conf).clickMenuItem(R.id.add_item);
		d = dialog(conf);
		d.EditText_ip.setText("host.example");
		d.EditText_port.setText("23");
		// Cancelling the dialog keeps the typed address as a new row. The name was left empty, so
		// nothing follows the slash.
		d.getDialog().cancel();
		idle();
		assertEquals("[10.0.0.1/one, 10.1.2.3/Payroll, host.example/]", rows(conf).toString());
	}

	@Test
	public void add_on_an_empty_list_gives_the_single_host_that_connect_opens() {
		phoneActivity conf = open(main(), "2");
		// Add on the placeholder list fills slot 0. With that single host, Connect starts a
		// session at once, which the class of the next started activity shows.
		shadowOf(conf).clickMenuItem(R.id.add_item);
		iplistDialogFragment d = dialog(conf);
		d.EditText_ip.setText("10.0.0.1");
		d.btn.performClick();
		idle();
		assertEquals("[10.0.0.1/]", rows(conf).toString());
		leave(conf);
		phoneActivity connect = open(main(), "1");
		assertEquals(MySessionActivity.class.getName(),
				shadowOf(connect).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Configure on a list with all 60 entries in use. */
	phoneActivity full_list() {
		myconfig.load_registry(org.robolectric.RuntimeEnvironment.getApplication(), true);
		for (int i = 0; i < myconfig.MAX_HOSTS; i++) {
			myconfig.hostary[i].ip = "10.0.0." + i;
		}
		myconfig.save_registry(org.robolectric.RuntimeEnvironment.getApplication());
		return open(main(), "2");
	}

	@Test
	public void sixty_hosts_is_the_limit() {
		phoneActivity conf = full_list();
		shadowOf(conf).clickMenuItem(R.id.add_item);
		// Add on a full list shows this alert instead of the dialog.
		assertEquals("No space for more devices", message(alert()));
	}

	@Test
	public void delete_on_a_full_list_keeps_the_other_59() {
		phoneActivity conf = full_list();
		shadowOf(list(conf)).performItemClick(0);
		dialog(conf).bdelete.performClick();
		idle();
		List<String> r = rows(conf);
		assertEquals(59, r.size());
		assertEquals("10.0.0.1/", r.get(0));
		assertEquals("10.0.0.59/", r.get(58));
	}

	@Test
	public void edit_then_delete_a_host() {
		phoneActivity conf = open(main(), "2");
		add(conf, "10.0.0.1", "one");
		add(conf, "10.0.0.2", "two");

		// A tap opens the dialog filled with that row's entry.
		shadowOf(list(conf)).performItemClick(0);
		iplistDialogFragment d = dialog(conf);
		assertEquals("one", d.EditText_name.getText().toString());
		d.EditText_name.setText("first");
		d.btn.performClick();
		idle();
		assertEquals("[10.0.0.1/first, 10.0.0.2/two]", rows(conf).toString());

		shadowOf(list(conf)).performItemClick(0);
		dialog(conf).bdelete.performClick();
		idle();
		assertEquals("[10.0.0.2/two]", rows(conf).toString());
		// Deleting row 0 compacts the stored array: the second host moves to slot 0, and slot 1 is
		// left with an empty address.
		myconfig.load_registry(conf, false);
		assertEquals("10.0.0.2", myconfig.hostary[0].ip);
		assertEquals("", myconfig.hostary[1].ip);
	}

	@Test
	public void sort_numbers_by_value_and_names_as_text() {
		phoneActivity conf = open(main(), "2");
		add(conf, "zeta", "");
		add(conf, "10.0.0.20", "");
		add(conf, "10.0.0.3", "");
		add(conf, "3com.example", "");
		add(conf, "Alpha", "");
		shadowOf(conf).clickMenuItem(R.id.sort_item);
		assertEquals("[10.0.0.3/, 10.0.0.20/, 3com.example/, Alpha/, zeta/]", rows(conf).toString());
	}

	@Test
	public void delete_all_asks_first() {
		phoneActivity conf = open(main(), "2");
		add(conf, "10.0.0.1", "one");
		shadowOf(conf).clickMenuItem(R.id.deleteall_item);
		AlertDialog ask = alert();
		assertEquals("Do you really want to delete all elements in the list ?", message(ask));
		// The negative button leaves the list as it was. The neutral button deletes everything,
		// leaving only the placeholder row.
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("[10.0.0.1/one]", rows(conf).toString());

		shadowOf(conf).clickMenuItem(R.id.deleteall_item);
		press(alert(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("[New.../]", rows(conf).toString());
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void drag_a_row_by_its_icon() {
		phoneActivity conf = open(main(), "2");
		add(conf, "10.0.0.1", "one");
		add(conf, "10.0.0.2", "two");
		add(conf, "10.0.0.3", "three");
		ListView l = list(conf);
		// An explicit 480 by 800 layout creates the rows as children with positions, so there is
		// something to aim the touch at.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 800);
		View first = l.getChildAt(0);
		View icon = first.findViewById(R.id.icon);
		// The drag starts at the middle of row 0's icon and ends at the middle of row 2. Entry
		// "one" moves to the end and the other two move up.
		float x = icon.getLeft() + icon.getWidth() / 2f;
		float y0 = first.getTop() + first.getHeight() / 2f;
		float y2 = l.getChildAt(2).getTop() + first.getHeight() / 2f;

		touch(l, MotionEvent.ACTION_DOWN, x, y0);
		touch(l, MotionEvent.ACTION_MOVE, x, y2);
		touch(l, MotionEvent.ACTION_UP, x, y2);
		idle();
		assertEquals("[10.0.0.2/two, 10.0.0.3/three, 10.0.0.1/one]", rows(conf).toString());

		// A tap on the icon that does not move still opens the edit dialog.
		l.layout(0, 0, 480, 800);
		touch(l, MotionEvent.ACTION_DOWN, x, y0);
		touch(l, MotionEvent.ACTION_UP, x, y0);
		// Advancing the clock by 500 ms lets delayed touch handling run. The dialog then shows the
		// entry now in row 0, "two".
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals("two", dialog(conf).EditText_name.getText().toString());
	}

	/**
	 * Each pair is a preference title and the name of the static int field in myconfig that holds
	 * that colour.
	 */
	static final String[][] COLOURS = { { "Border Color", "param_color_border" },
			{ "Background Color", "param_color_bg" }, { "Button Color", "param_color_button" },
			{ "Cursor Color", "param_color_cursor" }, { "Color Red", "param_color_red" },
			{ "Color Green", "param_color_green" }, { "Color Blue", "param_color_blue" },
			{ "Color Yellow", "param_color_yellow" }, { "Color White", "param_color_white" },
			{ "Color Pink", "param_color_pink" }, { "Color Turquoise", "param_color_turq" },
			{ "Color Select", "param_color_select" } };

	static int colour(String name) throws Exception {
		// getInt(null) reads a static field. A misspelt name throws and fails the test.
		return myconfig.class.getField(name).getInt(null);
	}

	@Test
	public void each_colour_is_picked_kept_and_reset() throws Exception {
		phoneActivity act = open(main(), "3");
		// Settings sits in a platform fragment, so it is found with getFragmentManager, not the
		// support manager.
		Settingsfragment f = (Settingsfragment) act.getFragmentManager()
				.findFragmentById(R.id.connect_detail_container);
		int n = 0;
		for (String[] c : COLOURS) {
			int before = colour(c[1]);
			click_pref(f, c[0]);
			Dialog d = ShadowDialog.getLatestDialog();
			View area = d.findViewById(R.id.farvedims);
			// The picker gets a 360 by 200 layout so the touch lands on it. Row y 100 is its
			// middle line. x steps by 25 from 20, so the twelve picks fall between 20 and 295, all
			// inside the width.
			area.layout(0, 0, 360, 200);
			// Each colour gets its own hue, on the middle line where colours are full.
			touch(area, MotionEvent.ACTION_DOWN, 20 + 25 * n++, 100);
			d.findViewById(R.id.btnOk).performClick();
			idle();
			assertFalse(d.isShowing());
			assertNotEquals(c[0], before, colour(c[1]));
		}
		List<Integer> picked = new ArrayList<Integer>();
		for (String[] c : COLOURS) {
			picked.add(colour(c[1]));
		}
		// Changing one colour in memory before reloading shows that the values come back from
		// storage.
		myconfig.param_color_white = 0;
		myconfig.load_registry(act, false);
		for (int i = 0; i < COLOURS.length; i++) {
			assertEquals(COLOURS[i][0], (int) picked.get(i), colour(COLOURS[i][1]));
		}

		click_pref(f, "Reset Colors");
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		myconfig.load_registry(act, false);
		// After Reset Colors and reload, the defaults are read as ARGB: white 0xffffffff, pink
		// 0xffff00ff, background 0xff000000.
		assertEquals(0xffffffff, myconfig.param_color_white);
		assertEquals(0xffff00ff, myconfig.param_color_pink);
		assertEquals(0xff000000, myconfig.param_color_bg);
	}

	@Test
	public void full_screen_reaches_the_session_and_a_colour_pick_keeps_the_checkboxes() throws Exception {
		// Starts a host without TLS and saves it as the only entry, so connect() reaches a
		// session.
		add_host(false);
		phoneActivity act = open(main(), "3");
		Settingsfragment f = (Settingsfragment) act.getFragmentManager()
				.findFragmentById(R.id.connect_detail_container);
		click_pref(f, "FULL");
		click_pref(f, "HOTSPOT");
		// A colour is picked and confirmed after the two checkbox clicks; the assertions after it
		// show both settings were kept.
		click_pref(f, COLOURS[0][0]);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		leave(act);
		assertTrue(myconfig.param_hotspot);
		MySessionActivity a = connect();
		// Masking the window flags with FLAG_FULLSCREEN leaves the flag itself only when full
		// screen is on.
		assertEquals(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, a.getWindow().getAttributes().flags
				& android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void a_changed_setting_takes_effect_and_settings_lock() {
		assertFalse(myconfig.param_hotspot);
		phoneActivity act = open(main(), "3");
		Settingsfragment f = (Settingsfragment) act.getFragmentManager()
				.findFragmentById(R.id.connect_detail_container);
		// Each click flips a checkbox. After leaving the screen, hotspot is on and numeric check
		// is off.
		click_pref(f, "HOTSPOT");
		click_pref(f, "NUMERIC_CHECK");
		leave(act);
		assertTrue(myconfig.param_hotspot);
		assertFalse(myconfig.param_numeric_check);

		act = open(main(), "3");
		f = (Settingsfragment) act.getFragmentManager().findFragmentById(R.id.connect_detail_container);
		click_pref(f, "Lock configuration");
		// The lock alert's view is an EditText for the password. Confirming sets is_locked, after
		// which Configure answers with a message instead of opening.
		AlertDialog lock = alert();
		((EditText) shadowOf(lock).getView()).setText("admin");
		press(lock, AlertDialog.BUTTON_POSITIVE);
		assertTrue(myconfig.is_locked);
		open(main(), "2");
		assertEquals("The configuration is locked.", message(alert()));
	}
}
