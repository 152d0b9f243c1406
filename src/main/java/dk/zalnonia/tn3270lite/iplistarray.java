/*
 * Renders the host selection rows. The title of each row comes from the iplist array, and the
 * description is the name of the matching myconfig.hostary entry. Each row uses one of two
 * layouts, picked by myconfig.configure_flag when the row is first inflated. Inflated rows are
 * reused through a tag holding their child views.
 */
package dk.zalnonia.tn3270lite;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

//
//				IP / IBM Mainframe Host selection list
//
public class iplistarray extends ArrayAdapter<String> {
	
	private static final boolean DEBUG = false;
	
	  private final Activity context;
	  /**
	   * Row titles. Entry i is shown with hostary[i], so this array must not be longer than
	   * hostary.
	   */
	  private final String[] iplist;

	  

	  /**
	   * iplist holds the row titles. Row position is also used as the index into
	   * myconfig.hostary, so both must list hosts in the same order.
	   */
	  public iplistarray(Activity context, String[] iplist) {
	    super(context, R.layout.lvrowlayout2,iplist);	    
	    this.context = context;
	    this.iplist = iplist;	    
	    	    
	  }
	  
	  /**
	   * Caches the row's child views in the row tag, so a recycled row skips findViewById.
	   */
	  static class ViewContainer {
		    public TextView txtTitle;
		    public ImageView imageView;
		    public TextView txtDescription;
		  }
	  
	  @Override
	  public View getView(final int position, View view, ViewGroup parent) {
		  
		    View rowView=view;
		    
		    // A new row is inflated only when there is no recycled view. The configure or connect
		    // layout is chosen at that moment and kept while the row is reused.
		    if(rowView==null) {
		    	LayoutInflater inflater = context.getLayoutInflater();
			    			    
		    	if (myconfig.configure_flag) {
		    		rowView= inflater.inflate(R.layout.lvrowlayout2, null, true);			    	
		    	}
		    	else {
		    		rowView= inflater.inflate(R.layout.lvrowlayout2_connect, null, true);
		    	}
			    ViewContainer viewContainer=new ViewContainer();

			    viewContainer.txtTitle=(TextView) rowView.findViewById(R.id.txtPresidentName);
			    viewContainer.txtDescription=(TextView) rowView.findViewById(R.id.txtDescription);
			    viewContainer.imageView=(ImageView) rowView.findViewById(R.id.icon);	 
	    
			    rowView.setTag(viewContainer);
		    }
		    
		    ViewContainer holder=(ViewContainer) rowView.getTag();
		    
		    String res="";
		    // A null or empty host name gives an empty description instead of null text.
		    if (myconfig.hostary[position].name!=null && myconfig.hostary[position].name.length()>0) { res=myconfig.hostary[position].name; }
		    
		    // The row title comes from the array passed to the constructor, not from hostary.
		    holder.txtTitle.setText(iplist[position]);
		    holder.txtDescription.setText(res);
		    holder.imageView.setImageResource(R.drawable.picon);			    
	    
	    return rowView;
	  }}
