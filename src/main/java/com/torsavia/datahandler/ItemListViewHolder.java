/*
 * Holds one list row's child views for ItemAdapterListNew. Each accessor looks up its view by id
 * the first time it is called and returns the cached reference after that, so repeated calls on
 * the same row search the layout only once. mRow is the inflated row all lookups run against.
 * idStars is passed to NewActivity.setRateStart, which draws the five rating stars.
 */
package com.torsavia.datahandler;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import th.nw.MuayTHcomic.R;

public class ItemListViewHolder {
    public View mRow;
    
    /**
     * The five star ids in display order, first to fifth, which lets callers loop over the stars
     * instead of using star01() to star05().
     */
    public int[] idStars = {R.id.item_list_star_01,R.id.item_list_star_02,R.id.item_list_star_03,R.id.item_list_star_04,R.id.item_list_star_05};
    public int index;
    private ImageView logo=null;
    private TextView title=null,info=null,rating=null;
    private ImageButton btn_buy = null;
    private ImageView star01=null,star02=null,star03=null,star04=null,star05=null;
    private LinearLayout panelrate=null; 
    /**
     * Only stores the row; no view is looked up until its accessor is first called.
     */
    public ItemListViewHolder(View row) {
        mRow = row; 
    }
    public ImageView logo(){
        if(logo==null){
            logo=(ImageView)mRow.findViewById(R.id.item_list_iv_logo);
        }
        return logo;
    }
    public LinearLayout panelrate(){
        if(panelrate==null){
        	panelrate= (LinearLayout)mRow.findViewById(R.id.item_list_panel_rating);
        }
        return panelrate;
    } 
    
    public ImageView star01(){
        if(star01==null){
            star01=(ImageView)mRow.findViewById(R.id.item_list_star_01);
        }
        return star01;
    }
    public ImageView star02(){
        if(star02==null){
            star02=(ImageView)mRow.findViewById(R.id.item_list_star_02);
        }
        return star02;
    }
    public ImageView star03(){
        if(star03==null){
            star03=(ImageView)mRow.findViewById(R.id.item_list_star_03);
        }
        return star03;
    }
    public ImageView star04(){
        if(star04==null){
            star04=(ImageView)mRow.findViewById(R.id.item_list_star_04);
        }
        return star04;
    }
    public ImageView star05(){
        if(star05==null){
            star05=(ImageView)mRow.findViewById(R.id.item_list_star_05);
        }
        return star05;
    }
    public TextView title(){
        if(title==null){
            title=(TextView)mRow.findViewById(R.id.item_list_txt_title);
        }
        return title;
    }
    public TextView info(){
        if(info==null){
            info=(TextView)mRow.findViewById(R.id.item_list_txt_info);
        }
        return info;
    }  
    public TextView rating(){
        if(rating==null){
            rating=(TextView)mRow.findViewById(R.id.item_list_txt_rating);
        }
        return rating;
    } 
    
    /**
     * On first lookup, the buy button is made non-focusable. A focusable button inside a list row
     * would otherwise take focus and stop taps on the rest of the row from reaching the row's own
     * click listener.
     */
    public ImageButton button_buy(){
        if(btn_buy==null){
        	btn_buy=(ImageButton)mRow.findViewById(R.id.item_list_btn_buy);
        	btn_buy.setFocusable(false);
        }
        return btn_buy;
    }
}
