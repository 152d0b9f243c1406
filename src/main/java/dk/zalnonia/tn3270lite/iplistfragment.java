/*
 * Lists the configured hosts and acts on them in one of two modes set by myconfig.configure_flag.
 * In configure mode, a tap opens the edit dialog, the options menu offers add, help, sort and
 * delete all, and rows can be dragged to reorder them through a TouchInterceptor. Otherwise, a tap
 * stores the chosen index and starts the session activity. Every change to myconfig.hostary is
 * followed by save_registry and by a new adapter built from a reloaded load_iplist_advanced.
 * onCreate registers the fragment in myconfig.fragment.
 */
package dk.zalnonia.tn3270lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import dk.zalnonia.tn3270lite.dummy.DummyContent;

//
//				IP / IBM Mainframe Host selection list
//
public class iplistfragment extends Fragment {
	
	private static final boolean DEBUG = true;
	
	
    public static final String ARG_ITEM_ID = "item_id";
    
    /**
     * Row titles from myconfig. onCreate loads them and each change reloads them. onCreateView
     * reads the length, so onCreate must run first.
     */
    String[] iplist=null;
    private View rootView;
    ListView l2;
    int bingo_antal=0;
    
    /**
     * The dummy content this fragment is presenting.
     */
    private DummyContent.DummyItem mItem;
    
    /**
     * The menu exists only in configure mode, matching the setHasOptionsMenu call in onCreate.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	if (myconfig.configure_flag) inflater.inflate(R.menu.iplist_menu, menu);
    		}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(myconfig.configure_flag);
        myconfig.fragment=this;
        
        Log.e("jan","onCreate iplistfragment ");
       
        // Loaded once here. Later refreshes replace the array together with the adapter.
        iplist=myconfig.load_iplist_advanced();
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.iplist_fragment, container, false);
                
        iplistarray adapter = null;
        
        		// In connect mode with a single entry, a tablet whose first host has a real
        		// address gets an adapter over an empty array, so no row shows. That same case
        		// connects straight away further down.
        		if (iplist.length==1 && !myconfig.configure_flag) {    			
    				if (myconfig.is_tablet && !myconfig.hostary[0].ip.startsWith("New...")) {
    					String[] iplist_tom= {};
    					
    					adapter = new iplistarray(getActivity(), iplist_tom);
    					
    					
    				}
    				else adapter = new iplistarray(getActivity(), iplist);    			
    			}
    			else { adapter = new iplistarray(getActivity(), iplist); }
        		
        		l2 = (ListView) rootView.findViewById(R.id.ListView1);
                l2.setAdapter(adapter);
                
                l2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                  public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                       // The same tap either edits or connects the tapped position, which is also
                       // the hostary index.
                       if (myconfig.configure_flag) { showconfigDialog(position); }
                       else make_connection(position);                   
                    }
                });            
                
                // In configure mode, the ListView from the layout is used as a TouchInterceptor.
                // Dropping a dragged row reorders hostary, and the list is registered for a
                // context menu.
                if (myconfig.configure_flag) { 
                	mList = (TouchInterceptor)l2;
                	mList.setDropListener(mDropListener);
                	registerForContextMenu(mList);
                	}
                else {                	
                	if (DEBUG) Log.e("jan","iplist.length " + iplist.length);                	
                	// With exactly one entry whose address is not the "New..." placeholder, the
                	// connection starts without waiting for a tap.
                	if (iplist.length==1 && !myconfig.hostary[0].ip.startsWith("New...")) make_connection(0);
                	
                }
        
        return rootView;
    }
    
    
    public void do_a_toast(String t) {
	 Toast toast= Toast.makeText(getActivity(), t, Toast.LENGTH_SHORT);
	 toast.show();      
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	
    	// Each handled item returns true so the event is consumed. Any other item goes to the
    	// superclass.
    	case R.id.add_item:
            do_add();
            return true;
    	case R.id.help_item:
            do_help();
            return true;
    	case R.id.sort_item:
            do_sort();
            return true;
    	case R.id.deleteall_item:
            do_deleteall();
            return true;  
        default:
         return super.onOptionsItemSelected(item);
    	
    	}	
    }
    
    /**
     * Same help dialog as in the edit dialog, but it loads the list help page.
     */
    void do_help() {
	    final Dialog popdialog=new Dialog(getActivity());
	  
	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	    				                     	 
	    View vi = inflater.inflate(R.layout.helpdialog, null); 
	    popdialog.setContentView(vi);
	    
	    popdialog.setTitle("Help");
	    popdialog.setCancelable(true);
	    
	    
		 WebView webView = (WebView)vi.findViewById(R.id.myweb);
  			 
  		 webView.loadUrl("file:///android_asset/helpconfig.htm");

	    popdialog.show();
}
    
    
    /**
     * Asks for confirmation first. Yes clears all entries through myconfig, persists them and
     * rebuilds the list. No only closes the dialog.
     */
    private void do_deleteall() {
    	
    	AlertDialog.Builder alert3 = new AlertDialog.Builder(getActivity())         
                .setTitle("Warning")                
                .setMessage("Do you really want to delete all elements in the list ?")
                .setNeutralButton("Yes",           	 
                    new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog,int whichButton) {
                	   Log.e("YES","YES");
                	   myconfig.delete_all();
                   	   myconfig.save_registry(getActivity());
                   		iplist=myconfig.load_iplist_advanced();        
                   		iplistarray adapter = new iplistarray(getActivity(), iplist);                
                   		l2 = (ListView) rootView.findViewById(R.id.ListView1);
                   		l2.setAdapter(adapter);                   		
                   
                 }                 
                }) .setNegativeButton("No",           	 
                        new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog,int whichButton) {
                     	   Log.e("NO","NO");
                     
                     }                 
                    });
        alert3.show();
 
    }
    
    /**
     * Counts the entries with a non-empty address as antal, then sorts only slots 0 to antal-1 in
     * place. This gives the right result when those entries are packed at the start of hostary.
     */
    private void do_sort() {
    	
    	
    	int k=0;
    	int antal=0;
    	for (k=0;k<myconfig.MAX_HOSTS;k++) if (myconfig.hostary[k].ip!=null && myconfig.hostary[k].ip.length()>0) { antal++; }  
		       	
    	// With zero or one address, nothing is sorted, saved or reloaded.
    	if (antal>1) { 
    		myconfig.host_list tmp; 
    		boolean go_more=true;
    	
    		// bubble sort: numeric addresses by value, others by string compare
    		while (go_more) {
    			go_more=false;
    			k=0;
    			while (!go_more && k<antal-1) {    			
    			// Only when both addresses are dotted numbers are they compared as numbers. Any
    			// other pair, such as a name that starts with a digit, is compared as strings, so
    			// digits sort before letters.
    			if (myconfig.hostary[k].ip.matches("\\d{1,9}(\\.\\d{1,9})*") && 
      				   myconfig.hostary[k+1].ip.matches("\\d{1,9}(\\.\\d{1,9})*")) {                                   
    			   
    			   long fix1=0;
       			   String[] addrArray = myconfig.hostary[k].ip.split("\\.");
                   for (int i = 0; i < addrArray.length; i++) {
                 	    int power=3-i;                 	  
                        fix1+=((Integer.parseInt(addrArray[i])%256 * Math.pow(256,power)));
                       }
                   
                   long fix2=0;
          			String[] addrArray2 = myconfig.hostary[k+1].ip.split("\\.");
                      for (int i = 0; i < addrArray2.length; i++) {
                    	    int power=3-i;                 	  
                    	    fix2+=((Integer.parseInt(addrArray2[i])%256 * Math.pow(256,power)));
                       }
                    
                     if (DEBUG) Log.e("jan","test " + fix1 + " " + fix2 + " " + addrArray.length);
                      
                     // A swap sets go_more and breaks out of the inner scan, so the next pass
                     // starts again from slot 0. Sorting ends only after a full pass with no swap.
                     if (fix1 > fix2) {
                    	 
                    	 if (DEBUG) Log.e("jan"," 2 stk decimals " + myconfig.hostary[k].ip + " " + myconfig.hostary[k+1].ip);
                    	 
                    	 tmp=myconfig.hostary[k+1];
                    	 myconfig.hostary[k+1]=myconfig.hostary[k];
                    	 myconfig.hostary[k]=tmp;
                    	 go_more=true;  
                    	 break;
                     }	   
                   
    			   }
    			
    			else {
    			
    			// Plain String.compareTo, which is case-sensitive and character by character.
    			// Uppercase letters sort before lowercase ones.
    			int comp =myconfig.hostary[k].ip.compareTo(myconfig.hostary[k+1].ip);    			  
    			   
    			   if (comp>0) {
    				   if (DEBUG) Log.e("jan"," 2 stk " + myconfig.hostary[k].ip + " " + myconfig.hostary[k+1].ip);
    				   
    				   tmp=myconfig.hostary[k+1];
    				   myconfig.hostary[k+1]=myconfig.hostary[k];
    				   myconfig.hostary[k]=tmp;
    				   go_more=true;
    				   break;
    				   
    			   }    			   
    			   
    			}
    			k++;
    			}    			
    		}
    		
    		// Persists the new order, then rebuilds the list from it.
    		myconfig.save_registry(getActivity());
       		iplist=myconfig.load_iplist_advanced();        
       		iplistarray adapter = new iplistarray(getActivity(), iplist);                
       		l2 = (ListView) rootView.findViewById(R.id.ListView1);
       		l2.setAdapter(adapter);       		
       		
    	}
    	
               
    }
    
    /**
     * Counts the defined entries, leaving out empty addresses and "New..." placeholders. It then
     * opens the edit dialog on slot antal, which is the next free slot when the defined entries
     * sit at the start. A full table shows a message instead.
     */
    private void do_add() {
    	int k;
    	int antal=0;
    	for (k=0;k<myconfig.MAX_HOSTS;k++) if (myconfig.hostary[k].ip!=null && myconfig.hostary[k].ip.length()>0 && !myconfig.hostary[k].ip.startsWith("New...")) { antal++; }    	
    	if (antal>=myconfig.MAX_HOSTS) { show_messagebox("No space for more devices"); }
    	else showconfigDialog(antal);
        
    }
    
    
    /**
     * Information box with a single Ok button that only closes it.
     */
    private void show_message(String t) {
    	AlertDialog.Builder alert3 = new AlertDialog.Builder(getActivity())
        .setTitle("Information")
        .setMessage(t)    
        .setNeutralButton("Ok",
                new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog,int whichButton) {
              
              
        	 }
        });
        alert3.show();
    	
    }
    
    
    
    /**
     * The chosen index is stored in param_my_session and persisted before the address is checked,
     * so the selection is saved even when no connection is started.
     */
    private void make_connection(int no) {
    	
		myconfig.param_my_session=no;
    	
        myconfig.save_registry(getActivity());
    	
    	// The session activity starts only for a non-empty address that is not the "New..."
    	// placeholder. Any other case shows a hint to configure the host.
    	if (myconfig.hostary[myconfig.param_my_session].ip.length()>0 && !myconfig.hostary[myconfig.param_my_session].ip.startsWith("New...")) 
    	    {  
    		do_a_toast("Connecting...");
    		
    		Intent intent = new Intent(getActivity(), MySessionActivity.class);
            startActivityForResult(intent, 0);
    	    
    	    }
    	    
    		else {
    	    	    show_message("An IBM Mainframe IP address has not been defined for this configuration. Use menu - configure.");	            		
    	            
    	    	    }

    	
    }
    
    /**
     * show() only commits the fragment transaction, which runs later, so save_mother still sets
     * the index and the callback before the dialog's onCreateView reads them.
     */
    private void showconfigDialog(int no) {
    	
    	FragmentManager fragmentManager = getFragmentManager();
        iplistDialogFragment configDialog = new iplistDialogFragment();
        configDialog.setCancelable(true);
        configDialog.setDialogTitle("Configure");
        configDialog.show(fragmentManager, "input dialog");
        configDialog.save_mother(this,no);
    	
    }
    
    /**
     * Called by the edit dialog after a save or delete. It reloads the titles and replaces the
     * adapter, so the rows show the current hostary.
     */
    public void onFinishInputDialog() {
    	iplist=myconfig.load_iplist_advanced();    	
		iplistarray adapter = new iplistarray(getActivity(), iplist);                
		l2 = (ListView) rootView.findViewById(R.id.ListView1);
		l2.setAdapter(adapter);    	
    	
    }
    
    
    static boolean first_time=true;
    
    private TouchInterceptor mList;
    /**
     * Moves the entry at from to to and shifts the entries between them by one. For example, from
     * 1 to 3 keeps entry 1 aside, moves 2 into 1 and 3 into 2, then puts the kept entry at 3. From
     * 3 to 1 moves 2 into 3 and 1 into 2. The entry being moved is held in the shared field
     * myconfig.tmphostary.
     */
    private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
        public void drop(int from, int to) {
        	Log.e("jan","Droplisten" + " from:" + from + " to:" + to);
        	
        	// Dropping a row where it started changes nothing, so the save and reload are skipped.
        	if (from==to) return;
        	
        	int loop_start=from;
        	int loop_end=to;
        	int direction=-1;
        	
        	if (from<to) direction=1;
        	
        	if (from<to) direction=1;
        	
        	myconfig.tmphostary=myconfig.hostary[from];
        	
        	// shift the entries between from and to, then put the moved one at to
        	for (int k=loop_start;k!=loop_end;k+=direction) {
        		
        		myconfig.hostary[k]=myconfig.hostary[k+direction];
        		
        		
        	}
        	
        	myconfig.hostary[to]=myconfig.tmphostary;
        		
        	
        	 // Persists the new order, then rebuilds the adapter so the rows match hostary.
        	 myconfig.save_registry(getActivity());        	 
        	 
        	iplist=myconfig.load_iplist_advanced();    	
			iplistarray adapter = new iplistarray(getActivity(), iplist);                
			l2 = (ListView) rootView.findViewById(R.id.ListView1);
			l2.setAdapter(adapter);    	
        	
        }
    };
    
  
    
    /**
     * Shows a message box with a single Ok button. do_add uses it when the host table is full.
     */
    void show_messagebox(String t) {
    	
    	AlertDialog.Builder alert3 = new AlertDialog.Builder(getActivity())         
        .setTitle("Information")
        .setMessage(t)    
        .setNeutralButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                      
                      }});
        alert3.show();
    	
    }
    
    
}
