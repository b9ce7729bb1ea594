/*
 * Shows the user's albums as a grid, with one MyBookData group per cell showing its group image
 * and title. Views are recycled: a new cell is inflated only when convertView is null, and its
 * ViewHolder is kept in the view's tag for reuse. Tapping a cover opens MyAlbumByIDActivity with
 * the group's gbookid, where that group's issues are listed.
 */
package com.torsavia.datahandler;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvinor.chudlibs.Information;
import com.torsavia.data.MyBookData;
import com.squareup.picasso.Picasso;

import java.util.List;

import th.nw.MuayTHcomic.MyAlbumByIDActivity;
import th.nw.MuayTHcomic.R;

public class ItemMyAlbumGrid extends ArrayAdapter<MyBookData> {

	private LayoutInflater mInflater = null;
	public ItemMyAlbumGrid(Activity context,List<MyBookData> objects,LayoutInflater inflater) {
		super(context,R.layout.activity_item_page_book, objects);
		mInflater = inflater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyBookData rowData = this.getItem(position);
		ViewHolder holder = null;

		
		
		// A recycled cell already carries its holder in its tag, so only new cells are inflated
		// and given a holder.
		if (convertView==null){
			convertView = mInflater.inflate(R.layout.activity_item_page_book, null);
            holder = new ViewHolder(convertView);
           
            convertView.setTag(holder);
        }else{
           holder = (ViewHolder)convertView.getTag();         
        }
           
           holder.logo().setTag(rowData.getGImage());
           // Tag, listener and image are set on every bind, so a recycled cell never keeps the
           // previous row's data or click target.
           holder.logo().setOnClickListener(new clickToIssue(rowData));
          	// The 70×105 dp cover size matches the issue grid, converted to pixels before Picasso
          	// resizes.
          	int w = Information.pxFromDp(getContext(), 70);
        	int h = Information.pxFromDp(getContext(), 105);
        	Picasso.with(getContext()).load(rowData.getGImage()).resize(w, h).placeholder(R.drawable.loading01).into(holder.logo());
        holder.title().setText(rowData.title);
        
		return convertView;
	}
	
	private class ViewHolder{
        private View mRow;
        private ImageView logo=null;
        private TextView title=null;
        
        public ViewHolder(View row) {
            mRow = row; 
        }
        public ImageView logo(){
            if(logo==null){
            	logo=(ImageView)mRow.findViewById(R.id.item_logo);
            }
            return logo;
        }
       
        public TextView title(){
            if(title==null){
            	title=(TextView)mRow.findViewById(R.id.item_title);
            }
            return title;
        }
	    
	}
	
	public final class clickToIssue implements View.OnClickListener {
		private MyBookData rowData;
		
		public clickToIssue(MyBookData rowData) {
			this.rowData = rowData;
		}
		@Override
		public void onClick(View v) {
			
				Intent intent = new Intent(v.getContext(),MyAlbumByIDActivity.class);
				// The group id is passed under "KEY_GBOOKID"; the album screen uses it to choose
				// which issues to list.
				intent.putExtra("KEY_GBOOKID", rowData.gbookid);
				
				v.getContext().startActivity(intent);
		
		}
		
	}
}
