package dk.zalnonia.tn3270lite;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The bottom row of keys shown with the soft keyboard in portrait. Its buttons are laid out as in
 * layoutwrap, starting under the terminal image at myconfig.husk_height, but never so low that
 * they leave the view.
 */
public class layoutwrapunder extends layoutwrap {

	public layoutwrapunder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int top_of_rows() {
		return Math.min(myconfig.husk_height, getHeight() - flow(getWidth(), false, false));
	}
}
