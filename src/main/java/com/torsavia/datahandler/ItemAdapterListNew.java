/*
 * Builds the rows of the new-titles list for NewActivity, one BookData per row. getView inflates a
 * fresh row each time and loads a 100×150 dp cover through Picasso. It fills in the title, issue
 * and rating count, and lets the activity style the buy button. It then attaches two click paths.
 * The buy button either starts a download, passing through an 18+ confirmation and a login or
 * auto-account step as needed, or opens a stored album in ViewSexyAlbumActivity. A tap on the row
 * itself opens DescriptionActivity. The inner listener classes serve as dialog buttons, and each
 * one closes the shared dialog through Information.close_dialog.
 */
package com.torsavia.datahandler;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valvinor.chudlibs.Information;
import com.valvinor.chudlibs.SessionManager;
import com.torsavia.data.BookData;
import com.torsavia.data.MogapayData;
import com.torsavia.data.PathData;
import com.squareup.picasso.Picasso;

import java.util.List;

import th.nw.MuayTHcomic.BaseDialogActivity;
import th.nw.MuayTHcomic.DescriptionActivity;
import th.nw.MuayTHcomic.LoginActivity;
import th.nw.MuayTHcomic.NewActivity;
import th.nw.MuayTHcomic.R;
import th.nw.MuayTHcomic.ViewSexyAlbumActivity;

public class ItemAdapterListNew extends ArrayAdapter<BookData>{

	/**
	 * Kept as NewActivity, not a plain Context, because rows call its dialog, button-status,
	 * rating and download methods.
	 */
	private NewActivity activity;
	private LayoutInflater mInflater = null;
	public ItemAdapterListNew(NewActivity context,List<BookData> objects,LayoutInflater inflater) {
		super(context,R.layout.activity_item_grid, objects);
		this.activity = context;
		this.mInflater = inflater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookData rowData = this.getItem(position);
		// The row's tag is replaced by its BookData below, so a fresh row is inflated every time
		convertView = mInflater.inflate(R.layout.activity_item_list, null);
		ItemListViewHolder holder = new ItemListViewHolder(convertView);
		convertView.setTag(holder);
		// The logo's tag holds the image URL that Picasso loads below.
		holder.logo().setTag(rowData.getImage());
		
		
		// Converts the fixed 100×150 dp cover box to pixels for this device so Picasso resizes
		// every cover to the same size.
		int w = Information.pxFromDp(getContext(), 100);
        int h = Information.pxFromDp(getContext(), 150);
        
       Picasso.with(getContext()).load(rowData.getImage()).resize(w, h).placeholder(R.drawable.loading01).into(holder.logo());
		
		holder.title().setText(rowData.title);
		holder.info().setText(rowData.issue);
		// Produces text such as "( 12 <str_rating> )" from cnt_rating and the localized rating
		// word.
		holder.rating().setText("( " + rowData.cnt_rating + " " + activity.getString(R.string.str_rating)+" )");
		
		// Uses the SexyAlbum storage location, the same one the click handler passes to
		// thisButtonType, so the icon and the action agree.
		activity.setBtnBuyStatus(holder.button_buy(),rowData,PathData.StorageLocation.SexyAlbum);
		
		// The listener reads the BookData back from the clicked view's tag, so it does not depend
		// on variables captured from this getView call.
		holder.button_buy().setTag(rowData);
		holder.button_buy().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				
				Log.d("chud", "position: "  + "");
				Log.d("chud", "button_buy: " + v.getTag().toString());
				Log.d("chud", "thisButtonType: " + ((BookData)v.getTag()).thisButtonType(activity.getBaseContext(),PathData.StorageLocation.SexyAlbum).toString());
				BookData rowData = (BookData)v.getTag();
				// The button type is worked out again at click time rather than reused from render
				// time. An item downloaded since the row was drawn is therefore treated as OPEN.
				if (rowData.thisButtonType(activity,PathData.StorageLocation.SexyAlbum)==BookData.ButtonType.LOAD){
					
					// Age-restricted items first show an OK/Cancel notice; its OK handler,
					// btnOkRateUPToSignIn, then runs the same login-or-download decision as the
					// branch below.
					if(rowData.isEighTeenUp()){
						activity.setDialogScreenOk(activity.getString(R.string.str_notic_18up), 
								new btnOkRateUPToSignIn(activity,rowData),
								new btnCancel());

					}else{
						// When there is no session, autoCreateAccount is tried first. Only if it
						// returns false is the sign-in dialog shown, with a LoginActivity intent.
						// If it returns true, the download starts at once.
						if(!SessionManager.isLoggedIn(activity)){
							if(!activity.autoCreateAccount()){
								Intent intent = new Intent(v.getContext(),LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								activity.setDialogScreenSignIn(activity.getString(R.string.str_notic_signed_in_free), 
										new btnOkToSignInFree(activity,intent),
										new btnCancel());							
							}else{
								activity.downloadCommics(rowData.getID());
							}


						}else{
							activity.downloadCommics(rowData.getID());
						}
					}

					
				}else	if (rowData.thisButtonType(activity,PathData.StorageLocation.SexyAlbum)==BookData.ButtonType.OPEN){
					// A button type other than LOAD or OPEN takes no action on click.
					Intent intent = new Intent(v.getContext(),ViewSexyAlbumActivity.class);
					intent.putExtra("KEY_BOOK_ID", rowData.getID());
					intent.putExtra("KEY_BOOK_FREE", rowData.isPurchaseFree());
					intent.putExtra("KEY_STOREGE_LOCATION", PathData.StorageLocation.SexyAlbum.toString());

					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					v.getContext().startActivity(intent);
				}
			}
		});	
        
		// Hands the row and the five star view ids to the activity, which draws the rating stars
		// from rowData.rating.
		activity.setRateStart(holder.mRow,rowData.rating,holder.idStars);
		
		
		convertView.setTag(rowData);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BookData rowData = (BookData)v.getTag();

				// The description screen takes the id under "KEY_BOOKID", while the album viewer
				// above uses "KEY_BOOK_ID".
				Intent intent = new Intent(v.getContext(),DescriptionActivity.class);
				intent.putExtra("KEY_BOOKID", rowData.getID());


				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				v.getContext().startActivity(intent);				
			}
		});
		return convertView;
	}
	
	/**
	 * Closes the 18+ notice, then either signs in, auto-creates an account or downloads. The
	 * activity must be a NewActivity, because downloadCommics is reached through a cast.
	 */
	public final class btnOkRateUPToSignIn implements View.OnClickListener {
		private BookData rowData;
		private BaseDialogActivity activity;
		public btnOkRateUPToSignIn(BaseDialogActivity activity,BookData rowData) {
			this.rowData = rowData;
			this.activity = activity;
		}
		@Override
		public void onClick(View v) {
			Information.close_dialog();

			if(!SessionManager.isLoggedIn(activity)){
				
				if(!activity.autoCreateAccount()){
					Intent intent = new Intent(v.getContext(),LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.setDialogScreenSignIn(activity.getString(R.string.str_notic_signed_in_free), 
							new btnOkToSignInFree(activity,intent),
							new btnCancel());				
				}else{
					((NewActivity)activity).downloadCommics(rowData.getID());
				}


			}else{
				((NewActivity)activity).downloadCommics(rowData.getID());
			}
		}
	}

	public final class btnCancel implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Information.close_dialog();

		}
	}
	
	/**
	 * Starts the prepared LoginActivity intent and then closes the dialog; the activity argument
	 * is not stored.
	 */
	public final class btnOkToSignInFree implements View.OnClickListener {
		private Intent intent;
		
		public btnOkToSignInFree(BaseDialogActivity activity,Intent intent) {
			this.intent = intent;
		}
		
		@Override
		public void onClick(View v) {		
			v.getContext().startActivity(intent);
			Information.close_dialog();

		}
		
	}
	
	/**
	 * Same as btnOkToSignInFree, but built from an intent alone.
	 */
	public final class btnOkToSignInPurchase implements View.OnClickListener {
		private Intent intent;
		
		public btnOkToSignInPurchase(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void onClick(View v) {		
			v.getContext().startActivity(intent);
			Information.close_dialog();

		}
		
	}
	
	/**
	 * Closes the dialog and passes the payment URL from MogapayData to the outer activity's
	 * callMogapay.
	 */
	public final class btnOkNoticToPurchase implements View.OnClickListener {
		private MogapayData mogapayData;

		public btnOkNoticToPurchase(MogapayData mogapayData) {
			this.mogapayData = mogapayData;
		}
		
		@Override
		public void onClick(View v) {

			Information.close_dialog();
			activity.callMogapay(mogapayData.url);
		}
		
	}
}
