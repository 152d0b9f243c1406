/*
 * Stand-in for the Intermec AIDC reader SDK (a device library that is not published), with only
 * the members MySessionActivity calls. There is no reader here, so no barcode is ever read.
 */
package com.intermec.aidc;

import java.util.ArrayList;
import java.util.List;

public class BarcodeReader {

	private final List<BarcodeReadListener> listeners = new ArrayList<BarcodeReadListener>();

	public BarcodeReader() throws BarcodeReaderException {
	}

	public void addBarcodeReadListener(BarcodeReadListener l) throws BarcodeReaderException {
		listeners.add(l);
	}

	public void close() {
		listeners.clear();
	}
}
