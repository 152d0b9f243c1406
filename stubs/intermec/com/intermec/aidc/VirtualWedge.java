/*
 * Stand-in for the Intermec AIDC reader SDK (a device library that is not published), with only
 * the members MySessionActivity calls. There is no reader here, so no barcode is ever read.
 */
package com.intermec.aidc;

public class VirtualWedge {

	public VirtualWedge() throws VirtualWedgeException {
	}

	/**
	 * The wedge would type scans as keystrokes; with no reader there is nothing to switch.
	 */
	public void setEnable(boolean enable) throws VirtualWedgeException {
	}
}
