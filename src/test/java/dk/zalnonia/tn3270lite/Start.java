package dk.zalnonia.tn3270lite;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, run only when asked (mvn -q test -Dtest=Start): MainActivity as the phone starts it,
 * and its main list printed. With -Dhost and -Dport the host is saved as the single host entry,
 * Connect is tapped, and the first screen the host sends is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppRun {

	@Test
	public void start() {
		MainActivity main = main();
		ListView list = ((ConnectListFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.connect_list)).getListView();
		System.out.println(main.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		String ip = System.getProperty("host");
		if (ip == null) {
			return;
		}
		save_host(ip, Integer.parseInt(System.getProperty("port", "23")));
		MySessionActivity session = connect();
		// The host's first screen replaces the connection messages.
		System.out.print(wait_until(session, s -> session.st.eor_mode && !s.startsWith("Connect to")
				&& !s.trim().isEmpty()));
	}
}
