/*
 * Runs one TN3270 session screen. The host entry chosen in myconfig sets the address, port, TLS
 * use, code page and screen size, and a MySocketClass reader thread connects, answers telnet
 * negotiation and cuts the incoming stream into IAC EOR frames. Frames and status text reach the
 * UI thread as Handler messages, where MyHandler strips any TN3270E header and hands the data to
 * vt before DotView redraws. Keys from the hidden EditText, hardware keyboards, pop-up button
 * rows, the clipboard, voice and barcodes go to vt. send_any_host_data escapes and frames vt's
 * output into ged_tmp, and a 100 ms timer writes that queue under the activity's lock.
 */
package dk.zalnonia.tn3270lite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.intermec.aidc.AidcManager;
import com.intermec.aidc.BarcodeReadEvent;
import com.intermec.aidc.BarcodeReadListener;
import com.intermec.aidc.BarcodeReader;
import com.intermec.aidc.BarcodeReaderException;
import com.intermec.aidc.VirtualWedge;
import com.intermec.aidc.VirtualWedgeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class MySessionActivity extends Activity implements View.OnClickListener , BarcodeReadListener
{
    private static final boolean DEBUG = false;
    private static final boolean DEBUG8 = false;
    private static final boolean DEBUG9 = false;
    private static final boolean DEBUG99 = false;

    /**
     * Set to true for the length of clipboard_paste2's typing loop and set back to false right
     * after it.
     */
    public boolean paste_flag = false;
    /**
     * Count of bytes queued in ged_tmp. UI-thread code appends and raises it. outtask, on its own
     * timer thread, writes ged_tmp[0..ged_antal) and sets it back to 0; both hold the activity's
     * lock meanwhile.
     */
    public volatile int ged_antal = 0;

    /**
     * Outbound byte queue shared with MySocketClass.outtask. The append methods write at index
     * ged_antal and never wrap, and check_attn_sysreq writes from index 0; 65535 bytes is the
     * whole capacity between two flushes.
     */
    public byte[] ged_tmp = new byte[65535];

    /**
     * True while the bottom button row is shown; load_bund and unload_bund keep it in step with
     * the buttons' visibility.
     */
    public boolean bund_active=false;
    /**
     * Bottom-row buttons, created in onCreate by add_button_bund inside the rootbund container and
     * always shown or hidden as one group.
     */
    private Button bund_button_f1;
    private Button bund_button_f2;
    private Button bund_button_f3;
    private Button bund_button_f4;
    private Button bund_button_f5;
    private Button bund_button_f6;
    private Button bund_button_f7;
    private Button bund_button_f8;
    private Button bund_button_f9;
    private Button bund_button_f10;
    private Button bund_button_f11;
    private Button bund_button_f12;
    private Button bund_button_f13;
    private Button bund_button_f14;
    private Button bund_button_f15;
    private Button bund_button_f16;
    private Button bund_button_f17;
    private Button bund_button_f18;
    private Button bund_button_f19;
    private Button bund_button_f20;
    private Button bund_button_f21;
    private Button bund_button_f22;
    private Button bund_button_f23;
    private Button bund_button_f24;
    private Button bund_button_pa1;
    private Button bund_button_pa2;
    private Button bund_button_pa3;
    private Button bund_button_next;
    private Button bund_button_previous;
    private Button bund_button_insert;
    private Button bund_button_clear;
    private Button bund_button_up;
    private Button bund_button_down;
    private Button bund_button_left;
    private Button bund_button_right;
    private Button bund_button_cancel;
    private Button bund_button_reset;
	private Button bund_button_enter;

    /**
     * Pop-up keyboard buttons: the arrows live in roottop3, F1 to F12 in roottop, F13 to F24 in
     * roottop22 and the special keys in roottop2, and load_pop_keyboard shows one set at a time.
     */
    private Button button_arrow_cancel;
    private ImageButton button_arrow_down;
    private Button button_arrow_enter;
    private Button button_arrow_insert;
    private ImageButton button_arrow_left;
    private Button button_arrow_next;
    private Button button_arrow_previous;
    private ImageButton button_arrow_right;
    private Button button_arrow_scan;
    private ImageButton button_arrow_up;
    private Button button_cancel;
    private Button button_cancel2;
    /**
     * MyHandler reads this button's bottom edge to tell whether the first layout pass has
     * happened.
     */
    public Button button_f1;
    private Button button_f2;
    private Button button_f3;
    private Button button_f4;
    private Button button_f5;
    private Button button_f6;
    private Button button_f7;
    private Button button_f8;
    private Button button_f9;
    private Button button_f10;
    private Button button_f11;
    private Button button_f12;
    private Button button_f13;
    private Button button_f14;
    private Button button_f15;
    private Button button_f16;
    private Button button_f17;
    private Button button_f18;
    private Button button_f19;
    private Button button_f20;
    private Button button_f21;
    private Button button_f22;
    private Button button_f23;
    private Button button_f24;
    private Button button_keys_attn;
    private Button button_keys_cancel;
    private Button button_keys_clear;
    private Button button_keys_del;
    private Button button_keys_dup;
    private Button button_keys_erase;
    private Button button_keys_eraseeof;
    private Button button_keys_fm;
    private Button button_keys_neg;
    private Button button_keys_pa1;
    private Button button_keys_pa2;
    private Button button_keys_pa3;
    private Button button_keys_reset;
    private Button button_keys_sysreq;

    /**
     * These values must match the cases in close_all_buttons and load_pop_keyboard.
     */
    final int KEYBOARD_NONE=0;
    final int KEYBOARD_F1_F12=1;
    final int KEYBOARD_F13_F24=2;
    final int KEYBOARD_KEYS=3;
    final int KEYBOARD_ARROWS=4;

    /**
     * Which pop-up keyboard is visible. Within this class only load_pop_keyboard and
     * close_all_buttons assign it, and the toggling callers compare it with the requested keyboard
     * to decide between showing and hiding.
     */
    public int pop_keyboard_active=KEYBOARD_NONE;

    /**
     * Created in onCreate only after vt.init succeeds, which is why onConfigurationChanged checks
     * it for null.
     */
    public DotView terminal;

    /**
     * Flipped by each key-down of either Ctrl key in the EditText key listener.
     */
    private boolean ctrl_mode=false;

    /**
     * Request code for the speech recognizer; onActivityResult tests it before any other request
     * code.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1227;
    private tnvt vt;
    private tnvid vram;
    /**
     * Set in onCreate from the display's width and height, and again in onConfigurationChanged
     * from the new orientation.
     */
    public boolean is_landscape=false;
    /**
     * Shorter side of the display in pixels as read in onCreate: a 1080 by 1920 display gives 1080
     * in either orientation.
     */
    public int landscape_height=10;
    /**
     * Set once the host accepts the TN3270E functions request. From then on outbound frames get a
     * 5-byte header in send_any_host_data, and MyHandler strips one from each inbound frame.
     */
    public boolean tn3270e_flag=false;
    /**
     * Toggled by each SysReq while in TN3270E mode. When set, a newline typed in testdims goes out
     * through vt.nvt_enter instead of as the Enter key.
     */
    public boolean sysreq_nvt_mode_flag=false;
    /**
     * Set by an inbound TN3270E frame whose first header byte is 5 and cleared by one whose first
     * byte is 0; while set, a typed newline also goes through vt.nvt_enter.
     */
    public boolean nvt_mode_flag=false;
    /**
     * LU name copied from the host's DEVICE-TYPE IS reply; empty until that reply arrives.
     */
    public String myluname="";

    /**
     * Set whenever ATTN or SysReq queues its telnet command; the reader loop clears it after each
     * block it reads.
     */
    public boolean myabortflag=false;

    /**
     * Cleared by the first data frame MyHandler receives, which also hides the soft keyboard that
     * one time.
     */
    private boolean first_time=false;
    /**
     * Cleared by the first info message that arrives after button_f1 has been laid out, when the
     * view zoom and offsets are reset.
     */
    private boolean first_time_text=false;

    /**
     * Copied from myconfig in onCreate. When true each negotiation step is echoed to the screen in
     * words; when false each step shows only a plus sign.
     */
    public boolean negotiate_display=false;
    /**
     * Flipped by blinktask every 1200 ms.
     */
    public boolean blink_mode=true;
    /**
     * Counts blinktask ticks; every 11th tick may send a keep-alive, about every 13.2 seconds.
     */
    public int keep_alive_counter=0;
    public boolean cursor_on=true;
    /**
     * Set by the reader thread once both streams are open, cleared by StopSocket; blinktask sends
     * keep-alives only while it is true.
     */
    public boolean online=false;

    public boolean disp25=true;
    public boolean running=true;

    public boolean user_close_session=false;
    /**
     * Taken from the host entry's keepalive setting in onCreate; without it blinktask never calls
     * keep_alive.
     */
    public boolean send_keep_alive_flag=false;
    /**
     * Limits the auto-login to the first qualifying data frame of this activity.
     */
    private boolean auto_flag_done=false;

    /**
     * EditText that receives soft-keyboard typing; its TextWatcher turns changes in text length
     * into key strokes and its key listener handles hardware keys.
     */
    public EditText testdims;
    private static final byte IAC = (byte) 0xff;
    private static final byte EOR = (byte) 0xef;

    public MySocketClass st;
    /**
     * Scratch buffer the TextWatcher copies newly typed characters into before typing them.
     */
    private char[] dat=new char[280];
    private Timer blink_timer;

    /**
     * Screen-dim wake lock, acquired only while param_screenon is set and the activity is started.
     */
    private PowerManager.WakeLock powerlock=null;
    /**
     * Wi-Fi lock, acquired in onCreate only when param_wifilock is set and the active network at
     * that moment is Wi-Fi.
     */
    private WifiManager.WifiLock wififorever;
    private ConnectivityManager connectivityManager;

    /**
     * Length of testdims' text as of the last handled change; the watcher compares each new length
     * with it to find typed or deleted characters.
     */
    private int testdims_lastsize=0;
    /**
     * Set when a long Menu press toggled the soft keyboard, so that the matching key-up is
     * consumed instead of reaching the system.
     */
    private boolean popkeyboard_forced=false;

    /**
     * Derived in onCreate from the configuration's keyboard type: anything but KEYBOARD_NOKEYS
     * counts as a hardware keyboard.
     */
    public boolean has_hw_keyboard=false;

    /**
     * Top edge of the window's visible display frame, filled in by the runnable posted at the end
     * of onCreate.
     */
    public int titleBarHeight = 0;
    public volatile boolean force_more_netdata = false;


     // clipboard

     public int mouse_start_x=0;
     /**
      * With mouse_start_x, the start and stop fields are the two selection corners in screen
      * cells. A start of (0,0) means no anchor yet, which clipboard_newpos uses to take its first
      * position as the anchor.
      */
     public int mouse_start_y=0;
     public int mouse_stop_x=0;
     public int mouse_stop_y=0;
     /**
      * True while a selection is being made: load_mouse_area highlights only then and
      * clipboard_copy copies only then.
      */
     public boolean mouse_active=false;
     /**
      * Rectangle highlighted by the previous load_mouse_area call, kept so the next call can clear
      * its highlight bit first. Both x values zero means no highlight is on screen.
      */
     public int last_mus_x1=0;
     public int last_mus_y1=0;
     public int last_mus_x2=0;
     public int last_mus_y2=0;
     /**
      * Selection mode as the options menu sees it: onPrepareOptionsMenu shows Copy, Copy all and
      * Cancel only while it is true, and Select and Paste only while it is false.
      */
     public boolean clipboard_menu_flag=false;


     /**
      * Shows Copy, Paste and Cancel in a dialog. The item index picks the action, and each of the
      * three items ends selection mode afterwards.
      */
     public void rightclick_menu( )
     {
          CharSequence[] items = {"Copy", "Paste", "Cancel"};

          AlertDialog ad = new AlertDialog.Builder(this)
               .setTitle("Clipboard")
               .setItems(items, new DialogInterface.OnClickListener()
               {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                         switch (which)
                         {
                              case 0 : clipboard_copy(); stop_clipboard_mode(); break;
                              case 1 : clipboard_paste(); stop_clipboard_mode(); break;
                              case 2 : stop_clipboard_mode(); break;
                          }
                        }
                    })
               .create();

          ad.show();
     }


	/**
	 * Moves the selection's free corner to cell (x,y) and redraws. Right after the corners were
	 * zeroed, the first call also sets the anchor, so a drag from (5,3) to (20,7) selects from
	 * (5,3) to (20,7).
	 */
	public void clipboard_newpos(int x, int y)
     {
          if (mouse_start_x==0 && mouse_start_y==0)
          {
               mouse_start_x=x;
               mouse_start_y=y;
          }
          mouse_stop_x=x;
          mouse_stop_y=y;

          terminal.rewrite_screen();
     }

     private void clipboard_select_word()
     {
     }


     /**
      * Marks the selection in vram by one bit per cell: 0x04000000 is set on every cell of the
      * current rectangle and cleared with mask 0xFBFFFFFF on the previous one. Each row touched
      * gets its d_status entry set to true.
      */
     public void load_mouse_area()
     {
          int y1,y2,x1,x2;

          if (mouse_active==false)
          {
               // After selection mode ends, the last highlight is cleared once and then forgotten,
               // so later calls do nothing.
               if (last_mus_x1!=0 || last_mus_x2!=0)
               {
                    for (int y=last_mus_y1; y<=last_mus_y2;  y++)
                    {
                         for (int x=last_mus_x1; x<=last_mus_x2; x++)
                         {
                              vram.d_status[y]=true;
                              vram.vram[y][x] &= 0xFBFFFFFF;
                         }
                    }

                    last_mus_x1=0;
                    last_mus_y1=0;
                    last_mus_x2=0;
                    last_mus_y2=0;
               }
          }
          else
          {
               // The corners are ordered by row, and the columns from left to right.
               if (mouse_start_y>mouse_stop_y)
               {
                    y1=mouse_stop_y;
                    y2=mouse_start_y;

                    // Example: start (10,5) and stop (3,2) give rows 2 to 5 and columns 3 to 10.
                    // The selection is a rectangle with the same columns on every row, not a run
                    // of text from one corner to the other.
                    x1=Math.min(mouse_stop_x,mouse_start_x);
                    x2=Math.max(mouse_stop_x,mouse_start_x);
               }
               else if (mouse_start_y<mouse_stop_y)
               {
                    y1=mouse_start_y;
                    y2=mouse_stop_y;

                    x1=Math.min(mouse_start_x,mouse_stop_x);
                    x2=Math.max(mouse_start_x,mouse_stop_x);
               }
               else
               {
                    // On a single row only the two columns need ordering.
                    y1=y2=mouse_start_y;
                    if (mouse_start_x>mouse_stop_x)
                    {
                         x1=mouse_stop_x;
                         x2=mouse_start_x;
                    }
                    else
                    {
                         x1=mouse_start_x;
                         x2=mouse_stop_x;
                    }
               }

               // The old rectangle is cleared before the new one is set, so cells lying in both
               // stay highlighted.
               if (last_mus_x1!=0 || last_mus_x2!=0)
               {
                    for (int y=last_mus_y1; y<=last_mus_y2; y++)
                    {
                         vram.d_status[y]=true;

                         for (int x=last_mus_x1; x<=last_mus_x2; x++)
                         {
                              vram.vram[y][x] &= 0xFBFFFFFF;
                         }
                    }
               }

               for (int y=y1; y<=y2; y++)
               {
                    vram.d_status[y]=true;
                    for (int x=x1; x<=x2; x++)
                    {
                         vram.vram[y][x]|= 0x04000000;
                    }
               }

               // Remembered so the next call, or the first call after the selection ends, can
               // clear exactly these cells.
               last_mus_x1=x1;
               last_mus_x2=x2;
               last_mus_y1=y1;
               last_mus_y2=y2;
          }
     }

     /**
      * Enters selection mode; a second call while already in it returns at once. With select_word
      * false all corners are zeroed so the next clipboard_newpos sets a fresh anchor, and
      * invalidateOptionsMenu makes the menu switch to the selection items.
      */
     public void start_clipboard_mode(boolean select_word)
     {
          if (clipboard_menu_flag) return;

          clipboard_menu_flag=true;
          invalidateOptionsMenu();

          if (select_word)
          {
               clipboard_select_word();
          }
          else
          {
               last_mus_x1 = 0;
               last_mus_y1 = 0;
               last_mus_x2 = 0;
               last_mus_y2 = 0;
               mouse_start_x = 0;
               mouse_start_y = 0;
               mouse_stop_x = 0;
               mouse_stop_y = 0;
               mouse_active = true;
          }
     }

     /**
      * Leaves selection mode, redraws the terminal and refreshes the menu items.
      */
     public void stop_clipboard_mode()
     {
          clipboard_menu_flag=false;
          mouse_active=false;
          terminal.rewrite_screen();
          invalidateOptionsMenu();
     }

     /**
      * True only when the primary clip is described as plain text; onPrepareOptionsMenu uses this
      * to decide whether Paste is offered.
      */
     private boolean has_clipboard_data()
     {
          ClipboardManager myClipboard;
          myClipboard = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE);

          if (myClipboard != null && myClipboard.hasPrimaryClip())
          {
               ClipDescription c = myClipboard.getPrimaryClipDescription();
               if (c != null && c.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
               {
                    return true;
               }
          }

          return false;
     }

     /**
      * Pastes the first item of the primary clip. Texts longer than 800 characters ask for
      * confirmation first and No pastes nothing; clipboard_paste2 reads the clipboard again
      * itself.
      */
     private void clipboard_paste( )
     {
          ClipboardManager myClipboard = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE);
          if (myClipboard.hasPrimaryClip())
          {
               ClipData originalClipData = myClipboard.getPrimaryClip();
               ClipData.Item x = originalClipData.getItemAt(0);
               // A clip without text, such as an address or an intent, pastes nothing.
               if (x.getText()==null)
               {
                    return;
               }
               String Data = x.getText().toString();
               int antal=Data.length();
               // 800 characters paste directly; 801 or more open the dialog.
               if (antal>800)
               {
		 			AlertDialog.Builder alert3 = new AlertDialog.Builder(MySessionActivity.this)
		 			.setTitle("Warning")
		 			.setMessage("Do you really want to paste "+antal+" characters")
		 			.setPositiveButton("Yes",new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							clipboard_paste2();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
  	 					}
					});
		 			alert3.show();
               }
               else
               {
               	clipboard_paste2();
               }

          }
     }

     /**
      * Types the clip's text at the cursor through vt.do_new_local_key. CR is skipped and LF moves
      * to the next row in the column where the paste began; send_any_host_data runs once after the
      * whole text is typed.
      */
     private void clipboard_paste2( )
     {
          int cursor ;
          int cursor_y;
          int cursor_x;
          int paste_last_cursor_x;
          int paste_last_cursor_y;

          ClipboardManager myClipboard = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE);
          if (myClipboard.hasPrimaryClip())
          {
               ClipData originalClipData = myClipboard.getPrimaryClip();
               ClipData.Item x = originalClipData.getItemAt(0);
               String Data = x.getText().toString();

               // get_peger packs the row in the high byte and the column in the low byte: 0x0305
               // gives row 3, column 5.
               cursor = vt.get_peger();
               cursor_y = cursor >>8;
               cursor_x = cursor & 0xFF;

               paste_last_cursor_y =cursor_y;
               paste_last_cursor_x = cursor_x;

               int antal=Data.length();
               paste_flag=true;

               for (int a=0; a<antal; a++)
               {
                    // Only the low 8 bits of each char are kept, so U+0141 becomes 0x41.
                    int tegn=Data.charAt(a)&0xFF;

                    if (tegn!=13 && tegn!=10)
                    {
                        vt.do_new_local_key(tegn);
                    }
                    else
                    {
                    	if (tegn==10)
                    	{
                  		cursor_x=paste_last_cursor_x;
                   		cursor_y=paste_last_cursor_y;

                   		cursor_y ++;

                   		// Past the last row the paste continues on row 1.
                   		if (cursor_y > vt.HEIGHT3270)
                   		{
                   			cursor_y=1;
                   		}

                   		// The cursor is 0-based: start column 5 and new row 4 with WIDTH3270 80
                   		// give cursor 244.
                   		vt.cursor = (cursor_y-1)*vt.WIDTH3270+paste_last_cursor_x-1;

               	         paste_last_cursor_x=cursor_x;
               	         paste_last_cursor_y=cursor_y;
                    	}
                    }
               }
               paste_flag=false;

         			// The vram update, one send, cursor check and redraw happen once after the
         			// loop rather than per character.
         			vt.update_vram();
         			send_any_host_data();
         			terminal.check_cursor();
               terminal.rewrite_screen();
          }
     }

	/**
	 * Sets the corners to the whole screen, columns 1 to WIDTH3270 and rows 1 to HEIGHT3270, then
	 * copies; clipboard_copy still copies nothing unless mouse_active is true.
	 */
	private void clipboard_copy_all()
	{
   	mouse_stop_y = vt.HEIGHT3270;
    	mouse_start_y = 1;

    	mouse_stop_x = vt.WIDTH3270;
    	mouse_start_x = 1;

		clipboard_copy();
	}


     /**
      * Copies the selected rectangle to the clipboard as plain text. The low byte of each vram
      * cell becomes one char and rows are joined by CR LF with none after the last, so two rows of
      * three cells holding abc and def give "abc\r\ndef".
      */
     private void clipboard_copy()
     {
         ClipboardManager myClipboard;
         myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);        
         String data="";

         int y1,y2,x1,x2;

         if (mouse_active==true)
         {
              if (mouse_start_y>mouse_stop_y)
              {
                   y1=mouse_stop_y;
                   y2=mouse_start_y;

                   x1=Math.min(mouse_stop_x,mouse_start_x);
                   x2=Math.max(mouse_stop_x,mouse_start_x);
              }
              else if (mouse_start_y<mouse_stop_y)
              {
                   y1=mouse_start_y;
                   y2=mouse_stop_y;

                   x1=Math.min(mouse_start_x,mouse_stop_x);
                   x2=Math.max(mouse_start_x,mouse_stop_x);
              }
              else
              {
                   y1=y2=mouse_start_y;
                   if (mouse_start_x>mouse_stop_x)
                   {
                        x1=mouse_stop_x;
                        x2=mouse_start_x;
                   }
                   else
                   {
                        x1=mouse_start_x;
                        x2=mouse_stop_x;
                   }
              }

              for (int y=y1; y<=y2;  y++)
              {
                   for (int x=x1; x<=x2; x++)
                   {
                        char tegn=(char) (vram.read(y, x)&0xFF);
                        data+=tegn;
                   }
                   if (y<y2)
                   {
                   	data+="\r\n";
                   }
              }

              ClipData myClip = ClipData.newPlainText("text", data);
              myClipboard.setPrimaryClip(myClip);
         }
     }

     /**
      * Runs when the menu is shown and again after each invalidateOptionsMenu. Copy, Cancel and
      * Copy all appear only in selection mode, Select only outside it, and Paste only outside it
      * with plain text on the clipboard.
      */
     @Override
     public boolean onPrepareOptionsMenu(Menu menu)
     {
          MenuItem m_copy=menu.findItem(R.id.copy_item);
          if (clipboard_menu_flag)
          {
               m_copy.setVisible(true);
          }
          else
          {
               m_copy.setVisible(false);
          }
          
          MenuItem m_cancel=menu.findItem(R.id.cancel_item);
          if (clipboard_menu_flag)
          {
               m_cancel.setVisible(true);
          }
          else
          {
               m_cancel.setVisible(false);
          }
          
          
          MenuItem m_paste=menu.findItem(R.id.paste_item);
          if (!clipboard_menu_flag && has_clipboard_data())
          {
               m_paste.setVisible(true);
          }
          else
          {
               m_paste.setVisible(false);
          }
          
          MenuItem m_copyall=menu.findItem(R.id.copyall_item);
          if (clipboard_menu_flag)
          {
               m_copyall.setVisible(true);
          }
          else
          {
               m_copyall.setVisible(false);
          }
          
          MenuItem m_select_item=menu.findItem(R.id.select_item);
          if (!clipboard_menu_flag)
          {
          	m_select_item.setVisible(true);
          }
          else
          {
          	m_select_item.setVisible(false);
          }
          
          return true;
     }

     @Override
     public boolean onCreateOptionsMenu(Menu menu)
     {
          MenuInflater inflater = getMenuInflater();
          inflater.inflate(R.menu.sess_menu, menu);
          return true;
     }

     /**
      * Starts speech recognition only if some activity handles the recognize intent, otherwise a
      * toast says so. The result returns in onActivityResult under VOICE_RECOGNITION_REQUEST_CODE.
      */
     public void do_speak()
     {
          PackageManager pm = getPackageManager();
          List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
          if (activities.size() == 0)
          {
               Toast.makeText(this, "Voice recognizer not possible on this device", Toast.LENGTH_SHORT).show();
          }
          else
          {
               Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

               // indicate package
               intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,this.getClass().getPackage().getName());

               // message to be displayed
               intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"Speak now");

               // setting the arguments
               intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                        RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);

              startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
          }
     }

     /**
      * Types only the first, best match: a char 10 presses Enter, any other nonzero char goes to
      * vt. Pending data is then sent once and the screen redrawn.
      */
     void handle_speak(int resultCode,Intent data)
     {
          if (resultCode == RESULT_OK && data != null)
          {
               ArrayList<String> textMatchList = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

               if (textMatchList != null)
               {
                    int antal=textMatchList.size();

                    if (antal>0)
                    {
                         String dd=textMatchList.get(0);

                         antal=dd.length();

                         for (int k=0; k<antal; k++)
                         {
                              int c=dd.charAt(k);
                              if (c==10)
                              {
                                   // enter
                                   do_function_key(46,"ENTER");
                              }
                              else if (c>0)
                              {
                                   vt.do_new_local_key(c);
                              }
                         }
                         send_any_host_data();
                         terminal.check_cursor();
                         terminal.rewrite_screen();
                    }
               }
          }
     }


     /**
      * Rows for the current host entry: 32 when size32x80 is set, otherwise 24.
      */
     public int term_height()
     {
          return myconfig.hostary[myconfig.param_my_session].size32x80 ? 32 : 24;
     }

     public boolean param_numeric_check()
     {
          return myconfig.param_numeric_check;
     }


     /**
      * Sets terminal.extra_y to hh when a pop-up keyboard is shown or to 0 when it is hidden, then
      * redraws with the new value.
      */
     private void do_extra_y_dynamic(boolean doload,int hh)
     {
          if (doload)
          {
               terminal.extra_y=hh;
               terminal.rewrite_screen();
          }
          else
          {
               terminal.extra_y=0;
               terminal.rewrite_screen();
          }
     }

    /**
     * Hides whichever pop-up keyboard is open and resets extra_y and the state to none. Unlike
     * load_pop_keyboard it does not redraw.
     */
    private void close_all_buttons()
    {
          switch (pop_keyboard_active)
          {
          	case KEYBOARD_F1_F12:
          	{
	          	unload_f1_f12();
	     		break;
          	}

          	case KEYBOARD_F13_F24:
          	{
		          unload_f13_f24();
		          break;
          	}

          	case KEYBOARD_KEYS:
          	{
		          unload_keys();
		          break;
          	}

          	case KEYBOARD_ARROWS:
          	{
		          unload_arrows();
		          break;
          	}
          }

     		terminal.extra_y=0;
          pop_keyboard_active=KEYBOARD_NONE;
     }

     /**
      * Switches pop-up keyboards: the open one is hidden and extra_y zeroed first, then the
      * requested one is shown and extra_y set from its container's gethoejde(). Passing
      * KEYBOARD_NONE only hides, and the state records k at the end.
      */
     private void load_pop_keyboard(int k)
     {
          switch (pop_keyboard_active)
          {
          	case KEYBOARD_F1_F12:
          	{
	          	do_extra_y_dynamic(false,0);
	          	unload_f1_f12();
	     		break;
          	}

          	case KEYBOARD_F13_F24:
          	{
		          do_extra_y_dynamic(false,0);
		          unload_f13_f24();
		          break;
          	}

          	case KEYBOARD_KEYS:
          	{
		          do_extra_y_dynamic(false,0);
		          unload_keys();
		          break;
          	}

          	case KEYBOARD_ARROWS:
          	{
		          do_extra_y_dynamic(false,0);
		          unload_arrows();
		          break;
          	}
          }

         // At most one keyboard is open afterwards, since the switch above always hides the
         // current one before this shows another.
         switch (k)
         {
         	case KEYBOARD_F1_F12:
		     {
		            load_f1_f12();
		            layoutwrap eva=(layoutwrap)findViewById(R.id.roottop);
		            do_extra_y_dynamic(true,eva.gethoejde());
		     	break;
		     }

         	case KEYBOARD_F13_F24:
		     {
		            load_f13_f24();
		            layoutwrap eva=(layoutwrap)findViewById(R.id.roottop22);
		            do_extra_y_dynamic(true,eva.gethoejde());
		     	break;
		     }

         	case KEYBOARD_KEYS:
		     {
		            load_keys();
		            layoutwrap eva=(layoutwrap)findViewById(R.id.roottop2);
		            do_extra_y_dynamic(true,eva.gethoejde());
		     	break;
		     }

         	case KEYBOARD_ARROWS:
		     {
		            load_arrows();
		            layoutwrap eva=(layoutwrap)findViewById(R.id.roottop3);
		            do_extra_y_dynamic(true,eva.gethoejde());
		     	break;
		     }
         }

         pop_keyboard_active=k;
    }

    /**
     * Requests a new layout pass for the bottom row container.
     */
    void reset_bund()
    {
        	layoutwrapunder tt=(layoutwrapunder)findViewById(R.id.rootbund);
        	tt.requestLayout();
    }

    /**
     * Shows every bottom-row button and sets bund_active. The Menu long press and the KEYBOARD
     * menu item call it only in portrait, with param_portrait_keys set and the soft keyboard
     * flagged on.
     */
    void load_bund()
    {
    	bund_active=true;

    	bund_button_f1.setVisibility(View.VISIBLE);
    	bund_button_f2.setVisibility(View.VISIBLE);
    	bund_button_f3.setVisibility(View.VISIBLE);
    	bund_button_f4.setVisibility(View.VISIBLE);
    	bund_button_f5.setVisibility(View.VISIBLE);
    	bund_button_f6.setVisibility(View.VISIBLE);
    	bund_button_f7.setVisibility(View.VISIBLE);
    	bund_button_f8.setVisibility(View.VISIBLE);
    	bund_button_f9.setVisibility(View.VISIBLE);
    	bund_button_f10.setVisibility(View.VISIBLE);
	   	bund_button_f11.setVisibility(View.VISIBLE);
    	bund_button_f12.setVisibility(View.VISIBLE);

    	bund_button_f12.setVisibility(View.VISIBLE);

    	bund_button_f13.setVisibility(View.VISIBLE);
    	bund_button_f14.setVisibility(View.VISIBLE);
    	bund_button_f15.setVisibility(View.VISIBLE);
    	bund_button_f16.setVisibility(View.VISIBLE);
    	bund_button_f17.setVisibility(View.VISIBLE);
    	bund_button_f18.setVisibility(View.VISIBLE);
    	bund_button_f19.setVisibility(View.VISIBLE);
    	bund_button_f20.setVisibility(View.VISIBLE);
    	bund_button_f21.setVisibility(View.VISIBLE);
    	bund_button_f22.setVisibility(View.VISIBLE);
    	bund_button_f23.setVisibility(View.VISIBLE);
    	bund_button_f24.setVisibility(View.VISIBLE);

    	bund_button_pa1.setVisibility(View.VISIBLE);
    	bund_button_pa2.setVisibility(View.VISIBLE);
    	bund_button_pa3.setVisibility(View.VISIBLE);

    	bund_button_next.setVisibility(View.VISIBLE);
    	bund_button_previous.setVisibility(View.VISIBLE);
    	bund_button_reset.setVisibility(View.VISIBLE);
    	bund_button_insert.setVisibility(View.VISIBLE);
    	bund_button_clear.setVisibility(View.VISIBLE);

    	bund_button_up.setVisibility(View.VISIBLE);
    	bund_button_down.setVisibility(View.VISIBLE);
    	bund_button_left.setVisibility(View.VISIBLE);
    	bund_button_right.setVisibility(View.VISIBLE);

    	bund_button_enter.setVisibility(View.VISIBLE);
    	bund_button_cancel.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE, so the hidden buttons keep their place in the layout.
     */
    void unload_bund()
    {
    	bund_active=false;
    	
    	bund_button_f1.setVisibility(View.INVISIBLE);
    	bund_button_f2.setVisibility(View.INVISIBLE);
    	bund_button_f3.setVisibility(View.INVISIBLE);
    	bund_button_f4.setVisibility(View.INVISIBLE);
    	bund_button_f5.setVisibility(View.INVISIBLE);
    	bund_button_f6.setVisibility(View.INVISIBLE);
    	bund_button_f7.setVisibility(View.INVISIBLE);
    	bund_button_f8.setVisibility(View.INVISIBLE);
    	bund_button_f9.setVisibility(View.INVISIBLE);
    	bund_button_f10.setVisibility(View.INVISIBLE);
	   	bund_button_f11.setVisibility(View.INVISIBLE);
    	bund_button_f12.setVisibility(View.INVISIBLE);

    	bund_button_f12.setVisibility(View.INVISIBLE);

    	bund_button_f13.setVisibility(View.INVISIBLE);
    	bund_button_f14.setVisibility(View.INVISIBLE);
    	bund_button_f15.setVisibility(View.INVISIBLE);
    	bund_button_f16.setVisibility(View.INVISIBLE);
    	bund_button_f17.setVisibility(View.INVISIBLE);
    	bund_button_f18.setVisibility(View.INVISIBLE);
    	bund_button_f19.setVisibility(View.INVISIBLE);
    	bund_button_f20.setVisibility(View.INVISIBLE);
    	bund_button_f21.setVisibility(View.INVISIBLE);
    	bund_button_f22.setVisibility(View.INVISIBLE);
    	bund_button_f23.setVisibility(View.INVISIBLE);
    	bund_button_f24.setVisibility(View.INVISIBLE);

    	bund_button_pa1.setVisibility(View.INVISIBLE);
    	bund_button_pa2.setVisibility(View.INVISIBLE);
    	bund_button_pa3.setVisibility(View.INVISIBLE);

    	bund_button_next.setVisibility(View.INVISIBLE);
    	bund_button_previous.setVisibility(View.INVISIBLE);
    	bund_button_reset.setVisibility(View.INVISIBLE);
    	bund_button_insert.setVisibility(View.INVISIBLE);
    	bund_button_clear.setVisibility(View.INVISIBLE);

    	bund_button_up.setVisibility(View.INVISIBLE);
    	bund_button_down.setVisibility(View.INVISIBLE);
    	bund_button_left.setVisibility(View.INVISIBLE);
    	bund_button_right.setVisibility(View.INVISIBLE);

    	bund_button_enter.setVisibility(View.INVISIBLE);
    	bund_button_cancel.setVisibility(View.INVISIBLE);
    }


    /**
     * Shows F1 to F12 and their cancel button; unload_f1_f12 hides the same thirteen.
     */
    private void load_f1_f12()
    {
        button_f1.setVisibility(View.VISIBLE);
        button_f2.setVisibility(View.VISIBLE);
        button_f3.setVisibility(View.VISIBLE);
        button_f4.setVisibility(View.VISIBLE);
        button_f5.setVisibility(View.VISIBLE);
        button_f6.setVisibility(View.VISIBLE);

        button_f7.setVisibility(View.VISIBLE);

        button_f8.setVisibility(View.VISIBLE);
        button_f9.setVisibility(View.VISIBLE);
        button_f10.setVisibility(View.VISIBLE);
        button_f11.setVisibility(View.VISIBLE);
        button_f12.setVisibility(View.VISIBLE);
        button_cancel.setVisibility(View.VISIBLE);
    }

    private void unload_f1_f12()
    {
        button_f1.setVisibility(View.INVISIBLE);
        button_f2.setVisibility(View.INVISIBLE);
        button_f3.setVisibility(View.INVISIBLE);
        button_f4.setVisibility(View.INVISIBLE);
        button_f5.setVisibility(View.INVISIBLE);
        button_f6.setVisibility(View.INVISIBLE);

        button_f7.setVisibility(View.INVISIBLE);

        button_f8.setVisibility(View.INVISIBLE);
        button_f9.setVisibility(View.INVISIBLE);
        button_f10.setVisibility(View.INVISIBLE);
        button_f11.setVisibility(View.INVISIBLE);
        button_f12.setVisibility(View.INVISIBLE);
        button_cancel.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows F13 to F24 and their cancel button; unload_f13_f24 hides the same thirteen.
     */
    private void load_f13_f24()
    {
         button_f13.setVisibility(View.VISIBLE);
         button_f14.setVisibility(View.VISIBLE);
         button_f15.setVisibility(View.VISIBLE);
         button_f16.setVisibility(View.VISIBLE);
         button_f17.setVisibility(View.VISIBLE);
         button_f18.setVisibility(View.VISIBLE);

         button_f19.setVisibility(View.VISIBLE);

         button_f20.setVisibility(View.VISIBLE);
         button_f21.setVisibility(View.VISIBLE);
         button_f22.setVisibility(View.VISIBLE);
         button_f23.setVisibility(View.VISIBLE);
         button_f24.setVisibility(View.VISIBLE);
         button_cancel2.setVisibility(View.VISIBLE);
    }

    private void unload_f13_f24()
    {
         button_f13.setVisibility(View.INVISIBLE);
         button_f14.setVisibility(View.INVISIBLE);
         button_f15.setVisibility(View.INVISIBLE);
         button_f16.setVisibility(View.INVISIBLE);
         button_f17.setVisibility(View.INVISIBLE);
         button_f18.setVisibility(View.INVISIBLE);

         button_f19.setVisibility(View.INVISIBLE);

         button_f20.setVisibility(View.INVISIBLE);
         button_f21.setVisibility(View.INVISIBLE);
         button_f22.setVisibility(View.INVISIBLE);
         button_f23.setVisibility(View.INVISIBLE);
         button_f24.setVisibility(View.INVISIBLE);
         button_cancel2.setVisibility(View.INVISIBLE);
    }


    /**
     * Shows the arrow keyboard. button_arrow_scan exists only when onCreate's store check created
     * it, hence the null checks here and in unload_arrows.
     */
    private void load_arrows()
    {
          button_arrow_left.setVisibility(View.VISIBLE);
          button_arrow_right.setVisibility(View.VISIBLE);

          button_arrow_up.setVisibility(View.VISIBLE);
          button_arrow_down.setVisibility(View.VISIBLE);

          button_arrow_enter.setVisibility(View.VISIBLE);

          button_arrow_next.setVisibility(View.VISIBLE);
          button_arrow_previous.setVisibility(View.VISIBLE);
          button_arrow_insert.setVisibility(View.VISIBLE);

          if (button_arrow_scan!=null)
          {
          	button_arrow_scan.setVisibility(View.VISIBLE);
          }
          button_arrow_cancel.setVisibility(View.VISIBLE);
    }

    private void unload_arrows()
    {
          button_arrow_left.setVisibility(View.INVISIBLE);
          button_arrow_right.setVisibility(View.INVISIBLE);

          button_arrow_up.setVisibility(View.INVISIBLE);
          button_arrow_down.setVisibility(View.INVISIBLE);

          button_arrow_enter.setVisibility(View.INVISIBLE);

          button_arrow_next.setVisibility(View.INVISIBLE);
          button_arrow_previous.setVisibility(View.INVISIBLE);
          button_arrow_insert.setVisibility(View.INVISIBLE);

          if (button_arrow_scan!=null)
          {
          	button_arrow_scan.setVisibility(View.INVISIBLE);
          }
          button_arrow_cancel.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the fourteen special-key buttons; unload_keys hides the same set.
     */
    private void load_keys()
    {
        button_keys_del.setVisibility(View.VISIBLE);

        button_keys_pa1.setVisibility(View.VISIBLE);
        button_keys_pa2.setVisibility(View.VISIBLE);
        button_keys_pa3.setVisibility(View.VISIBLE);

        button_keys_clear.setVisibility(View.VISIBLE);
        button_keys_erase.setVisibility(View.VISIBLE);

        button_keys_eraseeof.setVisibility(View.VISIBLE);
        button_keys_attn.setVisibility(View.VISIBLE);
        button_keys_sysreq.setVisibility(View.VISIBLE);
        button_keys_reset.setVisibility(View.VISIBLE);

        button_keys_dup.setVisibility(View.VISIBLE);
        button_keys_fm.setVisibility(View.VISIBLE);
        button_keys_neg.setVisibility(View.VISIBLE);
        button_keys_cancel.setVisibility(View.VISIBLE);
    }

    private void unload_keys()
    {
        button_keys_del.setVisibility(View.INVISIBLE);

        button_keys_pa1.setVisibility(View.INVISIBLE);
        button_keys_pa2.setVisibility(View.INVISIBLE);
        button_keys_pa3.setVisibility(View.INVISIBLE);

        button_keys_clear.setVisibility(View.INVISIBLE);
        button_keys_erase.setVisibility(View.INVISIBLE);

        button_keys_eraseeof.setVisibility(View.INVISIBLE);
        button_keys_attn.setVisibility(View.INVISIBLE);
        button_keys_sysreq.setVisibility(View.INVISIBLE);
        button_keys_reset.setVisibility(View.INVISIBLE);

        button_keys_dup.setVisibility(View.INVISIBLE);
        button_keys_fm.setVisibility(View.INVISIBLE);
        button_keys_neg.setVisibility(View.INVISIBLE);
        button_keys_cancel.setVisibility(View.INVISIBLE);
    }

    /**
     * Dispatches every text button by its label, plain or padded with two spaces on each side, so
     * a changed label must be matched here. F1 to F24 send codes 22 to 45, Enter 46, Clear 47 and
     * PA1 to PA3 48 to 50.
     */
    @Override
    public void onClick(View v)
    {
        CharSequence s;
        // The cast holds because the image arrow buttons have their own listeners and never reach
        // this method.
        s=((Button)v).getText();

        // cancel
        if (s.equals("cancel.") || s.equals("  cancel.  "))
        {
             // "cancel." with a period is the bottom row's label, which hides that row; plain
             // "cancel" below closes the pop-up keyboard.
             Log.e("tn3270"	,"MYCANCEL ");
        	// hide the bottom button line
            unload_bund();
        }
        else if (s.equals("cancel") || s.equals("  cancel  "))
        {
            load_pop_keyboard(KEYBOARD_NONE);
        }
        else if (s.equals("scan") || s.equals("  scan  "))
        {
			// IntentIntegrator starts an external scanner; its result arrives in onActivityResult
			// under IntentIntegrator.REQUEST_CODE.
			IntentIntegrator integrator = new IntentIntegrator(this);
			integrator.initiateScan();
        }
        
        // F1-F12 buttons
        else if (s.equals("f1") || s.equals("  f1  "))
        {
        	do_function_key(22,"F1");
        }
        else if (s.equals("f2") || s.equals("  f2  "))
        {
        	do_function_key(23,"F2");
        }
        else if (s.equals("f3") || s.equals("  f3  "))
        {
        	do_function_key(24,"F3");
        }
        else if (s.equals("f4") || s.equals("  f4  "))
        {
        	do_function_key(25,"F4");
        }
        else if (s.equals("f5") || s.equals("  f5  "))
        {
        	do_function_key(26,"F5");
        }
        else if (s.equals("f6") || s.equals("  f6  "))
        {
        	do_function_key(27,"F6");
        }
        else if (s.equals("f7") || s.equals("  f7  "))
        {
        	do_function_key(28,"F7");
        }
        else if (s.equals("f8") || s.equals("  f8  "))
        {
        	do_function_key(29,"F8");
        }
        else if (s.equals("f9") || s.equals("  f9  "))
        {
        	do_function_key(30,"F9");
        }
        else if (s.equals("f10") || s.equals("  f10  "))
        {
        	do_function_key(31,"F10");
        }
        else if (s.equals("f11") || s.equals("  f11  "))
        {
        	do_function_key(32,"F11");
        }
        else if (s.equals("f12") || s.equals("  f12  "))
        {
        	do_function_key(33,"F12");
        }
        // F13-F24
        else if (s.equals("f13") || s.equals("  f13  "))
        {
        	do_function_key(34,"F13");
        }
        else if (s.equals("f14") || s.equals("  f14  "))
        {
        	do_function_key(35,"F14");
        }
        else if (s.equals("f15") || s.equals("  f15  "))
        {
        	do_function_key(36,"F15");
        }
        else if (s.equals("f16") || s.equals("  f16  "))
        {
        	do_function_key(37,"F16");
        }
        else if (s.equals("f17") || s.equals("  f17  "))
        {
        	do_function_key(38,"F17");
        }
        else if (s.equals("f18") || s.equals("  f18  "))
        {
        	do_function_key(39,"F18");
        }
        else if (s.equals("f19") || s.equals("  f19  "))
        {
        	do_function_key(40,"F19");
        }
        else if (s.equals("f20") || s.equals("  f20  "))
        {
        	do_function_key(41,"F20");
        }
        else if (s.equals("f21") || s.equals("  f21  "))
        {
        	do_function_key(42,"F21");
        }
        else if (s.equals("f22") || s.equals("  f22  "))
        {
        	do_function_key(43,"F22");
        }
        else if (s.equals("f23") || s.equals("  f23  "))
        {
        	do_function_key(44,"F23");
        }
        else if (s.equals("f24") || s.equals("  f24  "))
        {
        	do_function_key(45,"F24");
        }
        else if (s.equals("enter") || s.equals("  enter  "))
        {
        	do_function_key(46,"Enter");
        }
        // pa1 to pa3
        else if (s.equals("pa1") || s.equals("  pa1  "))
        {
        	do_function_key(48,"PA1");
        }
        else if (s.equals("pa2") || s.equals("  pa2  "))
        {
        	do_function_key(49,"PA2");
        }
        else if (s.equals("pa3") || s.equals("  pa3  "))
        {
        	do_function_key(50,"PA3");
        }
        // ins
        else if (s.equals("ins") || s.equals("  ins  "))
        {
        	// Ins, del, prev and next send codes 2, 5, 4 and 3; the same codes serve Insert,
        	// Backspace, Shift-Tab and Tab in the key listener.
        	do_function_key(2,"");
        }
        // del
        else if (s.equals("del") || s.equals("  del  "))
        {
        	do_function_key(5,"");
        }
        else if (s.equals("prev") || s.equals("  prev  "))
        {
        	do_function_key(4,"");
        }
        else if (s.equals("next") || s.equals("  next  "))
        {
        	do_function_key(3,"");
        }
	    else if (s.equals("attn") || s.equals("  attn  "))
	    {
	     	do_function_key(18,"attn");
	    }
	    else if (s.equals("sysreq") || s.equals("  sysreq  "))
	    {
			do_function_key(20,"sysreq");
	    }
        else if (s.equals("clear") || s.equals("  clear  "))
        {
    			do_function_key(47,"clear");
        }
        // special keys
        else if (s.equals("erase") || s.equals("  erase  "))
        {
        	do_function_key(6,"");
        }
        else if (s.equals("erasef") || s.equals("  erasef  "))
        {
        	do_function_key(12,"");
        }
        else if (s.equals("reset") || s.equals("  reset  "))
        {
    			do_function_key(13,"");
        }
        else if (s.equals("dup") || s.equals("  dup  "))
        {
    			do_function_key(19,"");
        }
        else if (s.equals("fm") || s.equals("  fm  "))
        {
    			do_function_key(17,"");
        }
        else if (s.equals("neg") || s.equals("  neg  "))
        {
    			// Neg is typed as character 172 rather than sent as a function key, then sent and
    			// redrawn as the function keys are.
    			vt.do_new_local_key(172);
    			send_any_host_data();
    			terminal.check_cursor();
    			terminal.rewrite_screen();
        }
        else if (s.equals("left") || s.equals("  left  "))
        {
        	// The cursor is a 0-based cell index. With WIDTH3270 80, cursor 160 is row 2, column
        	// 0, and moving left wraps to column 79 of the same row, cursor 239.
        	vt.keyboard_bug=false;

        	// left
        	int cc=vt.cursor/vt.WIDTH3270;
        	int dd=vt.cursor -(cc*vt.WIDTH3270);

        	dd --;

        	if (dd<0)
        		dd=vt.WIDTH3270-1;

        	vt.cursor=vt.WIDTH3270*cc+dd;

        	terminal.check_cursor();
        	terminal.rewrite_screen();
        }
        else if (s.equals("down") || s.equals("  down  "))
        {
        	// Down from the last row wraps to row 0 in the same column: with 24 rows of 80, cursor
        	// 1845 (row 23, column 5) becomes 5.
        	vt.keyboard_bug=false;

        	// down
        	int cc=vt.cursor/vt.WIDTH3270;
        	int dd=vt.cursor -(cc*vt.WIDTH3270);

        	cc ++;

        	if (cc>=vt.HEIGHT3270)
        		cc=0;

        	vt.cursor=vt.WIDTH3270*cc+dd;

        	terminal.check_cursor();
        	terminal.rewrite_screen();
        }
        else if (s.equals("right") || s.equals("  right  "))
        {
        	// Right from the last column wraps to column 0 of the same row, not to the next row.
        	vt.keyboard_bug=false;

        	// right
        	int cc=vt.cursor/vt.WIDTH3270;
        	int dd=vt.cursor -(cc*vt.WIDTH3270);

        	dd ++;

        	if (dd>=vt.WIDTH3270)
        		dd=0;

        	vt.cursor=vt.WIDTH3270*cc+dd;

        	terminal.check_cursor();
        	terminal.rewrite_screen();
        }
        else if (s.equals("up") || s.equals("  up  "))
        {
        	// Up from row 0 wraps to the last row in the same column.
        	vt.keyboard_bug=false;

        	// up
        	int cc=vt.cursor/vt.WIDTH3270;
        	int dd=vt.cursor -(cc*vt.WIDTH3270);

        	cc --;

        	if (cc<0)
        		cc=vt.HEIGHT3270-1;

        	vt.cursor=vt.WIDTH3270*cc+dd;

        	terminal.check_cursor();
        	terminal.rewrite_screen();
        }
    }

    /**
     * Creates an F1 to F12 pop-up button in roottop, hidden until load_f1_f12. When always is
     * false and both myconfig.is_lite and the store flag are set, it is greyed and struck through
     * and a click only shows a message; otherwise clicks go to onClick.
     */
    private Button add_button(CharSequence s,boolean always)
    {
        Button b = new Button(this);
        b.setText(s);
        // Background alpha 150 of 255 leaves the button about 59% opaque over the terminal.
        b.getBackground().setAlpha(150);

        if (always==false && myconfig.is_lite && myconfig.is_google_store)
        {
        	b.setTextColor(0x40080808);
        	b.setPaintFlags(b.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
        }

        
        else
        {
        	b.setTextColor(myconfig.param_color_button);
        }

        ((layoutwrap)findViewById(R.id.roottop)).addView(b,0);
        b.bringToFront();
        
        if (always==false && myconfig.is_lite && myconfig.is_google_store)
        {
             b.setOnClickListener(new View.OnClickListener()
             {
               @Override
               public void onClick(View v)
               {
            	   do_a_toast("Only possible in the PAID version",0,0);
               }
            });
        }
        else
        {
        	b.setOnClickListener(this);
        }

        b.setVisibility(View.INVISIBLE);
        return b;
    }

    /**
     * Same as add_button, but the button goes into roottop22 for the F13 to F24 keyboard.
     */
    private Button add_button2(CharSequence s,boolean always)
    {
        Button b = new Button(this);
        b.setText(s);
        b.getBackground().setAlpha(150);

        if (always==false && myconfig.is_lite && myconfig.is_google_store)
        {
        	b.setTextColor(0x40080808);
        	b.setPaintFlags(b.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
        }

        else
        {
        	b.setTextColor(myconfig.param_color_button);
        }

        ((layoutwrap)findViewById(R.id.roottop22)).addView(b,0);
        b.bringToFront();
        
        if (always==false && myconfig.is_lite && myconfig.is_google_store)
        {
             b.setOnClickListener(new View.OnClickListener()
             {
               @Override
               public void onClick(View v)
               {
            	   do_a_toast("Only possible in the PAID version",0,0);
               }
            });
        }
        else
        {
        	b.setOnClickListener(this);
        }

        b.setVisibility(View.INVISIBLE);
        return b;
    }

    /**
     * Same restriction rule as add_button for the bottom row in rootbund; the background alpha is
     * left unchanged here.
     */
    private Button add_button_bund(CharSequence s, boolean always)
    {
        Button b = new Button(this);
        b.setText(s);

        if (always==false && myconfig.is_lite && myconfig.is_google_store)
        {
        	b.setTextColor(0x40080808);
        	b.setPaintFlags(b.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
        }

        else
        {
        	b.setTextColor(myconfig.param_color_button);
        }

        ((layoutwrapunder)findViewById(R.id.rootbund)).addView(b,0);
        b.bringToFront();
        if (always==false && myconfig.is_lite && myconfig.is_google_store)
        {
             b.setOnClickListener(new View.OnClickListener()
             {
               @Override
               public void onClick(View v)
               {
            	   do_a_toast("Only possible in the PAID version",0,0);
               }
            });
        }
        else
        {
	        b.setOnClickListener(this);
        }
        b.setVisibility(View.INVISIBLE);
        return b;
    }

    Button btnBarcode;
    Button btnSymbologyOptions;
    Button btnSymbology;
    
    /**
     * Special-key buttons in roottop2 are always active: no lite restriction is applied to them.
     */
    private Button add_button_keys(CharSequence s)
    {
        Button b = new Button(this);
        b.setText(s);

        b.setTextColor(myconfig.param_color_button);
        b.getBackground().setAlpha(150);

        ((layoutwrap)findViewById(R.id.roottop2)).addView(b,0);
        b.bringToFront();
        b.setOnClickListener(this);
        b.setVisibility(View.INVISIBLE);
        return b;
    }


    /**
     * Text buttons for the arrow keyboard in roottop3, with the same restriction rule as
     * add_button.
     */
    private Button add_button_arrows(CharSequence s,boolean always)
    {
        Button b = new Button(this);
        b.setText(s);

        if (always==false && myconfig.is_lite && myconfig.is_google_store)
        {
        	b.setTextColor(0x40080808);
        	b.setPaintFlags(b.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
        }

        else
        {
        	b.setTextColor(myconfig.param_color_button);
        }

        b.getBackground().setAlpha(150);

        ((layoutwrap)findViewById(R.id.roottop3)).addView(b,0);
        b.bringToFront();
        
        if (always==false && myconfig.is_lite && myconfig.is_google_store)
        {
             b.setOnClickListener(new View.OnClickListener()
             {
               @Override
               public void onClick(View v)
               {
            	   do_a_toast("Only possible in the PAID version",0,0);
               }
            });
        }
        else
        {
        	b.setOnClickListener(this);
        }

        b.setVisibility(View.INVISIBLE);
        return b;
    }

    /**
     * Image arrow buttons get no click listener here; onCreate attaches one to each right after
     * creating it.
     */
    private ImageButton add_button_arrows_image(int s)
    {
        ImageButton b = new ImageButton(this);
        b.setImageResource(s);
        b.getBackground().setAlpha(150);

        ((layoutwrap)findViewById(R.id.roottop3)).addView(b,0);
        b.bringToFront();

        b.setVisibility(View.INVISIBLE);
        return b;
    }


     /**
      * Last barcode text received. barcodeRead types from its own local copy, not from this field.
      */
     public String strBarcodeData = "";

     /**
      * Called by the reader library off the UI thread. The data is stored in a field and each
      * read's own data is typed on the UI thread.
      */
     @Override public void barcodeRead(final BarcodeReadEvent aBarcodeReadEvent) {

          final String strBarcodeData = aBarcodeReadEvent.getBarcodeData();
          this.strBarcodeData = strBarcodeData;
          
          runOnUiThread(new Runnable() {
               @Override
               public void run() {

                    if (strBarcodeData!=null)
                    {
                         for (int a=0; a<strBarcodeData.length(); a++)
                         {
                              char ch = strBarcodeData.charAt(a);
                              // Zero chars are skipped; every other char is typed as is.
                              if (ch>0)
                              {
                                   vt.do_new_local_key(ch);
                              }
                         }
                        
                        // An optional Tab (code 3) and then an optional Enter (code 46) follow the
                        // data; each do_function_key call also sends pending data. With neither
                        // option set, this method sends nothing and only redraws.
                        if (myconfig.param_barcode_tab)
                        {
                        	do_function_key(3," ");
                        }
                
                        if (myconfig.param_barcode_enter)
                        {
                        	do_function_key(46," ");
                        }
                    
                        terminal.rewrite_screen();
                   }
              }
          });
     }

    /**
     * Static, so one reader and one wedge are shared by every instance of this activity; onDestroy
     * closes and clears them.
     */
    private static BarcodeReader bcr;
    private static VirtualWedge wedge;

    /**
     * Registers this activity for barcode events; a failure is printed and otherwise ignored.
     */
    private void init_bcr(BarcodeReader bcr)
    {
        try
        {
            bcr.addBarcodeReadListener(this);
        }
        catch (BarcodeReaderException e)
        {
            e.printStackTrace();
        }
     }

     /**
      * Builds the session in a fixed order: config, views and buttons, state reset, the socket
      * object with its output timer, the reader thread, then the blink timer. If vt.init fails the
      * activity finishes with result 2728 before any view, socket or timer exists.
      */
     @Override
     public void onCreate(Bundle savedInstanceState)
     {
          // Both flags let MyHandler hide the soft keyboard and reset the view once after start.
          first_time=true;
          first_time_text=true;

          super.onCreate(savedInstanceState);

          // The AIDC reader service is used only below API 21. On connect it builds the reader,
          // switches the virtual wedge off and registers this activity as the barcode listener.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
          {
               AidcManager.connectService(this, new AidcManager.IServiceListener()
               {
                    @Override public void onConnect()
                    {
                         try {
                              bcr = new BarcodeReader();

                              wedge = new VirtualWedge();
                              wedge.setEnable(false);

                              init_bcr(bcr);
                         }
                         catch (BarcodeReaderException e)
                         {
                              Log.e("bar","aid onconnect bug");
                              e.printStackTrace();
                         }
                         catch (VirtualWedgeException e)
                         {
                              Log.e("bar","aid onconnect bug2");
                              e.printStackTrace();
                         }
                    }

                    @Override public void onDisconnect()
                    {
                    }
               });
          }


          if (getResources().getConfiguration().keyboard==Configuration.KEYBOARD_NOKEYS)
          {
          	has_hw_keyboard=false;
          }
          else
          {
          	has_hw_keyboard=true;
          }

          // myconfig must be loaded here, before any of the reads of myconfig below.
          myconfig.load_registry(getBaseContext(),false);

         // With lockscreen set, the orientation the device has at start is locked for the whole
         // session.
         if (myconfig.lockscreen==true)
         {
             switch (this.getResources().getConfiguration().orientation)
             {
             	case Configuration.ORIENTATION_LANDSCAPE:
             	{
             		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
             		break;
             	}

             	case Configuration.ORIENTATION_PORTRAIT:
             	{
             		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
             		break;
             	}

             	case Configuration.ORIENTATION_SQUARE:
             	{
             		Log.e("jan","ORIENTATION_SQUARE");
             		break;
             	}
             }
          }

          Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
          if (display.getWidth()>display.getHeight())
          {
               is_landscape=true;
               landscape_height=display.getHeight();
          }
          else
          {
               is_landscape=false;
               landscape_height=display.getWidth();
          }

          vram = new tnvid();
          vram.init();

          vt=new tnvt();
          // finish() does not leave onCreate; the else branch is what keeps the rest from running
          // when vt.init fails.
          if (!vt.init(this,vram))
          {
          	   setResult(2728);
               finish();
          }
          else
          {
	          // The terminal view is inserted at index 0 of the root layout, ahead of that
	          // layout's other children.
	          terminal = new DotView(this, vram, vt,this);
	
	          setContentView(R.layout.mysession);
	          LinearLayout ll = (LinearLayout)findViewById(R.id.root);
	          ll.addView(terminal,0);
	
	          final View activityRootView = findViewById(R.id.root2);
	          // Runs on every layout pass. With param_portrait_keys, a root height difference
	          // under 150 px marks the soft keyboard closed and, in landscape, hides the bottom
	          // row; in portrait the zoom is reset to 8 on each pass before check_zoom.
	          activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
	        	 new ViewTreeObserver.OnGlobalLayoutListener()
	             {
	                 @Override
	                 public void onGlobalLayout()
	                 {
	                	   // a small height difference means the soft keyboard is closed
	                     int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
	                     
	                     if (myconfig.param_portrait_keys && heightDiff<150)
	                     {
	                    	 	 terminal.show_keyboard_flag=false;

	                    	 	 if (is_landscape)
	                    	 	 {
	                    	 		 unload_bund();
	                    	 	 }
	                     }

	                     terminal.rewrite_screen();

	                     if (is_landscape==false)
	                     {
	                    	 terminal.zoom_factor=8.0f;
	                     }
	                     terminal.check_zoom();
	                 }
	             });


          // line of buttons
            bund_button_f1 = add_button_bund("f1",true);
            // Labels must match onClick's strings. The boolean marks buttons that stay usable
            // under the lite restriction: f1 to f3, f23 and the navigation and editing keys.
            bund_button_f2 = add_button_bund("f2",true);
            bund_button_f3 = add_button_bund("f3",true);
            bund_button_f4 = add_button_bund("f4",false);
            bund_button_f5 = add_button_bund("f5",false);
            bund_button_f6 = add_button_bund("f6",false);
            bund_button_f7 = add_button_bund("f7",false);
            bund_button_f8 = add_button_bund("f8",false);
            bund_button_f9 = add_button_bund("f9",false);
            bund_button_f10 = add_button_bund("f10",false);
            bund_button_f11 = add_button_bund("f11",false);
            bund_button_f12 = add_button_bund("f12",false);

            bund_button_f13 = add_button_bund("f13",false);
            bund_button_f14 = add_button_bund("f14",false);
            bund_button_f15 = add_button_bund("f15",false);
            bund_button_f16 = add_button_bund("f16",false);
            bund_button_f17 = add_button_bund("f17",false);
            bund_button_f18 = add_button_bund("f18",false);
            bund_button_f19 = add_button_bund("f19",false);
            bund_button_f20 = add_button_bund("f20",false);
            bund_button_f21 = add_button_bund("f21",false);
            bund_button_f22 = add_button_bund("f22",false);
            bund_button_f23 = add_button_bund("f23",true);
            bund_button_f24 = add_button_bund("f24",false);

            bund_button_pa1 = add_button_bund("pa1",false);
            bund_button_pa2 = add_button_bund("pa2",false);
            bund_button_pa3 = add_button_bund("pa3",false);

            bund_button_next = add_button_bund("next",true);
            bund_button_previous = add_button_bund("prev",true);

            bund_button_reset = add_button_bund("reset",true);

            bund_button_insert = add_button_bund("ins",true);
            bund_button_clear = add_button_bund("clear",true);
            bund_button_up = add_button_bund("up",true);
            bund_button_down = add_button_bund("down",true);

            bund_button_left = add_button_bund("left",true);
            bund_button_right = add_button_bund("right",true);
            bund_button_enter = add_button_bund("enter",true);
            bund_button_cancel = add_button_bund("cancel.",true);


            // Pop-up F1 to F12 keys, with the same usable set as the bottom row.
            button_f1 = add_button("f1",true);
            button_f2 = add_button("f2",true);
            button_f3 = add_button("f3",true);
            button_f4 = add_button("f4",false);
            button_f5 = add_button("f5",false);
            button_f6 = add_button("f6",false);
            button_f7 = add_button("f7",false);
            button_f8 = add_button("f8",false);
            button_f9 = add_button("f9",false);
            button_f10 = add_button("f10",false);
            button_f11 = add_button("f11",false);
            button_f12 = add_button("f12",false);
            button_cancel = add_button("cancel",true);

            button_f13 = add_button2("f13",true);
            button_f14 = add_button2("f14",false);
            button_f15 = add_button2("f15",false);
            button_f16 = add_button2("f16",false);
            button_f17 = add_button2("f17",false);
            button_f18 = add_button2("f18",false);
            button_f19 = add_button2("f19",false);
            button_f20 = add_button2("f20",false);
            button_f21 = add_button2("f21",false);
            button_f22 = add_button2("f22",false);
            button_f23 = add_button2("f23",true);
            button_f24 = add_button2("f24",false);
            button_cancel2 = add_button2("cancel",true);

            // Special keys are created without a restriction flag, since add_button_keys never
            // restricts.
            button_keys_del = add_button_keys("del");

            button_keys_pa1 = add_button_keys("pa1");
            button_keys_pa2 = add_button_keys("pa2");
            button_keys_pa3 = add_button_keys("pa3");

            button_keys_clear = add_button_keys("clear");
            button_keys_erase = add_button_keys("erase");
            button_keys_eraseeof = add_button_keys("erasef");
            button_keys_reset = add_button_keys("reset");

            button_keys_attn = add_button_keys("attn");
            button_keys_sysreq = add_button_keys("sysreq");
            button_keys_dup = add_button_keys("dup");
            button_keys_fm = add_button_keys("fm");
            button_keys_neg = add_button_keys("neg");

            button_keys_cancel = add_button_keys("cancel");


    	    // The four image arrows move the cursor with the same wrap rules as onClick's arrow
    	    // labels: within the row for left and right, within the column for up and down.
    	    button_arrow_left=add_button_arrows_image(R.drawable.pilleft);
            button_arrow_left.setOnClickListener(new View.OnClickListener()
            {
            	public void onClick(View v)
            	{
            		vt.keyboard_bug=false;

                   	// left
                   	int cc=vt.cursor/vt.WIDTH3270;
                   	int dd=vt.cursor -(cc*vt.WIDTH3270);

                   	dd --;

                   	if (dd<0)
                   		dd=vt.WIDTH3270-1;

                   	vt.cursor=vt.WIDTH3270*cc+dd;

                   	terminal.check_cursor();
                   	terminal.rewrite_screen();
                }
            });

            button_arrow_right=add_button_arrows_image(R.drawable.pilright);
            button_arrow_right.setOnClickListener(new View.OnClickListener()
            {
            	public void onClick(View v)
            	{
            		vt.keyboard_bug=false;

           			// right
           			int cc=vt.cursor/vt.WIDTH3270;
           			int dd=vt.cursor -(cc*vt.WIDTH3270);

           			dd ++;

           			if (dd>=vt.WIDTH3270)
           				dd=0;

           			vt.cursor=vt.WIDTH3270*cc+dd;

           			terminal.check_cursor();
           			terminal.rewrite_screen();
                }
            });

            button_arrow_up=add_button_arrows_image(R.drawable.pilop);
            button_arrow_up.setOnClickListener(new View.OnClickListener()
            {
            	public void onClick(View v)
            	{
            		vt.keyboard_bug=false;

               		// up
               		int cc=vt.cursor/vt.WIDTH3270;
               		int dd=vt.cursor -(cc*vt.WIDTH3270);

               		cc --;

               		if (cc<0)
               			cc=vt.HEIGHT3270-1;

               		vt.cursor=vt.WIDTH3270*cc+dd;

               		terminal.check_cursor();
               		terminal.rewrite_screen();

                }
            });

            button_arrow_down=add_button_arrows_image(R.drawable.pilned);
            button_arrow_down.setOnClickListener(new View.OnClickListener()
            {
            	public void onClick(View v)
            	{
            		vt.keyboard_bug=false;

					// down
					int cc=vt.cursor/vt.WIDTH3270;
					int dd=vt.cursor -(cc*vt.WIDTH3270);

					cc ++;
					if (cc>=vt.HEIGHT3270)
              			cc=0;

					vt.cursor=vt.WIDTH3270*cc+dd;

					terminal.check_cursor();
					terminal.rewrite_screen();

                }
            });

            // Text buttons of the arrow keyboard, dispatched by label in onClick like the others.
            button_arrow_enter= add_button_arrows("enter",true);
            button_arrow_next= add_button_arrows("next",true);
            button_arrow_previous= add_button_arrows("prev",true);

            button_arrow_insert= add_button_arrows("ins",true);

            // The scan button is created only when the store check allows it; load_arrows and
            // unload_arrows test it for null.
            if (!myconfig.is_amazon_store)
            {
                 button_arrow_scan= add_button_arrows("scan",true);
            }

            button_arrow_cancel= add_button_arrows("cancel",true);

              // The field starts empty with the caret at 0, and suggestions are turned off for it.
              testdims=(EditText)findViewById(R.id.TextView01);
              testdims.setFocusable(true);
              testdims.setText("");
              testdims.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
              Selection.setSelection(testdims.getText(), 0);

              // Turns edits of testdims into key strokes by comparing each new length with
              // testdims_lastsize. Growth types the new tail characters; a shrink by one sends
              // backspace (code 5) and refills the field with the six-character text ABCDEF.
              // Example: from empty, typing "a" gives size 1 and types a; a backspace gives size 0
              // against 1, sends code 5 and refills; the next backspace gives ABCDE, size 5
              // against 6, code 5 again.
              testdims.addTextChangedListener(new TextWatcher()
              {
                 @Override
                 public void afterTextChanged(Editable s)
                 {
                	int size=testdims.getText().length();
                	// setText("") below re-enters this watcher with length 0; returning here ends
                	// that re-entry. A drop from one character to none is a backspace, handled below.
                	if (size == 0 && testdims_lastsize != 1)
                	{
                		return;
                	}

                	Editable kk = testdims.getText();

                	// Reached when setText("ABCDEF") re-enters the watcher; nothing is typed for
                	// it.
                	if (kk.toString().contentEquals("ABCDEF"))
                	{
                		return;
                	}

                	// One character fewer than last time is a backspace; the refill keeps text in
                	// the field so further backspaces still produce a change.
                	if (size+1==testdims_lastsize)
                	{
                		do_function_key(5,"");

                		send_any_host_data();
                		terminal.check_cursor();
                		terminal.rewrite_screen();

                		testdims.setText("ABCDEF");
                		testdims_lastsize=6;

                    Editable etext=testdims.getText();
                    Selection.setSelection(etext,  6);

                		return;
                	}

                	// Same length means a character was replaced: the old one is deleted with code
                	// 5, and lowering lastsize by one makes the loop below type the last
                	// character.
                	if (size==testdims_lastsize)
                	{
                		do_function_key(5,"");
                		testdims_lastsize--;
                	}

                	// antal is how many characters were added at the end; zero or less, or more
                	// than the text holds, resynchronises the field to ABCDEF.
                	int antal=size-testdims_lastsize;
                	testdims_lastsize=size;

                	if (size-antal<0 || antal<1)
                	{
                		testdims.setText("ABCDEF");
                		testdims_lastsize=6;

                    Editable etext=testdims.getText();
                    Selection.setSelection(etext,  6);
                		return;
                	}

                	// Copies the last antal characters into dat: size 9 after lastsize 7 copies
                	// characters 7 and 8.
                	testdims.getText().getChars(size-antal,size, dat, 0);

                	for (int k=0; k<antal; k++)
                	{
                		int c=dat[k];
                		if (c==10)
                		{
                           // In either NVT mode the newline goes out as the bytes vt.nvt_enter
                           // leaves for vt.read, queued unframed, and the watcher returns at once
                           // without typing the rest of this change.
                           if (sysreq_nvt_mode_flag)
                           {
                                vt.nvt_enter();
                                byte[] p=vt.read();
                                if (p!=null && p.length>0)
                                {
                                    send_to_net_tn3270_header(p);
                                }
                                vt.keyboard_open=true;
                                return;
                           }
                           else if (nvt_mode_flag)
                           {
                                vt.nvt_enter();
                                byte[] p=vt.read();
                                if (p!=null && p.length>0)
                                {
                                     send_to_net_tn3270_header(p);
                                }
                                vt.keyboard_open=true;
                                return;
                           }
                           else
                           {
                                do_function_key(46,"ENTER");
                           }
                        }
                		else if (c>0)
                		{
                        	vt.do_new_local_key(c);
                		}
                	}
                	send_any_host_data();
                	terminal.check_cursor();
                	terminal.rewrite_screen();


                	// At exactly 78 characters the field is emptied; the re-entry from setText("")
                	// stops at the zero-length check.
                	if (size==78)
                	{
                		testdims.setText("");
                		testdims_lastsize=0;
                	}
	                 }

                 @Override
                 public void beforeTextChanged(CharSequence s, int start, int count, int after)
                 {
                 }

                 @Override
                 public void onTextChanged(CharSequence s, int start, int before, int count)
                 {
                 }
              });

              // The input method's Next action sends code 3; returning false leaves the action's
              // default handling in place.
              testdims.setOnEditorActionListener(new TextView.OnEditorActionListener()
              {
                 @Override
				 public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                 {
                        if (actionId == EditorInfo.IME_ACTION_NEXT)
                        {
                        	Log.e("setOnEditorActionListener","TAB");
                        	do_function_key(3," ");
                        }

                        return false;
                 }
              });


              // Hardware keys on testdims. Most key-ups end at the first test; the first switch
              // maps editing, navigation and function keys on key-down and returns true; the later
              // switch handles Back, the configurable hardware keys, arrows and the Menu long
              // press.
              testdims.setOnKeyListener(new View.OnKeyListener() {
            	    @Override
            	    public boolean onKey(View v, int keyCode, KeyEvent event)
            	    {
            	        int ScanCode = event.getScanCode();
            	        boolean shift = event.isShiftPressed();
            	        boolean is_ctrl = event.isCtrlPressed();
            	        boolean num_lock_on = event.isNumLockOn();
            	        
            	    	// cursor
                       	int cc=vt.cursor/vt.WIDTH3270;
                       	int dd=vt.cursor -(cc*vt.WIDTH3270);
                       	// 1-based position before the key is applied, passed to do_arrow_select
                       	// for Shift-arrow selection.
                       	int old_cursor_x=dd+1;
                       	int old_cursor_y=cc+1;
            	        
            	        // The volume and Menu keys' release is handled after the switch below.
            	        if (event.getAction() == KeyEvent.ACTION_UP && keyCode!=KeyEvent.KEYCODE_VOLUME_DOWN
            	        		&& keyCode!=KeyEvent.KEYCODE_VOLUME_UP && keyCode!=KeyEvent.KEYCODE_MENU)
            	        {
                             // Ctrl-left's key-down sets my_ctrl_flag and any other key-down
                             // clears it, so pressing and releasing Ctrl-left alone sends Reset
                             // (code 13) on the release.
                             if (myconfig.my_ctrl_flag)
                             {
                           		do_function_key(13,"");
                           		myconfig.my_ctrl_flag=false;
                             }
                             return false;
            	        }
            	        
            	        // Ctrl+C copies, only with an active selection, and Ctrl+V pastes.
            	        if (is_ctrl && keyCode==KeyEvent.KEYCODE_C && mouse_active)
            	        {
            	        	clipboard_copy();
            	        	stop_clipboard_mode();
            	        	return true;
            	        }
            	        
            	        if (is_ctrl && keyCode==KeyEvent.KEYCODE_V)
            	        {
            	        	clipboard_paste();
            	        	stop_clipboard_mode();
            	        	return true;
            	        }
            	        

            	        // Cleared before the switch so that a key pressed while Ctrl-left is held
            	        // cancels the Reset on Ctrl's release.
            	        myconfig.my_ctrl_flag=false;
            	        switch (keyCode)
            	        {
            	        	// tab
            	        	case KeyEvent.KEYCODE_TAB:
            	        	{
            	        		// Tab sends next field (code 3), Shift-Tab previous field (code
            	        		// 4).
            	        		if (shift)
            	        		{
            	        			do_function_key(4,"");
            	        		}
            	        		else
            	        		{
            	        			do_function_key(3,"");
            	        		}
            	        		return true;
            	        	}

            	        	// Escape ends any selection and sends Reset (code 13).
            	        	case KeyEvent.KEYCODE_ESCAPE:
        	            	{
        	            		stop_clipboard_mode();
                                do_function_key(13,"");
                                return true;
        	            	}

            	        	// ctrl ?
            	        	case KeyEvent.KEYCODE_CTRL_LEFT:
                            {
                                 // No break: Ctrl-left falls through to the Ctrl-right case, so
                                 // either Ctrl key toggles ctrl_mode, and the event is not
                                 // consumed here.
                                 myconfig.my_ctrl_flag=true;
            	        	}
                            case KeyEvent.KEYCODE_CTRL_RIGHT:
	            	        {
	                            if (ctrl_mode)
	                            {
	                            	ctrl_mode=false;
	                            }
	            	        	    else
	                            {
	                            	ctrl_mode=true;
	                            }
	                            break;
	            	        }


            	        	// Home sends code 9; End sends code 10, and Shift-End sends Clear
            	        	// (47).
            	        	case KeyEvent.KEYCODE_MOVE_HOME:
	            	        {
	        	            	do_function_key(9,"");
	        	            	return true;
	            	        }

	            	        case KeyEvent.KEYCODE_MOVE_END:
	            	        {
	            	        	if (shift)
	            	        	{
	                                do_function_key(47,"Clear");
	            	        	}
	                            else
	                            {
                                     do_function_key(10,"");
	                            }
	            	        	return true;
	            	        }

	            	        case KeyEvent.KEYCODE_INSERT:
	            	        {
	            	        	do_function_key(2,"");
	            	        	return true;
	            	        }

	            	        // Shift-Enter sends code 1 instead of Enter (46).
	            	        case KeyEvent.KEYCODE_ENTER:
	            	        case KeyEvent.KEYCODE_NUMPAD_ENTER:
	            	        {
	            	        	if (shift)
	            	        	{
		            	            do_function_key(1,"ENTER");
	            	        	}
	            	        	else
	            	        	{
		            	        	do_function_key(46,"ENTER");
	            	        	}
	            	        	return true;
	            	        }

	            	        // Backspace and forward delete both send code 5, or code 6 (the erase
	            	        // key) with Shift.
	            	        case KeyEvent.KEYCODE_DEL:
	            	        case KeyEvent.KEYCODE_FORWARD_DEL:
	            	        {
	            	        	if (shift)
	            	        	{
		            	            do_function_key(6,"");
	            	        	}
	            	        	else
	            	        	{
	            	                do_function_key(5,"");
	            	        	}
	            	        	return true;
	            	        }

	            	        // page up
	            	        case KeyEvent.KEYCODE_PAGE_UP:
	            	        {
	            	        	// Page Up sends previous field (4), or code 17 (the fm key) with
	            	        	// Shift.
	            	        	if (shift)
	            	        	{
	            	        		do_function_key(17,"");
	            	        	}
	            	        	else
	            	        	{
	            	        		do_function_key(4,"");
	            	        	}
	            	        	return true;
	            	        }

	            	        // page down
	            	        case KeyEvent.KEYCODE_PAGE_DOWN:
	            	        {
	            	        	// Page Down sends next field (3), or code 19 (the dup key) with
	            	        	// Shift.
	            	        	if (shift)
	            	        	{
	            	        		do_function_key(19,"");
	            	        	}
	            	        	else
	            	        	{
	            	        		do_function_key(3,"");
	            	        	}
	            	        	return true;
	            	        }

	            	        // numpad keys without num lock
	            	 	    case KeyEvent.KEYCODE_NUMPAD_DOT:
	            	 	    case KeyEvent.KEYCODE_NUMPAD_COMMA:
	            	 	    {
	            	 	    	// With Num Lock on, the numpad point is left to the input method
	            	 	    	// as an ordinary character.
	            	 	    	if (num_lock_on)
	            	 	    	{
	            	 	    		return false;
	            	 	    	}


		            	    	if (shift)
		            	    	{
		            	            do_function_key(6,"");
		            	    	}
		            	    	else
		            	    	{
		                            do_function_key(5,"");
		            	    	}
		            	    	return true;
	            	 	    }

	            	 	    // function keys
	            	 	    case KeyEvent.KEYCODE_F1:
	            	 	    {
	            	 	    	// F1 to F3 always act. Shift adds twelve, so Shift-F1 sends F13
	            	 	    	// (code 34) instead of F1 (code 22).
	            	 	    	if (shift)
	            	 	    	{
	                                do_function_key(34,"F13");
	            	 	    	}
	            	 	    	else
	            	 	    	{
	            	 	            do_function_key(22,"F1");
	            	 	    	}
	            	        	return true;
	            	 	    }

	         	 	    case KeyEvent.KEYCODE_F2:
	         	 	    {
	         	 	    	if (shift)
	         	 	    	{
	        	             do_function_key(35,"F14");
	         	 	    	}
	         	 	    	else
	         	 	    	{
                             do_function_key(23,"F2");
	         	 	    	}
	         	        	return true;
	         	 	    }

	         	 	    case KeyEvent.KEYCODE_F3:
	         	 	    {
	         	 	    	if (shift)
	         	 	    	{
		             	         do_function_key(36,"F15");
	         	 	    	}
	         	 	    	else
	         	 	    	{
                             do_function_key(24,"F3");
	         	 	    	}
	         	        	return true;
	         	 	    }

	         	 	    case KeyEvent.KEYCODE_F4:
	         	 	    {
	         	 	    	// In the lite build F4 to F12 only show the restriction dialog and
	         	 	    	// send nothing.
	         	 	    	if (myconfig.is_lite)
	         	 	    	{
	         	 	    		do_a_toast2("Extra keyboards is only in the PAID version",0,0);
	         	 	    		return true;
	         	 	    	}
	         	 	    	if (shift)
	         	 	    	{
	        	             do_function_key(37,"F16");
	         	 	    	}
	         	 	    	else
	         	 	    	{
                             do_function_key(25,"F4");
	         	 	    	}
	         	        	return true;
	         	 	    }

	         	 	    case KeyEvent.KEYCODE_F5:
	         	 	    {
	         	 	    	if (myconfig.is_lite)
	         	 	    	{
	         	 	    		do_a_toast2("Extra keyboards is only in the PAID version",0,0);
	         	 	    		return true;
	         	 	    	}
	         	 	    	if (shift)
	         	 	    	{
		             	         do_function_key(38,"F17");
	         	 	    	}
	         	 	    	else
	         	 	    	{
                             do_function_key(26,"F5");
	         	 	    	}
	         	        	return true;
	         	 	    }

	         	 	    case KeyEvent.KEYCODE_F6:
	         	 	    {
	         	 	    	if (myconfig.is_lite)
	         	 	    	{
	         	 	    		do_a_toast2("Extra keyboards is only in the PAID version",0,0);
	         	 	    		return true;
	         	 	    	}
	         	 	    	if (shift)
	         	 	    	{
		         	             do_function_key(39,"F18");
	         	 	    	}
	         	 	    	else
	         	 	    	{
                             do_function_key(27,"F6");
	         	 	    	}
	         	        	return true;
	         	 	    }

	         	 	    case KeyEvent.KEYCODE_F7:
	         	 	    {
	         	 	    	if (myconfig.is_lite)
	         	 	    	{
	         	 	    		do_a_toast2("Extra keyboards is only in the PAID version",0,0);
	         	 	    		return true;
	         	 	    	}
	         	 	    	if (shift)
	         	 	    	{
		         	             do_function_key(40,"F19");
	         	 	    	}
	         	 	    	else
	         	 	    	{
                             do_function_key(28,"F7");
	         	 	    	}
	         	        	return true;
	         	 	    }

	         	 	    case KeyEvent.KEYCODE_F8:
	         	 	    {
	         	 	    	if (myconfig.is_lite)
	         	 	    	{
	         	 	    		do_a_toast2("Extra keyboards is only in the PAID version",0,0);
	         	 	    		return true;
	         	 	    	}
	         	 	    	if (shift)
	         	 	    	{
		         	             do_function_key(41,"F20");
	         	 	    	}
	         	 	    	else
	         	 	    	{
                             do_function_key(29,"F8");
	         	 	    	}
	         	        	return true;
	         	 	    }

	         	 	    case KeyEvent.KEYCODE_F9:
	         	 	    {
	         	 	    	if (myconfig.is_lite)
	         	 	    	{
	         	 	    		do_a_toast2("Extra keyboards is only in the PAID version",0,0);
	         	 	    		return true;
	         	 	    	}
	         	 	    	if (shift)
	         	 	    	{
		         	             do_function_key(42,"F21");
	         	 	    	}
	         	 	    	else
	         	 	    	{
                             do_function_key(30,"F9");
	         	 	    	}
	         	        	return true;
	         	 	    }

	         	 	    case KeyEvent.KEYCODE_F10:
	         	 	    {
	         	 	    	if (myconfig.is_lite)
	         	 	    	{
	         	 	    		do_a_toast2("Extra keyboards is only in the PAID version",0,0);
	         	 	    		return true;
	         	 	    	}
	         	 	    	if (shift)
	         	 	    	{
		         	             do_function_key(43,"F22");
	         	 	    	}
	         	 	    	else
	         	 	    	{
                             do_function_key(31,"F10");
	         	 	    	}
	         	        	return true;
	         	 	    }

	         	 	    case KeyEvent.KEYCODE_F11:
	         	 	    {
	         	 	    	if (myconfig.is_lite)
	         	 	    	{
	         	 	    		do_a_toast2("Extra keyboards is only in the PAID version",0,0);
	         	 	    		return true;
	         	 	    	}
	         	 	    	if (shift)
	         	 	    	{
		         	             do_function_key(44,"F23");
	         	 	    	}
	         	 	    	else
	         	 	    	{
                             do_function_key(32,"F11");
	         	 	    	}
	         	        	return true;
	         	 	    }

	         	 	    case KeyEvent.KEYCODE_F12:
	         	 	    {
	         	 	    	if (myconfig.is_lite)
	         	 	    	{
	         	 	    		do_a_toast2("Extra keyboards is only in the PAID version",0,0);
	         	 	    		return true;
	         	 	    	}
	         	 	    	if (shift)
	         	 	    	{
		         	             do_function_key(45,"F24");
	         	 	    	}
	         	 	    	else
	         	 	    	{
                             do_function_key(33,"F12");
	         	 	    	}
	         	        	return true;
	         	 	    }
            	        }// switch

            	    	// Only Volume and Menu key-ups get this far; other key-ups returned at the
            	    	// top.
            	    	int repeat=event.getRepeatCount();
            	        if (event.getAction() == KeyEvent.ACTION_UP)
            	        {
            	             if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode)
            	        	 {
            	        		 return true;
            	        	 }
            	             else
            	        	 {
            	        		 // A Menu release that follows a long press which toggled the soft
            	        		 // keyboard is consumed once; any other Menu release goes to the
            	        		 // system.
            	        		 if (popkeyboard_forced && KeyEvent.KEYCODE_MENU==keyCode)
            	        		 {
            	        			 popkeyboard_forced=false;
            	        			 return true;
            	        		 }
            	        		 else
            	        		 {
            	        			 popkeyboard_forced=false;
            	        		 }
              	            	 return false;
            	        	 }
            	        }
            	        else if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE)
            	        {
            	        	switch (keyCode)
            	        	{
            	        	    // back key
            	        		case KeyEvent.KEYCODE_BACK:
	            	        	{
	            	        		// A Back event whose source is a mouse opens the clipboard
	            	        		// menu instead of leaving the session.
	            	        		if ( event.getSource() == InputDevice.SOURCE_MOUSE )
                                  {
                                       rightclick_menu();
	            	        		}
                                  else
	            	        		{
	            	        			// Without param_confirmexit Back ends the session at once;
	            	        			// with it, a Yes/No dialog asks first.
	            	        			if (myconfig.param_confirmexit==false)
	            	        			{
	            	        				finish();
	            	        			}
	            	        			else
	            	        			{
										show_message_abort("Do you want to close the session with the IBM Server?");
	            	        			}
	            	        		}
	            	            	return true;
	            	        	}

            	        		case KeyEvent.KEYCODE_DPAD_CENTER:
	            	        	{
	            					// DPAD centre, the volume keys, camera and search each run the
	            					// action named in their myconfig setting through
	            					// do_customer_key. For the volume keys the key-down acts here
	            					// and the key-up is consumed above.
	            					do_customer_key(myconfig.param_track_click);
	            	        		return true;
	            	        	}

            	        		case KeyEvent.KEYCODE_VOLUME_UP:
	            	        	{
	            					do_customer_key(myconfig.param_sound_up);
	            	        		return true;
	            	        	}

            	        		case KeyEvent.KEYCODE_VOLUME_DOWN:
	            	        	{
	            					do_customer_key(myconfig.param_sound_down);
	            	        		return true;
	            	        	}

            	        		case KeyEvent.KEYCODE_CAMERA:
	            	        	{
	            					do_customer_key(myconfig.param_camera_click);
	            	        		return true;
	            	        	}

            	        		case KeyEvent.KEYCODE_SEARCH:
	            	        	{
	            					do_customer_key(myconfig.param_search_click);
	            	        		return true;
	            	        	}

	            	        	// Example: cursor 85 with WIDTH3270 80 is row 1, column 5, old
	            	        	// position (6,2); Right makes cursor 86 and, with Shift, extends
	            	        	// the selection to (7,2).
	            	        	case KeyEvent.KEYCODE_DPAD_RIGHT:
	            	        	{
	            	        		vt.keyboard_bug=false;

                   	                // right
	                   	            cc=vt.cursor/vt.WIDTH3270;
	                   	            dd=vt.cursor -(cc*vt.WIDTH3270);
	                   	            dd ++;

	                   	            if (dd>=vt.WIDTH3270)
	                   	            {
	                   	        	    dd=0;
	                   	            }

	                   	            vt.cursor=vt.WIDTH3270*cc+dd;

	                   	            if (shift)
	                   	            {
	                   	                do_arrow_select(old_cursor_x,old_cursor_y,dd+1,cc+1);
	                   	            }

	                   	            terminal.check_cursor();
	                   	            terminal.rewrite_screen();
	                   	            return true;
	            	        	}

	            	        	case KeyEvent.KEYCODE_DPAD_LEFT:
	            	        	{
	            	        		vt.keyboard_bug=false;

                   	                // left
	                   	            cc=vt.cursor/vt.WIDTH3270;
	                   	            dd=vt.cursor -(cc*vt.WIDTH3270);
	                   	            dd --;
	                   	            if (dd<0)
	                   	            {
	                   	        	    dd=vt.WIDTH3270-1;
	                   	            }
	                   	            vt.cursor=vt.WIDTH3270*cc+dd;

	                   	            if (shift)
	                   	            {
	                   	        	    do_arrow_select(old_cursor_x,old_cursor_y,dd+1,cc+1);
	                   	            }

	                   	            terminal.check_cursor();
	                   	            terminal.rewrite_screen();
	                   	            return true;
	            	        	}


	            	        	case KeyEvent.KEYCODE_DPAD_UP:
	            	        	{
		            				vt.keyboard_bug=false;

		            				// up
					               	cc=vt.cursor/vt.WIDTH3270;
					               	dd=vt.cursor -(cc*vt.WIDTH3270);

					               	cc --;

					               	if (cc<0)
					            		  cc=vt.HEIGHT3270-1;

					               	vt.cursor=vt.WIDTH3270*cc+dd;

					               	if (shift)
					               	{
					               		do_arrow_select(old_cursor_x,old_cursor_y,dd+1,cc+1);
					               	}
					               	terminal.check_cursor();
					               	terminal.rewrite_screen();
					               	return true;
	            	        	}

	            	        	case KeyEvent.KEYCODE_DPAD_DOWN:
	            	        	{
	            	        		vt.keyboard_bug=false;

		            				// down
					               	cc=vt.cursor/vt.WIDTH3270;
					               	dd=vt.cursor -(cc*vt.WIDTH3270);

					               	cc ++;

					               	if (cc>=vt.HEIGHT3270)
					               		cc=0;

					               	vt.cursor=vt.WIDTH3270*cc+dd;

					               	if (shift)
					               	{
					               		do_arrow_select(old_cursor_x,old_cursor_y,dd+1,cc+1);
					               	}

					               	terminal.check_cursor();
					               	terminal.rewrite_screen();
					               	return true;
	            	        	}

            	        		case KeyEvent.KEYCODE_TAB:
            	        		{
            	        			if (shift)
            	        			{
		            	            	do_function_key(4,"");
            	        			}
            	        			else
            	        			{
                            	    	do_function_key(3,"");
            	        			}

	                            	send_any_host_data();
                            	    terminal.check_cursor();
                            	    terminal.rewrite_screen();
	            	            	return true;
            	        		}

            	        		// enter
            	        		case KeyEvent.KEYCODE_ENTER:
            	        		{
            	        			do_function_key(46,"");
            	            		send_any_host_data();
            	            		terminal.rewrite_screen();
            	            		return true;
            	        		}

            	          		// backspace
            	        		case KeyEvent.KEYCODE_DEL:
            	        		{
            	        			do_function_key(5,"");
            	            		send_any_host_data();
            	            		terminal.check_cursor();
            	            		terminal.rewrite_screen();
            	            		return true;
            	        		}

            	        		// keyboard
            	        		case  KeyEvent.KEYCODE_MENU:
            	        		{
            	        			// Menu with repeat 0, a short press, returns false so the
            	        			// system handles it. The first auto-repeat toggles the soft
            	        			// keyboard once and sets popkeyboard_forced so the release is
            	        			// consumed; later repeats are consumed without action.
            	        			if (repeat > 0)
            	        			{
            	        				if (repeat==1)
            	        				{
	            	            			InputMethodManager imm=(InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	             	             	    	imm.toggleSoftInput(0,0);

	             	             	    	if (terminal!=null)
	             	             	    	{
	             	             	    		if (terminal.show_keyboard_flag)
	             	             	    		{
	             	             	    			terminal.show_keyboard_flag=false;
	             	             	    		}
	             	             	    		else
	             	             	    		{
	             	             	    			terminal.show_keyboard_flag=true;
	             	             	    		}
	    	             	             	    
	             	             	    		if (myconfig.param_portrait_keys)
	             	             	    		{
		             	             	    		if (terminal.show_keyboard_flag && is_landscape==false)
		             	             	    		{
		             	             	    			load_bund();
		             	             	    		}
		             	             	    		if (is_landscape)
		             	             	    		{
		             	             	    			unload_bund();
		             	             	    		}
	             	             	    		}
	             	             	    		
	             	             	    		terminal.rewrite_screen();
	             	             	    	}
	             	             	    	popkeyboard_forced=true;
            	        				}
            	        				return true;
            	        			}
            	        			return false;
            	        		}

            	        		default:
            	        			break;
            	        	}

            	        }
            	    return false;
            	    }

            	});

              // Fullscreen is applied after setContentView, through the window flags.
              if (myconfig.param_fullscreen)
              {
              	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
              }

              // Set label of title bar
              setTitle("TN3270");

              // Session state starts clean on every creation: screen cleared, cursor at cell 0, no
              // scroll offset, no TN3270E or NVT mode and no LU name.
              user_close_session=false;

              vram.clear_screen();
              vt.init_all();

              // set start cursor
              vt.cursor=0;

              // no scroll offset
              terminal.x_offset=0;
              terminal.y_offset=0;

              tn3270e_flag=false;
              sysreq_nvt_mode_flag=false;
              nvt_mode_flag=false;
              myluname="";

              // Code page and screen size come from the host entry and are loaded before the
              // reader thread starts below.
              vt.load_ebcdic_language(myconfig.hostary[myconfig.param_my_session].codepage);
              vt.load_size(myconfig.hostary[myconfig.param_my_session].size32x80);

              MyHandler hnd = new MyHandler(this);

              // Constructing MySocketClass already starts its 100 ms output timer; the reader
              // thread waits for RunSocket.
              st = new MySocketClass(hnd, this);
              st.reset();

              int param_port=23;

              // The port text from the host entry: "992" gives 992, while an empty, null or
              // non-numeric value throws and leaves 23.
              try
              {
                  param_port=Integer.parseInt(myconfig.hostary[myconfig.param_my_session].port);
              }
              catch (Exception e)
              {
                  param_port=23;
              }

              // The wake lock is created here but acquired only with param_screenon; the Wi-Fi
              // lock only with param_wifilock on an active Wi-Fi network.
              powerlock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tn3270");
             WifiManager wifimgr= (WifiManager)getSystemService(WIFI_SERVICE);
             wififorever=wifimgr.createWifiLock("tn3270");
             connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

             if (myconfig.param_wifilock)
             {
                  NetworkInfo mwifi = connectivityManager.getActiveNetworkInfo();
                  if (mwifi != null && mwifi.getType() == ConnectivityManager.TYPE_WIFI)
                  {
                       wififorever.acquire();
                  }
             }

            if (powerlock!=null)
            {
	             if (myconfig.param_screenon)
	             {
	            	 powerlock.acquire();
	             }
            }
              negotiate_display=myconfig.negotiate_display;

             // Connection settings go into st before RunSocket, since run() reads them on the new
             // thread.
             st.Port=param_port;
             st.Server=myconfig.hostary[myconfig.param_my_session].ip.trim();
             send_keep_alive_flag=myconfig.hostary[myconfig.param_my_session].keepalive;
             st.my_use_ssl=myconfig.hostary[myconfig.param_my_session].use_ssl;
             st.RunSocket();

             blinktask bbb = new blinktask();
             blink_timer=new Timer();
             // First tick at once, then every 1200 ms on the timer's own thread.
             blink_timer.scheduleAtFixedRate(bbb, 0, 1200);


             // read the title bar height once the layout is done
             LinearLayout lySpin = new LinearLayout(this);
             // The posted runnable stores the top of the window's visible display frame as
             // titleBarHeight.
             lySpin.setOrientation(LinearLayout.VERTICAL);

             lySpin.post(new Runnable()
             {
                 public void run()
                 {
                     Rect rect = new Rect();
                     Window window = MySessionActivity.this.getWindow();
                     window.getDecorView().getWindowVisibleDisplayFrame(rect);
                     titleBarHeight= rect.top;
                 }
                 });
         }
    }

     /**
      * Starts a selection at the old cursor cell on the first Shift-arrow and also turns on
      * selection mode in the menu. Later calls move only the stop corner, capped at WIDTH3270
      * columns and HEIGHT3270 rows.
      */
     void do_arrow_select(int oldx,int oldy,int x,int y)
     {
          if (mouse_active==false)
          {
               mouse_active=true;
               mouse_start_x=oldx;
               mouse_start_y=oldy;
               mouse_stop_x=x;
               mouse_stop_y=y;
               clipboard_menu_flag=true;
               invalidateOptionsMenu();
          }
          else
          {
               x = (x>vt.WIDTH3270)   ? vt.WIDTH3270:x;
               y = (y>vt.HEIGHT3270) ? vt.HEIGHT3270:y;

               mouse_stop_x=x;
               mouse_stop_y=y;
          }
     }


    /**
     * Plays the default notification sound; any exception, such as from a missing ringtone, is
     * ignored.
     */
    public void mybell()
    {
        try
        {
        	Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        	Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        	r.play();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Runs the action named by a configurable key's setting. The four keyboard names toggle their
     * pop-up keyboard, and Enter, Next field and Previous field send codes 46, 3 and 4. Names are
     * compared exactly, and an unknown name does nothing.
     */
    private void do_customer_key(String t)
    {
 	   Log.e("start", "do_customer_key "+t);

    	if (t.equals("F1-F12"))
    	{
    		if (pop_keyboard_active==KEYBOARD_F1_F12)
    		{
    			load_pop_keyboard(KEYBOARD_NONE);
		    }
    		else
    		{
            	load_pop_keyboard(KEYBOARD_F1_F12);
    		}
    	}

    	if (t.equals("F13-F24"))
    	{
    		if (pop_keyboard_active==KEYBOARD_F13_F24)
    		{
            	load_pop_keyboard(KEYBOARD_NONE);
    		}
    		else
    		{
            	load_pop_keyboard(KEYBOARD_F13_F24);
    		}
    	}

    	if (t.equals("KEYS") || t.equals("Keys"))
    	{
       		if (pop_keyboard_active==KEYBOARD_KEYS)
       		{
             	load_pop_keyboard(KEYBOARD_NONE);
       		}
       		else
       		{
             	load_pop_keyboard(KEYBOARD_KEYS);
       		}
    	}

    	if (t.equals("Arrows") || t.equals("ARROWS"))
    	{
       		if (pop_keyboard_active==KEYBOARD_ARROWS)
       		{
             	load_pop_keyboard(KEYBOARD_NONE);
       		}
       		else
       		{
             	load_pop_keyboard(KEYBOARD_ARROWS);
       		}
    	}


    	if (t.equals("Enter"))
    	{
    		do_function_key(46,"");
    		send_any_host_data();
    		terminal.rewrite_screen();
    	}

    	if (t.equals("Next field"))
    	{
    		do_function_key(3,"");
    	}

    	if (t.equals("Previous field"))
    	{
    		do_function_key(4,"");
    	}

    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    }

    protected void onResize(float width, float height)
    {
    }

    /**
     * Places the cursor at 0-based cell (x,y) and optionally presses Enter; cells outside 80
     * columns and 32 or 24 rows, chosen by vt.alternate, are ignored.
     */
    public void set_cursor(int x,int y,boolean also_enter)
    {
		if (vt.alternate)
		{
			if (x<0 || x>=80 || y<0 || y>=32)
			{
				return;
			}
		}
		else
		{
			if (x<0 || x>=80 || y<0 || y>=24)
			{
				return;
			}
		}

  		// Example: x 10 and y 2 with WIDTH3270 80 give cursor 170.
  		vt.cursor=y*vt.WIDTH3270+x;
  		
  		// optional enter
  		if (also_enter)
  		{
  		    do_function_key(46,"Enter");
  		}

  		terminal.check_cursor();
		terminal.rewrite_screen();
    }

    /**
     * Common path for every function key: vt handles the key, any ATTN or SysReq command is
     * queued, pending data is framed and queued, then the cursor is checked and the screen
     * redrawn.
     */
    void do_function_key(int key,String t)
    {
         vt.do_new_function_key(key);
         check_attn_sysreq();
          
    	send_any_host_data();
    	terminal.check_cursor();
    	terminal.rewrite_screen();
    }

    /**
     * Shows the lite-restriction dialog with a fixed message; Ok only closes it.
     */
    public void do_a_toast2(String t, int x, int y)
    {
 	   AlertDialog.Builder alert3 = new AlertDialog.Builder(MySessionActivity.this)
 			.setTitle("Information")
 			.setMessage("The LITE version includes only a limited set of 3270 keys. This key is only possible in the paid version")
 			.setNeutralButton("Ok",new DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dialog, int whichButton) {
   					// do nothing - its ok
 				}
 			});
 		alert3.show();
    }

    /**
     * Shows a short toast; the position is set only when both x and y are above 0, so the 0,0
     * callers get the default placement.
     */
    public void do_a_toast(String t, int x, int y)
    {
        Context context = getApplicationContext();
        CharSequence text = t;
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        if (x > 0 && y > 0)
        {
        	toast.setGravity(Gravity.TOP|Gravity.LEFT,x,y);
        }
        toast.show();
    }

    /**
     * On rotation the view's offsets, zoom and extra_y are reset and, with fxx_offset set, every
     * pop-up keyboard is closed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        if (Configuration.ORIENTATION_LANDSCAPE==newConfig.orientation)
        {
        	is_landscape=true;
        }
        else
        {
        	is_landscape=false;
        }

        if(terminal!=null)
        {
        	terminal.extra_y=0;

	     	terminal.clear_window=true;
	     	terminal.x_offset=0;
	     	terminal.y_offset=0;
	     	terminal.zoom_factor=8.0f;
	     	terminal.rewrite_screen();
     	}

     	if (myconfig.fxx_offset)
     	{
     		close_all_buttons();
     	}
    }

     /**
      * Re-acquires the screen wake lock released in onStop, if param_screenon is set and the lock
      * is not held.
      */
     @Override
     public void onStart()
     {
          super.onStart();
          if (powerlock!=null)
        	{
		          if (myconfig.param_screenon)
              {
              	if (powerlock.isHeld()==false)
              	{
              		powerlock.acquire();
              	}
  	         }
         }
    }

    /**
     * The screen lock is released whenever the activity stops. With param_backgroundrun false,
     * stopping also ends the session: blink timer cancelled, socket stopped and Wi-Fi lock
     * released.
     */
    @Override
    protected void onStop()
    {
    	 super.onStop();
         if (powerlock!=null)
         {
             if (powerlock.isHeld())
             {
                   powerlock.release();
             }
         }

    	 if (myconfig.param_backgroundrun==false)
    	 {
    		 if (blink_timer!=null)
    		 {
    	    	 blink_timer.cancel();
    		 }

             if (st!=null)
             {
                 st.StopSocket();
             }
             
            if (wififorever!=null)
            {
            	if (wififorever.isHeld())
            	{
            		wififorever.release();
            	}
            }
      	}
    }


    /**
     * Undoes onCreate. Below API 21 the virtual wedge is turned back on before the reader is
     * closed and the AIDC service disconnected; then the blink timer, the socket and the Wi-Fi
     * lock are released.
     */
    @Override
	public void onDestroy()
    {
       super.onDestroy();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
              try {
                   if (wedge != null)
                   {
                        wedge.setEnable(true);
                        wedge = null;
                   }

                   if (bcr != null)
                   {
                        bcr.close();
                        bcr = null;
                   }
              }
              catch (VirtualWedgeException e)
              {
                   e.printStackTrace();
              }

              AidcManager.disconnectService();
         }

    	if (blink_timer!=null)
    	{
    		blink_timer.cancel();
    	}

        if (st!=null)
        {
            st.StopSocket();
        }

        if (wififorever!=null)
        {
        	if (wififorever.isHeld())
        	{
        		wififorever.release();
        	}
        }
    }

    /**
     * Voice results go to handle_speak; scanner results are typed at the cursor like barcodeRead's
     * data, with the same optional Tab and Enter.
     */
    @Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE)
        {
        	handle_speak(resultCode,data);
        }
       else
       {
        	switch (requestCode)
        	{
        	 	// barcode scanner result
        	 	case IntentIntegrator.REQUEST_CODE:
        	 	{
        	 		    if (resultCode == RESULT_OK)
        	 		    {
        	 			   IntentResult scanResult =IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        	 			   // A result IntentIntegrator cannot parse ends the handling here.
        	 			   if (scanResult == null) return;

        	 			   String out=scanResult.getContents();

        	 			   if (out!=null)
        	 			   {
        	 			   	  for (int a=0; a<out.length(); a++)
        	 			   	  {
        	 			   		char ch=out.charAt(a);
        	 			   		if (ch>0)
        	 			   		{
        	 			   			vt.do_new_local_key(ch);
        	 			   		}
        	 			   	}
        	 			   	if (myconfig.param_barcode_tab)
        	 			   	{
	        	                do_function_key(3," ");
        	 			   	}
							if (myconfig.param_barcode_enter)
							{
								do_function_key(46," ");
							}

        	 			   	terminal.rewrite_screen();
        	           }
        	        }
        	        break;
        	   }
        	}
      }
    }

    /**
     * Menu items are matched by their title text, not by id, so a changed title in the menu
     * resource stops its action here. Every matched item returns true except Next.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	 if (item.getTitle().equals("Copy") || item.getTitle().equals("copy"))
    	 {
    		 clipboard_copy();
    		 stop_clipboard_mode();
    		 return true;
    	 }
    	 else if (item.getTitle().equals("Cancel") || item.getTitle().equals("cancel"))
    	 {
    		 stop_clipboard_mode();
    		 return true;
    	 }
    	 else if (item.getTitle().equals("Paste") || item.getTitle().equals("paste"))
    	 {
    		 clipboard_paste();
    		 stop_clipboard_mode();
    		 return true;
    	}
    	 else if (item.getTitle().equals("Copy all") || item.getTitle().equals("copy all"))
    	 {
    		 clipboard_copy_all();
    		 stop_clipboard_mode();
    		 return true;
    	 }
    	else if (item.getTitle().equals("Select"))
    	{
			start_clipboard_mode(false);
    		return true;
    	}
    else if (item.getTitle().equals("Barcode scanner"))
    {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
        return true;
    }
    else if (item.getTitle().equals("Exit"))
    {
        this.finish();
        return true;
    }
    else if (item.getTitle().equals("Disconnect"))
    {
        this.finish();
        return true;
    }


	 else if (item.getTitle().equals("Voice input"))
	 {
		do_speak();
        return true;
     }
     else if (item.getTitle().equals("Quick guide"))
     {
		do_help();
        return true;
     }
     else if (item.getTitle().equals("Zoom"))
     {
     	// Zoom resets the view to zoom 8 with no scroll offset and forces a full redraw.
     	terminal.clear_window=true;
     	terminal.x_offset=0;
     	terminal.y_offset=0;
     	terminal.zoom_factor=8.0f;
     	terminal.rewrite_screen();
        return true;
    }
    else if (item.getTitle().equals("KEYBOARD") || item.getTitle().equals("ABC"))
    {
		// Toggles the soft keyboard and the view's show_keyboard_flag together, and with
		// param_portrait_keys shows the bottom row in portrait or hides it in landscape.
		InputMethodManager imm=(InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0,0);

        if (terminal!=null)
        {
            if (terminal.show_keyboard_flag)
            {
                terminal.show_keyboard_flag=false;
            }
            else
            {
                terminal.show_keyboard_flag=true;
            }

            if (myconfig.param_portrait_keys)
            {
            	if (terminal.show_keyboard_flag && is_landscape==false)
            	{
                	load_bund();
            	}

            	if (is_landscape)
            	{
                	unload_bund();
            	}
            }
            terminal.rewrite_screen();
       	}
        return true;
    }
    else if (item.getTitle().equals("Arrows") || item.getTitle().equals("ARROWS"))
    {
    	if (pop_keyboard_active==KEYBOARD_ARROWS)
    	{
    		load_pop_keyboard(KEYBOARD_NONE);
    	}
    	else
    	{
    		load_pop_keyboard(KEYBOARD_ARROWS);
    	}
        return true;
     }
     else if (item.getTitle().equals("F1-F12") )
     {
    	 if (pop_keyboard_active==KEYBOARD_F1_F12)
    	 {
    		load_pop_keyboard(KEYBOARD_NONE);
    	 }
     	 else
     	 {
     		load_pop_keyboard(KEYBOARD_F1_F12);
     	 }

         return true;

     }
     else if (item.getTitle().equals("F13-F24"))
     {
  		if (pop_keyboard_active==KEYBOARD_F13_F24)
  		{
  			load_pop_keyboard(KEYBOARD_NONE);
  		}
  		else
  		{
  			load_pop_keyboard(KEYBOARD_F13_F24);
  		}
  		return true;
     }
     else if (item.getTitle().equals("KEYS") || item.getTitle().equals("Keys"))
     {
    		if (pop_keyboard_active==KEYBOARD_KEYS)
    		{
    			load_pop_keyboard(KEYBOARD_NONE);
    		}
    		else
    		{
    			load_pop_keyboard(KEYBOARD_KEYS);
    		}
    		return true;
     }
     // next
     else if (item.getTitle().equals("Next") || item.getTitle().equals("NEXT"))
     {
    	 // Next sends code 3 but returns false, so the menu selection is not reported as consumed.
    	 do_function_key(3," ");
    	 return false;
     }
     return false;
  }


    /**
     * Shows the bundled helpquick.htm asset in a cancelable dialog.
     */
    void do_help()
    {

         final Dialog popdialog=new Dialog(this);
         LayoutInflater i = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

         View vi=i.inflate(R.layout.helpdialog,null);
         popdialog.setContentView(vi);
         popdialog.setTitle("Help");
         popdialog.setCancelable(true);

         WebView wb=(WebView)vi.findViewById(R.id.myweb);
         wb.loadUrl("file:///android_asset/helpquick.htm");
         popdialog.show();
    }


   /**
    * Logs up to 200 bytes from dat[index] as hex, 16 per line; a len of 500 still logs only 200
    * bytes, as 13 lines.
    */
   public void savedata(String s,byte[] dat,int index,int len)
   {
    	Log.e("BEGIN", s+" size "+len);

    	if (len>200) len=200;
    	String abe="";
    	int pp=0;

    	while (pp<len)
    	{
    		abe="";
        	for (int a=0; pp<len && a<16; a++)
        	{
        		abe+=tohex(dat[index+pp++])+" ";
        	}
        	Log.e("DATA", abe);
    	}
    	Log.e("END", "");
    }

    /**
     * Two lowercase hex digits of the low byte: 0xAB gives "ab", and a byte of -85 masks to 0xAB
     * and gives the same.
     */
    public String tohex(int val)
    {
    	char[] ar=new char[2];
    	int i=val&0xff;

    	int a= i>>4;
    	if (a<=9)
    	{
    		ar[0]=(char)(a+'0');
    	}
    	else
    	{
    		ar[0]=(char)(a-10+'a');
    	}
    	a=i&0x0f;

    	if (a<=9)
    	{
    		ar[1]=(char)(a+'0');
    	}
    	else
    	{
    		ar[1]=(char)(a-10+'a');
    	}
    	return new String(ar);
    }




    /**
     * Queues a two-byte telnet command for ATTN or SysReq. It writes from ged_tmp[0] and sets the
     * count to 2, so bytes still queued are replaced; the lock shared with outtask keeps this from
     * landing mid-write.
     */
    public synchronized void check_attn_sysreq()
   	{
    	if (vt.is_attn())
    	{
			 // telnet BREAK, or IP in TN3270E mode
			 byte[] tt= new byte[]{ IAC,(byte)0xF3};

			 if (tn3270e_flag)
			 {
				 tt[1]=(byte)0xF4;
			 }

			 // myabortflag marks that an abort command was just queued; the reader loop clears it
			 // after its next read.
			 myabortflag=true;
			 for (int k=0; k<tt.length; k++)
			 {
				 ged_tmp[k]=tt[k];
			 }
			 ged_antal=tt.length;
         }

    	if (vt.is_sysreq())
    	{
			 // telnet IP, or AO in TN3270E mode
			 byte[] tt= new byte[]{ IAC,(byte)0xF4};

			 if (tn3270e_flag)
			 {
					tt[1]=(byte)0xF5;

					// Each SysReq in TN3270E mode flips sysreq_nvt_mode_flag and erases the whole
					// screen.
					if (sysreq_nvt_mode_flag==false)
					{
						 sysreq_nvt_mode_flag=true;
					}
					else
					{
						 sysreq_nvt_mode_flag=false;
					}

					vt.do_erase(true,vt.X3270SIZE);
					vt.update_vram();
					terminal.rewrite_screen();
			 }

			 myabortflag=true;
			 for (int k=0; k<tt.length; k++)
			 {
					 ged_tmp[k]=tt[k];
			 }
			ged_antal=tt.length;
	   }
   	}

    /**
     * Takes vt's pending output, doubles each 0xFF, ends it with IAC EOR and, in TN3270E mode,
     * puts a 5-byte header in front, then appends the frame to ged_tmp at ged_antal. With nothing
     * pending only the ATTN and SysReq check runs.
     */
    public synchronized void send_any_host_data( )
    {
     	 byte[] buf=vt.read();
     	 byte[] buf2;

     	 // Any ATTN or SysReq command is queued before the data, replacing whatever was queued.
     	 check_attn_sysreq();

     	 if (buf.length>0)
     	 {
     		int count=buf.length;
             // Room for the data, IAC EOR and one extra byte per 0xFF: 3 data bytes with one 0xFF
             // need 6, and 11 in TN3270E mode.
             int real_count=count+2;

             // add iac keys
             for (int a=0; a<count; a++)
             {
            	 if (buf[a]==IAC)
            	 {
            		 real_count++;
            	 }
             }

         	 if (tn3270e_flag)
         	 {
         		 // header
         		 real_count += 5;

         		 byte[] t=new byte[real_count];
              if (t!=null)
              {
              		// The five header bytes are all zero.
              		t[0]=0;
              		t[1]=0;
              		t[2]=0;
              		t[3]=0;
              		t[4]=0;

              		int b=5;
              		for (int a=0; a<buf.length; a++)
              		{
              			if (buf[a]==IAC)
              			{
              				t[b++]=buf[a];
              			}
              			t[b++]=buf[a];
              		}

              		t[b++]=IAC;
              		t[b++]=EOR;

              		for (int k=0; k<b; k++)
              		{
            			 ged_tmp[ged_antal+k]=t[k];
              		}
              		ged_antal+=b;
              	}
             }
             else
             {
                // Without TN3270E the frame is the escaped data followed directly by IAC EOR.
                buf2=new byte[real_count];

            		int b=0;
            		for (int a=0; a<count; a++)
            		{
            			if (buf[a]==IAC)
            			{
            				buf2[b++]=IAC;
            			}
            			buf2[b++]=buf[a];
            		}

           		buf2[b++]=IAC;
           		buf2[b++]=EOR;
           		for (int k=0; k<b; k++)
          		{
        			 ged_tmp[ged_antal+k]=buf2[k];
          		}
          		ged_antal+=b;
             }
         }
     }

    /**
     * Appends p to the queue as it is, without IAC doubling or an EOR, so callers pass complete
     * bytes; the result is always true.
     */
    public synchronized boolean send_to_net_tn3270_header(byte[] p)
    {
    	int b=p.length;
 		for (int k=0; k<b; k++)
 		{
			 ged_tmp[ged_antal+k]=p[k];
 		}
 		ged_antal+=b;

    	return true;
    }


    /**
     * Yes finishes the activity, which stops the session in onDestroy; No leaves everything as it
     * was.
     */
    private void show_message_abort(String t)
    {
    	AlertDialog.Builder alert3 = new AlertDialog.Builder(MySessionActivity.this)
    	.setTitle("Warning")
    	.setMessage(t)
    	.setNeutralButton("Yes",new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {

    			finish();

    		}
    	})
    	.setNegativeButton("No", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {

    		}
    	});

    	alert3.show();
    }


    /**
     * Owns the connection. run() on mythread connects and reads, do_negotiate answers telnet
     * commands and stores data bytes in a ring buffer, and next_ring_frame cuts them into frames.
     * Results go to hnd as messages: what 1 for errors, 2 for info text, 3 for data.
     */
    @SuppressLint("HandlerLeak")
    class MySocketClass implements Runnable
    {
        protected Socket sk = null;
        protected SSLSocket sk_ssl = null;
        private InputStream ing_Stream = null;
        public OutputStream outg_Stream = null;

        public byte X=0x01;
        public byte Y=0x01;

        public String Server="";
        public boolean my_use_ssl=false;
        public int Port = 23;
        /**
         * Written by StopSocket and the loop itself on different threads, hence volatile; the loop
         * tests it once per iteration.
         */
        public volatile boolean running = true;

        public int sum_ingoing=0;

        private static final byte IAC = (byte)0xff;
        private static final byte EOR = (byte)0xef;
        private static final byte SE  = (byte)-16;   // 0xf0    240       Subnegotiation End
        private static final byte SB = (byte)-6;     // 0xfa    250       Subnegotiation Begin
        private static final byte WILL = (byte)-5;   // 0xfb    251       Will
        private static final byte WONT = (byte)-4;   // 0xfc    252       Wont
        private static final byte DO = (byte)-3;     // 0xfd    253       Do
        private static final byte DONT = (byte)-2;   // 0xfe    254       Dont

        private static final byte IS=(byte) 0x00;
        private static final byte TN_ECHO=(byte) 0x01;
        private static final byte TN_TRANSMIT_BINARY=(byte) 0x00;
        private static final int  TELNET_NOPTIONS=250;
        private static final byte TN_STATUS=(byte) 0x05;
        private static final byte TN_TIMING_MARK=(byte) 0x06;
        private static final byte TN_TERMTYPE=(byte) 0x18;
        private static final byte TN_EOR=(byte) 0x19;
        private static final byte TN_SUPPRESS_GA=(byte) 0x03;
        private static final byte TN_DM=(byte) 0xF2;
        private static final byte TN_NOP=(byte) 0xF1;
        private static final int  TN_NEW_ENVIRON=39;

     private final int TN_TN3270E = 0x28;
		private final int TN_TN3270E_DEVICE_TYPE = 2;
		private final int TN_TN3270E_CONNECT = 1;
		private final int TN_TN3270E_RESPONSES = 2;
		private final int TN_TN3270E_FUNCTIONS = 3;
		private final int TN_TN3270E_IS = 4;
		private final int TN_TN3270E_REASON = 5;
		private final int TN_TN3270E_REJECT = 6;
		private final int TN_TN3270E_REQUEST = 7;
		private final int TN_TN3270E_SEND = 8;

		private final int TN_TN3270E_BIND_IMAGE = 0;
		private final int TN_TN3270E_SYSREQ = 4;

		private final int TN_TN3270E_REASON_CONN_PARTNER = 0;
		private final int TN_TN3270E_REASON_DEVICE_IN_USE = 1;
		private final int TN_TN3270E_REASON_CONN_INV_ASSOCIATE = 2;
		private final int TN_TN3270E_REASON_CONN_INV_NAME = 3;




        private static final int VAR = 0;
        private static final int VALUE = 1;
        private static final int USERVAR = 3;
        private static final byte SEND = (byte) 0x01;

        private static final boolean DEBUG=false;

        public int login_failed=0;

        /**
         * Set when EOR is negotiated either way or TN3270E functions are accepted. next_ring_frame
         * then cuts frames at IAC EOR, and MyHandler treats data as 3270 rather than plain text.
         */
        public boolean eor_mode=false;
        /**
         * Last command byte, WILL, WONT, DO, DONT or SB, seen after IAC; the next non-command byte
         * is the option it applies to.
         */
        private int iac_manner=0;
        private boolean iac_mode=false;
        private boolean new_environ=false;
        private boolean sb_mode=false;
        /**
         * Reset to true by reset() and not read in the negotiation methods shown.
         */
        private boolean waiting_do_termtype=true;
        /**
         * Per-option flags indexed by option number: remote for options the host performs, local
         * for options this side performs. A request for an option already in the asked state gets
         * no reply.
         */
        private boolean[] telnet_remote = new boolean[TELNET_NOPTIONS];
        private boolean[] telnet_local = new boolean[TELNET_NOPTIONS];
        /**
         * Subnegotiation bytes after IAC SB, with the option byte at index 0; do_negotiate keeps
         * only the first 80.
         */
        private byte[] sb_data=new byte[512];
        private int sb_index=0;
        public int action_counter=0;
        /**
         * Circular buffer between do_negotiate, which writes at ring_ing, and next_ring_frame,
         * which reads from ring_outg; equal indices mean empty. Both run on the reader thread.
         */
        private int RINGSIZE=18000;
        private int ring_ing=0;
        private int ring_outg=0;
        private byte[] ring = new byte[RINGSIZE];
        private final int MAX_SSH_LENGTH=65535;
        byte[] ssh_buffer_ing=new byte[MAX_SSH_LENGTH];
        int ssh_buffer_ing_p=0;

        private MyHandler hnd;
        private MySessionActivity tn;
	 	public Thread mythread;
	 	public Timer out_timer;
	 	
	 	/**
	 	 * Flushes the outbound queue every 100 ms on the timer's own thread. It holds the activity's
	 	 * lock, as the methods that append to the queue do, so nothing is appended mid-write. Until
	 	 * the socket is open the queue waits.
	 	 */
	 	public class outtask extends TimerTask
        {
            @Override
            public void run()
            {
              synchronized (MySessionActivity.this)
              {
                 if (ged_antal>0 && outg_Stream!=null)
                 {
                     try
                     {
                         outg_Stream.write(ged_tmp,0,ged_antal);
                         // The count goes back to 0 only after a successful write. On failure the
                         // error message is posted once and the timer stops.
                         ged_antal=0;
                     }
                     catch (Exception e)
                     {
                         hnd.sendMessage(ErrorToMessage("IBM mainframe server has closed the session"));
                         out_timer.cancel();
                     }
                 }
              }
            }
        }

        /**
         * The output timer starts at construction and is cancelled by the reader loop's shutdown
         * path or by StopSocket. The reader thread itself starts only in RunSocket.
         */
        public MySocketClass(MyHandler h, MySessionActivity t)
        {
            hnd=h;
            tn=t;
        	mythread = new Thread(this);

        	outtask bbb = new outtask();
     		out_timer=new Timer();
     		out_timer.scheduleAtFixedRate(bbb, 0, 100);
        }

	 	/**
	 	 * Starts the reader thread; a Thread can be started only once, so a second call throws
	 	 * IllegalThreadStateException.
	 	 */
	 	public void RunSocket()
	 	{
             mythread.start();
        }


	 	/**
	 	 * Flags the loop to stop and cancels the output timer, which a reader that never got a
	 	 * socket leaves running. The reader checks running between reads, and with the 5-second
	 	 * read timeout it can take about 5 s for the socket to close.
	 	 */
	 	public void StopSocket()
	 	{
	 		running=false;
	 		tn.online=false;
	 		out_timer.cancel();

	 		try
	 		{
	 			mythread.interrupt();
	 		}
	 		catch (SecurityException e)
	 		{
	 		}
	 	}

        /**
         * what 1 makes MyHandler show the text in a dialog whose Ok finishes the activity.
         */
        private Message ErrorToMessage(String s)
        {
            Message msg = new Message();
            msg.what = 1;
            Bundle bb = new Bundle();
            bb.putString("message", s);
            msg.setData(bb);
            return msg;
        }

        /**
         * what 2 makes MyHandler write the text to the screen.
         */
        private Message InfoToMessage(String s)
        {
            Message msg = new Message();
            msg.what = 2;
            Bundle bb = new Bundle();
            bb.putString("message", s);
            msg.setData(bb);
            return msg;
        }

        /**
         * what 3 carries one received frame to MyHandler as a byte array.
         */
        private Message data3270Message(byte[] s)
        {
            Message msg = new Message();
            msg.what = 3;
            Bundle bb = new Bundle();
            bb.putByteArray("message", s);
            msg.setData(bb);
            return msg;
        }

    	/**
    	 * Resolves the host, opens a plain or TLS socket, then reads in a loop with a 5-second
    	 * timeout until running turns false. Each failure before the loop posts an error message
    	 * and returns, which leaves the output timer running until StopSocket.
    	 */
    	@Override
        public void run()
        {
            reset();

            InetAddress ia;
            
            try
            {
                // A name that does not resolve ends the thread with an error message, before any
                // socket exists.
                ia = InetAddress.getByName(Server);
            }
            catch (UnknownHostException e)
            {
                hnd.sendMessage(ErrorToMessage("DNS says unknown host "+Server));
                return;
            }

            hnd.sendMessage(InfoToMessage("Connect to " + Server + ":" + Port + "\r\n"));

            try
            {
                if (my_use_ssl)
                {
                    // support SSL
                	android.util.Log.e("TEST", "do tls TLSv1.2 now");
                   SSLContext sc;
                   try
                   {
                       // TLSv1.2 is asked for first; a platform without it falls back to the
                       // generic TLS context.
                       sc = SSLContext.getInstance("TLSv1.2");
                   }
                   catch (NoSuchAlgorithmException ee)
                   {
                       try
                       {
                           android.util.Log.e("TEST", "do tls1.2 failed");
                           sc = SSLContext.getInstance("TLS");
                       }
                       catch (NoSuchAlgorithmException eee)
                       {
                           hnd.sendMessage(ErrorToMessage("SSL socketfactory problem: " + eee));
                           return;
                       }
                   }

                   SSLSocketFactory  factory;
                   try
                   {
                    	// default trust managers verify the server certificate
                    	sc.init(null, null, new SecureRandom());
                    	factory = sc.getSocketFactory();
                	}
                	catch(Exception eee)
                    {
                    	hnd.sendMessage(ErrorToMessage("SSL socketfactory problem: " + eee));
                    	return;
                	}
                               
                    // The socket connects to the resolved address, while the configured server
                    // name is still used below for the certificate name check.
                    sk_ssl=(SSLSocket)factory.createSocket(ia,Port);
                    sk_ssl.setWantClientAuth(false);
                    // The host's certificate must also be issued for the address the entry names.
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(Server, sk_ssl.getSession()))
                    {
                        sk_ssl.close();
                        throw new IOException("certificate not issued for " + Server);
                    }
                }
                else
                {
                    sk = new Socket(ia, Port);
                }
            }
            catch (IOException e)
            {
                // Any IOException here, including a certificate name mismatch, ends with the same
                // "Cannot connect" message.
                hnd.sendMessage(ErrorToMessage("Cannot connect to Server: " + Server + ":" + Port));
                return;
            }

            try
            {
               if (my_use_ssl)
               {
                   ing_Stream = sk_ssl.getInputStream();
                   outg_Stream = sk_ssl.getOutputStream();
               }
               else
               {
                   ing_Stream = sk.getInputStream();
                   outg_Stream = sk.getOutputStream();
               }
            }
            catch (IOException ex)
            {
                hnd.sendMessage(ErrorToMessage("Cannot open socket data layer " + Server + ":" + Port + " "+ex));
                return;
            }

            try
            {
               // TCP keep-alive is set only for plain sockets; a failure to set it is ignored.
               if (my_use_ssl==false)
               {
                   sk.setKeepAlive(true);
               }
            }
            catch (IOException e)
            {
            }

       	    // online becomes true only after both streams exist, so blinktask sends no keep-alive
       	    // earlier.
       	    tn.online=true;
            hnd.sendMessage(InfoToMessage("Connected\r\n"));

            byte buf[] = new byte[6048];
            while (true)
            {
               // Shutdown path after StopSocket, or after the host closed or a read failed: close
               // whichever socket is in use and cancel the output timer before leaving the loop.
               if (!running)
               {
                    try
                    {
                         if (my_use_ssl)
                         {
                              sk_ssl.close();
                         }
                         else
                         {
                             sk.close();
                         }
                    }
                    catch (IOException e)
                    {
                    }
                    if (out_timer!=null)
                    {
                  	  out_timer.cancel();
                    }
                    break;
               }

               try
               {
            	 try
            	 {
                   if (my_use_ssl)
                   {
                       // The timeout makes each read return within 5 seconds, so a stop request is
                       // seen without data arriving.
                       sk_ssl.setSoTimeout(5000);   //SETTING THE 5000( 5 seconds) MILISECONDS AS THE TIMEOUT
                       if (sk_ssl.isClosed()|| sk_ssl.isConnected()==false)
                       {
                    	   running=false;
                       }

                       if (sk_ssl.isInputShutdown() || sk_ssl.isOutputShutdown())
                       {
                    	   running=false;
                       }
                   }
                   else
                   {
                       sk.setSoTimeout(5000);   //SETTING THE 5000( 5 seconds) MILISECONDS AS THE TIMEOUT
                       if (sk.isClosed()|| sk.isConnected()==false)
                       {
                    	   running=false;
                       }
                        if (sk.isInputShutdown() || sk.isOutputShutdown())
                        {
                    	    running=false;
                        }
                    }

                    if (running)
                    {
	                	   // An end-of-stream result of -1 means the host closed the connection;
	                	   // the next iteration closes the socket.
	                	   int sizer = ing_Stream.read(buf);
	                      if (sizer < 0)
	                      {
							   hnd.sendMessage(ErrorToMessage("IBM mainframe server has closed the session"));
	                         running=false;
	                         continue;
	                      }

	          				if (sizer==1 && buf[0]==255)
	          				{
	          					if (myabortflag)
	          					{
	          						running=false;
	          						continue;
	          					}
	          				}

	          				// Cleared after each read that gets this far, so it only covers the
	          				// block read right after an ATTN or SysReq.
	          				myabortflag=false;

	          				// The whole block goes through the telnet parser first and only then
	          				// are finished frames pulled from the ring, so a frame split over two
	          				// reads is delivered after the second one.
	          				do_negotiate(buf,0,sizer);

	                	   boolean more=true;

	          				// Every complete frame in the ring is posted; the empty array from
	          				// next_ring_frame ends the loop.
	          				while (more)
	          				{
	          					byte[] tmpdata=next_ring_frame();
	          					if (tmpdata.length>0)
	         					{
                                hnd.sendMessage(data3270Message(tmpdata));
	         					}
	          					else
	          					{
    	          					more=false;
	          					}
	          				}
                    }
            	 } // try
            	 catch (SocketTimeoutException e)
            	 {
                 }
               }
               catch (Exception e)
               {
                   // A read timeout is caught inside and only repeats the loop; any other
                   // exception ends the session.
                   hnd.sendMessage(ErrorToMessage(" has closed the session"));
                   running=false;
               }
          }
       }


        /**
         * Clears negotiation state, option flags and ring indices; called at construction and
         * again at the start of run().
         */
        public void reset()
        {
            login_failed=0;
            eor_mode=false;

            iac_manner=0;
            iac_mode=false;
            new_environ=false;
            sb_mode=false;

            waiting_do_termtype=true;

            // nul all telnet options
            for (int a=0;a<TELNET_NOPTIONS; a++)
            {
                telnet_remote[a]=telnet_local[a]=false;
            }
            
            action_counter=0;

            // reset buffer index
            sb_index=0;

            ring_ing=0;
            ring_outg=0;

            ssh_buffer_ing_p = 0;
        }




	 	/**
	 	 * Words for negotiate_display messages; any other byte shows as " BUG".
	 	 */
	 	private String getopcode(byte opcode)
	 	{
	 		String s;

	 		if (opcode==WILL) s=" WILL";
	 		else if (opcode==WONT) s=" WONT";
	 		else if (opcode==DO) s=" DO";
	 		else if (opcode==DONT) s=" DONT";
	 		else    s=" BUG";
	 		return s;
	 	}

	 	/**
	 	 * Option names for negotiate_display messages; unlisted options show their signed byte
	 	 * value.
	 	 */
	 	private String gettype(byte typ)
	 	{
	 		String s;

	 		switch (typ)
	 		{
	 			case TN_SUPPRESS_GA:	s="TN_SUPPRESS_GA";break;
	 			case TN_ECHO:		s="TN_ECHO";break;
	 			case TN_TRANSMIT_BINARY:s="TN_TRANSBIT_BINARY";break;
	 			case TN_STATUS:		s="TN_STATUS";break;
	 			case TN_TIMING_MARK:	s="TN_TIMING_MARK";break;
	 			case TN_TERMTYPE:	s="TN_TERMTYPE";break;
	 			case TN_EOR:		s="TN_EOR";break;
	 			case TN_TN3270E:	s="TN3270E";break;
	 			case SB:			s="TELNET_NOPTIONS";break;

		 		default:			s=" "+typ;
	 		}
	 		return s;
	 	}


       /**
        * Sends IAC NOP straight to the socket from blinktask's thread, not through ged_tmp, and
        * only for plain connections in EOR mode.
        */
       public void keep_alive()
       {
           if (!my_use_ssl)
           {
        	   if (eor_mode)
        	   {
        		   byte[]  tmp=new byte[3];
        		   tmp[0]=IAC;
        		   tmp[1]=TN_NOP;
        		   telnet_send(tmp,2);
        	   }
           }
       }


        /**
         * Sends IAC, opcode and option as a three-byte reply and echoes it when negotiate_display
         * is on.
         */
        private void telnet_answer(byte opcode, byte ch)
        {
            byte[] tmp = { IAC, 0, 0,' ',' ',0 };

            tmp[1]=opcode;
            tmp[2]=ch;

            if (opcode==TN_TERMTYPE)
            {
                telnet_send(tmp,6);
            }
            else
            {
                telnet_send(tmp,3);
            }

            if (tn.negotiate_display)
            {
               hnd.sendMessage(InfoToMessage("CLIENT: IAC "+getopcode(opcode)+" "+gettype(ch)+"\n\r"));
            }
        }

        /**
         * Answers the host's WILL. EOR, TERMTYPE, SUPPRESS-GA, BINARY and ECHO get DO the first
         * time, with no reply to a repeat; any other option gets DONT. Example: WILL EOR twice
         * sends IAC DO EOR once.
         */
        private void telnet_option_will(byte ch,int i)
        {
            if (tn.negotiate_display)
            {
               hnd.sendMessage(InfoToMessage("HOST: IAC WILL " + gettype(ch) + "\n\r"));
            }

           byte opcode;

           switch (ch)
           {
          	   	// No break: EOR also records the option and answers DO like the three cases below.
          	   	case TN_EOR:
	    		{
	                eor_mode = true;
	                // take case down
	            }

	            case TN_TERMTYPE:
	            case TN_SUPPRESS_GA:

                case TN_TRANSMIT_BINARY:
	            {
	         	   // An option already on gets no reply, which ends the WILL and DO exchange
	         	   // instead of repeating it.
	         	   if (telnet_remote[ch])
	         	   {    // remote activate
	         		   return;
	         	   }
	         	   telnet_remote[ch] = true;
	         	   opcode= DO;
	         	   break;
	            }

                // Echo by the host turns off local echo and is accepted once.
                case TN_ECHO:
	            {
	         	   telnet_local[ch] = false;   // deactivate local operation
	
	         	   // remote activate
	         	   if (!telnet_remote[ch])
	         	   {
	         		   telnet_remote[ch] = true;
	         		   opcode= DO;
	         	   	}
	         	   	else
	         	   	{
						return;
	         	   	}

	         	   	break;
	            }

                // Every option not listed above is refused.
                default:
	            {
	         	   opcode= DONT;
	         	   break;
	            }
	        }
	    	telnet_answer(opcode, ch);
        }



	 	/**
	 	 * Answers the host's WONT with DONT, but only when the option was on; one that is already
	 	 * off gets no reply.
	 	 */
	 	private void telnet_option_wont(byte ch,int i)
	 	{
            if (tn.negotiate_display)
            {
                hnd.sendMessage(InfoToMessage("HOST: IAC WONT "+gettype(ch)+"\n\r"));
            }

	 		switch (ch)
	 		{
	 			case TN_ECHO:
	 		 		if (telnet_remote[ch])
	 		 		{
	 		 			telnet_remote[ch] = false;
		 		   	}
	 		 		else
	 		 		{
	 		 			return;
	 		 		}

		 		   	break;

				default:
				{
					// remote deactive
					if (i>TELNET_NOPTIONS)
			   		{
			   		}
			   		else
			   		{
						if (!telnet_remote[i])
						{
							return;
						}
			   			telnet_remote[i] = false;
			   		}

					break;
				}
	 		}

	 		telnet_answer(DONT,ch);
	 	}


	 	/**
	 	 * Compares signed bytes in order and returns -1, 0 or 1 at the first difference; as signed
	 	 * values, 0x80 sorts below 0x7F.
	 	 */
	 	private int memcmp(byte a[], int offsA, byte b[], int offsB,int length)
	 	{
	 		int a1,b1,res;
	 		for (int i = 0; i < length; i++)
	 		{
	 			a1=a[offsA + i];
	 			b1=b[offsB + i];
	 			
	 			if( a1 < b1)
	 			{
	 				res=-1;
	 				return res;
	 			}
	 			else if ( a1 > b1)
	 			{
	 				res= 1;
	 				return res;
	 			}
	 		}

	 		res= 0;
	 		return res;
	 	}



	 	/**
	 	 * Acts on a complete IAC SB ... SE block in sb_data: TN3270E SEND, DEVICE-TYPE IS,
	 	 * DEVICE-TYPE REJECT and FUNCTIONS IS, and TERMTYPE SEND. Every reply is written directly
	 	 * by telnet_send, and a send failure is ignored here.
	 	 */
	 	private void telnet_option_sb()
	 	{
            if (tn.negotiate_display)
            {
                hnd.sendMessage(InfoToMessage("HOST: IAC SB "+gettype(sb_data[0])));

                // Bytes 1 to sb_index-2 are shown, since the last stored byte is the IAC before
                // SE.
                for (int a=1; a<sb_index-1; a++)
                {
                	hnd.sendMessage(InfoToMessage(" "+sb_data[a]));
                }
                hnd.sendMessage(InfoToMessage(" SE\n\r"));
            }


         	// The host's TN3270E SEND is answered with a DEVICE-TYPE REQUEST naming the 32-row or
         	// the 24-row terminal type, followed by CONNECT and the configured LU name when one is
         	// set.
         	if (sb_data[1]==TN_TN3270E_SEND && sb_data[0]==TN_TN3270E)
         	{
         		// answer with device type request
	            String termname_e;

	    		if (myconfig.hostary[myconfig.param_my_session].size32x80)
	    		{
	    			termname_e="IBM-3278-3-E";
	    		}
	    		else
	    		{
	    			termname_e="IBM-3278-2-E";
	    		}

	     		int len_e=termname_e.length();
	     		String luname=myconfig.hostary[myconfig.param_my_session].luname;
	     		int len_luname=0;

	     		if (luname!=null)
	     		{
	     			len_luname=luname.length();
	     		}

	     		if (len_luname>0)
	     		{
	     			len_luname++;
	     		}

	     		// Room for IAC SB option DEVICE-TYPE REQUEST, the terminal name, CONNECT plus the
	     		// LU name, and IAC SE: a 12-char name and a 4-char LU name give 12+7+5=24.
	     		byte[] tmp_e=new byte[len_e+7+len_luname];
	     		int pp=0;
	
	     		tmp_e[pp++]=IAC;
	     		tmp_e[pp++]=SB;
	     		tmp_e[pp++]=TN_TN3270E;
	     		tmp_e[pp++]=TN_TN3270E_DEVICE_TYPE;
	     		tmp_e[pp++]=TN_TN3270E_REQUEST;
	
	     		for (int a=0; a<len_e; a++)
	     		{
	     			tmp_e[pp++]=(byte) termname_e.charAt(a);
	     		}
	
	     		if (len_luname>0)
	     		{
	     			tmp_e[pp++]=TN_TN3270E_CONNECT;
	
	     			for (int a=0; a<len_luname-1; a++)
	     			{
	     				tmp_e[pp++]=(byte) luname.charAt(a);
	     			}
	     		}
	
	     		tmp_e[pp++]=IAC;
	     		tmp_e[pp++]=SE;
	
	     		try
	     		{
	     			telnet_send(tmp_e,pp);
	     		}
	     		catch (Exception e1)
	     		{
	     		}
	        	
	     		if (MySessionActivity.this.negotiate_display)
	     		{
            	   hnd.sendMessage(InfoToMessage("CLIENT: IAC SB TN3270E DEVICE-TYPE REQUEST IAC SE\n\r"));
	     		}
         	}
         	else if (sb_data[1]==TN_TN3270E_DEVICE_TYPE && sb_data[0]==TN_TN3270E && sb_data[2]==TN_TN3270E_IS)
         	{
         		// find LU name
         		boolean bingo=false;
         		// DEVICE-TYPE IS: scans for the CONNECT byte and copies the LU name the host
         		// assigned into myluname.
         		int b=3;

         		while (bingo==false && b<sb_index && b<sb_data.length)
         		{
         			if (sb_data[b]==TN_TN3270E_CONNECT)
         			{
         				// LU_NAME
         				bingo=true;
         				myluname="";
         				b++;

         				// Copying stops at the end of the data or at a byte that is zero or
         				// negative, that is 0x80 and above, so the IAC before SE ends the name.
         				while (b<sb_index && sb_data[b]!=-1 && sb_data[b]!=255 && sb_data[b]>0)
         				{
         					char ch=(char)sb_data[b];
         					myluname+=ch;
         					b++;
         				}
         			}
         			else
         			{
         				b++;
         			}
         		}

         		// Requests the functions BIND-IMAGE, RESPONSES and SYSREQ.
         		byte[] tmp_e=new byte[]{IAC,SB,TN_TN3270E,TN_TN3270E_FUNCTIONS,TN_TN3270E_REQUEST,
         			TN_TN3270E_BIND_IMAGE,TN_TN3270E_RESPONSES,TN_TN3270E_SYSREQ,IAC,SE};

         	        try
         	        {
         	            telnet_send(tmp_e,tmp_e.length);
         	        }
         	        catch (Exception ex)
         	        {
         	        }

         	        if (MySessionActivity.this.negotiate_display)
         	        {
                 	   hnd.sendMessage(InfoToMessage("CLIENT: IAC SB FUNCTIONS REQUEST BIND-IMAGE SYSREQ   IAC SE\n\r"));
         	        }
         	}
         	else if (sb_data[1]==TN_TN3270E_DEVICE_TYPE && sb_data[0]==TN_TN3270E && sb_data[2]==TN_TN3270E_REJECT)
         	{
         		// rejected
         		if (sb_data[3]==TN_TN3270E_REASON)
         		{
                    // Each reason code after REJECT REASON maps to its own message; any other code
                    // gets the general one.
                    switch (sb_data[4])
                    {
                        case TN_TN3270E_REASON_CONN_PARTNER:
                        {
                         	hnd.sendMessage(InfoToMessage("IBM mainframe rejects the LU name. Is it a printer name you use?\n\r"));
                         	break;
                        }

                        case TN_TN3270E_REASON_DEVICE_IN_USE:
                        {
                        	hnd.sendMessage(InfoToMessage("IBM mainframe rejects the LU name. Already in use\n\r"));
                        	break;
                        }

                        case TN_TN3270E_REASON_CONN_INV_ASSOCIATE:
                        {
                        	hnd.sendMessage(InfoToMessage("IBM mainframe rejects the LU name. Is it a printer name you use?\n\r"));
                        	break;
                        }

                        case TN_TN3270E_REASON_CONN_INV_NAME:
                        {
                        	hnd.sendMessage(InfoToMessage("IBM mainframe rejects the LU name. The LU name is not known to the IBM mainframe.\n\r"));
                     	 	break;
                        }

                        default :
                        {
                                hnd.sendMessage(InfoToMessage("IBM mainframe rejects the LU name.\n\r"));
                        }
                    }
         		}
         		else
         		{
         			hnd.sendMessage(InfoToMessage("IBM mainframe rejects the LU name.\n\r"));
         		}
         	}
         	else if (sb_data[1]==TN_TN3270E_FUNCTIONS && sb_data[0]==TN_TN3270E && sb_data[2]==TN_TN3270E_IS)
         	{
         		// functions accepted
         		eor_mode=true;
         		// Accepted functions switch on EOR framing and TN3270E headers for the rest of the
         		// session.
         		tn3270e_flag=true;
         	}
         	else if (sb_data[1]==1 || sb_data[1]==8)
         	{  
                 // Second byte 1 or 8 with the TERMTYPE option is a terminal-type SEND, answered
                 // with IAC SB TERMTYPE IS name IAC SE using the same 32- or 24-row name.
                 switch (sb_data[0])
                 {
                     case TN_TERMTYPE:
                     {
                         String termname;

                         if (myconfig.hostary[myconfig.param_my_session].size32x80)
                         {
                         	termname="IBM-3278-3-E";
                         }
                         else
                         {
                         	termname="IBM-3278-2-E";
                         }

                         int len=termname.length();
                         byte[] tmp = new byte[len+4+2];

                         tmp[0]=IAC;
                         tmp[1]=SB;
                         tmp[2]=TN_TERMTYPE;
                         tmp[3]=IS;

                         for (int a = 0; a < len; a++)
                         {
                             tmp[a + 4] = (byte)termname.charAt(a);
                         }

                         tmp[len+4]=IAC;
                         tmp[len+4+1]=SE;

                     	 try
                     	 {
                     	 	telnet_send(tmp,len+4+2);
                     	 }
                     	 catch (Exception ex2)
                     	 {
                     	 }

  					 if (tn.negotiate_display)
  					 {
                         hnd.sendMessage(InfoToMessage("CLIENT: IAC SB TERMTYPE IS " + termname + " IAC SE\n\r"));
  					 }

                         break;
                     }
                 }
        	}
       }


       // Found the "DO" from the host
       private void telnet_option_do(byte ch, int i)
       {

           // Answers the host's DO with WILL the first time for EOR, SUPPRESS-GA, BINARY, ECHO and
           // TERMTYPE, and with no reply to a repeat. TN3270E depends on the host entry,
           // TIMING-MARK always gets WILL and any other option gets WONT.
           if (tn.negotiate_display)
           {
              hnd.sendMessage(InfoToMessage("HOST: IAC DO " + gettype(ch) + "\n\r"));
           }


           byte opcode;

           switch (ch)
           {
	           	// A DO EOR also switches on EOR framing.
	           	case TN_EOR:
	           	{
	                eor_mode=true;
	                if (!telnet_local[ch])
	                {
	                    telnet_local[ch] = true;
	                    opcode=WILL;
	                }
	                else
	                {
	                	return;
	                }

	                break;
	    		}


       			case TN_SUPPRESS_GA:
    	    	case TN_TRANSMIT_BINARY:
				{
                    if (!telnet_local[ch])
                    {
                    	telnet_local[ch] = true;       // local operation
                    	opcode = WILL;
                    }
                    else
                    {
                        return;
                    }

                    break;
				}

			    case TN_ECHO:
			    {
		            if (!telnet_local[ch])
		            {
		         	    telnet_local[ch] = true;    // local operation
		         	    opcode = WILL;
		            }
		            else
		            {
		                return;
		            }

		            break;
		        }

		        case TN_TERMTYPE:
		        {
		            if (!telnet_local[ch])
		            {
		         	   // local operation
		         	   telnet_local[ch] = true;
		         	   opcode = WILL;
		            }
		            else
		            {
		                return;
		            }
		            break;
		        }

				// TN3270E is accepted only when the host entry enables it. The local flag is not
				// set here, so a repeated DO is answered again.
				case TN_TN3270E:
				{
		            if (!telnet_local[ch])
		            {
		                    if (myconfig.hostary[myconfig.param_my_session].tn3270e)
		                    {
		                    	opcode=WILL;
		                    }
		                    else
		                    {
		                    	opcode=WONT;
		                    }
		            }
		            else
		            {
		                return;
		            }

		            break;
		        }

		        // Answered WILL each time it is asked, with no state kept.
		        case TN_TIMING_MARK:
				{
		            opcode = WILL;
		            break;
		        }

		        default:
		        {
		            opcode = WONT;
		            break;
		        }
           }
           telnet_answer(opcode, ch);
       }


       /**
        * Answers the host's DONT with WONT, but only when the option was on locally; one that is
        * already off gets no reply.
        */
       private void telnet_option_dont(byte ch,int i)
       {
           if (tn.negotiate_display)
           {
              hnd.sendMessage(InfoToMessage("HOST: IAC DONT "+gettype(ch)+"\n\r"));
           }
           switch (ch)
           {

                case TN_ECHO:
                {
                    if (telnet_local[ch]) // Local operation
                    {
                 	   telnet_local[ch] = false;
                    }
                    else
                    {
                 	return;
                    }

                    break;
                }

                default:
                {
               		if (i <= TELNET_NOPTIONS)
               		{
						if (!telnet_local[i])
						{
              			 	return;	  // nothing !
						}
						telnet_local[i] = false;
				   	}
                    break;
                }
        	}

            telnet_answer(WONT, ch);
        }



    /**
     * Byte-level telnet parser. Inside SB it collects bytes up to SE; after IAC a command byte is
     * held and the next byte dispatched as its option; a doubled IAC stores one 0xFF and IAC EOR
     * stores both bytes as a frame end. All other bytes go into the ring. Example: FF FB 19 calls
     * telnet_option_will for option 25.
     */
    private void do_negotiate(byte[] data,int start,int count)
    {
		for (int a = 0; a < count; a++)
		{
			byte ch=data[a + start];

			// i is the unsigned value of the byte: -5 gives 251.
			int i=data[a+start];
			if (ch<0) { i+=256; }
			
			if (sb_mode)
			{
				if (ch == SE)
				{
					sb_mode=false;
					telnet_option_sb();
				}
				else
				{
					// Only the first 80 subnegotiation bytes are kept; later ones are dropped
					// until SE.
					if (sb_index<80)
					{
						sb_data[sb_index++]=ch;
					}
				}

	        }
	        else if (ch == IAC || iac_mode)
			{
	        	// The signed range SB to DONT, -6 to -2, holds the five negotiation commands;
	        	// iac_mode stays on so the next byte is read as their option.
	        	if (ch>=SB && ch < IAC)
	        	{
					iac_manner=ch;
	        	}
				else if (ch==IAC)
				{
					// IAC IAC is one literal 0xFF data byte.
					if (iac_mode)
					{
						iac_mode=false;

						ring[ring_ing]=ch;
	            	  	if (++ring_ing==RINGSIZE)
	            	  	{
	            	  		ring_ing=0;
	            	  	}
					}
					else
					{
						iac_mode=true;
					}
				}
				else if (ch==TN_DM)
				{
					// Data Mark and NOP end the IAC sequence and store nothing.
					if (MySessionActivity.this.negotiate_display)
					{
						hnd.sendMessage(InfoToMessage("HOST: IAC DM\n\r"));
					}
					iac_mode=false;
				}
				else if (ch==TN_NOP)
				{
					// keep alive
					iac_mode=false;
				}
				else if (ch==EOR)
				{
					// IAC EOR is kept in the ring so next_ring_frame can find where each frame
					// ends.
					ring[ring_ing]=IAC;
					if (++ring_ing==RINGSIZE)
					{
						ring_ing=0;
	            	}
						
					ring[ring_ing]=ch;
					if (++ring_ing==RINGSIZE)
					{
						ring_ing=0;
	            	}

					iac_mode=false;
				}
				else
				{
					// Any other byte after a command is that command's option; when
					// negotiate_display is off each one shows just a plus sign.
					iac_mode=false;

					if (iac_manner==WILL)
					{
						if (!negotiate_display)
						{
							hnd.sendMessage(InfoToMessage("+"));
						}
						telnet_option_will(ch, i);
					}
					else if (iac_manner==WONT)
					{
						if (!negotiate_display)
						{
							hnd.sendMessage(InfoToMessage("+"));
						}
						telnet_option_wont(ch, i);
					}
					else if (iac_manner==DO)
					{
						if (!negotiate_display)
						{
							hnd.sendMessage(InfoToMessage("+"));
						}
						telnet_option_do(ch, i);
					}
					else if (iac_manner==DONT)
					{
						if (!negotiate_display)
						{
							hnd.sendMessage(InfoToMessage("+"));
						}
						telnet_option_dont(ch, i);
					}
					else if (iac_manner==SB)
					{
						if (!negotiate_display)
						{
							hnd.sendMessage(InfoToMessage("+"));
						}
						// The option byte becomes sb_data[0] and collection starts at index 1.
						sb_index=1;
						sb_data[0]=ch;
						sb_mode=true;
					}
				}
			}
	        else
			{
				// Every data byte outside an IAC sequence goes into the ring, wrapping at
				// RINGSIZE.
				ring[ring_ing]=ch;
				if (++ring_ing==RINGSIZE)
				{
					ring_ing=0;
	        	}
			}
		}
    }


    	// return one frame message
        private byte[] next_ring_frame()
        {
   	     // In EOR mode returns the next complete frame without its IAC EOR, or an empty array if
   	     // none is complete yet; otherwise returns everything buffered. Example: from ring_outg
   	     // the ring holds A B IAC EOR; size reaches 3 at EOR, buf gets A and B, and ring_outg
   	     // moves past EOR.
   	     int c=0;

    		int size=0;
        	int a;
        	byte[] buf = null;

        	// An empty ring takes this branch too and yields the empty array.
        	if (eor_mode || ring_outg==ring_ing)
        	{
        		// find one frame ended by IAC EOR
        		a=ring_outg;
        		boolean iac_mode=false;
        		int iac_index=0;

        		while (a!=ring_ing)
        		{
        			// The IAC is remembered so that a following EOR marks the frame end; any other
        			// byte after it cancels the mark.
        			if (ring[a]==IAC)
        			{
        				iac_mode=true;
        				iac_index=a;
        			}
        			else if (iac_mode && ring[a]==EOR)
        			{
        				buf=new byte[size-1];
        				int b=ring_outg;

        				while (b!=iac_index)
        				{
        					buf[c++]=ring[b];
        					b++;
        					if (b>=RINGSIZE)
        					{
        						b=0;
        					}
        				}

        				a++;
        				if (a>=RINGSIZE)
        				{
        					a=0;
        				}

        			    ring_outg=a;
        				return buf;
        			}
        			else
        			{
        				iac_mode=false;
        			}

        			size++;
        			a++;
        			if (a>=RINGSIZE)
        			{
        				a=0;
        			}
        		}
   		     buf = new byte[0];
        	}
        	else
        	{
        		// Without EOR framing everything buffered is one frame: the bytes are counted
        		// first, then copied, and the ring is left empty.
        		a=ring_outg;

        		while (a!=ring_ing)
        		{
        			a++;
        			size++;

        			if (a>=RINGSIZE)
        			{
        				a=0;
        			}
        		}
        		buf=new byte[size];

        		a=ring_outg;

        		while (a!=ring_ing)
        		{
        			buf[c++]=ring[a];

        			a++;

        			if (a>=RINGSIZE)
        			{
        				a=0;
        			}
        		}
        		ring_outg=ring_ing;
        	}

            return buf;
     }



	 	/**
	 	 * Writes straight to the socket from the calling thread, without the activity's lock; a
	 	 * failure posts an error message whose dialog finishes the activity.
	 	 */
	 	public void telnet_send(byte[] buf, int count)
	 	{
	 	 	try
	        {
	 	 		outg_Stream.write(buf, 0, count);
	 	 	}
	        catch (Exception e)
	        {
				hnd.sendMessage(ErrorToMessage("Sorry, IBM mainframe has closed the connection"));
	        }
	 	}


    	/**
    	 * Same hex dump as the activity's savedata: at most 200 bytes, 16 per line.
    	 */
    	void savedata(String s,byte[] dat,int index,int len)
    	{
     	 	Log.e("BEGIN", s+" size "+len);

     	 	if (len>200) len=200;
     	 	String abe="";
     	 	int pp=0;

     	 	while (pp<len)
     	 	{
     	 		abe="";
     	     		for (int a=0; pp<len && a<16; a++)
     	     		{
     	     			abe+=tohex(dat[index+pp++])+" ";
     	     		}
     	     		Log.e("DATA", abe);
     	 		}
     	 		Log.e("END", "");
     	}

    	/**
    	 * Same digits as the activity's tohex: 0xAB gives "ab".
    	 */
    	public String tohex(int val)
    	{
    		char[] ar=new char[2];
    		int i=val&0xff;

    		int a= i>>4;
    		if (a<=9)
    		{
    			ar[0]=(char)(a+'0');
    		}
    		else
    		{
    			ar[0]=(char)(a-10+'a');
    		}
    		a=i&0x0f;

    		if (a<=9)
    		{
    			ar[1]=(char)(a+'0');
    		}
    		else
    		{
    			ar[1]=(char)(a-10+'a');
    		}
    		return new String(ar);
    	}
    
    } // class MySocketClass


    /**
     * Runs every 1200 ms on the timer thread: it flips blink_mode, asks the view to redraw when it
     * has blinking content, and sends a keep-alive on every 11th tick. postInvalidate is the
     * redraw call that may be made off the UI thread.
     */
    public class blinktask extends TimerTask
    {
        @Override
        public void run()
        {
             if (blink_mode)
             {
            	 blink_mode=false;
             }
             else
             {
            	 blink_mode=true;
             }

            if (terminal.has_blink)
            {
                 terminal.postInvalidate();			// blinking cursor
            }

            // The counter reaches 11 on the 11th tick and restarts from 0, so keep-alives go out
            // about every 13.2 seconds.
            keep_alive_counter++;
            if (keep_alive_counter>10)
            {
            	keep_alive_counter=0;
                if (online && st!=null && send_keep_alive_flag)
                {
                	st.keep_alive();
                }
            }
         }
    };




    /**
     * Receives the reader thread's messages on the thread that created it, the UI thread in
     * onCreate, so all screen and vt updates for incoming data happen there.
     */
    class MyHandler extends Handler
    {
        MySessionActivity tn;

        MyHandler(MySessionActivity t)
        {
            tn = t;
        }

        @Override
        public void handleMessage(Message msg)
        {
            Bundle dat = msg.getData();

            switch (msg.what)
            {
                // The dialog's Ok finishes the activity.
                case 1:	// error message
                {
                	String t2=dat.getString("message");

					try
					{
	                	new AlertDialog.Builder(tn)
	                	.setTitle("Information")
	                	.setMessage(t2)
	                	.setNeutralButton("Ok",new DialogInterface.OnClickListener()
	                	{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								MySessionActivity.this.finish();
							}
						})
						.show();
					}
					catch (Exception e)
					{
						// If building or showing the dialog throws, the activity finishes at once.
						MySessionActivity.this.finish();
					}
					break;
                }

				case 2:	// info text message
                {
                	// Once, when button_f1 has a bottom edge, the zoom and offsets are reset;
                	// extra_y is zeroed too unless fxx_offset is set.
                	if (first_time_text==true)
                	{
                		if (button_f1.getBottom()>0)
                		{
                			first_time_text=false;

                        	if (myconfig.fxx_offset==false)
                        	{
								terminal.extra_y=0;
							}

							if (terminal!=null)
							{
								terminal.clear_window=true;
								terminal.x_offset=0;
								terminal.y_offset=0;
								terminal.zoom_factor=8.0f;
								terminal.rewrite_screen();
                        	}
                		}
                	}
                    // Each info text is written to the screen and the soft keyboard is hidden
                    // again.
                    String t = dat.getString("message");

                   	tn.vt.write(t);
                   	tn.terminal.rewrite_screen();

                    InputMethodManager imm2=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm2.hideSoftInputFromWindow(MySessionActivity.this.testdims.getWindowToken(), 0);  // keyboard input to hide
                    break;
                }

				case 3:	// tn3270 data message
                {
	                // The first data frame of the session hides the soft keyboard.
	                if (first_time==true)
	                {
	                    first_time=false;
	                    InputMethodManager imm2=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                    imm2.hideSoftInputFromWindow(MySessionActivity.this.testdims.getWindowToken(), 0); // keyboard input to hide
	                }

	                byte[] ary = dat.getByteArray("message");

	                // Before EOR is negotiated the bytes are plain text: each byte becomes the
	                // char of the same unsigned value.
	                if (tn.st.eor_mode==false)
	                {
	                   	char[] cary= new char[ary.length];
	                   	for (int k=0; k<ary.length; k++)
	                   	{
	                       	cary[k]=(char)(ary[k]&0xff);
	                    }
	                   	String tmp=new String(cary);
	                   	tn.vt.write(tmp);
	                }
	                else
	                {
	                   	String tmp;

	                   	// With EOR but without TN3270E the frame is all 3270 data with no header.
	                   	if (tn3270e_flag==false)
						{
		                   	char[] cary= new char[ary.length];
		                   	for (int k=0; k<ary.length; k++)
		                   	{
		                       	cary[k]=(char)(ary[k]&0xff);
		                    }
		                   	tmp=new String(cary);
						}
						else
						{
							// With TN3270E each frame starts with a 5-byte header: byte 0 selects
							// how the rest is handled, and bytes 3 and 4 are echoed in a response.
							int size=ary.length;

							// 3270 data with a response request
							if (size>=5 && ary[0]==0 && ary[2]==2)
							{
								int extra1=0;
								int extra2=0;

								if (ary[3]==IAC)
								{
									extra1=1;
								}

								if (ary[4]==IAC)
								{
									extra2=1;
								}

								// Reply: three fixed bytes, header bytes 3 and 4 echoed with IAC
								// doubling since do_negotiate removed it, then a zero byte and IAC
								// EOR. Header 00 00 02 00 07 gives 02 00 00 00 07 00 FF EF.
								byte[] r_ary=new byte[8+extra1+extra2];

								int pp=0;
								r_ary[pp++]=2;
								r_ary[pp++]=0;
								r_ary[pp++]=0;
								r_ary[pp++]=ary[3];
								if (extra1==1)
								{
									r_ary[pp++]=IAC;
								}
								r_ary[pp++]=ary[4];
								if (extra2==1)
								{
									r_ary[pp++]=IAC;
								}
								r_ary[pp++]=0;
								r_ary[pp++]=IAC;
								r_ary[pp++]=EOR;

								// do send back tcp/ip
	                               send_to_net_tn3270_header(r_ary);

							}

							// A frame with header byte 0 leaves NVT mode.
							if (ary[0]==0)
							{
								nvt_mode_flag=false;
							}

							// For header byte 0 the header is dropped and the rest is passed to
							// write_3270 below.
							if (size>=5 && ary[0]==0)
							{
								byte[] dat2=new byte[size-5];
								for (int k=0; k<size-5; k++)
								{
									dat2[k]=ary[k+5];
								}
								size-=5;

								char[] cary= new char[size];
			                   	for (int k=0; k<size; k++)
			                   	{
			                       	cary[k]=(char)(dat2[k]&0xff);
			                    }
			                   	tmp=new String(cary);
							}
							else
							{
								// Header bytes 7 and 5 carry NVT text, and 5 also enters NVT mode.
								// The break below leaves the switch, skipping write_3270 and the
								// final redraw, so these branches redraw for themselves.
								if (ary[0]==7 && size>5)
								{
									byte[] dat2=new byte[size-5];
									for (int k=0; k<size-5; k++)
									{
										dat2[k]=ary[k+5];
									}
									vt.write_nvt(dat2,dat2.length);
									terminal.rewrite_screen();
								}

								if (ary[0]==5)
								{
									nvt_mode_flag=true;

									if (size>5)
									{
										byte[] dat2=new byte[size-5];
										for (int k=0; k<size-5; k++)
										{
											dat2[k]=ary[k+5];
										}
										vt.write_nvt(dat2,dat2.length);
										terminal.rewrite_screen();
									}
								}

								if (ary[0]==4)
								{
									// unbind, not supported
								}
								break;
							}
						}

	                    vt.write_3270(tmp);
	                    tn.terminal.rewrite_screen();

	                    // Auto-login runs once, on the first 3270 frame longer than 10 chars, with
	                    // the host entry's user and password.
	                    if (myconfig.hostary[myconfig.param_my_session].enable_auto_login)
	                    {
	                         if (!auto_flag_done && tmp.length()>10)
	                         {
	                              auto_flag_done=true;

	                              vt.autologin(myconfig.hostary[myconfig.param_my_session].user,myconfig.hostary[myconfig.param_my_session].password);
	                         }
	                    }

	                    // Sends whatever vt queued while handling the frame, such as auto-login
	                    // input.
	                    send_any_host_data();
	                    tn.terminal.check_cursor();
                	}

                	tn.terminal.rewrite_screen();
                    break;
                }
			}
		}
	}
}
