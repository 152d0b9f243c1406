package dk.zalnonia.tn3270lite;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * Colour picker. Across farvedims the hue runs from red back to red; down it, the colour goes
 * from white through the full colour to black. farvedims2 shows the colour picked, and Ok hands
 * it to the listener.
 */
public class ColorDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] HUES = { 0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff,
			0xff0000ff, 0xffff00ff, 0xffff0000 };

	private final OnColorChangedListener mListener;
	private final String mTitle;
	private int mColor;

	public ColorDialog(Context context, OnColorChangedListener listener, int color, String title) {
		super(context);
		mListener = listener;
		mColor = color;
		mTitle = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycolor);
		setTitle(mTitle);

		final View farvedims = findViewById(R.id.farvedims);
		final View farvedims2 = findViewById(R.id.farvedims2);
		farvedims2.setBackgroundColor(mColor);

		Drawable hues = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, HUES);
		Drawable shade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xffffffff, 0x00808080, 0xff000000 });
		farvedims.setBackgroundDrawable(new LayerDrawable(new Drawable[] { hues, shade }));

		farvedims.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float fx = Math.min(Math.max(event.getX() / Math.max(1, v.getWidth()), 0f), 1f);
				float fy = Math.min(Math.max(event.getY() / Math.max(1, v.getHeight()), 0f), 1f);
				// The upper half adds white, the lower half adds black.
				float sat = fy < 0.5f ? fy * 2 : 1f;
				float val = fy < 0.5f ? 1f : (1f - fy) * 2;
				mColor = Color.HSVToColor(new float[] { fx * 359f, sat, val });
				farvedims2.setBackgroundColor(mColor);
				return true;
			}
		});

		Button ok = (Button) findViewById(R.id.btnOk);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.colorChanged(mColor);
				dismiss();
			}
		});
	}
}
