package dk.zalnonia.tn3270lite;

import android.view.MotionEvent;

/**
 * The touch calls DotView makes, on one MotionEvent. Pointer 0 and 1 are the two fingers of a
 * pinch.
 */
public class WrapMotionEvent {

	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY() {
		return event.getY();
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public long getEventTime() {
		return event.getEventTime();
	}
}
