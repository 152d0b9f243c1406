/*
 * Exercises input on the session screen against a local Tn3270Host, whose replies the tests wait
 * for on the screen, such as "AID PF1" or "USER=ALICA". Each test connects through session() and
 * waits for the title before anything else. Input arrives as soft-keyboard text, key events,
 * options-menu items, buttons in pop-up rows, or touches. A touch is placed by at(), which turns a
 * 1-based cell into view pixels from the DotView's zoom and offsets and the tnvt's character size.
 * Cursor positions are compared in the packed form get_peger returns: row shifted left eight bits,
 * ORed with the column. Clipboard, voice and scanner results are fed in through Robolectric
 * shadows.
 */
package dk.zalnonia.tn3270lite;

import static dk.zalnonia.tn3270lite.MainScreenTest.alert;
import static dk.zalnonia.tn3270lite.MainScreenTest.idle;
import static dk.zalnonia.tn3270lite.MainScreenTest.message;
import static dk.zalnonia.tn3270lite.MainScreenTest.page;
import static dk.zalnonia.tn3270lite.SessionTest.TITLE;
import static dk.zalnonia.tn3270lite.SessionTest.cell;
import static dk.zalnonia.tn3270lite.SessionTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Keys, touch, clipboard and input around the terminal. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest extends AppRun {

	/**
	 * Waiting for TITLE makes sure the first host screen has arrived before any input is sent.
	 */
	MySessionActivity session() throws Exception {
		add_host(false);
		MySessionActivity a = connect();
		wait_for(a, TITLE);
		return a;
	}

	/**
	 * x is 1-based like the screen, so column 15 starts at index 14 of the row string.
	 */
	static String text(MySessionActivity a, int y, int x, int n) {
		return row(a, y).substring(x - 1, x - 1 + n);
	}

	/** Where the centre of a screen cell (1-based) lies on the terminal view. */
	static float[] at(DotView t, int col, int row) {
		// Drawn as the screen shows it, which places the bitmap.
		t.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(t.getWidth(), t.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888)));
		// vt is read through field(), as the activity's own vt is.
		tnvt vt = (tnvt) field(t, "vt");
		// extra is the width left over when the zoomed bitmap is narrower than the view, never
		// negative; half of it centres the image. A 480-wide view showing an 800-wide bitmap at
		// zoom 2 gives extra 80, a 40-pixel margin.
		int extra = Math.max(0, (int) (t.getWidth() - vt.bmp_width / t.zoom_factor));
		// A cell centre lies (col - 0.5) character widths into the bitmap. Subtracting the scroll
		// offset and dividing by the zoom gives view pixels, and extra_y shifts the result down.
		return new float[] { extra / 2 + ((col - 0.5f) * vt.charWidth - t.x_offset) / t.zoom_factor,
				t.extra_y + ((row - 0.5f) * vt.charHeight - t.y_offset) / t.zoom_factor };
	}

	static void touch(View v, int action, float[] p, long time) {
		MotionEvent e = MotionEvent.obtain(time, time, action, p[0], p[1], 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Up follows down by 50 ms, a short tap. Callers start unrelated taps seconds apart so they
	 * are not taken as a double tap.
	 */
	static void tap(DotView t, int col, int row, long time) {
		float[] p = at(t, col, row);
		touch(t, MotionEvent.ACTION_DOWN, p, time);
		touch(t, MotionEvent.ACTION_UP, p, time + 50);
	}

	/**
	 * Same search as AppRun.button, but it only reports whether a visible button has the label.
	 */
	static boolean shown(MySessionActivity a, String label) {
		for (int id : new int[] { R.id.roottop, R.id.roottop22, R.id.roottop2, R.id.roottop3, R.id.rootbund }) {
			ViewGroup g = (ViewGroup) a.findViewById(id);
			for (int i = 0; i < g.getChildCount(); i++) {
				View b = g.getChildAt(i);
				if (b instanceof android.widget.Button
						&& label.equals(((android.widget.Button) b).getText().toString())
						&& b.getVisibility() == View.VISIBLE) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void soft_keyboard_types_and_backspace_deletes() throws Exception {
		MySessionActivity a = session();
		// One character in the empty field, then backspace.
		type(a, "Q");
		a.testdims.getText().delete(0, 1);
		// Deleting the one typed character puts the cursor back at the field start, row 3 column
		// 15: (3 << 8) | 15 = 783.
		assertEquals((3 << 8) | 15, vt(a).get_peger());
		type(a, "ALICE");
		assertEquals("ALICE", text(a, 3, 15, 5));
		// Deleting the fifth character blanks that cell. The A typed next fills it, and the
		// newline sends Enter, so the host reports ALICA.
		a.testdims.getText().delete(4, 5);
		assertEquals("ALIC ", text(a, 3, 15, 5));
		type(a, "A\n");
		assertEquals("ALICA", text(a, 3, 15, 5));
		wait_for(a, "USER=ALICA");
	}

	@Test
	public void function_keys_from_pop_up_rows_bottom_row_and_hardware() throws Exception {
		MySessionActivity a = session();
		menu(a, R.id.f1_f12_item);
		button(a, "f1");
		wait_for(a, "AID PF1");

		// This lite build locks most keys and says so.
		button(a, "f4");
		// In this build, f4 from the row is refused with a toast, and a hardware F5 with an alert.
		assertEquals("Only possible in the PAID version", ShadowToast.getTextOfLatestToast());
		key(a, KeyEvent.KEYCODE_F5, 0);
		assertTrue(message(alert()).startsWith("The LITE version includes only a limited set"));

		menu(a, R.id.f13_f24_item);
		button(a, "f13");
		wait_for(a, "AID PF13");
		// Shift with F2 counts as F14, twelve function keys higher.
		key(a, KeyEvent.KEYCODE_F2, KeyEvent.META_SHIFT_ON);
		wait_for(a, "AID PF14");

		// With portrait keys on, the keyboard item shows the bottom row, whose buttons include
		// f23, pa1 and clear.
		myconfig.param_portrait_keys = true;
		menu(a, R.id.keyboard_item);
		assertTrue(a.bund_active);
		button(a, "f23");
		wait_for(a, "AID PF23");
		menu(a, R.id.f3_item);
		button(a, "pa1");
		wait_for(a, "AID PA1");
		button(a, "clear");
		wait_for(a, "AID CLEAR");
	}

	@Test
	public void tap_moves_double_tap_enters_and_hotspot_sends_its_key() throws Exception {
		MySessionActivity a = session();
		DotView t = a.terminal;
		// A single tap moves the cursor to the tapped cell, row 5 column 20.
		tap(t, 20, 5, 1000);
		assertEquals((5 << 8) | 20, vt(a).get_peger());

		// Two taps 200 ms apart make a double tap. The cursor goes to the first tap's cell, row 6
		// column 16, and Enter is sent from there; the second tap's cell is not used.
		tap(t, 16, 6, 5000);
		tap(t, 30, 9, 5200);
		assertEquals((6 << 8) | 16, vt(a).get_peger());
		wait_for(a, "AID ENTER CURSOR 06/16");

		// The status line does not move the cursor.
		int cursor = vt(a).get_peger();
		// Row 25 lies below the 24 host rows.
		tap(t, 10, 25, 9000);
		assertEquals(cursor, vt(a).get_peger());

		myconfig.param_hotspot = true;
		// With hotspots on, update_vram marks the two cells of "F3" with bit 0x08000000 and leaves
		// the '=' after them unmarked. Tapping the marked cells sends that key, and the host
		// answers with GOODBYE.
		vt(a).update_vram();
		// indexOf is 0-based, so adding 1 gives the screen column.
		int f3 = row(a, 24).indexOf("F3=") + 1;
		assertEquals(0x08000000, cell(a, 24, f3) & 0x08000000);
		assertEquals(0x08000000, cell(a, 24, f3 + 1) & 0x08000000);
		assertEquals(0, cell(a, 24, f3 + 2) & 0x08000000);
		tap(t, f3 + 1, 24, 13000);
		wait_for(a, "GOODBYE");
	}

	static MotionEvent two_fingers(int action, float spread, long time) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// The two pointers sit at 150 - spread and 150 + spread on one line, so a larger
			// spread is a wider pinch.
			coords[i].x = 150 + (i == 0 ? -spread : spread);
			coords[i].y = 200;
		}
		return MotionEvent.obtain(time, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinch_zooms_drag_scrolls_hold_moves_down_and_zoom_resets() throws Exception {
		MySessionActivity a = session();
		DotView t = a.terminal;
		t.check_zoom();
		float fitted = t.zoom_factor;

		touch(t, MotionEvent.ACTION_DOWN, new float[] { 140, 200 }, 100);
		// The second finger comes down 20 pixels from centre and moves out to 120. Spreading the
		// fingers lowers zoom_factor, which at() divides by, so the image is drawn larger.
		t.dispatchTouchEvent(two_fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 110));
		t.dispatchTouchEvent(two_fingers(MotionEvent.ACTION_MOVE, 120, 200));
		assertTrue(t.zoom_factor < fitted);
		touch(t, MotionEvent.ACTION_UP, new float[] { 140, 200 }, 300);

		int y_offset = t.y_offset;
		touch(t, MotionEvent.ACTION_DOWN, new float[] { 100, 300 }, 1000);
		// Dragging one finger up by 100 pixels scrolls: y_offset grows.
		touch(t, MotionEvent.ACTION_MOVE, new float[] { 100, 200 }, 1050);
		assertTrue(t.y_offset > y_offset);
		touch(t, MotionEvent.ACTION_UP, new float[] { 100, 200 }, 1100);

		// Held still for more than 300 ms, then pulled down in small steps.
		t.extra_y = 0;
		// The first move comes at 2420, more than 300 ms after the down at 2000, so the pull
		// shifts the terminal down. Five steps of 10 leave extra_y at 50.
		touch(t, MotionEvent.ACTION_DOWN, new float[] { 100, 100 }, 2000);
		for (int i = 1; i <= 5; i++) {
			touch(t, MotionEvent.ACTION_MOVE, new float[] { 100, 100 + 10 * i }, 2400 + 20 * i);
		}
		assertEquals(50, t.extra_y);
		touch(t, MotionEvent.ACTION_UP, new float[] { 100, 150 }, 2600);

		// The zoom item clears the scroll. check_zoom then fits the screen into the height left
		// after the 50-pixel pull, so the factor grows by height / (height - 50).
		menu(a, R.id.zoom_item);
		assertEquals(0, t.y_offset);
		t.check_zoom();
		assertEquals(fitted * (t.getHeight()) / (t.getHeight() - 50), t.zoom_factor, 0.01);
	}

	static ClipboardManager clipboard(Activity a) {
		return (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	static String clip(Activity a) {
		return clipboard(a).getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void select_copy_copy_all_and_paste() throws Exception {
		MySessionActivity a = session();
		DotView t = a.terminal;
		// Dragged from a left column down to a right one, then from a right one down to a left
		// one: the same rectangle.
		int[][] drags = { { 2, 21 }, { 21, 2 } };
		for (int[] d : drags) {
			menu(a, R.id.select_item);
			touch(t, MotionEvent.ACTION_DOWN, at(t, d[0], 1), 100);
			touch(t, MotionEvent.ACTION_MOVE, at(t, d[1], 2), 150);
			touch(t, MotionEvent.ACTION_UP, at(t, d[1], 2), 200);
			// Row 2 column 10 lies inside the dragged rectangle, so it carries the selection bit
			// 0x04000000.
			assertEquals(0x04000000, cell(a, 2, 10) & 0x04000000);
			menu(a, R.id.copy_item);
			// Copy takes columns 2 to 21 of rows 1 and 2, 20 characters each, joined by CRLF, and
			// ends selection mode.
			assertEquals("STAND-IN TN3270 HOST\r\nLOOPBACK TEST HOST, ", clip(a));
			assertFalse(a.mouse_active);
		}

		menu(a, R.id.select_item);
		// Copy all takes all 24 host rows as shown; the last line equals screen row 24.
		menu(a, R.id.copyall_item);
		String[] lines = clip(a).split("\r\n");
		assertEquals(24, lines.length);
		assertEquals(row(a, 24), lines[23]);

		// Each pasted line starts under the first one.
		clipboard(a).setPrimaryClip(ClipData.newPlainText("text", "12\r\nXY"));
		// set_cursor takes a 0-based column and row, so (14, 4) is column 15 of row 5.
		a.set_cursor(14, 4, false);
		menu(a, R.id.paste_item);
		assertEquals("12", text(a, 5, 15, 2));
		assertEquals("XY", text(a, 6, 15, 2));

		// An 801-character paste is not typed at once; an alert asks first.
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 801; i++) {
			big.append('9');
		}
		clipboard(a).setPrimaryClip(ClipData.newPlainText("text", big));
		menu(a, R.id.paste_item);
		assertEquals("Do you really want to paste 801 characters", message(alert()));
	}

	@Test
	public void ctrl_keys_shift_arrows_and_the_mouse_menu() throws Exception {
		MySessionActivity a = session();
		// Two shift-right presses select three cells from the cursor, row 3 columns 15 to 17.
		// Ctrl+C copies them and ends the selection.
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_SHIFT_ON);
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_SHIFT_ON);
		assertTrue(a.mouse_active);
		key(a, KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON);
		assertEquals(text(a, 3, 15, 3), clip(a));
		assertFalse(a.mouse_active);

		clipboard(a).setPrimaryClip(ClipData.newPlainText("text", "ZED"));
		// Ctrl+V types at the cursor, which the selection left at column 17.
		key(a, KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON);
		assertEquals("ZED", text(a, 3, 17, 3));
		// A clip without text pastes nothing.
		clipboard(a).setPrimaryClip(ClipData.newIntent("intent", new Intent("x")));
		key(a, KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON);
		assertEquals("ZED ", text(a, 3, 17, 4));

		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].x = 100;
		coords[0].y = 100;
		// A right-button mouse press on the terminal opens the Clipboard menu, with Copy as its
		// first item.
		MotionEvent right = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, props, coords, 0,
				MotionEvent.BUTTON_SECONDARY, 1, 1, 0, 0, android.view.InputDevice.SOURCE_MOUSE, 0);
		a.terminal.dispatchTouchEvent(right);
		idle();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Clipboard", menu.getTitle().toString());
		assertEquals("Copy", menu.getItems()[0].toString());
	}

	@Test
	public void pop_up_rows_open_close_and_make_room() throws Exception {
		MySessionActivity a = session();
		// Each menu item opens its own row. The row's height is added to the terminal's extra_y,
		// moving the image down by that much.
		int[][] rows = { { R.id.f1_f12_item, R.id.roottop }, { R.id.f13_f24_item, R.id.roottop22 },
				{ R.id.f3_item, R.id.roottop2 }, { R.id.arrows_item, R.id.roottop3 } };
		String[] first = { "f1", "f13", "del", "enter" };
		for (int i = 0; i < rows.length; i++) {
			menu(a, rows[i][0]);
			assertTrue(shown(a, first[i]));
			int height = ((layoutwrap) a.findViewById(rows[i][1])).gethoejde();
			assertTrue(height > 0);
			assertEquals(height, a.terminal.extra_y);
		}
		// Only the last one opened stays open; cancel closes it.
		assertFalse(shown(a, "f1"));
		button(a, "cancel");
		assertFalse(shown(a, "enter"));
		assertEquals(0, a.terminal.extra_y);

		// The arrows move the cursor and wrap within the row.
		menu(a, R.id.arrows_item);
		// From column 80 of row 3, child 1 of the arrows row moves right and wraps to column 1 of
		// the same row.
		a.set_cursor(79, 2, false);
		((ViewGroup) a.findViewById(R.id.roottop3)).getChildAt(1).performClick();
		assertEquals((3 << 8) | 1, vt(a).get_peger());

		myconfig.param_portrait_keys = true;
		menu(a, R.id.keyboard_item);
		// The bottom row's cancel button is labelled "cancel." with a period, which tells it apart
		// from the pop-up rows' cancel.
		assertTrue(shown(a, "cancel."));
		button(a, "cancel.");
		assertFalse(a.bund_active);
		assertFalse(shown(a, "f1"));
	}

	@Test
	public void hardware_keys_do_what_settings_map_them_to() throws Exception {
		MySessionActivity a = session();
		// With the default mapping, the camera key moves the cursor from row 3 to row 4 in the
		// same column: (4 << 8) | 15.
		key(a, KeyEvent.KEYCODE_CAMERA, 0);
		assertEquals((4 << 8) | 15, vt(a).get_peger());
		// Mapping volume up to Arrows makes that key open the arrows row, found by its scan
		// button. D-pad centre then sends Enter with the cursor at 04/15.
		myconfig.param_sound_up = "Arrows";
		key(a, KeyEvent.KEYCODE_VOLUME_UP, 0);
		assertTrue(shown(a, "scan"));
		key(a, KeyEvent.KEYCODE_DPAD_CENTER, 0);
		wait_for(a, "AID ENTER CURSOR 04/15");
	}

	@Test
	public void voice_input_types_the_best_match() throws Exception {
		MySessionActivity a = session();
		menu(a, R.id.voice);
		// With no activity for speech recognition, the item only shows a toast. Once one is
		// registered with the package manager, it is started for a result, and the first match is
		// typed into the field.
		assertEquals("Voice recognizer not possible on this device", ShadowToast.getTextOfLatestToast());

		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "example.recognizer";
		recognizer.activityInfo.name = "example.recognizer.Listen";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		menu(a, R.id.voice);
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		ArrayList<String> heard = new ArrayList<String>();
		heard.add("DAVE");
		heard.add("DAVID");
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		assertEquals("DAVE ", text(a, 3, 15, 5));
	}

	@Test
	public void scanner_result_is_typed_with_tab_and_enter_as_set() throws Exception {
		MySessionActivity a = session();
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new android.content.pm.ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// Registering an activity for the SCAN intent lets the scan item start it for a result,
		// under the request code checked below.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

		menu(a, R.id.scan);
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(49374, asked.requestCode);
		// With barcode_tab set, the digits are typed and the cursor tabs on to the next field, row
		// 4 column 15.
		myconfig.param_barcode_tab = true;
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "4711").putExtra("SCAN_RESULT_FORMAT", "EAN_8"));
		assertEquals("4711", text(a, 3, 15, 4));
		assertEquals((4 << 8) | 15, vt(a).get_peger());

		// The arrows row's scan button starts it too; Enter follows when set.
		menu(a, R.id.arrows_item);
		button(a, "scan");
		asked = shadowOf(a).getNextStartedActivityForResult();
		myconfig.param_barcode_tab = false;
		// Now tab is off and enter is on: 123 is typed at row 5 column 15 and followed by Enter,
		// so the host reports NUMBER=123.
		myconfig.param_barcode_enter = true;
		a.set_cursor(14, 4, false);
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "123").putExtra("SCAN_RESULT_FORMAT", "EAN_8"));
		wait_for(a, "NUMBER=123");
	}

	@Test
	public void quick_guide_from_the_session_menu() throws Exception {
		MySessionActivity a = session();
		menu(a, R.id.guide);
		// The guide shows a dialog whose page is a help file from the app's assets.
		assertEquals("file:///android_asset/helpquick.htm", page(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void bottom_row_lies_inside_the_view_with_portrait_zoom() throws Exception {
		MySessionActivity a = session();
		// Portrait zoom is expected to be on by default.
		assertTrue(myconfig.param_pzoom);
		myconfig.param_portrait_keys = true;
		menu(a, R.id.keyboard_item);
		idle();
		layoutwrapunder bund = (layoutwrapunder) a.findViewById(R.id.rootbund);
		// The terminal image fills the view's height.
		assertEquals(bund.getHeight(), myconfig.husk_height);
		// No button may extend below the row's own bottom edge.
		for (int i = 0; i < bund.getChildCount(); i++) {
			assertTrue(bund.getChildAt(i).getBottom() <= bund.getHeight());
		}
	}

	@Test
	public void rows_wrap_to_the_width_and_the_bottom_row_sits_under_the_terminal() throws Exception {
		MySessionActivity a = session();
		menu(a, R.id.f1_f12_item);
		layoutwrap top = (layoutwrap) a.findViewById(R.id.roottop);
		View f1 = top.getChildAt(0);
		// At 13 buttons wide the f1 row takes one line, as high as one button. At 4 wide it takes
		// four lines, which suits 13 buttons, so gethoejde reports four times that height.
		top.layout(0, 0, 13 * f1.getMeasuredWidth(), 400);
		int one_row = top.gethoejde();
		assertEquals(f1.getMeasuredHeight(), one_row);
		top.layout(0, 0, 4 * f1.getMeasuredWidth(), 400);
		assertEquals(4 * one_row, top.gethoejde());

		myconfig.param_portrait_keys = true;
		menu(a, R.id.keyboard_item);
		// husk_height sets where the bottom row starts. After reset_bund and a 320 by 800 layout,
		// the first button's top is at 300, and the last one sits elsewhere because the row wraps.
		myconfig.husk_height = 300;
		a.reset_bund();
		layoutwrapunder bund = (layoutwrapunder) a.findViewById(R.id.rootbund);
		bund.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		bund.layout(0, 0, 320, 800);
		assertEquals(300, bund.getChildAt(0).getTop());
		assertNotEquals(300, bund.getChildAt(bund.getChildCount() - 1).getTop());
	}
}
