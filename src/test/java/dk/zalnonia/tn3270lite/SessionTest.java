/*
 * Runs whole 3270 sessions in MySessionActivity against the host that the test base class
 * provides, typing keys and reading back what the screen shows and what the host echoes. Each test
 * registers a host entry with add_host or save_host, sets options on the entry returned, connects,
 * and uses wait_for before acting, because the socket reader works on its own thread. Assertions
 * read screen cells from the private vram buffer, tnvt state such as cursor position, row count
 * and keyboard lock, and flags on the activity. alert, message and press come from MainScreenTest.
 */
package dk.zalnonia.tn3270lite;

import static dk.zalnonia.tn3270lite.MainScreenTest.alert;
import static dk.zalnonia.tn3270lite.MainScreenTest.message;
import static dk.zalnonia.tn3270lite.MainScreenTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session against the stand-in host, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppRun {

	/**
	 * Text on the host's first screen. Waiting for it means the first write has been shown.
	 */
	static final String TITLE = "STAND-IN TN3270 HOST";

	/**
	 * Reads one cell of the private vram buffer through field. The int carries the character
	 * together with attribute bits, which tests mask out. Callers add 1 to a 0-based index taken
	 * from row() to get the column.
	 */
	static int cell(MySessionActivity a, int y, int x) {
		return ((tnvid) field(a, "vram")).read(y, x);
	}

	static void enter(MySessionActivity a) {
		key(a, KeyEvent.KEYCODE_ENTER, 0);
	}

	static void tab(MySessionActivity a) {
		key(a, KeyEvent.KEYCODE_TAB, 0);
	}

	@Test
	public void first_screen_with_fields_colours_and_query_reply() throws Exception {
		add_host(false);
		MySessionActivity a = connect();
		String s = wait_for(a, TITLE);
		// The host echoes the query reply it received, so these lines check what the app reported
		// about itself: the reply ids and a usable area of 80 columns by 24 rows.
		assertTrue(s.contains("QUERY REPLY 80 81 A6 86 87"));
		assertTrue(s.contains("USABLE AREA 80 COLS 24 ROWS"));
		tnvt vt = vt(a);
		assertEquals(24, vt.HEIGHT3270);
		// The expected cursor is row 3 in the high byte and column 15 in the low byte, which is
		// the start of the underscored user field checked below.
		assertEquals((3 << 8) | 15, vt.get_peger());
		assertTrue(vt.getdisp25(a.online).startsWith("Online"));

		// The title's host colour (turquoise), the user field's underscore and base colour
		// (unprotected normal: green), the label's base colour (protected normal: blue).
		assertEquals(0x500000, cell(a, 1, 3) & 0x700000);
		assertEquals(0x80000 | 0x400000, cell(a, 3, 15) & 0xff0000);
		assertEquals(0x100000, cell(a, 3, 3) & 0x700000);
		// The colour line: reverse and blink show.
		int reverse = row(a, 8).indexOf("REVERSE") + 1;
		int blink = row(a, 8).indexOf("BLINK") + 1;
		assertEquals(0x40000, cell(a, 8, reverse) & 0x40000);
		assertEquals(0x20000, cell(a, 8, blink) & 0x20000);
		// Without Hotspot, the F3= label is not marked.
		assertEquals(0, cell(a, 24, row(a, 24).indexOf("F3=") + 1) & 0x08000000);
	}

	@Test
	public void typed_fields_and_enter_reach_the_host() throws Exception {
		add_host(false);
		MySessionActivity a = connect();
		wait_for(a, TITLE);
		// Tab moves through the three unprotected fields in turn: user, password, number.
		type(a, "ALICE");
		tab(a);
		type(a, "secret");
		tab(a);
		type(a, "42");
		enter(a);
		// Enter locks the keyboard at once. The host's reply unlocks it again, which the final
		// assertion checks after the echo arrives.
		assertFalse(vt(a).keyboard_open);
		String s = wait_for(a, "USER=ALICE");
		assertTrue(s.contains("AID ENTER CURSOR 05/17"));
		assertTrue(s.contains("PASSWORD=6 CHARS NUMBER=42"));
		// The password field does not show what was typed.
		assertFalse(s.contains("secret"));
		assertTrue(vt(a).keyboard_open);
	}

	@Test
	public void model_3_uses_32_rows() throws Exception {
		// size32x80 asks for the alternate 32-row screen. The host's echo and the function key row
		// on row 32 show that it took effect.
		add_host(false).size32x80 = true;
		MySessionActivity a = connect();
		String s = wait_for(a, TITLE);
		assertTrue(s.contains("SIZE 32x80"));
		assertTrue(s.contains("USABLE AREA 80 COLS 32 ROWS"));
		assertTrue(vt(a).alternate);
		assertEquals(32, vt(a).HEIGHT3270);
		assertTrue(row(a, 32).contains("F3=Exit"));

		// Clear goes back to 24x80 until the host writes the alternate size again.
		key(a, KeyEvent.KEYCODE_MOVE_END, KeyEvent.META_SHIFT_ON);
		assertEquals(24, vt(a).HEIGHT3270);
		s = wait_for(a, "AID CLEAR");
		assertEquals(32, vt(a).HEIGHT3270);
	}

	@Test
	public void tn3270e_takes_the_lu_name_it_asks_for() throws Exception {
		myconfig.host_list h = add_host(false, "LU000001", "LU000002");
		h.tn3270e = true;
		h.luname = "LU000002";
		MySessionActivity a = connect();
		String s = wait_for(a, TITLE);
		assertTrue(s.contains("LU LU000002  SIZE 24x80  TN3270E"));
		assertTrue(a.tn3270e_flag);
		assertTrue(vt(a).getdisp25(true).contains("LU LU000002"));

		// Later screens ask for a response, which the app sends.
		enter(a);
		wait_for(a, "AID ENTER");
		enter(a);
		// The host counts the responses it received. A count of 1 shows the reply to the second
		// screen arrived.
		wait_for(a, "RSP 1");
	}

	@Test
	public void rejected_lu_name_shows_its_reason_and_the_trace() throws Exception {
		myconfig.host_list h = add_host(false, "LU000001");
		h.tn3270e = true;
		h.luname = "NOSUCHLU";
		// Settings' "Show telnet negotiation".
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putBoolean("NEGO_TELNET", true).commit();
		MySessionActivity a = connect();
		// The rejection text and the negotiation trace both appear on screen, each trace line
		// prefixed with its sender.
		String s = wait_for(a, "The LU name is not known");
		assertTrue(s.contains("HOST: IAC DO TN3270E"));
		assertTrue(s.contains("CLIENT: IAC  WILL TN3270E"));
	}

	@Test
	public void tls_when_the_entry_has_ssl() throws Exception {
		add_host(true).use_ssl = true;
		MySessionActivity a = connect();
		wait_for(a, TITLE);
		type(a, "BOB");
		enter(a);
		wait_for(a, "USER=BOB");
		leave(a);

		// The same trusted host under a name that its certificate is not issued for is refused.
		String port = myconfig.hostary[0].port;
		// Same port but a different name, so the TLS handshake's name check must fail the connect.
		save_host("localhost", Integer.parseInt(port)).use_ssl = true;
		assertEquals("Cannot connect to Server: localhost:" + port, failure(connect()));
	}

	@Test
	public void attn_sysreq_and_sscp_lu_mode() throws Exception {
		add_host(false).tn3270e = true;
		MySessionActivity a = connect();
		wait_for(a, TITLE);
		// The f3_item menu makes the extra key buttons reachable by the names passed to button.
		menu(a, R.id.f3_item);
		button(a, "attn");
		wait_for(a, "ATTN IP");

		// SysReq turns SSCP-LU mode on. In that mode a typed line ending in a newline goes to the
		// host as plain text.
		button(a, "sysreq");
		assertTrue(a.sysreq_nvt_mode_flag);
		wait_for(a, "SSCP-LU SESSION ON LU000001");
		type(a, "LOGON APPLID\n");
		wait_for(a, "SSCP RECEIVED: LOGON APPLID");

		// A second SysReq ends the mode, and the host then reports the telnet commands it
		// received.
		button(a, "sysreq");
		assertFalse(a.sysreq_nvt_mode_flag);
		String s = wait_for(a, "SSCP-LU SESSION ENDED");
		assertTrue(s.contains("IP 1 AO 2"));
	}

	@Test
	public void nvt_data_shows_and_enter_sends_the_line() throws Exception {
		add_host(false).tn3270e = true;
		MySessionActivity a = connect();
		wait_for(a, TITLE);
		// Three tabs from the user field reach the Command field.
		for (int i = 0; i < 3; i++) {
			tab(a);
		}
		type(a, "NVT");
		enter(a);
		wait_for(a, "NVT-DATA FROM THE HOST");
		assertTrue(a.nvt_mode_flag);
		type(a, "hello there\n");
		wait_for(a, "NVT LINE: hello there");
		// After the line is sent, NVT mode is over and the flag is clear again.
		assertFalse(a.nvt_mode_flag);
	}

	@Test
	public void hardware_enter_sends_the_nvt_line() throws Exception {
		add_host(false).tn3270e = true;
		MySessionActivity a = connect();
		wait_for(a, TITLE);
		// Here the line is ended by the Enter key rather than a typed newline. It must produce the
		// same send as the test above.
		command(a, "NVT");
		wait_for(a, "NVT-DATA FROM THE HOST");
		type(a, "hi");
		enter(a);
		wait_for(a, "NVT LINE: hi");
	}

	@Test
	public void new_line_goes_on_in_a_field_that_runs_on_to_the_next_row() throws Exception {
		add_host(false);
		MySessionActivity a = connect();
		wait_for(a, TITLE);
		// Write: SBA 06/70, SF unprotected; the field runs on to row 8's attribute.
		vt(a).write_3270("\u00f1\u00c2\u0011\u00c7\u00d5\u001d\u0040");
		a.set_cursor(75, 5, false);
		// Shift-Enter acts as new line. It moves to the next row's start only while that position
		// is still inside the unprotected field.
		key(a, KeyEvent.KEYCODE_ENTER, KeyEvent.META_SHIFT_ON);
		assertEquals((7 << 8) | 1, vt(a).get_peger());
		// Row 8 starts with an attribute: on to the next unprotected field.
		key(a, KeyEvent.KEYCODE_ENTER, KeyEvent.META_SHIFT_ON);
		assertEquals((3 << 8) | 15, vt(a).get_peger());
	}

	/** Types a command into the Command field and sends it. */
	static void command(MySessionActivity a, String cmd) {
		// Home puts the cursor in the first unprotected field, so three tabs reach the Command
		// field from any field the cursor was in.
		key(a, KeyEvent.KEYCODE_MOVE_HOME, 0);
		for (int i = 0; i < 3; i++) {
			tab(a);
		}
		type(a, cmd);
		enter(a);
	}

	@Test
	public void read_buffer_read_modified_erase_unprotected_and_alarm() throws Exception {
		add_host(false);
		MySessionActivity a = connect();
		wait_for(a, TITLE);
		type(a, "CAROL");
		command(a, "RB");
		// Read Buffer returns the whole buffer, so the host's echo includes the user name typed
		// before the command.
		wait_for(a, "READ BUFFER");
		assertTrue(screen(a).contains("USER=CAROL"));

		command(a, "RM");
		wait_for(a, "READ MODIFIED");

		command(a, "EAU");
		// Erase All Unprotected brings no visible text, so the test waits for the keyboard to
		// unlock instead of for screen text.
		wait_until(a, s -> vt(a).keyboard_open);
		// Erase All Unprotected emptied the input fields and unlocked the keyboard.
		assertTrue(vt(a).keyboard_open);
		assertFalse(row(a, 3).contains("CAROL"));
		enter(a);
		wait_for(a, "ERASE ALL UNPROTECTED SENT");

		command(a, "BELL");
		wait_for(a, "BELL: ALARM SENT");
		assertTrue(vt(a).keyboard_open);
	}

	@Test
	public void auto_login_types_user_and_password() throws Exception {
		myconfig.host_list h = add_host(false);
		h.enable_auto_login = true;
		h.user = "BOB";
		h.password = "pass12";
		// With auto-login on, the entry's user and password are typed and sent without any key
		// from the test.
		MySessionActivity a = connect();
		String s = wait_for(a, "USER=BOB");
		assertTrue(s.contains("PASSWORD=6 CHARS"));
	}

	@Test
	public void keep_alive_sends_nop() throws Exception {
		add_host(false).keepalive = true;
		MySessionActivity a = connect();
		wait_for(a, TITLE);
		// The counter is pushed forward so that a keep-alive falls due during the sleep. The
		// following Enter makes the host report that one NOP arrived.
		a.keep_alive_counter = 10;
		Thread.sleep(1500);
		enter(a);
		wait_for(a, "NOP 1");
	}

	@Test
	public void host_closing_closes_the_session() throws Exception {
		add_host(false);
		MySessionActivity a = connect();
		wait_for(a, TITLE);
		// F3 makes the host end the session.
		key(a, KeyEvent.KEYCODE_F3, 0);
		wait_for(a, "GOODBYE");
		AlertDialog closed = null;
		// Polls for up to five seconds, because an earlier alert may still be the latest when
		// GOODBYE shows.
		long end = System.currentTimeMillis() + 5000;
		while (closed == null && System.currentTimeMillis() < end) {
			AlertDialog d = alert();
			if (d != null && message(d).contains("closed the session")) {
				closed = d;
			}
			Thread.sleep(20);
		}
		assertEquals("IBM mainframe server has closed the session", message(closed));
		// The reader closes its socket and stops the output timer.
		MySessionActivity.MySocketClass st = (MySessionActivity.MySocketClass) field(a, "st");
		// The same deadline bounds the wait for the reader to close its socket.
		while (!st.sk.isClosed() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(st.sk.isClosed());
		// java.util.Timer throws IllegalStateException on schedule once it has been cancelled,
		// which is how the test sees that the output timer stopped.
		assertThrows(IllegalStateException.class, () -> st.out_timer.schedule(new java.util.TimerTask() {
			public void run() {
			}
		}, 0));
		// The neutral button finishes the activity.
		press(closed, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
	}

	/**
	 * Returns the message of the latest alert seen within five seconds, or null if none appears.
	 */
	static String failure(MySessionActivity a) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			AlertDialog d = alert();
			if (d != null) {
				return message(d);
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void unknown_host_and_refused_connection_say_so() throws Exception {
		// The .invalid top-level name is reserved and never resolves, so the DNS failure is
		// certain.
		save_host("no.such.host.invalid", 23);
		// A key pressed while no socket is open waits, and no false "closed" message follows.
		MySessionActivity a = connect();
		enter(a);
		assertEquals("DNS says unknown host no.such.host.invalid", failure(a));
		// After a pause the latest alert is still the DNS one, which shows the early Enter raised
		// no alert of its own.
		Thread.sleep(300);
		assertEquals("DNS says unknown host no.such.host.invalid", message(alert()));

		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// connect is refused.
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		save_host("127.0.0.1", port);
		assertEquals("Cannot connect to Server: 127.0.0.1:" + port, failure(connect()));
	}

	@Test
	public void protected_and_numeric_positions_refuse_until_reset_or_an_arrow() throws Exception {
		add_host(false);
		MySessionActivity a = connect();
		wait_for(a, TITLE);
		tnvt vt = vt(a);
		// This position is protected. Typing there sets keyboard_bug and the status line shows it.
		// An arrow key clears it.
		a.set_cursor(2, 0, false);
		type(a, "X");
		assertTrue(vt.keyboard_bug);
		assertTrue(vt.getdisp25(true).contains("X Protected"));
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		assertFalse(vt.keyboard_bug);

		a.set_cursor(14, 4, false);
		// The numeric field takes the 7 and refuses the A. Escape resets the error, after which
		// digits go on from where the 7 ended.
		type(a, "7A");
		assertTrue(vt.getdisp25(true).contains("X Numeric"));
		assertEquals('7', row(a, 5).charAt(14));
		key(a, KeyEvent.KEYCODE_ESCAPE, 0);
		assertFalse(vt.keyboard_bug);
		type(a, "8");
		assertEquals("78", row(a, 5).substring(14, 16));

		// With the check off in Settings, the numeric field takes letters.
		myconfig.param_numeric_check = false;
		type(a, "B");
		assertEquals("78B", row(a, 5).substring(14, 17));
	}

	@Test
	public void insert_and_delete_within_a_field() throws Exception {
		add_host(false);
		MySessionActivity a = connect();
		wait_for(a, TITLE);
		type(a, "ABCD");
		a.set_cursor(14, 2, false);
		// Insert mode shifts the field's text right: ABCD becomes XABCD. Delete then pulls the
		// rest left and leaves a blank at the end, giving XACD followed by a blank.
		key(a, KeyEvent.KEYCODE_INSERT, 0);
		type(a, "X");
		assertEquals("XABCD", row(a, 3).substring(14, 19));
		a.set_cursor(17, 2, false);
		key(a, KeyEvent.KEYCODE_DEL, 0);
		assertEquals("XACD ", row(a, 3).substring(14, 19));
		a.set_cursor(16, 2, false);
		menu(a, R.id.f3_item);
		// With the cursor after XA, erasef clears the rest of the field, so only XA is sent.
		button(a, "erasef");
		enter(a);
		// Only the modified user field goes to the host, with its nulls left out.
		String s = wait_for(a, "USER=");
		assertTrue(s.contains("AID ENTER CURSOR 03/17"));
		assertTrue(s, s.contains("USER=XA\n") || s.contains("USER=XA "));
		assertFalse(s.contains("NUMBER="));
	}

	@Test
	public void code_pages_map_national_characters_both_ways() throws Exception {
		// Each case lists a code page, three national characters to type, and the hex the three
		// sent bytes must give.
		String[][] cases = { { "273", "ÄÖÜ", "4ae05a" }, { "277", "ÆØÅ", "7b7c5b" } };
		for (String[] c : cases) {
			add_host(false).codepage = Integer.parseInt(c[0]);
			MySessionActivity a = connect();
			wait_for(a, TITLE);
			type(a, c[1]);
			enter(a);
			// Sent: AID, cursor, SBA and the field's address, then the code page's bytes.
			String sent = "";
			// AID (1 byte), cursor (2), SBA (1) and field address (2) take bytes 0 to 5, so bytes
			// 6 to 8 are the three typed characters.
			for (int k = 6; k < 9; k++) {
				sent += a.tohex(a.ged_tmp[k]);
			}
			assertEquals(c[2], sent);
			// The host echoes those bytes, which show as the same characters again.
			wait_for(a, "USER=" + c[1]);
			// The session and the host are closed before the next code page, so each case connects
			// afresh.
			leave(a);
			host.close();
		}
	}
}
