/*
 * Fills the grid on MemberActivity. Each BookData becomes an activity_item_grid cell with a
 * Picasso cover, title, issue and stars. A tap on the cell opens DescriptionActivity, and a tap on
 * the buy button checks the item's button type for the SexyAlbum location. A LOAD item is
 * downloaded, after an 18+ notice and a login or auto-account step where these apply. An OPEN item
 * is shown in ViewSexyAlbumActivity. The nested listener classes serve as the buttons of those
 * dialogs; each one closes the dialog via Information.close_dialog() and, where needed, carries on
 * with the download or sign-in.
 */
package com.torsavia.datahandler;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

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
import th.nw.MuayTHcomic.MemberActivity;
import th.nw.MuayTHcomic.R;
import th.nw.MuayTHcomic.ViewSexyAlbumActivity;

public class ItemAdapterGridMember extends ArrayAdapter<BookData> {

	private LayoutInflater mInflater = null;
	/**
	 * Kept as MemberActivity so the adapter and its listeners can call setBtnBuyStatus,
	 * setRateStart, setDialogScreenOk, setDialogScreenSignIn, autoCreateAccount and
	 * downloadCommics without casting.
	 */
	private MemberActivity activity;

	/**
	 * super is given activity_item_grid, the layout getView inflates, and the caller's inflater is
	 * stored for building every cell.
	 */
	public ItemAdapterGridMember(MemberActivity context, List<BookData> objects,
			LayoutInflater inflater) {

		super(context, R.layout.activity_item_grid, objects);

		this.activity = context;
		mInflater = inflater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final BookData rowData = getItem(position);

		// Every call inflates a new cell and overwrites convertView, so nothing set for an earlier
		// position can leak into this one.
		convertView = this.mInflater.inflate(R.layout.activity_item_grid, null);

		final ViewHolder holder = new ViewHolder(convertView);

		// Display the product logo
		holder.logo().setTag(rowData.getImage());
		// logo
		int width = Information
				.pxFromDp(getContext(), 70);
		int hight = Information
				.pxFromDp(getContext(), 105);
		// Picasso decodes the cover to a 70 by 105 dp box (2:3), with the dp values passed through
		// Information.pxFromDp, and shows loading01 until the load finishes.
		Picasso.with(getContext()).load(rowData.getImage())
				.resize(width, hight)
				.placeholder(R.drawable.loading01)
				.into(holder.logo());

		// title
		holder.title().setText(rowData.title);
		
		// issue
		holder.info().setText(rowData.issue);

		// set the Buy button
        activity.setBtnBuyStatus(holder.button_buy(), rowData, PathData.StorageLocation.SexyAlbum);
		// The button's tag is the source of the item in the click handler; setBtnBuyStatus, called
		// just before, gets the same item and the SexyAlbum location.
		holder.button_buy().setTag(rowData);
		holder.button_buy().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				
				// 1. check status
				Log.d("chud", "position: ");
				// Relies on the tag set in getView being non-null; toString() on a null tag would
				// throw.
				Log.d("chud", "button_buy: " + v.getTag().toString());
				
				final BookData rowData = (BookData) v.getTag();

                // The type is recomputed for each comparison; a type that is neither LOAD nor OPEN
                // leaves the tap without effect.
                if (rowData.thisButtonType(activity, PathData.StorageLocation.SexyAlbum) == BookData.ButtonType.LOAD) {
					
					/**
					 * Yes, Load it
					 */
					if(rowData.isEighTeenUp()) {
						// For 18+ content, the download is deferred to the notice's OK button,
						// btnOkRateUPToSignIn; Cancel only closes the notice.
						activity.setDialogScreenOk(
								activity.getString(R.string.str_notic_18up),
								new btnOkRateUPToSignIn(activity,rowData),
								new btnCancel());
					} else {
						
						// Logged-in users download at once; otherwise autoCreateAccount is tried,
						// and only if it fails is the sign-in dialog shown.
						if (!SessionManager.isLoggedIn(activity)) {
							
							// auto create account
							if(activity.autoCreateAccount()) {
								
								activity.downloadCommics(rowData.getID());
								
							} else {
								
								// ask the user to sign in
								Intent intent = new Intent(v.getContext(),
										LoginActivity.class);
								// CLEAR_TOP brings an existing LoginActivity in this task to the
								// front and finishes the activities above it, instead of stacking
								// another copy.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								activity.setDialogScreenSignIn(
										activity.getString(R.string.str_notic_signed_in_free),
										new btnOkToSignInFree(activity,intent),
										new btnCancel());
							}
							
						} else {

							activity.downloadCommics(rowData.getID());

						}
					}
					

                    } else if (rowData.thisButtonType(activity, PathData.StorageLocation.SexyAlbum) == BookData.ButtonType.OPEN) {
					// Open Gally Image
					// call book activities
					Intent intent = new Intent(v.getContext(),
							ViewSexyAlbumActivity.class);
					// These extras are read by ViewSexyAlbumActivity. The id goes under
					// KEY_BOOK_ID here, whereas the cell tap uses KEY_BOOKID for
					// DescriptionActivity.
					intent.putExtra("KEY_BOOK_ID",
							rowData.getID());
					intent.putExtra("KEY_BOOK_FREE",
							rowData.isPurchaseFree());
                    // The location is sent as a string taken from the enum's toString().
                    intent.putExtra("KEY_STOREGE_LOCATION", PathData.StorageLocation.SexyAlbum.toString());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					v.getContext().startActivity(intent);

				} 

			}

		});
		
		// Display the rating
		activity.setRateStart(holder.mRow, rowData.rating, holder.idStars);

		// The cell also carries the item as its tag, and the cell listener reads it back from v.
		convertView.setTag(rowData);

		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				BookData rowData = (BookData) v.getTag();

				// call book activities
				Intent intent = new Intent(v.getContext(), DescriptionActivity.class);
				intent.putExtra("KEY_BOOKID", rowData.getID());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				v.getContext().startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Holds one cell's root and caches each child view after its first findViewById, which saves
	 * the repeated button_buy() lookups within a single getView call.
	 */
	private class ViewHolder {
		/**
		 * The ids of the five stars, in display order, go to setRateStart together with the cell
		 * root and the rating.
		 */
		public int[] idStars = { R.id.item_grid_star_01,
				R.id.item_grid_star_02, R.id.item_grid_star_03,
				R.id.item_grid_star_04, R.id.item_grid_star_05 };

		private View mRow;
		private ImageView logo = null;
		private TextView title = null;
		private TextView info = null;
		private ImageButton btn_buy = null;

		public ViewHolder(View row) {
			mRow = row;
		}

		public ImageView logo() {
			// The first call looks up and stores the view; a null result stays null, so the lookup
			// would repeat on the next call.
			if (logo == null) {
				logo = (ImageView) mRow.findViewById(R.id.item_grid_iv_logo);
			}
			return logo;
		}

		public TextView title() {
			if (title == null) {
				title = (TextView) mRow.findViewById(R.id.item_grid_txt_title);
			}
			return title;
		}
		
		public TextView info() {
			if (info == null) {
				info = (TextView) mRow.findViewById(R.id.item_grid_txt_info);
			}
			return info;
		}

		public ImageButton button_buy() {
			if (btn_buy == null) {
				btn_buy = (ImageButton) mRow
						.findViewById(R.id.item_grid_btn_buy);
			}
			return btn_buy;
		}
	}
	
	/**
	 * Closes the dialog, then hands the url of the stored MogapayData to the outer
	 * MemberActivity's callMogapay.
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
	
	/**
	 * 
	 *
	 * start - btnOkRateUPToSignIn Listener 
	 * 
	 */
	
	public final class btnOkRateUPToSignIn implements View.OnClickListener {

		/**
		 * The item and activity are captured when the 18+ notice is built, because onClick runs
		 * later, from the dialog.
		 */
		private BookData rowData;
		private BaseDialogActivity activity;
		public btnOkRateUPToSignIn(BaseDialogActivity activity, BookData rowData) 
		{

			this.rowData = rowData;
			this.activity = activity;

		}

		@Override
		public void onClick(View v) {
			
			// The notice is dismissed before any sign-in dialog is opened in its place.
			Information.close_dialog();
			
			// This is the buy tap's login logic again. The held activity must be a MemberActivity,
			// since downloadCommics is called through a cast.
			if (!SessionManager.isLoggedIn(activity)) {
				
				// auto create account
				if(activity.autoCreateAccount()) {
					
					((MemberActivity)activity).downloadCommics(rowData.getID());
					
				} else {
					
					// ask the user to sign in
					Intent intent = new Intent(v.getContext(), LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.setDialogScreenSignIn(activity.getString(R.string.str_notic_signed_in_free),
							new btnOkToSignInFree(activity,intent),
							new btnCancel());
				}
				
				
				
			} else {
				
				((MemberActivity)activity).downloadCommics(rowData.getID());
			}
			
		}
	}

	/**
	 * 
	 *
	 * start - btnOkToSignInPurchase Listener 
	 * 
	 */
	
	public final class btnOkToSignInPurchase implements View.OnClickListener  {

		/**
		 * The intent is started as given, and the dialog is closed after startActivity.
		 */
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
	
	public final class btnOkToSignInFree implements View.OnClickListener  {

		private Intent intent;
		/**
		 * The intent is the LoginActivity intent built with CLEAR_TOP in the login branch.
		 */
		public btnOkToSignInFree(BaseDialogActivity activity, Intent intent) {

			this.intent = intent;

		}

		@Override
		public void onClick(View v) {
			v.getContext().startActivity(intent);
			Information.close_dialog();
		}

	}
	
	/*
	 * close dialog
	 */
	public final class btnCancel implements View.OnClickListener {

		/**
		 * No other action, so cancelling drops the pending download or sign-in.
		 */
		@Override
		public void onClick(View v) {
			Information.close_dialog();
		}

	}
}
