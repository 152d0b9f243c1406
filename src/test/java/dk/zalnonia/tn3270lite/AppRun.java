package dk.zalnonia.tn3270lite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tn3270host.Tn3270Host;

/**
 * What the tests and the start share: the app started as the phone starts it, a host entry
 * saved as Configure saves one, and a session opened through Connect.
 */
public abstract class AppRun {

	protected Tn3270Host host;
	protected final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void fresh_app() {
		// The app keeps its state in statics, which outlive one test.
		myconfig.fragment = null;
		myconfig.nativeFragment = null;
		myconfig.is_lite = true;
		myconfig.is_google_store = true;
	}

	@After
	public void close_all() {
		for (int i = started.size() - 1; i >= 0; i--) {
			try {
				started.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished by the app
			}
		}
		if (host != null) {
			host.close();
		}
	}

	protected <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		return c.get();
	}

	/** Leaves a screen as Back or Up does: the activity is destroyed. */
	protected void leave(android.app.Activity a) {
		for (ActivityController<?> c : started) {
			if (c.get() == a) {
				c.pause().stop().destroy();
				started.remove(c);
				return;
			}
		}
	}

	protected MainActivity main() {
		return start(MainActivity.class, null);
	}

	/** Taps entry id of the main list on a phone and opens the screen it starts. */
	protected phoneActivity open(MainActivity main, String id) {
		ListView list = ((ConnectListFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.connect_list)).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (((dk.zalnonia.tn3270lite.dummy.DummyContent.DummyItem) list.getItemAtPosition(i)).id.equals(id)) {
				shadowOf(list).performItemClick(i);
			}
		}
		return start(phoneActivity.class, shadowOf(main).getNextStartedActivity());
	}

	/** Saves host entry 0 the way Configure saves one and starts the stand-in host. */
	protected myconfig.host_list add_host(boolean tls, String... lu_names) throws Exception {
		host = new Tn3270Host(0, java.util.Arrays.asList(lu_names), tls ? keystore() : null,
				tls ? "secret".toCharArray() : null);
		int port = host.start();
		return save_host("127.0.0.1", port);
	}

	protected myconfig.host_list save_host(String ip, int port) {
		myconfig.load_registry(RuntimeEnvironment.getApplication(), true);
		myconfig.hostary[0].ip = ip;
		myconfig.hostary[0].port = "" + port;
		myconfig.hostary[0].name = "test host";
		myconfig.save_registry(RuntimeEnvironment.getApplication());
		return myconfig.hostary[0];
	}

	/** Main list, Connect, and the session that the single host entry opens at once. */
	protected MySessionActivity connect() {
		myconfig.save_registry(RuntimeEnvironment.getApplication());
		phoneActivity connect = open(main(), "1");
		Intent session = shadowOf(connect).getNextStartedActivityForResult().intent;
		return start(MySessionActivity.class, session);
	}

	protected static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static tnvt vt(MySessionActivity a) {
		return (tnvt) field(a, "vt");
	}

	/** The rows the terminal shows, as text. */
	protected static String screen(MySessionActivity a) {
		tnvid vram = (tnvid) field(a, "vram");
		StringBuilder b = new StringBuilder();
		for (int y = 1; y <= vram.HEIGHT; y++) {
			for (int x = 1; x <= vram.WIDTH; x++) {
				b.append((char) (vram.read(y, x) & 0xff));
			}
			b.append('\n');
		}
		return b.toString();
	}

	/** Runs the main looper until the screen shows text; real sockets answer meanwhile. */
	protected static String wait_for(MySessionActivity a, String text) {
		String s = wait_until(a, t -> t.contains(text));
		if (!s.contains(text)) {
			throw new AssertionError("no \"" + text + "\" on the screen:\n" + s);
		}
		return s;
	}

	/** Runs the main looper until the screen passes the test, 10 s at most; gives the screen. */
	protected static String wait_until(MySessionActivity a, java.util.function.Predicate<String> done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			String s = screen(a);
			if (done.test(s) || System.currentTimeMillis() > end) {
				return s;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return s;
			}
		}
	}

	/** Types on the soft keyboard: the text lands in the hidden EditText. */
	protected static void type(MySessionActivity a, String text) {
		a.testdims.append(text);
	}

	/** A hardware key press on the session screen. */
	protected static void key(MySessionActivity a, int keycode, int meta) {
		a.testdims.dispatchKeyEvent(new android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN,
				keycode, 0, meta));
	}

	/** Picks an item of the session's options menu, as shown at that moment. */
	protected static boolean menu(MySessionActivity a, int id) {
		android.view.Menu m = new org.robolectric.fakes.RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		android.view.MenuItem item = m.findItem(id);
		if (!item.isVisible()) {
			throw new AssertionError(item.getTitle() + " is not shown");
		}
		return a.onOptionsItemSelected(item);
	}

	/** Clicks the pop-up or bottom-row button with this label. */
	protected static void button(MySessionActivity a, String label) {
		for (int id : new int[] { R.id.roottop, R.id.roottop22, R.id.roottop2, R.id.roottop3, R.id.rootbund }) {
			android.view.ViewGroup row = (android.view.ViewGroup) a.findViewById(id);
			for (int i = 0; i < row.getChildCount(); i++) {
				android.view.View b = row.getChildAt(i);
				if (b instanceof android.widget.Button && label.equals(((android.widget.Button) b).getText().toString())
						&& b.getVisibility() == android.view.View.VISIBLE) {
					b.performClick();
					return;
				}
			}
		}
		throw new AssertionError("no visible button " + label);
	}

	/** The text of screen row y (1-based). */
	protected static String row(MySessionActivity a, int y) {
		return screen(a).split("\n")[y - 1];
	}

	/** A certificate issued for 127.0.0.1 alone, trusted as the only one. */
	private static java.io.File keystore() throws Exception {
		java.io.File ks = java.io.File.createTempFile("host", ".p12");
		ks.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass",
				"secret", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=stand-in host",
				"-validity", "2", "-ext", "san=ip:127.0.0.1").inheritIO().start();
		if (p.waitFor() != 0) {
			throw new AssertionError("keytool failed");
		}
		System.setProperty("javax.net.ssl.trustStore", ks.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		ks.deleteOnExit();
		return ks;
	}
}
