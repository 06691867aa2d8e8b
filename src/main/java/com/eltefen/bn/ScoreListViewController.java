/*
 * Shows stored score rows in a list with a checkbox on each, and deletes either every score or the
 * checked ones after a Yes/No dialog. Loading and each delete run as an AsyncTask:
 * mainViewAnimator shows child 0 while the task works and child 1 when it ends, and
 * listAndMessageViewAnimator then shows either the list or the empty message. Each row is a String
 * array kept in scoreData and read by ScoreListAdapter. Index 5 of a row is its selection flag,
 * written by the row checkboxes and by checkBoxAll. Ads are hidden or shown from a purchase flag
 * in the shared preferences, checked at construction and again when a given preference key
 * changes.
 */
package com.eltefen.bn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.pelnenex.util.BillingService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScoreListViewController extends AbstractViewController {
	private View view;
	/**
	 * Used only in loadScores' background step to turn the epoch-millisecond value at row index 1
	 * into the text shown in the time view.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");	
	private ScoreListAdapter scoreListAdapter;
	/**
	 * Read by the adapter and changed only on the UI thread, each change followed by
	 * notifyDataSetChanged.
	 */
	private List<String[]> scoreData = new ArrayList<String[]>();	
	private ListView listView;
	private ViewAnimator mainViewAnimator;
	private ViewAnimator listAndMessageViewAnimator;
	private CheckBox checkBoxAll;
	
    /**
     * All setup runs in one try block, so an exception while finding a view or wiring a listener
     * skips every later step, including loadScores and handleAds, and is only printed.
     */
    public ScoreListViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.score_list);
        try{
	        view = getView();
	        scoreListAdapter = new ScoreListAdapter(getActivity());
	        listView = (ListView)view.findViewById(R.id.list_view);	        
	        mainViewAnimator = (ViewAnimator)view.findViewById(R.id.main_view_flipper);
	        listAndMessageViewAnimator = (ViewAnimator)view.findViewById(R.id.list_and_message_view_flipper);
	        checkBoxAll = (CheckBox)view.findViewById(R.id.check_box_all);
	        	        
	        view.findViewById(R.id.button_delete_all).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteAllScores();
				}
			});
	        
	        view.findViewById(R.id.button_delete_selected).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteSelectedScores();
				}
			});
	        
	        // Writes the flag into every row rather than ticking each checkbox, then notifies the
	        // adapter so getView rebinds all visible checkboxes from the flags.
	        checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try{
						if(isChecked){
							int len = scoreData.size();
							for(int i = 0; i < len; i++){
								scoreData.get(i)[5] = "1";
							}
						}
						else{
							int len = scoreData.size();
							for(int i = 0; i < len; i++){
								scoreData.get(i)[5] = "0";
							}
						}						
						scoreListAdapter.notifyDataSetChanged();
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
	        	        	        
	        listView.setAdapter(scoreListAdapter);
	        
	        loadScores();
	        handleAds();
        }
        catch(Exception ex){
        	ex.printStackTrace();
        }        
   }
    
    /**
     * Hides the soft keyboard each time this screen resumes.
     */
    @Override    
    public void onResume(){
    	super.onResume();
    	
    	try{    		
    		Utils.hideKeyboard(getActivity());    		
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}   	    	
    }
	
	/**
	 * Shows the loading child of mainViewAnimator, reads the rows off the UI thread and puts them
	 * in scoreData on it, then shows either the list (child 1) or the empty message (child 0). If a
	 * parse fails partway through, the rows already read are kept.
	 */
	private void loadScores(){		
		new AsyncTask<String, String, String>(){			
			// Rows are gathered in the task's own list so that the background thread never touches
			// scoreData, which the adapter reads on the UI thread.
			private final List<String[]> rows = new ArrayList<String[]>();

			@Override
    		protected void onPreExecute(){    			
    			try{
    				mainViewAnimator.setDisplayedChild(0);    				
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    		}
    		
			@Override
			protected String doInBackground(String... params) {
				try{
					List<String[]> scores = DatabaseAccessor.getScores();
					for(int i = 0; i < scores.size(); i++){
						// The rows are changed in place: index 4 goes from a type id to its
						// description and index 1 from milliseconds to formatted text. A value
						// that is not a number throws here and ends the loop.
						scores.get(i)[4] = Utils.convertScoreTypeIdToDesc(ScoreListViewController.this.getActivity(), Integer.parseInt(scores.get(i)[4]));
						scores.get(i)[1] = DATE_FORMAT.format(new Date(Long.parseLong(scores.get(i)[1])));
						rows.add(scores.get(i));
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				return null;
			}
			
			@Override
    		protected void onPostExecute(String v){    			
				try{										
					// Replaces the list content rather than appending, so a repeated load does not
					// duplicate rows.
					scoreData.clear();
					scoreData.addAll(rows);
					scoreListAdapter.notifyDataSetChanged();
					
					if(scoreData.size() > 0){
						listAndMessageViewAnimator.setDisplayedChild(1);
					}
					else{
						listAndMessageViewAnimator.setDisplayedChild(0);
					}
					
					mainViewAnimator.setDisplayedChild(1);
				}
				catch(Exception ex){					
					ex.printStackTrace();
				}	
    		}
		}.execute();		
	}
	
	/**
	 * The dialog is not cancelable, so the back key does not close it. Only Yes, which starts
	 * deleteAllScoresConfirmed, or No, which does nothing, dismisses it.
	 */
	private void deleteAllScores(){
		try{
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage(getString(R.string.message_delete_all_scores_confirm))
	            	.setCancelable(false)
	           		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {	               
	               			public void onClick(DialogInterface dialog, int id) {
	               				deleteAllScoresConfirmed();
	               			}
	           		})
	           		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {	               
	           			public void onClick(DialogInterface dialog, int id) {
	               		}
	           	});	        	        	       
	        final AlertDialog alert = builder.create();
	        alert.show();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The list is cleared on the UI thread before the database delete. If the delete throws, the
	 * screen still shows no scores until the next load.
	 */
	private void deleteAllScoresConfirmed(){
		new AsyncTask<String, String, String>(){
			@Override
    		protected void onPreExecute(){    			
    			try{
    				mainViewAnimator.setDisplayedChild(0);    				
    				scoreData.clear();
    				scoreListAdapter.notifyDataSetChanged();
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    		}
    		
			@Override
			protected String doInBackground(String... params) {
				try{
					DatabaseAccessor.deleteScores();
				}catch(Exception ex){
					ex.printStackTrace();
				}				
				return null;
			}
			
			@Override
    		protected void onPostExecute(String v){    			
				try{										
					scoreListAdapter.notifyDataSetChanged();										
					// Always shows the empty message, since scoreData was already cleared in
					// onPreExecute.
					listAndMessageViewAnimator.setDisplayedChild(0);
					mainViewAnimator.setDisplayedChild(1);
				}
				catch(Exception ex){					
					ex.printStackTrace();
				}	
    		}
		}.execute();
	}
	
	/**
	 * Same confirmation flow as deleteAllScores, but Yes starts deleteSelectedScoresConfirmed.
	 */
	private void deleteSelectedScores(){
		try{
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage(getString(R.string.message_delete_selected_scores_confirm))
	            	.setCancelable(false)
	           		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {	               
	               			public void onClick(DialogInterface dialog, int id) {
	               				deleteSelectedScoresConfirmed();
	               			}
	           		})
	           		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {	               
	           			public void onClick(DialogInterface dialog, int id) {
	               		}
	           	});	        	        	       
	        final AlertDialog alert = builder.create();
	        alert.show();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Collects the serials of rows flagged "1" and removes those rows from scoreData on the UI
	 * thread, then deletes them from the database in one call. The database is skipped when
	 * nothing was selected.
	 */
	private void deleteSelectedScoresConfirmed(){
		new AsyncTask<String, String, String>(){
			// Filled in onPreExecute on the UI thread and read in doInBackground. AsyncTask runs
			// onPreExecute before doInBackground starts.
			private final List<String> selectedIds = new ArrayList<String>();

			@Override
    		protected void onPreExecute(){    			
    			try{
    				mainViewAnimator.setDisplayedChild(0);    				
					// Walks backwards so that remove(i) only shifts rows already checked. With
					// three rows and those at 1 and 2 flagged, i=2 removes one row and i=1 removes
					// the other, leaving row 0. A forward walk would skip the row that slides into
					// a removed slot.
					for(int i = scoreData.size() - 1; i >= 0; i--){
						if("1".equals(scoreData.get(i)[5])){
							String serial = scoreData.get(i)[0];
							selectedIds.add(serial);
							scoreData.remove(i);
						}
					}
					scoreListAdapter.notifyDataSetChanged();
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    		}
    		
			@Override
			protected String doInBackground(String... params) {
				try{
					if(selectedIds.size() > 0){					
						DatabaseAccessor.deleteScores(selectedIds);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}				
				return null;
			}
			
			@Override
    		protected void onPostExecute(String v){    			
				try{										
					scoreListAdapter.notifyDataSetChanged();					
					
					if(scoreData.size() > 0){
						listAndMessageViewAnimator.setDisplayedChild(1);
					}
					else{
						listAndMessageViewAnimator.setDisplayedChild(0);
					}
					
					mainViewAnimator.setDisplayedChild(1);
				}
				catch(Exception ex){					
					ex.printStackTrace();
				}	
    		}
		}.execute();
	}
	
	/**
	 * Reacts only to the purchase-time key and runs handleAds again; all other preference changes
	 * are ignored.
	 */
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){		
		if("IN_APP_PURCHASED_ITEM_CHANGED_TIME".equals(key)){
			handleAds();
		}
	}
	
	private void handleAds(){
		try{						
			// The purchase is looked up under the item name "removeads" in this controller's
			// shared preferences.
			if(BillingService.isPurchased(getSharedPreferences(), "removeads")){					
				Utils.hideAd(view);
			}
			else{
				Utils.showAd(this.getActivity(), view);
			}				
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public class ScoreListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        
        public ScoreListAdapter(Context context) {        	
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Counts scoreData directly, so the list only sees a change after notifyDataSetChanged.
         */
        public int getCount() {
            return scoreData.size();
        }

        /**
         * Returns null when position is past the end instead of throwing.
         */
        public Object getItem(int position) {
        	Object ret = null;
        	if(scoreData != null && scoreData.size() > position){
        		ret = scoreData.get(position);
        	}
            return ret;
        }

        /**
         * Every row gets id 0, so ids cannot tell rows apart.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * The row view is inflated without a parent and reused through a ViewHolder stored as its
         * tag. Font sizes are set only when a view is inflated, and the cast requires the activity
         * to be a DictionaryActivity. Any exception is printed and convertView is returned as it
         * stands.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	try{
	            ViewHolder holder;	          
	            if (convertView == null) {	            	
	                convertView = mInflater.inflate(R.layout.score_list_content, null);	
	        
	                holder = new ViewHolder();
	                holder.scoreTextView = (TextView) convertView.findViewById(R.id.score_view);
	                holder.nameTextView = (TextView) convertView.findViewById(R.id.score_type);
	                holder.checkbox = (CheckBox) convertView.findViewById(R.id.check_box);	                
	                holder.scoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity)ScoreListViewController.this.getActivity()).getEnglishFontSize());
	                holder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity)ScoreListViewController.this.getActivity()).getEnglishFontSize());	                
	                
	                holder.timeTextView = (TextView) convertView.findViewById(R.id.time_view);	                	                	                
	                // The time text is 0.7 of the English font size: a 20 px size gives 14 px.
	                holder.timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity)ScoreListViewController.this.getActivity()).getEnglishFontSize() * 0.7f);
	                	                
	                convertView.setTag(holder);
	            } else {
	            	holder = (ViewHolder) convertView.getTag();
	            }
	
	            final String[] score = scoreData.get(position);
	            // Joins index 3, a space and "%", then index 4, for example "80 %" followed by the
	            // type description.
	            holder.scoreTextView.setText(score[3] + " %" + score[4]);
	            holder.nameTextView.setText(score[2]);
	            holder.timeTextView.setText(score[1]);
	            // The listener is detached before setChecked because a recycled view still carries
	            // the listener of its previous row. Without this, binding would write this row's
	            // state into the other row's array.
	            holder.checkbox.setOnCheckedChangeListener(null);
	            holder.checkbox.setChecked("1".equals(score[5]));
	            // The listener captures this row's array, so ticking writes straight into the
	            // element held in scoreData.
	            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							score[5] = "1";
						}
						else{
							score[5] = "0";
						}
					}
				});	           
        	}
        	catch(Exception ex){
        		ex.printStackTrace();
        	}
            return convertView;
        }
        
        class ViewHolder {
        	TextView scoreTextView;
            TextView nameTextView;
            TextView timeTextView;   
            CheckBox checkbox;
        }
    }	

}
