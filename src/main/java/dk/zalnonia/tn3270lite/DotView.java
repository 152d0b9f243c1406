/*
 * Shows a 3270-style terminal screen on Android: localdraw paints each screen row from the packed
 * cell values returned by vram.read_line onto vt.mycanvas, and onDraw copies a zoomed, panned part
 * of myconfig.realbmp into the view. Touch input drives the same shared state the drawing reads:
 * zoom_factor, x_offset, y_offset, extra_y and extra. One finger pans, a held-then-moved finger
 * shifts the picture down, two fingers pinch-zoom, and a tap moves the host cursor or fires a
 * function key. When tn3270_main.mouse_active is set, touches and mouse clicks drive the clipboard
 * selection instead. rewrite_screen repaints the cell contents and then invalidates, while
 * reload_screen only invalidates so onDraw can re-run check_zoom and re-copy with the current
 * offsets.
 */
package dk.zalnonia.tn3270lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class DotView extends View implements View.OnTouchListener {
    private static final String	TAG						= "Touch";
    private static final boolean	DEBUG					= false;
    private static final boolean	DEBUG2					= false;
    private static final boolean	DEBUG4					= false;
    private static final boolean	DEBUG9					= false;
    private static final boolean	DEBUG99					= false;

    /**
     * Row of the cursor at the previous localdraw, so that row is still visited on the next paint
     * after the cursor has left it.
     */
    private int				last_cursor_y			= 0;

    /**
     * Set by localdraw when any drawn run carries the blink bit; while it stays true, each onDraw
     * repaints every cell first so the blink_mode toggle becomes visible.
     */
    public boolean				has_blink				= false;

    public boolean				clear_window			= false;
    /**
     * Bitmap-pixel position of the top-left corner of the visible region; touch panning changes it
     * and check_zoom clamps it to the bitmap bounds.
     */
    public int					y_offset				= 0;
    public int					x_offset				= 0;
    /**
     * View-pixel gap above the picture, changed by the hold-and-drag gesture, kept between 0 and
     * half the view height, and subtracted from touch y before mapping to cells.
     */
    public int					extra_y					= 0;
    /**
     * Bitmap pixels per view pixel, so larger values show more of the screen at a smaller size; a
     * view point maps to bitmap x as (touchX - extra/2) * zoom_factor + x_offset.
     */
    public float				zoom_factor				= 8;

    /**
     * True from the touch-down until the finger has panned more than 10 bitmap pixels in one move;
     * only while it holds can a long press turn into dragging extra_y.
     */
    private boolean				extra_y_mode			= false;
    private boolean				extra_y_dragging		= false;
    /**
     * Horizontal margin left over when the scaled bitmap is narrower than the view, computed in
     * onDraw; half of it centres the picture, and touch mapping reuses the value from the last
     * draw.
     */
    private int					extra					= 0;

    public boolean				show_keyboard_flag		= false;
    /**
     * Multiplier from finger movement to offset change; the constructor sets it from the
     * scroll-speed setting, and any other setting leaves this initial 20.
     */
    private float				speed_hop               = 20;

    private tnvid					vram;
    private tnvt					vt;
    private MySessionActivity		tn3270_main;

    /**
     * Zoom factor saved when a second finger goes down.
     */
    private float				zoom_factor_last		= 0;

    // These matrices will be used to scale points of the image
    int							mode					= 0;
    /**
     * Gesture states held in mode: DRAG after a single-finger down, ZOOM after a second finger
     * lands with more than 10 px spacing, NONE once the common lift handling runs.
     */
    static final int			NONE					= 0;
    static final int			DRAG					= 1;
    static final int			ZOOM					= 2;

    // Remember some things for zooming
    PointF						start					= new PointF();
    /**
     * Touch-down position, used to test whether a lift is a tap (within 16 px), a mouse click
     * without movement (within 6 px), or a long press (within 20 px); it is set to (0,0) during a
     * pinch so that lifting after a zoom is normally not taken as a tap.
     */
    PointF						downstart				= new PointF();
    PointF						mid						= new PointF();
    /**
     * Finger spacing at the last zoom step; pinch changes are measured against it.
     */
    float						oldDist					= 1f;
    Matrix						matrix					= new Matrix();
    Matrix						savedMatrix				= new Matrix();
    /**
     * Event time of the single-finger down, 0 when no drag is pending; the long-press test needs
     * it to be non-zero and more than 300 ms old.
     */
    long						lastdragtime			= 0;
    /**
     * Time and bitmap-pixel position of the last single tap that moved the cursor; a new tap
     * within 450 ms reuses this position as a double click.
     */
    long						lastclicktime			= 0;
    int							lastclickx1				= 0;
    int							lastclicky1				= 0;

    GestureDetector				gestureScanner;

    public DotView(Context context, tnvid v, tnvt vt3270, MySessionActivity main) {
        super(context);
        vram = v;

        vt = vt3270;
        
        tn3270_main = main;
        this.setOnTouchListener(this);

        zoom_factor = 5f;

        // String equality against the setting, so a value matching none of these three leaves
        // speed_hop at 20.
        if (myconfig.param_scroll_speed.equals("Low"))    speed_hop = 0.5f;
        if (myconfig.param_scroll_speed.equals("Normal")) speed_hop = 1;
        if (myconfig.param_scroll_speed.equals("High"))   speed_hop = 2;

        if (!myconfig.fxx_offset) {
            extra_y = 0;
        }
    }

    /**
     * Returns y unchanged.
     */
    private int calc_mouse_offset(int y) {
        return y;
    }

    /**
     * Every path returns true, so the view consumes all touch events; ACTION_UP, ACTION_POINTER_UP
     * and a mouse click without movement break out of the switch into the common lift handling
     * after it.
     */
    public boolean onTouch(View v, android.view.MotionEvent rawEvent) {
        WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);

        int cursor_x;
        int cursor_y;

        long nutid;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_UP:
                if (ignore_next_mouse_up) {
                    ignore_next_mouse_up = false;
                    return true;
                }

                // In mouse mode a lift never reaches the tap logic unless it ends a primary-button
                // press that moved no more than 6 px in x and y; a press that moved keeps the
                // selection and only clears the button flag.
                if (tn3270_main.mouse_active) {
                    if (real_mouse_left_down) {

                        if (mydiff(downstart.x, event.getX()) > 6 ||
                            mydiff(downstart.y, event.getY()) > 6) {
                            real_mouse_left_down = false;
                        }
                        
                        else {
                            // a click without movement ends the clipboard mode
                            tn3270_main.stop_clipboard_mode();
                            real_mouse_left_down = false;
                            break;
                        }
                    }
                    return true;
                }
                break;
            // A second finger starts a pinch. Clearing lastdragtime stops the long-press gesture,
            // and clearing downstart keeps the final lift away from the tap handling.
            case MotionEvent.ACTION_POINTER_DOWN:
                lastdragtime = 0;
                oldDist = spacing(event);
                zoom_factor_last = zoom_factor;
                downstart.set(0, 0);

                // Fingers closer than 10 px are not taken as a pinch, which avoids a near-zero
                // starting distance.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                return true;

            case MotionEvent.ACTION_DOWN:

                // The button state is compared for equality, so these branches apply only when
                // that button alone is pressed; finger touches report no buttons and fall through.
                if (rawEvent.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                    tn3270_main.rightclick_menu();
                    return true;
                }

                // A primary press while a selection is active ends it and ignores the matching
                // release; otherwise it starts clipboard mode and remembers where the press began.
                if (rawEvent.getButtonState() == MotionEvent.BUTTON_PRIMARY) {
                    if (tn3270_main.mouse_active) {
                        real_mouse_left_down = false;
                        ignore_next_mouse_up = true;
                        tn3270_main.stop_clipboard_mode();
                        return true;
                    }

                    real_mouse_left_down = true;

                    tn3270_main.start_clipboard_mode(false);

                    downstart.set(event.getX(),event.getY());
                    return true;
                }

                // Maps the touch to a 1-based cell; for example, with extra 10, zoom_factor 2,
                // x_offset 0 and charWidth 10, a touch at x 55 gives (55 - 5) * 2 = 100 and column
                // 100 / 10 + 1 = 11. Positions outside 80 columns or 32 rows are ignored.
                if (tn3270_main.mouse_active) {
                    cursor_x = (int) ((event.getX() - extra / 2) * zoom_factor)
                               + x_offset;
                    cursor_y = (int) ((event.getY() - extra_y) * zoom_factor)
                               + y_offset;

                    cursor_x = cursor_x / vt.charWidth + 1;
                    cursor_y = cursor_y / vt.charHeight + 1;

                    if (cursor_x < 1 || cursor_x > 80)
                        return true;
                    if (cursor_y < 1 || cursor_y > 32)
                        return true;

                    tn3270_main.clipboard_newpos(cursor_x,cursor_y);
                    return true;
                    
                }

                // Starts a single-finger drag; extra_y_mode allows it to become a long press until
                // real panning happens.
                lastdragtime = event.getEventTime();

                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                downstart.set(event.getX(), event.getY());
                mode = DRAG;

                extra_y_mode = true;
                extra_y_dragging = false;


                return true;

            // A move in mouse mode extends the selection to the cell under the finger, using the
            // same mapping and 80 by 32 limits as the touch-down.
            case MotionEvent.ACTION_MOVE:
                if (tn3270_main.mouse_active) {
                    cursor_x = (int) ((event.getX() - extra / 2) * zoom_factor)
                               + x_offset;
                    cursor_y = (int) ((event.getY() - extra_y) * zoom_factor)
                               + y_offset;

                    cursor_x = cursor_x / vt.charWidth + 1;
                    cursor_y = cursor_y / vt.charHeight + 1;

                    if (cursor_x < 1 || cursor_x > 80)
                        return true;
                    if (cursor_y < 1 || cursor_y > 32)
                        return true;

                    tn3270_main.clipboard_newpos(cursor_x, cursor_y);

                    return true;
                }

                else if (mode == DRAG) {

                    {
                    int screen_height = super.getHeight();

                    nutid = event.getEventTime();

                    // holding the finger still for a while drags the vertical offset instead of scrolling
                    if (lastdragtime != 0 && extra_y_mode
                        && (nutid - lastdragtime) > 300
                        && mydiff(event.getX(), downstart.x) < 20
                        && mydiff(event.getY(), downstart.y) < 20) {

                        if (tn3270_main.mouse_active) {
                            return true;
                        }

                        cursor_y = (int) ((event.getY()) * zoom_factor) + y_offset;
                        cursor_y = calc_mouse_offset(cursor_y);

                        extra_y_dragging = true;

                        // Adds the signed vertical movement in view pixels; for example, moving
                        // from y 400 to y 430 raises extra_y by 30 before the 0 to half-height
                        // clamp.
                        if (event.getY() > downstart.y) {
                            extra_y += (event.getY() - downstart.y);
                        }

                        else {
                            extra_y -= (downstart.y - event.getY());
                        }

                        if (extra_y < 0)
                            extra_y = 0;

                        if (extra_y > screen_height / 2) {
                            extra_y = screen_height / 2;
                        }

                        downstart.set(event.getX(), event.getY());

                        reload_screen();

                        return true;
                    }

                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY()
                                                                 - start.y);

                    int _x_offset = x_offset;
                    int _y_offset = y_offset;
                    // Offsets move against the finger, scaled by speed_hop; with speed_hop 2,
                    // dragging 10 px to the right lowers x_offset by 20, and check_zoom later
                    // clamps the result.
                    x_offset -= (event.getX() - start.x) * speed_hop;
                    y_offset -= (event.getY() - start.y) * speed_hop;

                    // More than 10 bitmap pixels of panning in one step ends the chance of a long
                    // press for the rest of this drag, unless extra_y dragging has already begun.
                    if ((mydiff(x_offset, _x_offset) > 10 || mydiff(y_offset, _y_offset) > 10)
                         && extra_y_dragging == false) {
                            extra_y_mode = false;
                    }

                    // Moves the reference point to the current finger so the next move adds only
                    // its own delta.
                    start.set(event.getX(), event.getY());

                    reload_screen();
                    return true;
                    }

                }

                else if (mode == ZOOM) {

                	// Spreading the fingers lowers zoom_factor, which enlarges the text; for
                	// example, spacing growing from 200 to 300 px changes zoom_factor by (200 -
                	// 300) / 200 = -0.5. The lower limit is 0.25, and check_zoom caps the upper
                	// side in onDraw.
                	float newDist = spacing(event);
                    downstart.set(0, 0);

                    if (newDist > 10f) {
                        matrix.set(savedMatrix);

                        zoom_factor = zoom_factor + (oldDist - newDist) / 200;

                        if (zoom_factor < 0.25) zoom_factor = 0.25f;

                        oldDist = newDist;

                        reload_screen();
                        return true;
                    }

                }

                return true;

            default:
                return true;
        }

        // Common lift handling: resets the gesture state, then treats a lift within 16 px of
        // downstart as a tap.
        mode = NONE;
        ignore_next_mouse_up = false;

        lastdragtime = 0;

        if (mydiff(event.getX(), downstart.x) < 16
            && mydiff(event.getY(), downstart.y) < 16) {
            cursor_x = (int) ((event.getX() - extra / 2) * zoom_factor)
                       + x_offset;
            cursor_y = (int) ((event.getY() - extra_y) * zoom_factor)
                       + y_offset;

            nutid = event.getEventTime();

            // A lift that ended an extra_y drag is not a tap.
            if (extra_y_dragging == false) {
                // A second tap within 450 ms of the last cursor-moving tap uses the stored earlier
                // position and passes true to set_cursor; lastclicktime is not updated on this
                // path.
                if (lastclicktime != 0 && (nutid - lastclicktime) < 450) {
                    // double click at the last click position
                    cursor_x = lastclickx1;
                    cursor_y = lastclicky1;

                    // set_cursor gets the cell quotient without the +1 that the range check below
                    // adds.
                    tn3270_main.set_cursor(
                                cursor_x / vt.charWidth,
                                cursor_y / vt.charHeight, true);
                }

                else {
                    int ax = cursor_x / vt.charWidth + 1;
                    int ay = cursor_y / vt.charHeight + 1;

                    if (ax < 1 || ax > 80)
                        return true;
                    if (ay < 1 || ay > 32)
                        return true;

                    // Cells are indexed from 1 here; bit 0x08000000 on the tapped cell marks text
                    // that fires a function key instead of moving the cursor.
                    int[] sary = vram.read_line(ay);
                    int ch = sary[ax];

                    if ((ch & 0x08000000) == 0x08000000) {
                        // find the start of the marked function key text
                        int x = ax;
                        // Walks left while cells carry the mark, then steps forward one cell to
                        // reach the first marked cell of the run.
                        while (x > 0 && (sary[x] & 0x08000000) == 0x08000000)
                            x--;
                        x++;
                        int attr = sary[x];
                        // The low bytes of the two cells after the first marked one are read as
                        // ASCII digits '0' to '9'; for example, digits 1 and 2 give f_value 12, a
                        // single digit gives its own value, and a result of 0 or above 24 fires
                        // nothing.
                        byte ch1 = (byte) (sary[x + 1] & 255);
                        byte ch2 = (byte) (sary[x + 2] & 255);

                        int f_value = 0;
                        if (ch1 >= 48 && ch1 <= 57)
                            f_value = ch1 - 48;
                        if (ch2 >= 48 && ch2 <= 57)
                            f_value = f_value * 10 + (ch2 - 48);

                        // The toast sits 100 px above the touch, but no higher than y 20.
                        int toast_x = (int) event.getX();
                        int toast_y = (int) event.getY() - 100;
                        if (toast_y < 20)
                            toast_y = 20;

                        // Function key n is sent with code 21 + n, from 22 for F1 up to 45 for
                        // F24, and a toast shows its name.
                        switch (f_value) {
                        case 1:
                            tn3270_main.do_function_key(22, "F1");
                            tn3270_main.do_a_toast("F1", toast_x, toast_y);
                            break;
                        case 2:
                            tn3270_main.do_function_key(23, "F2");
                            tn3270_main.do_a_toast("F2", toast_x, toast_y);
                            break;
                        case 3:
                            tn3270_main.do_function_key(24, "F3");
                            tn3270_main.do_a_toast("F3", toast_x, toast_y);
                            break;
                        case 4:
                            tn3270_main.do_function_key(25, "F4");
                            tn3270_main.do_a_toast("F4", toast_x, toast_y);
                            break;
                        case 5:
                            tn3270_main.do_function_key(26, "F5");
                            tn3270_main.do_a_toast("F5", toast_x, toast_y);
                            break;
                        case 6:
                            tn3270_main.do_function_key(27, "F6");
                            tn3270_main.do_a_toast("F6", toast_x, toast_y);
                            break;
                        case 7:
                            tn3270_main.do_function_key(28, "F7");
                            tn3270_main.do_a_toast("F7", toast_x, toast_y);
                            break;
                        case 8:
                            tn3270_main.do_function_key(29, "F8");
                            tn3270_main.do_a_toast("F8", toast_x, toast_y);
                            break;
                        case 9:
                            tn3270_main.do_function_key(30, "F9");
                            tn3270_main.do_a_toast("F9", toast_x, toast_y);
                            break;
                        case 10:
                            tn3270_main.do_function_key(31, "F10");
                            tn3270_main.do_a_toast("F10", toast_x, toast_y);
                            break;
                        case 11:
                            tn3270_main.do_function_key(32, "F11");
                            tn3270_main.do_a_toast("F11", toast_x, toast_y);
                            break;
                        case 12:
                            tn3270_main.do_function_key(33, "F12");
                            tn3270_main.do_a_toast("F12", toast_x, toast_y);
                            break;

                        case 13:
                            tn3270_main.do_function_key(34, "F13");
                            tn3270_main.do_a_toast("F13", toast_x, toast_y);
                            break;
                        case 14:
                            tn3270_main.do_function_key(35, "F14");
                            tn3270_main.do_a_toast("F14", toast_x, toast_y);
                            break;
                        case 15:
                            tn3270_main.do_function_key(36, "F15");
                            tn3270_main.do_a_toast("F15", toast_x, toast_y);
                            break;
                        case 16:
                            tn3270_main.do_function_key(37, "F16");
                            tn3270_main.do_a_toast("F16", toast_x, toast_y);
                            break;

                        case 17:
                            tn3270_main.do_function_key(38, "F17");
                            tn3270_main.do_a_toast("F17", toast_x, toast_y);
                            break;
                        case 18:
                            tn3270_main.do_function_key(39, "F18");
                            tn3270_main.do_a_toast("F18", toast_x, toast_y);
                            break;
                        case 19:
                            tn3270_main.do_function_key(40, "F19");
                            tn3270_main.do_a_toast("F19", toast_x, toast_y);
                            break;
                        case 20:
                            tn3270_main.do_function_key(41, "F20");
                            tn3270_main.do_a_toast("F20", toast_x, toast_y);
                            break;

                        case 21:
                            tn3270_main.do_function_key(42, "F21");
                            tn3270_main.do_a_toast("F21", toast_x, toast_y);
                            break;
                        case 22:
                            tn3270_main.do_function_key(43, "F22");
                            tn3270_main.do_a_toast("F22", toast_x, toast_y);
                            break;
                        case 23:
                            tn3270_main.do_function_key(44, "F23");
                            tn3270_main.do_a_toast("F23", toast_x, toast_y);
                            break;
                        case 24:
                            tn3270_main.do_function_key(45, "F24");
                            tn3270_main.do_a_toast("F24", toast_x, toast_y);
                            break;

                        }

                    }

                    else {

                    // A single tap on unmarked text stores its bitmap-pixel position and time for
                    // double-click detection, then moves the cursor.
                    lastclickx1 = cursor_x;
                    lastclicky1 = cursor_y;
                    lastclicktime = nutid;
                    tn3270_main.set_cursor(cursor_x / vt.charWidth, cursor_y
                                               / vt.charHeight, false);
                    }

                }

            }

        }

        // Runs after every lift that reaches the common handling, so a later tap is not mistaken
        // for the end of an extra_y drag.
        extra_y_dragging = false;

        reload_screen();

        return true;
    }

    /** Determine the space between the first two fingers */
    private float spacing(WrapMotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, WrapMotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Absolute difference of two values.
     */
    private float mydiff(float a, float b) {
        return (a > b ? (a - b) : (b - a));
    }

    /**
     * Integer version of the absolute difference, returned as float for comparison with the float
     * limits.
     */
    private float mydiff(int a, int b) {
        return (a > b ? (a - b) : (b - a));
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  android.graphics.Rect previouslyFocusedRect) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A new view size changes the fit limits in check_zoom, so the cells are repainted and a
        // redraw is requested.
        super.onSizeChanged(w, h, oldw, oldh);
        rewrite_screen();
    }

    public boolean real_mouse_left_down = false;
    public  boolean ignore_next_mouse_up = false;

    public volatile boolean paint_update_flag = false;

    Rect r_til = new Rect(0, 0, 0, 0);
    Rect r_fra = new Rect(0, 0, 0, 0);

    /**
     * The border colour is painted over the whole view first, so margins left by extra and extra_y
     * show it; nothing but the border is drawn while myconfig.realbmp is null.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // A repaint of every cell on each frame lets blinking text follow the blink_mode toggle;
        // localdraw sets has_blink again if blinking text remains.
        if (has_blink) {
           localdraw(88);
        }
        
        int screen_width = super.getWidth();
        int screen_height = super.getHeight();

        vt.textPaint.setColor(myconfig.param_color_border);
        canvas.drawRect(0, 0, screen_width, screen_height, vt.textPaint);

        if (myconfig.realbmp != null) {
            check_zoom();

            // Margin left when the scaled bitmap is narrower than the view; for example, a view
            // 1080 px wide showing an 800 px bitmap at zoom_factor 1 gives extra 280, so the
            // picture starts 140 px from the left.
            extra = (int) (screen_width - vt.bmp_width / zoom_factor);

            if (extra < 0)
                extra = 0;

            int til_left;
            int til_top;
            int til_right;
            int til_bottom;

            til_left = extra / 2;
            til_top = extra_y;
            // Source and destination rectangles are scaled by the same zoom_factor, so the copy
            // keeps the aspect ratio; the source runs from the offsets to the bitmap's far corner,
            // and the destination extends past the view edge where that part is larger.
            til_right = (int) ((vt.bmp_width - x_offset) / zoom_factor
                        + extra / 2);
            til_bottom = (int) ((vt.bmp_height - y_offset) / zoom_factor)
                         + extra_y;

            r_til = new Rect(til_left, til_top, til_right, til_bottom);

            r_fra = new Rect(
                        x_offset,
                        y_offset,
                        vt.bmp_width,
                        vt.bmp_height);

            canvas.drawBitmap(myconfig.realbmp, r_fra, r_til, null);

            // The icon marks an active extra_y drag; it is not shown in mouse mode.
            if (extra_y_dragging && !tn3270_main.mouse_active) {
                Bitmap mi = BitmapFactory.decodeResource(getResources(),
                                R.drawable.opned);
                canvas.drawBitmap(mi, 10f, 10f, null);
            }

            if (paint_update_flag) {
                paint_update_flag = false;
            }


            super.onDraw(canvas);

        }
    }

    /**
     * Must run before the offsets and zoom are used for drawing, since touch handling changes them
     * without limits. It caps zoom_factor so the view never spans more than the bitmap: by height
     * in landscape or when param_pzoom is set, otherwise by width. For example, a bitmap 960 px
     * high, a view 600 px high and extra_y 120 cap zoom_factor at 960 / 480 = 2.
     */
    public void check_zoom() {

        float screen_width = super.getWidth();
        float screen_height = super.getHeight();

        if (x_offset < 0)
            x_offset = 0;
        if (y_offset < 0)
            y_offset = 0;



        if (tn3270_main.is_landscape) {

            if ((screen_height - extra_y) * zoom_factor > vt.bmp_height) {
                zoom_factor = vt.bmp_height / (screen_height - extra_y);
                x_offset = 0;
                y_offset = 0;
            }
        }

        if (!tn3270_main.is_landscape) {
            if (myconfig.param_pzoom) {
                if ((screen_height - extra_y) * zoom_factor > vt.bmp_height) {
                    zoom_factor = vt.bmp_height / (screen_height - extra_y);
                    x_offset = 0;
                    y_offset = 0;
                }
            }

            else {
                if (zoom_factor * screen_width > vt.bmp_width) {
                    zoom_factor = vt.bmp_width / screen_width;
                    x_offset = 0;
                    y_offset = 0;
                }
            }

        }

        // Offsets are reset where the whole bitmap fits, and pulled back where the view would run
        // past the bitmap's right or bottom edge.
        if (zoom_factor > 0) {

            if (vt.bmp_height / zoom_factor <= screen_height - extra_y) {
                y_offset = 0;
            }

            if (vt.bmp_width / zoom_factor <= screen_width) {
                x_offset = 0;
            }

            if (zoom_factor * (screen_height - extra_y) + y_offset > vt.bmp_height) {
                y_offset = (int) (vt.bmp_height - zoom_factor * (screen_height - extra_y));

                if (y_offset < 0)
                    y_offset = 0;
            }

            if (zoom_factor * screen_width + x_offset > vt.bmp_width) {
                x_offset = (int) (vt.bmp_width - zoom_factor * screen_width);
            }

            // sikre imod mindre en 0
            if (x_offset < 0)
                x_offset = 0;
            if (y_offset < 0)
                y_offset = 0;
        }


        // husk_height holds the displayed picture height in view pixels plus the extra_y gap; when
        // it changes in portrait with param_portrait_keys and bund_active set, reset_bund is
        // called.
        int old_husk_height = myconfig.husk_height;

        if (vt.bmp_height!=0) myconfig.husk_height = (int)(vt.bmp_height / zoom_factor)
                        + extra_y;

        if (old_husk_height!=myconfig.husk_height && myconfig.param_portrait_keys
                        && tn3270_main.bund_active && !tn3270_main.is_landscape) {
            tn3270_main.reset_bund();
        }

    }

    /**
     * The argument is not used. Every line is marked dirty below, so each call repaints every row,
     * the cursor and the status line into vt.mycanvas.
     */
    void localdraw(int tester) {
        has_blink = false;
        
    	int a;
    	int tegn;

        char cary[] = new char[vram.WIDTH+1];

    	// has_blink is already cleared when this early return happens.
    	if (vt == null || vt.mycanvas == null) return;
    	
    	int _y;
    	
   		tn3270_main.load_mouse_area();

        for (_y = 1; _y<=vram.HEIGHT; _y++) {
            vram.d_status[_y] = true;
        }
        
        clear_window = false;
            vt.textPaint.setColor(myconfig.param_color_bg);
            
            vt.mycanvas.drawRect(0, 0, vt.bmp_width, vt.bmp_height, vt.textPaint);

        int count;

        // The packed cursor holds the column in the low 8 bits and the row above them; for
        // example, 0x0C05 is row 12, column 5.
        int cursor = vt.get_peger();
        int cursor_x = cursor & 255;
        int cursor_y = cursor >> 8;

        int cursor_y_prev = last_cursor_y;

        int fg;
        int bg;

        last_cursor_y = cursor_y;

        for (_y = 1; _y <= vram.HEIGHT; _y++) {
            if (vram.d_status[_y] || cursor_y_prev == _y || cursor_y == _y) {
                vram.d_status[_y] = false;
            }
            
            else {
                continue;
            }

            int[] sary = vram.read_line(_y);
             
            // mark the cursor position while the line is drawn
            if (_y == cursor_y) {
                sary[cursor_x] = sary[cursor_x] | 0x10000000;
            }

            // The low byte of each cell is the character code; the upper bits are attributes.
            for (a = 1; a <= vram.WIDTH; a++) {
                cary[a] = (char) (sary[a] & 255);
            }

            for (int x = 1; x <= vram.WIDTH;) {
                tegn = (sary[x] & 0xffffff00);
                a = x + 1;
                count = 1;

                // count attributter
                while (a < vram.WIDTH && tegn == (sary[a] & 0xffffff00)) {
                    a++;
                    count++;
                }

                // Bits 0x700000 choose the colour: values 1 to 6 map to the configured blue, red,
                // pink, green, turquoise and yellow, and 0 or 7 give white.
                int xvattr = (tegn & 0x700000);

                switch (xvattr) {
                case 0x100000: fg = myconfig.param_color_blue; break;
                case 0x200000: fg = myconfig.param_color_red; break;
                case 0x300000: fg = myconfig.param_color_pink; break;
                case 0x400000: fg = myconfig.param_color_green; break;
                case 0x500000: fg = myconfig.param_color_turq; break;
                case 0x600000: fg = myconfig.param_color_yellow; break;
                default: fg = myconfig.param_color_white;
                }

                // Clears the run between the ascent line and the row bottom before the run's own
                // background is drawn over the full cell height.
                vt.textPaint.setColor(myconfig.param_color_bg);
                vt.mycanvas.drawRect(
                    (x - 1) * vt.charWidth,
                    vt.charHeight * _y - vt.charAscent,
                    (x - 1 + count) * vt.charWidth,
                    vt.charHeight * _y, vt.textPaint);

                // Reverse video swaps colours: the text is drawn in the background colour on a
                // block of the chosen colour.
                if ((tegn & 0x40000) != 0) {
                    // REVERSE
                    bg = fg;
                    fg = myconfig.param_color_bg;
                }

                else {
                    bg = myconfig.param_color_bg;
                }

                if ((tegn & 0x20000) != 0) {
                    has_blink = true;
                }

                // In the blink phase the text is drawn in its background colour and is hidden.
                if ((tegn & 0x20000) != 0 && tn3270_main.blink_mode) {
                    fg = bg;
                }
                
                // Selected cells get the selection background, set after the reverse and blink
                // handling so it replaces those backgrounds.
                if ((tegn & 0x4000000) != 0) {
                    bg = myconfig.param_color_select;
                }
                
                vt.textPaint.setColor(bg);
                vt.mycanvas.drawRect(
                    (x - 1) * vt.charWidth,
                    (_y-1) * vt.charHeight,
                    ((x - 1) + count) * vt.charWidth,
                    vt.charHeight * _y, vt.textPaint);

                // The cursor block covers the run from the ascent line to the row bottom and is
                // drawn before the text, so the character stays visible on top.
                if ((tegn & 0x10000000) != 0 && tn3270_main.cursor_on) {
                    vt.textPaint.setColor(myconfig.param_color_cursor);
                    
                    vt.mycanvas.drawRect(
                        (x - 1) * vt.charWidth,
                        vt.charHeight * _y - vt.charAscent,
                        (x - 1 + count) * vt.charWidth, vt.charHeight *_y, vt.textPaint);
                }

                vt.textPaint.setColor(fg);

                
                // Draws count characters from cary starting at index x, with the baseline
                // charDescent above the row bottom.
                vt.mycanvas.drawText(
                    cary,
                    x, count,
                    (x - 1) * vt.charWidth,
                    _y * vt.charHeight - vt.charDescent,
                    vt.textPaint);

                // underline
                if ((tegn & 0x80000) != 0) {
                    vt.textPaint.setColor(fg);
                    vt.mycanvas.drawLine(
                        (x - 1) * vt.charWidth,
                        _y * vt.charHeight - 1,
                        ((x - 1) + count) * vt.charWidth,
                        _y * vt.charHeight - 1,
                        vt.textPaint);
                }

                x = x + count;
            }

            if (_y == cursor_y) {
                // Clears the cursor bit set before the row was drawn, leaving the cell value as it
                // was read.
                sary[cursor_x] = sary[cursor_x] & 0xefffffff;
            }
        }

        // statusbar
            vt.textPaint.setColor(0xffff0000);
            int y_status = vt.bmp_height - vt.charHeight;
            vt.mycanvas.drawRect(0, y_status + 2, vt.bmp_width,
                            vt.charHeight + y_status, vt.textPaint);

            vt.textPaint.setColor(myconfig.param_color_green);
                String me = vt.getdisp25(tn3270_main.online);
                // _y is HEIGHT + 1 once the row loop ends, so the status text gets the baseline of
                // the row below the last screen row.
                vt.mycanvas.drawText( me, vt.charWidth, vt.charHeight * _y - vt.charDescent,
                            vt.textPaint);
            tn3270_main.disp25 = false;
        }
            
public void check_cursor () {

}
    

    
    /**
     * Use this when the cell contents changed; it repaints the cells into the bitmap before asking
     * for a redraw.
     */
    public void rewrite_screen() {
        localdraw(1);
        invalidate(); // Force a re-draw
    }

    /**
     * Use this when only the zoom or offsets changed; the cells are not repainted, onDraw runs
     * check_zoom and copies again.
     */
    public void reload_screen() {
        invalidate(); // Force a re-draw
    }
}
