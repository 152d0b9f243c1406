package dk.zalnonia.tn3270lite;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged by their icon and dropped on another row. A touch that
 * starts elsewhere, or that does not move, is left to the list, so a tap still clicks the row.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mDragPos = INVALID_POSITION;
	private boolean mDragging = false;
	private float mStartY;
	private final int mTouchSlop;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return start_drag(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			if (!start_drag(ev)) {
				return super.onTouchEvent(ev);
			}
			// The list saw the press: cancel it there, so the drag does not also click the row.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_UP) {
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			// Let go above or below the rows: the first or the last row.
			if (to == INVALID_POSITION) {
				to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
			}
			mDragging = false;
			if (to != INVALID_POSITION) {
				mDropListener.drop(mDragPos, to);
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			mDragging = false;
		}
		return true;
	}

	/**
	 * A press on a row's icon marks that row; a move past the touch slop then starts the drag,
	 * and true is returned for that event.
	 */
	private boolean start_drag(MotionEvent ev) {
		if (mDropListener == null) {
			return false;
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDragging = false;
			mDragPos = on_icon((int) ev.getX(), (int) ev.getY());
			mStartY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && mDragPos != INVALID_POSITION && Math.abs(ev.getY() - mStartY) > mTouchSlop) {
				mDragging = true;
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * The position of the row whose icon is under x,y, or INVALID_POSITION.
	 */
	private int on_icon(int x, int y) {
		int pos = pointToPosition(x, y);
		if (pos == INVALID_POSITION) {
			return pos;
		}
		View row = getChildAt(pos - getFirstVisiblePosition());
		View icon = row.findViewById(R.id.icon);
		if (icon == null) {
			return INVALID_POSITION;
		}
		Rect r = new Rect();
		icon.getHitRect(r);
		r.offset(row.getLeft(), row.getTop());
		return r.contains(x, y) ? pos : INVALID_POSITION;
	}
}
