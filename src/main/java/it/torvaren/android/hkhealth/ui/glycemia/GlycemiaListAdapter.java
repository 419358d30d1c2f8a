/*
 * Binds a list of Glycemia rows to list item views in reverse order, so position 0 shows the
 * list's last element; getView and getItem use the same mapping. The list is kept by reference, so
 * changes the caller makes appear after the next refresh. Rows with an empty patient use italics,
 * selected rows use the highlight colours, and a sent icon is shown when the row has a send date.
 */
package it.torvaren.android.hkhealth.ui.glycemia;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.db.Glycemia;

import java.util.List;

public class GlycemiaListAdapter extends BaseAdapter{

    private final Context context;
    private final List<Glycemia> rows;

   /**
    * Stores the caller's list itself; no copy is made.
    */
   public GlycemiaListAdapter(Context context, List<Glycemia> items){
       this.context = context;
       this.rows = items;
   }

   public View getView(int position, View convertView, ViewGroup parent) {
	   // current position
       Glycemia row = rows.get(rows.size()-1-position);

       // recycled view reference
       View itemView = convertView;

       // if not inflated, inflate item
       if (itemView == null) {
           LayoutInflater inflater = (LayoutInflater) parent.getContext()
                   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           itemView = inflater.inflate(R.layout.list_item_glyc, parent, false);
       }
       
       // Rows with an empty patient string are drawn in italics. getPatient must not return null
       // here.
       int tf = Typeface.NORMAL;
       if (row.getPatient().length()==0)
    	   tf = Typeface.ITALIC;

       LinearLayout llGlycItem =(LinearLayout) itemView.findViewById(R.id.LLH_glyc_list);
       // The row object is kept as the layout's tag, so code given the view can get back to its
       // record.
       llGlycItem.setTag(row);
       
       TextView tvDateMis = (TextView) itemView.findViewById(R.id.TV_glyc_list_datamis);
       tvDateMis.setText(row.getDateMisShort());
       tvDateMis.setTypeface(null, tf);
       TextView tvValue = (TextView) itemView.findViewById(R.id.TV_glyc_list_value);
       tvValue.setText(row.getValue());       
       tvValue.setTypeface(null, tf);
       TextView tvMed =(TextView) itemView.findViewById(R.id.TV_glyc_list_med);
       tvMed.setTypeface(null, tf);
       // A null value is written as "" so a recycled view does not keep the previous row's text.
       if (row.getMed()!=null)
    	   tvMed.setText(row.getMed());
       else
    	   tvMed.setText("");
       TextView tvMeal =(TextView) itemView.findViewById(R.id.TV_glyc_list_meal);
       tvMeal.setTypeface(null, tf);
       if (row.getMeal()!=null)
    	   tvMeal.setText(row.getMeal());
       else
    	   tvMeal.setText("");
       TextView tvDateSend =(TextView) itemView.findViewById(R.id.TV_glyc_list_datesend);
       tvDateSend.setText(row.getDateSendReqShort());
       tvDateSend.setTypeface(null, tf);
       
       ImageView ivSent =(ImageView) itemView.findViewById(R.id.IV_glyc_list_sent);
       // INVISIBLE rather than GONE keeps the icon's space, so columns stay aligned.
       if (row.getDateSend()==null)
    	   ivSent.setVisibility(View.INVISIBLE);
       else
    	   ivSent.setVisibility(View.VISIBLE);
       
       // Both branches set every colour, because a recycled view keeps whatever colours its last
       // row had.
       if (row.isSelected()) {
            llGlycItem.setBackgroundResource(R.color.db_list_background_selected);
            tvDateMis.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
            tvValue.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
            tvMed.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
            tvMeal.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
            tvDateSend.setTextColor(context.getResources().getColor(R.color.db_list_text_selected));
       }
       else {
            llGlycItem.setBackgroundResource(R.color.db_list_background);
            tvDateMis.setTextColor(context.getResources().getColor(R.color.db_list_text));
            tvValue.setTextColor(context.getResources().getColor(R.color.db_list_text));   
            tvMed.setTextColor(context.getResources().getColor(R.color.db_list_text));
            tvMeal.setTextColor(context.getResources().getColor(R.color.db_list_text));
            tvDateSend.setTextColor(context.getResources().getColor(R.color.db_list_text));
      	}

       return itemView;
   }

   public int getCount() {
       return rows.size();
   }

   public Object getItem(int position) {
       return rows.get(rows.size()-1-position);
   }
   
   public long getItemId(int position){
       // The id is just the position, so it changes when rows are added and does not identify a
       // record.
       return position;
   }

}
