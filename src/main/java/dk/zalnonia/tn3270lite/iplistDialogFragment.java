/*
 * Edits one host entry of myconfig.hostary in a dialog. The entry index and the list fragment to
 * notify live in static fields that save_mother sets. onCreateView inflates the layout and
 * load_data copies the entry into the widgets. Done or cancel then run save_data, which writes the
 * widgets back, persists them with save_registry and asks the list to reload. Delete removes the
 * entry by shifting later entries up. The codepage is stored as a number but shown as a spinner
 * position, so two matching switch statements translate between them.
 */
package dk.zalnonia.tn3270lite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

public class iplistDialogFragment extends DialogFragment {

	/**
	 * Static, so it is shared by every instance of this dialog. While it is null, Done, cancel and
	 * Delete only dismiss the dialog, and nothing is saved or reloaded.
	 */
	static iplistfragment mother=null;
	static String dialogTitle;
	
	// my session to edit
	static int my_session=0;
	
	public interface InputNameDialogListener {
	        void onFinishInputDialog(String inputText);
	    }
	
	/**
	 * Cancelling with back or an outside touch saves the edits just as Done does. There is no path
	 * that discards changes while a list fragment is registered.
	 */
	public void onCancel(DialogInterface dialog) {
    	if (mother!=null) {
    		save_data();
			mother.onFinishInputDialog();
    	}
    }
 
   
	public void setDialogTitle(String title) {
		dialogTitle=title;
	}
	
	/**
	 * Stores the fragment to notify and the index of the host entry to edit. load_data reads
	 * my_session when the view is built, so this must run before onCreateView.
	 */
	public void save_mother(iplistfragment t,int no) {
		mother=t;
		my_session=no;
	}
	Button btn;Button bhelp;Button bdelete;
	
	 @Override
	    public void onViewCreated(View view, final Bundle savedInstanceState) {
	        getDialog().getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        // This call keeps the resize mode and leaves the keyboard hidden when the dialog opens.
	        getDialog().getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	        super.onViewCreated(view, savedInstanceState);
	    }

	@Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
	 
	    // load_data runs before the buttons are wired, so every widget field that save_data reads
	    // is set before any click or cancel can reach it.
	    View view = inflater.inflate(R.layout.iplist_input_dialog, container);
	    load_data(inflater, container,view);
	    
	    bhelp=(Button)view.findViewById(R.id.btnHelp);
	 
	    btn = (Button) view.findViewById(R.id.btnDone);
	    
	     bdelete= (Button) view.findViewById(R.id.btnDelete);
	 
	    bhelp.setOnClickListener(new View.OnClickListener() {
	
	   	 public void onClick(View v) {
	   		 do_help();
	   	 }});
	    
	    btn.setOnClickListener(new View.OnClickListener() {

	    	 public void onClick(View v) {

	    		 // Writes the widgets back into the entry and persists them, then the list
	    		 // rebuilds its rows from the reloaded names.
	    		 if (mother!=null) {
	    	    		save_data();	    	    		
	    	    		mother.onFinishInputDialog();
	    	     }
	    	     
	    		 dismiss();
	    	 }});
	    
	    bdelete.setOnClickListener(new View.OnClickListener() {

	    	 public void onClick(View v) {
	    		 
	    		 // Removes entry my_session by moving each later entry down one slot. For example,
	    		 // with MAX_HOSTS of 5, deleting entry 2 moves entries 3 and 4 into slots 2 and 3.
	    		 // Slot 4 then gets a blank host with port 23. Unsaved edits in the widgets are
	    		 // dropped, because save_data is not called here.
	    		 if (mother!=null) {
	    			 // shift the following entries one step up and clear the last one
	    			 for (int k=my_session;k<myconfig.MAX_HOSTS-1;k++) {  myconfig.hostary[k]=myconfig.hostary[k+1]; }
	    			 // After the shift, the last two slots refer to the same object. A fresh
	    			 // object is needed so that blanking the last slot does not also blank the
	    			 // entry just moved into the slot before it.
	    			 myconfig.hostary[myconfig.MAX_HOSTS-1]=new myconfig.host_list();
	    			 myconfig.hostary[myconfig.MAX_HOSTS-1].name="";
	    			 myconfig.hostary[myconfig.MAX_HOSTS-1].ip="";
	    			 myconfig.hostary[myconfig.MAX_HOSTS-1].port="23";
	    			 myconfig.hostary[myconfig.MAX_HOSTS-1].user="";
	    			 myconfig.hostary[myconfig.MAX_HOSTS-1].password="";
	    			 // Persists the shortened list before the list fragment reloads it.
	    			 myconfig.save_registry(getActivity());
	    			 mother.onFinishInputDialog();
	    	     }	    	     
	    		 dismiss();
	    	 }});
	    
	    // set the title of the Dialog window
	    getDialog().setTitle(dialogTitle);
	    
	    return view;
	}
  
	
	 public EditText EditText_luname,EditText_name,EditText_ip,EditText_port,EditText_user,EditText_password;
	 public CheckBox CheckBox_use_ssl,CheckBox_keepalive,CheckBox_enable_auto_login,CheckBox_tn3270e;
	 public RadioButton r24x80,r32x80;
	 public Spinner spinner_codepage;
	 
	 /**
	  * Shows the configuration help page from the app assets in a WebView, inside a plain Dialog
	  * that back or an outside touch can close.
	  */
	 void do_help() {
		    final Dialog popdialog=new Dialog(getActivity());
		  
		    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	    				                     	 
		    View vi = inflater.inflate(R.layout.helpdialog, null); 
		    popdialog.setContentView(vi);
		    
		    popdialog.setTitle("Help");
		    popdialog.setCancelable(true);
		    
		    
			 WebView webView = (WebView)vi.findViewById(R.id.myweb);
	  			 
	  		 webView.loadUrl("file:///android_asset/helpconfig2.htm");

		    popdialog.show();
	 }
	 
	 
	 /**
	  * Binds every widget to a field and fills it from hostary[my_session]. save_data later reads
	  * these same fields, so the view references must stay valid while the dialog is shown.
	  */
	 private void load_data(final LayoutInflater inflater, final ViewGroup container,View view) {
		 
		 spinner_codepage= (Spinner) view.findViewById(R.id.spinnercodepage);
		 ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
		        R.array.codepage, android.R.layout.simple_spinner_item);
		 adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spinner_codepage.setAdapter(adapter);
		 
		 EditText_luname=(EditText) view.findViewById(R.id.luname_string);
	     EditText_luname.setText(myconfig.hostary[my_session].luname);
	     
	     CheckBox_tn3270e=(CheckBox) view.findViewById(R.id.tn3270e_chkbox);
	     CheckBox_tn3270e.setChecked(myconfig.hostary[my_session].tn3270e);
	     
		 EditText_name=(EditText) view.findViewById(R.id.name_string);
	     EditText_name.setText(myconfig.hostary[my_session].name);
	     
	     EditText_ip=(EditText) view.findViewById(R.id.ip_string);
	     // An address starting with "New..." is shown as an empty box, so the user types a real
	     // address. Saving then stores whatever was typed, which may be empty.
	     if (myconfig.hostary[my_session].ip.startsWith("New...")) EditText_ip.setText("");
	     else EditText_ip.setText(myconfig.hostary[my_session].ip);
	     
	     EditText_port=(EditText) view.findViewById(R.id.port_string);
	     EditText_port.setText(myconfig.hostary[my_session].port);
	     
	     EditText_user=(EditText) view.findViewById(R.id.user_string);
	     EditText_user.setText(myconfig.hostary[my_session].user);

	     EditText_password=(EditText) view.findViewById(R.id.password_string);
	     EditText_password.setText(myconfig.hostary[my_session].password);
	     
	     CheckBox_use_ssl=(CheckBox) view.findViewById(R.id.ssl_chkbox);
	     CheckBox_use_ssl.setChecked(myconfig.hostary[my_session].use_ssl);
	     
	     CheckBox_keepalive=(CheckBox) view.findViewById(R.id.keep_alive_ckbox);
	     CheckBox_keepalive.setChecked(myconfig.hostary[my_session].keepalive);
	     
	     CheckBox_enable_auto_login=(CheckBox) view.findViewById(R.id.auto_chkbox);
	     CheckBox_enable_auto_login.setChecked(myconfig.hostary[my_session].enable_auto_login);
	     
	     
	     r24x80= (RadioButton) view.findViewById(R.id.termsize24x80);
		 r32x80= (RadioButton) view.findViewById(R.id.termsize32x80);
		 // Turns off keyboard suggestions for the address, name, LU name and user fields. Port and
		 // password keep the input types the layout gives them.
		 EditText_ip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		 EditText_name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		 EditText_luname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		 EditText_user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		 
		// Exactly one of the two size buttons is checked, so save_data can derive size32x80 from
		// the 24x80 button alone.
		if (myconfig.hostary[my_session].size32x80) { r32x80.setChecked(true); r24x80.setChecked(false);}
		else { r32x80.setChecked(false); r24x80.setChecked(true);}
		
		int e_index=0;
		// Maps a stored codepage number to its spinner position, and save_data reverses the
		// mapping. For example, 285 gives position 2 and 297 gives position 5. Any number not
		// listed falls to position 0.
		switch (myconfig.hostary[my_session].codepage) {
		
		case 277: e_index=7; break;
		case 278: e_index=6; break;
		case 285: e_index=2; break;
		case 280: e_index=1; break;
		case 273: e_index=3; break;
		case 274: e_index=8; break;
		case 284: e_index=4; break;
		case 297: e_index=5; break;
		
		default: e_index=0;
		
		}
		spinner_codepage.setSelection(e_index);
		
	    
	 }
	 
	 /**
	  * Copies every widget back into hostary[my_session] and persists the whole table. It requires
	  * load_data to have run, because it reads the widget fields that method sets.
	  */
	 private void save_data() {
		 myconfig.hostary[my_session].luname=EditText_luname.getText().toString();
		 myconfig.hostary[my_session].name=EditText_name.getText().toString();
		 myconfig.hostary[my_session].ip=EditText_ip.getText().toString();
		 myconfig.hostary[my_session].port=EditText_port.getText().toString();
		 myconfig.hostary[my_session].user=EditText_user.getText().toString();
		 myconfig.hostary[my_session].password=EditText_password.getText().toString();
		 
		 myconfig.hostary[my_session].use_ssl=CheckBox_use_ssl.isChecked();
		 myconfig.hostary[my_session].tn3270e=CheckBox_tn3270e.isChecked();
		 myconfig.hostary[my_session].keepalive=CheckBox_keepalive.isChecked();
		 myconfig.hostary[my_session].enable_auto_login=CheckBox_enable_auto_login.isChecked();
		 
		 // Any state other than 24x80 checked is stored as 32x80.
		 if (r24x80.isChecked()) myconfig.hostary[my_session].size32x80=false;
		 else myconfig.hostary[my_session].size32x80=true;
		 
		 
		 // Reverse of the mapping in load_data. Position 0, or any position not listed, stores 37.
		 // So an entry loaded with an unlisted codepage such as 500 shows position 0 and is saved
		 // back as 37.
		 switch (spinner_codepage.getSelectedItemPosition()) {
		 default: myconfig.hostary[my_session].codepage=37; break;
		 case 7: myconfig.hostary[my_session].codepage=277; break;
		 case 6: myconfig.hostary[my_session].codepage=278; break;
		 case 2: myconfig.hostary[my_session].codepage=285; break;
		 case 1: myconfig.hostary[my_session].codepage=280; break;
		 case 3: myconfig.hostary[my_session].codepage=273; break;
		 case 8: myconfig.hostary[my_session].codepage=274; break;
		 case 4: myconfig.hostary[my_session].codepage=284; break;
		 case 5: myconfig.hostary[my_session].codepage=297; break;
		 
		 
		 }
		 
		 
		 // Persists the table on every save, including saves from cancel.
		 myconfig.save_registry(getActivity());	
	 }

}
