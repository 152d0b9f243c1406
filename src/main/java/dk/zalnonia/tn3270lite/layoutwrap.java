package dk.zalnonia.tn3270lite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row of pop-up keys: the buttons are laid out left to right in the order they were added and
 * wrap into as many rows as the width needs.
 */
public class layoutwrap extends ViewGroup {

	public layoutwrap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Where the first row starts.
	 */
	protected int top_of_rows() {
		return 0;
	}

	/**
	 * The height of the rows of visible buttons. It measures for itself, since it is asked right
	 * after the buttons are made visible, before the next layout pass. Until the view has a width,
	 * the screen's width is used.
	 */
	public int gethoejde() {
		int width = getWidth();
		if (width <= 0) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		measure_buttons(width);
		return flow(width, true, false);
	}

	private void measure_buttons(int width) {
		int wspec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		int hspec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(wspec, hspec);
		}
	}

	/**
	 * Walks the buttons row by row and returns the rows' height. With place set, each button is
	 * laid out where it falls.
	 */
	protected int flow(int width, boolean visible_only, boolean place) {
		int x = 0;
		int y = 0;
		int row_height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View b = getChildAt(i);
			if (b.getVisibility() == GONE || (visible_only && b.getVisibility() != VISIBLE)) {
				continue;
			}
			int w = b.getMeasuredWidth();
			int h = b.getMeasuredHeight();
			// A button that does not fit starts the next row, unless it is the first in its row.
			if (x > 0 && x + w > width) {
				x = 0;
				y += row_height;
				row_height = 0;
			}
			if (place) {
				b.layout(x, top_of_rows() + y, x + w, top_of_rows() + y + h);
			}
			x += w;
			row_height = Math.max(row_height, h);
		}
		return y + row_height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		measure_buttons(width);
		int height = top_of_rows() + flow(width, false, false);
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		flow(r - l, false, true);
	}
}
