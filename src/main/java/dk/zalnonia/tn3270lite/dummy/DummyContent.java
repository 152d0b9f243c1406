package dk.zalnonia.tn3270lite.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of the main list. Each id is the number that MainActivity and phoneActivity switch
 * on, so the ids must stay as they are.
 */
public class DummyContent {

	public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

	public static Map<String, DummyItem> ITEM_MAP = new HashMap<String, DummyItem>();

	static {
		addItem(new DummyItem("1", "Connect"));
		addItem(new DummyItem("2", "Configure"));
		addItem(new DummyItem("3", "Settings"));
		addItem(new DummyItem("7", "Net status"));
		addItem(new DummyItem("8", "Quick guide"));
		addItem(new DummyItem("9", "About"));
		addItem(new DummyItem("10", "Lock/Unlock"));
	}

	private static void addItem(DummyItem item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.id, item);
	}

	/**
	 * One list entry; the list shows content through toString.
	 */
	public static class DummyItem {
		public String id;
		public String content;

		public DummyItem(String id, String content) {
			this.id = id;
			this.content = content;
		}

		@Override
		public String toString() {
			return content;
		}
	}
}
