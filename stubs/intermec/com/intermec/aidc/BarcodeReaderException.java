/*
 * Stand-in for the Intermec AIDC reader SDK (a device library that is not published), with only
 * the members MySessionActivity calls. There is no reader here, so no barcode is ever read.
 */
package com.intermec.aidc;

public class BarcodeReaderException extends Exception {
	public BarcodeReaderException(String message) {
		super(message);
	}
}
