/*
 * Holds the program's settings as static fields shared process-wide, together with a fixed table
 * of host entries. load_registry reads SharedPreferences into these fields and save_registry
 * writes a subset back, so load_registry must run before anything touches hostary, whose slots
 * stay null until then. get_eval_days and check_license derive the trial and license state and
 * record it in lictype. The lock dialogs set is_locked and locked_string and persist them at once.
 */
package dk.zalnonia.tn3270lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import java.util.Date;

public class myconfig {
		
	
	private static final boolean DEBUG = false;
	
	
    public static boolean lockscreen ; 

    public static boolean is_locked=false; 
    public static String locked_string="";
    public static boolean my_ctrl_flag=false;
    
    public static boolean fxx_offset=true; 
	public static final int MAX_HOSTS=60; 
	
    /**
     * Slots are null until load_registry creates one host_list per index; load_iplist, delete_all
     * and save_registry dereference every slot.
     */
    public static host_list [] hostary=new host_list[MAX_HOSTS];

	public static int param_my_session=0;        // session...
	
    // the color scheme
    public static int param_color_bg=0xff000000; 
    public static int param_color_border=0xff474747; 
	public static int param_color_blue=0xff0099ff; 
	public static int param_color_red=0xffff0000; 
	public static int param_color_pink=0xffff00ff; 
	public static int param_color_white=0xffffffff; 
	public static int param_color_green=0xff00ff00; 
	public static int param_color_yellow=0xffffff00; 
	public static int param_color_turq=0xff00ffff; 
	public static int param_color_cursor=0xffc0c0c0; 
	public static int param_color_button=0xfff8f8f8;
	public static int param_color_select=0xff808080;

	public static boolean param_hotspot=false; 
	
    public static int param_font_size=1; 
    
    public static String param_licensename="";     // empty as default  
    public static String param_licensekey="";      // empty as default
    /**
     * load_registry's default for a missing key is "ESC2", which get_eval_days also treats as a
     * trial not yet started, because only the "ESC" prefix is checked.
     */
    public static String param_unregister="ESC";   // ESC when not started
                                                   // otherwise the trial start time in seconds, as a number
   
    public static boolean param_numeric_check=true; 
    
    public static boolean negotiate_display=true; 
    
    public static boolean param_fullscreen=true; 
    public static boolean param_wifilock=false; 
    public static boolean param_screenon=true; 
    public static Bitmap realbmp=null; 
    
    public static boolean using_big_font=true;
    public static boolean param_portrait_keys=false; 
    
    public static boolean is_tablet=false; 
    public static boolean is_tablet_big=false; 
    public static int husk_height=222; 
    
    public static boolean is_lite=true; 


    public static boolean is_google_store=true; 
    public static boolean is_amazon_store=false; 
    
    public static Fragment fragment = null;	
    
    public static boolean configure_flag=true;
    public static android.app.Fragment nativeFragment = null;
    
    
    /**
     * Each host field is read from a key made of a fixed prefix plus the slot index, such as "IP0"
     * to "IP59". Colors and the font fall back to their current static values, so the declared
     * defaults survive when nothing is stored.
     */
    public static void load_registry(Context context, boolean firsttime){
    	
    	SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	
        for (int i=0; i<MAX_HOSTS; i++){
	    	hostary[i]= new host_list();
	    	hostary[i].name=mPreferences.getString("NAME"+i, "");
	    	hostary[i].ip=mPreferences.getString("IP"+i, "");
	    	hostary[i].port=mPreferences.getString("PORT"+i, "23");
	    	// A stored empty port is replaced as well, so a host always has a port string.
	    	if (hostary[i].port.length()==0) hostary[i].port="23";
	    	hostary[i].enable_auto_login=mPreferences.getBoolean("AUTO"+i,false);
	    	hostary[i].user=mPreferences.getString("USER"+i, "");
	    	hostary[i].luname=mPreferences.getString("LUNAME"+i, "");
	    	hostary[i].password=mPreferences.getString("PASSWORD"+i, "");
	    	hostary[i].use_ssl=mPreferences.getBoolean("SSL"+i,false);
	    	hostary[i].tn3270e=mPreferences.getBoolean("TN3270E"+i,false);
	    	hostary[i].size32x80=mPreferences.getBoolean("SIZE"+i,false);
	    	hostary[i].keepalive=mPreferences.getBoolean("ALIVE"+i,false);
	    	hostary[i].codepage=mPreferences.getInt("CODEPAGE"+i, 37);
	    	
	    }

        param_scroll_speed=mPreferences.getString("SCROLLSPEED","Normal");
        
    	param_confirmexit=mPreferences.getBoolean("CONFIRMEXIT",true); 
    	param_track_click=mPreferences.getString("TRACKBALLFUNCTION","Enter");
    	param_camera_click=mPreferences.getString("CAMERAFUNCTION","Next field");
    	param_search_click=mPreferences.getString("SEARCHFUNCTION","Next field");
    	param_sound_up=mPreferences.getString("SOUNDUPFUNCTION","Page up");
    	param_sound_down=mPreferences.getString("SOUNDDOWNFUNCTION","Page down");
        param_numeric_check=mPreferences.getBoolean("NUMERIC_CHECK",true); 
        param_barcode_enter=mPreferences.getBoolean("BARCODEENTER",false); 
        param_barcode_tab=mPreferences.getBoolean("BARCODETAB",false); 
		
        
        param_my_session=mPreferences.getInt("SESSION", 0); 
        param_color_bg=mPreferences.getInt("COLOR_BG", param_color_bg); 
        param_color_border=mPreferences.getInt("COLOR_BORDER", param_color_border); 
        
        param_color_blue=mPreferences.getInt("COLOR_BLUE", param_color_blue); 
        param_color_red=mPreferences.getInt("COLOR_RED", param_color_red); 
        param_color_pink=mPreferences.getInt("COLOR_PINK", param_color_pink); 
        param_color_white=mPreferences.getInt("COLOR_WHITE", param_color_white); 
        param_color_green=mPreferences.getInt("COLOR_GREEN", param_color_green); 
        param_color_yellow=mPreferences.getInt("COLOR_YELLOW", param_color_yellow); 
        param_color_turq=mPreferences.getInt("COLOR_TURQ", param_color_turq); 
        param_color_cursor=mPreferences.getInt("COLOR_CURSOR", param_color_cursor); 
        param_color_select=mPreferences.getInt("COLOR_SELECT", param_color_select); 
        param_color_button=mPreferences.getInt("COLOR_BUTTONNEW", param_color_button); 
        param_font_size=mPreferences.getInt("FONT", param_font_size);  
    	
    	param_licensename=mPreferences.getString("COMPANY","");
    	param_licensekey=mPreferences.getString("COMPANYKEY","");    	
    	param_unregister=mPreferences.getString("ESC2011","ESC2");    	

    	
    	param_wifilock=mPreferences.getBoolean("WIFIACTIVE",true); 	
    	param_screenon=mPreferences.getBoolean("SCREENON",true); 
    	
    	lockscreen=mPreferences.getBoolean("LOCKSCREEN",false);
 
    	is_locked=mPreferences.getBoolean("ISLOCKED",false); 
    	locked_string=mPreferences.getString("LOCKEDSTRING","");

    	
    	// Amazon store builds are always treated as tablets
    	if (is_amazon_store==true) is_tablet=true; 
    	
    	param_hotspot=mPreferences.getBoolean("HOTSPOT",false); 
        fxx_offset=mPreferences.getBoolean("FXXOFFSET",true); 
        param_portrait_keys=mPreferences.getBoolean("PORTRAITKEYS",false);
        param_pzoom=mPreferences.getBoolean("PZOOM",true); 
        param_backgroundrun=mPreferences.getBoolean("BACKGROUNDRUN",true); 

    	param_fullscreen=mPreferences.getBoolean("FULL",false); 

    	negotiate_display=mPreferences.getBoolean("NEGO_TELNET",false); 
    	// On a first run fullscreen is forced off, whatever was stored.
    	if ( firsttime == true) param_fullscreen=false;
    	
    	
    }
    /**
     * Counts the slots with a non-empty ip, then returns that many ips from the front of the
     * table. This assumes filled slots are packed from index 0, as save_registry writes them. For
     * example, with slots 0 and 1 filled and the rest empty, antal is 2 and the result is those
     * two ips.
     */
    public static String[] load_iplist() {
    	int k, antal = 0;
    	// Count how many options fill in first
        String[] iplist;
    	for (k=0; k<MAX_HOSTS; k++){
    		if ((hostary[k].ip != null) && (hostary[k].ip.length()>0)) {
    			antal++;
    		}
    	}
    	iplist=new String [antal]; 
    	for (k=0; k<antal; k++){
            	iplist[k]=hostary[k].ip; 		
    	}
    	return iplist; 
    	
    }
    
    
    /**
     * Clears only name and ip; the other fields stay, but save_registry skips any slot whose ip is
     * empty, so those slots are not stored.
     */
    public static void delete_all(){
    	
    	 for (int i=0; i<MAX_HOSTS; i++){
 	    	hostary[i].name="";
 	    	hostary[i].ip="";
    	 }	
    }
    
    public static String[] load_iplist_advanced() {
    	int k, antal = 0;
    	// Count how many options fill in first
        String[] iplist;
    	for (k=0; k<MAX_HOSTS; k++){
    		if ((hostary[k].ip != null) && (hostary[k].ip.length()>0)) {
    			antal++;
    		}
    	}
    	// With no hosts, a placeholder is written into hostary[0].ip itself, so later counts and
    	// save_registry treat it as a real entry.
    	if (antal==0) {
    		hostary[0].ip="New...";
    		antal=1; 
    	}
    	iplist=new String [antal]; 
    	for (k=0; k<antal; k++){
            	iplist[k]=hostary[k].ip; 		
    	}
    	return iplist; 
    	
    }
  /**
   * All host slots are first reset to blank values, and the hosts with a non-empty ip are then
   * written over them under consecutive indexes. Gaps are closed this way: hosts in slots 0 and 5
   * are stored as indexes 0 and 1, and stale entries from an earlier save are blanked. Settings
   * such as scroll speed, fullscreen and the key functions are read by load_registry but are not
   * written here.
   */
  public static void save_registry(Context context){
    	
		SharedPreferences mm = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor mPreferences = mm.edit();
	    int i;
	    
	    for (i=0; i<MAX_HOSTS; i++){
	    	mPreferences.putString("NAME"+i, "");
	    	mPreferences.putString("IP"+i, "");
	    	mPreferences.putString("PORT"+i, "23");
	    	mPreferences.putString("DEVICE"+i, "");
	    	mPreferences.putString("USER"+i, "");
	    	mPreferences.putString("PASSWORD"+i, "");
	    	mPreferences.putString("LUNAME"+i, "");
	    	mPreferences.putBoolean("TN3270E"+i,false);
	    	mPreferences.putBoolean("SSL"+i,false); 
	    	mPreferences.putBoolean("SIZE"+i,true);
	    	mPreferences.putBoolean("ALIVE"+i,false);
	    	mPreferences.putInt("CODEPAGE"+i,37);
	    	mPreferences.putBoolean("AUTO"+i,false);	    	
	    }
	    
	    // and then fill in the real values
	    int cc=0; 
	    for (i=0; i<MAX_HOSTS; i++){
	    	// Throws if any slot is still null or has a null ip, so load_registry must have filled
	    	// the table first.
	    	if (hostary[i].ip.length()>0) {
	    		mPreferences.putString("NAME"+cc, hostary[i].name);
		    	mPreferences.putString("IP"+cc, hostary[i].ip);
		    	mPreferences.putString("PORT"+cc, hostary[i].port);
		    	mPreferences.putString("USER"+cc,hostary[i].user);
		    	mPreferences.putString("PASSWORD"+cc,hostary[i].password);
		    	mPreferences.putString("LUNAME"+cc,hostary[i].luname);
		    	mPreferences.putBoolean("SSL"+cc,hostary[i].use_ssl);
		    	mPreferences.putBoolean("TN3270E"+cc,hostary[i].tn3270e);
		    	mPreferences.putBoolean("SIZE"+cc, hostary[i].size32x80);
		    	mPreferences.putBoolean("ALIVE"+cc,hostary[i].keepalive);
		    	mPreferences.putInt("CODEPAGE"+cc,hostary[i].codepage);
		    	mPreferences.putBoolean("AUTO"+cc,hostary[i].enable_auto_login);
				    	
		    	cc++; 
	    	}
	    }
	    
	    mPreferences.putString("LOCKEDSTRING",locked_string); 
	    mPreferences.putBoolean("ISLOCKED",is_locked); 

	    
	    mPreferences.putString("COMPANY",param_licensename); 
	    mPreferences.putString("COMPANYKEY",param_licensekey);
	    

	    
    	mPreferences.putInt("SESSION", param_my_session);
    	mPreferences.putInt("COLOR_BG", param_color_bg);
    	mPreferences.putInt("COLOR_BORDER", param_color_border);
    	mPreferences.putInt("COLOR_BLUE", param_color_blue);
    	mPreferences.putInt("COLOR_RED", param_color_red);
    	mPreferences.putInt("COLOR_PINK", param_color_pink);
    	mPreferences.putInt("COLOR_WHITE", param_color_white);
    	mPreferences.putInt("COLOR_GREEN", param_color_green);
    	mPreferences.putInt("COLOR_YELLOW", param_color_yellow);
    	mPreferences.putInt("COLOR_TURQ", param_color_turq);
    	mPreferences.putInt("COLOR_CURSOR", param_color_cursor);
        mPreferences.putInt("COLOR_SELECT", param_color_select); 
    	mPreferences.putInt("COLOR_BUTTONNEW", param_color_button);
        mPreferences.putInt("FONT", param_font_size);
        
        mPreferences.putString("ESC2011", myconfig.param_unregister);
               

        // commit writes synchronously before returning.
        mPreferences.commit();
    }

  /**
   * Recorded by get_eval_days and check_license: 0 or more is a registered key type, -1 is
   * unregistered, -2 is a trial that has run out.
   */
  static int days_used=0; 
  static int lictype=-1;
  
  /**
   * Returns an empty string when there is no trial to show. Otherwise the start time is taken from
   * param_unregister, which is set to the current time in seconds on the first call. The start
   * time changes only in memory here; it is stored when save_registry next writes "ESC2011".
   */
  public static String get_eval_days() {
	  String s = "";
    

    if (is_google_store==false) return "";
    	
	if (lictype>=0) return "";   // Registered
    	
	Date nowd = new Date();
	long now=nowd.getTime()/1000; 
		
       if (param_unregister.startsWith("ESC")) {
    	   days_used=0;   
    	   param_unregister=now+"";
       }
       else {
    	try {
    		long t = Long.parseLong(param_unregister); 
    		
    		// Whole days since the trial start. For example, a start 3 days and 100 seconds ago
    		// gives (259300)/86400 = 3, shown as "Day 3 of 30 day trial".
    		days_used=(int)((now-t)/86400);
    		
    	
    	} catch (Exception e) {
    		// An unparsable start value becomes 31, which the range check below turns into 30, so
    		// the trial counts as expired.
    		days_used=31;
    	}
       }

      // A clock set before the start gives a negative count, which is also treated as expired.
      if ((days_used<0) || (days_used>29)) days_used=30;   // Got trouble counting, assume time over
      
      // The first day reads "Day 1" rather than "Day 0".
      if (days_used==0) days_used++; 
      s="Day "+days_used+" of 30 day trial"; 
      
      // lictype -2 is still below 0, so later calls keep computing the day count rather than
      // returning early.
      if (days_used>=30) lictype=-2;   // time expired
    	    	
        return s; 
      
  } 
  
   /**
    * Checks the key against a checksum built from the company name and the key's first character.
    * Both strings must be at least 2 characters long; longer than 255 characters overflows the
    * byte buffers and throws. On a match, lictype becomes the key's first character minus '0', so
    * a leading digit gives 0 to 9.
    */
   public static boolean check_license() {

	  long sum = 0;
	  byte[] company = new byte[255];
	  byte[] lickey = new byte[255];


	  int i;

	  if (param_licensename.length() < 2) return false;
	  if (param_licensekey.length() < 2) return false;

	  for (i = 0; i < param_licensekey.length(); i++)
		lickey[i] = (byte) (param_licensekey.charAt(i));

	  for (i = 0; i < param_licensename.length(); i++) {
	      company[i] = (byte) (param_licensename.charAt(i));
	      // Upper-case ASCII letters are lowered, so the check ignores case in the name.
	      if ((param_licensename.charAt(i) >= 'A') && (param_licensename.charAt(i) <= 'Z'))
	      	company[i] += ('a' - 'A');
	     }
	    

	  for (i = 0; i < param_licensename.length(); i++) {
		  // Only bytes from 'A' through 'z' add to the sum, so digits, spaces and most punctuation
		  // in the name do not count.
		  if ((company[i] >= 'A') && (company[i] <= 'z')) sum += (company[i] + 148);
	  }

	  sum = sum * (long)lickey[0];

	  // The low byte of the sum times the sum itself, cut to 16 bits, so the result lies between 0
	  // and 65535.
	  sum =0xffffL & ((0xff & sum)*sum); 

	  if (sum < 100) sum = 2728;

	  // Return true if a match is found
	  String tmp=""+param_licensekey.charAt(0) + sum;
	  if (param_licensekey.startsWith(tmp)) {
    	lictype=lickey[0]-48;
    	return true;
      }

      // A failed check clears any earlier registered or expired state.
      lictype=-1; 
	  return false;
	}

   /**
    * Opens the unlock dialog when the configuration is locked and the lock dialog otherwise.
    */
   public static void run_lock_unlock(FragmentActivity activity) {
	   if (is_locked) run_unlock(activity);
	   else run_lock(activity);
   }

   public static void run_lock(final Activity activity) {
	   AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	   alert.setTitle("Lock with key");
	   alert.setMessage("Lock the configuration, useful for a system administrator");
	   final EditText input = new EditText(activity);
	   input.setInputType(android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	   alert.setView(input);
	   alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int whichButton) {
			   // Any entered text, including an empty one, becomes the unlock key, and the lock is
			   // stored at once.
			   locked_string=input.getText().toString();
			   is_locked=true;
			   save_registry(activity);
		   }
	   });
	   alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int whichButton) {
		   }
	   });
	   alert.show();
   }

   public static void run_unlock(final FragmentActivity activity) {
	   AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	   alert.setTitle("Unlock with key");
	   alert.setMessage("The configuration is locked.");
	   final EditText input = new EditText(activity);
	   input.setInputType(android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	   alert.setView(input);
	   alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int whichButton) {
			   // The entered text must match the stored key exactly; on a match the lock and its
			   // key are cleared and saved, otherwise an error dialog is shown and the lock stays.
			   if ((locked_string != null) && locked_string.contentEquals(input.getText().toString())) {
				   is_locked=false;
				   locked_string="";
				   save_registry(activity);
			   }
			   else {
				   AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				   alertDialog.setTitle("Error");
				   alertDialog.setMessage("Wrong key");
				   alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int whichButton) {
					   }
				   });
				   alertDialog.show();
			   }
		   }
	   });
	   alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int whichButton) {
		   }
	   });
	   alert.show();
   }

	/**
	 * One stored host entry; the port is kept as text and load_registry sets it to "23" when
	 * empty.
	 */
	static class host_list {
    	public String name; 
    	public String ip; 
    	public String port;	
    	public String user;
    	public String password;
    	public boolean use_ssl;
    	public String luname; 
		public boolean tn3270e; 
		public boolean size32x80; 
		public boolean keepalive;
		public int codepage; 
		public boolean enable_auto_login; 
    }
    
    public static String param_scroll_speed; 
    
    public static String param_track_click;
    public static String param_camera_click;
    public static String param_search_click;
    public static String param_sound_up;
    public static String param_sound_down;
    
    public static boolean param_confirmexit;
    
    public static boolean param_barcode_enter; 
    public static boolean param_barcode_tab; 
    
    
    public static boolean param_backgroundrun;
    /**
     * load_registry defaults this to true when nothing is stored.
     */
    public static boolean param_pzoom=false; 
    
    public static host_list tmphostary;
    
    

}
