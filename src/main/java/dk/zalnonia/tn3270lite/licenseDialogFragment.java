/*
 * Shows a dialog for editing the license name and key that are held in myconfig's static fields.
 * onCreateView fills both text boxes from those fields. Done copies the edited text back and
 * persists it through myconfig.save_registry, while Cancel closes the dialog without writing
 * anything.
 */
package dk.zalnonia.tn3270lite;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class licenseDialogFragment extends DialogFragment {
	
	private static final boolean DEBUG = false;
	
	/**
	 * Static, so a title set on one instance is used by every dialog created afterwards;
	 * setDialogTitle has to be called before onCreateView reads it.
	 */
	static String  dialogTitle;	
	Button btn;
	Button bcancel;
	
	public EditText EditText_company;
	public EditText EditText_key;


	public interface InputNameDialogListener {
		void onFinishInputDialog(String inputText);
	}

 	public licenseDialogFragment(){
		// Empty constructor required for DialogFragment
	}
	
	@Override
	public void onCancel (DialogInterface dialog){
		
	}
	public void setDialogTitle(String s){
		dialogTitle=s; 
	}
				
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	// Keeps the soft keyboard hidden when the dialog first appears.
    	getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onViewCreated(view, savedInstanceState);
    }
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.license_dialog, container);
		
		load_data(inflater, container, view );
		
		
		btn = (Button) view.findViewById(R.id.btnDone);
		bcancel = (Button) view.findViewById(R.id.btnCancel);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save_registry rewrites every stored setting and the host table, not only the two
				// license values.
				save_data();
				dismiss();
			}
		});

		bcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		getDialog().setTitle(dialogTitle);
		
		return view;
	}


	private void load_data(LayoutInflater inflater, ViewGroup container, View view ){
		
		// The boxes are filled from the current static values, so load_registry must already have
		// run for saved values to appear.
		EditText_company = (EditText) view.findViewById(R.id.company);
		EditText_company.setText(myconfig.param_licensename);
		EditText_key = (EditText) view.findViewById(R.id.key);
		EditText_key.setText(myconfig.param_licensekey);

		// Only the company box gets the no-suggestions flag; the key box keeps the input type it
		// has after inflation.
		EditText_company.setInputType( InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}
	
	private void save_data( ){
		
		myconfig.param_licensename=EditText_company.getText().toString(); 
		myconfig.param_licensekey=EditText_key.getText().toString(); 
		
		myconfig.save_registry(getActivity());
	}
	

	}
