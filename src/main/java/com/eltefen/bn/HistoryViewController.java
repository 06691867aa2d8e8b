/*
 * Shows stored history entries as a checkable list and lets the user share or delete the checked
 * ones. A background task reads rows from DatabaseAccessor into a local list, and the UI thread
 * then copies them into historyData, which the inner HistoryListAdapter draws. Each row is a
 * String[6] holding serial, word, formatted text, raw text, formatted time and a "1"/"0" selection
 * flag at index 5. The select-all box, the row checkboxes, share and delete all go through that
 * flag. The list reloads on resume when the activity reports a changed history, and the rows are
 * rebuilt when a font-size preference changes; tapping a row sends its word as a search and
 * switches to tab 0.
 */
package com.eltefen.bn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryViewController extends AbstractViewController {
    /**
     * Turns stored millisecond timestamps into local time to the minute, year first.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private View v;
    private ListView listView;
    private CheckBox checkBoxAll;
    private ViewAnimator mainViewAnimator;
    private ViewAnimator listAndMessageViewAnimator;
    
    private Typeface typeface;
    /**
     * LEFT applies only until the constructor reads the gravity from the activity.
     */
    private int gravity = Gravity.LEFT;
    
    /**
     * The list is changed only on the UI thread, in onPreExecute, onPostExecute and the checkbox
     * listeners; the background load fills a separate list.
     */
    private final List<String[]> historyData = new ArrayList<>();
    private HistoryListAdapter historyListAdapter;

    public HistoryViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.study_plan);
        
        try {
            // Created first because the list view and the select-all listener both depend on it.
            historyListAdapter = new HistoryListAdapter(getActivity());
            
            v = getView();
            listView = (ListView)v.findViewById(R.id.list_view);
            mainViewAnimator = (ViewAnimator)v.findViewById(R.id.main_view_flipper);
            listAndMessageViewAnimator = (ViewAnimator)v.findViewById(R.id.list_and_message_view_flipper);
            checkBoxAll = (CheckBox)v.findViewById(R.id.check_box_all);
            
            v.findViewById(R.id.button_share).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    shareWordsFromHistory();
                }
            });
            
            v.findViewById(R.id.button_delete).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    deleteSelectedWordsFromHistory();
                }
            });
            
            checkBoxAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        // Every row's flag is set, and then notifyDataSetChanged redraws the
                        // visible checkboxes; getView detaches a row's listener before setChecked,
                        // so the redraw does not write back.
                        if(isChecked) {
                            int len = historyData.size();
                            
                            for(int i = 0; i < len; i++) {
                                historyData.get(i)[5] = "1";
                            }
                        }
                        else {
                            int len = historyData.size();
                            
                            for(int i = 0; i < len; i++) {
                                historyData.get(i)[5] = "0";
                            }
                        }
                        
                        historyListAdapter.notifyDataSetChanged();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            
            // Read once here, so only row views inflated after this use the activity's typeface
            // and gravity.
            typeface = ((DictionaryActivity)getActivity()).getTypeFace();
            gravity = ((DictionaryActivity)getActivity()).getGravity();
            
            listView.setAdapter(historyListAdapter);
            
            loadHistoryAndDisplay();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        try {
            Utils.hideKeyboard(getActivity());
            
            // The flag is cleared before the reload starts, so a second resume will not load again
            // unless the history changes once more.
            if(((DictionaryActivity)getActivity()).isHistoryChanged()) {
                ((DictionaryActivity)getActivity()).setHistoryChanged(false);
                loadHistoryAndDisplay();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void loadHistoryAndDisplay() {
        // Main animator child 0 is shown while the task runs and child 1 when it ends; in the
        // inner animator, child 1 is shown when there are rows and child 0 when there are none.
        new AsyncTask<String, String, String>() {
            private final List<String[]> rows = new ArrayList<>();
            
            @Override
            protected void onPreExecute() {
                try {
                    mainViewAnimator.setDisplayedChild(0);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            protected String doInBackground(String... params) {
                // The rows are built here off the UI thread; onPostExecute puts them in the
                // shared list that the adapter reads.
                loadHistoryFromDatabase(rows);
                return null;
            }
            
            @Override
            protected void onPostExecute(String param) {
                try {
                    // Clearing and adding on the UI thread followed by notifyDataSetChanged keeps
                    // the adapter from seeing a half-filled list.
                    historyData.clear();
                    historyData.addAll(rows);
                    historyListAdapter.notifyDataSetChanged();
                    
                    if(historyData.size() > 0) {
                        listAndMessageViewAnimator.setDisplayedChild(1);
                    }
                    else {
                        listAndMessageViewAnimator.setDisplayedChild(0);
                    }
                    
                    mainViewAnimator.setDisplayedChild(1);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
        }.execute();
        
    }
    
    /**
     * Builds the rows for historyData from the database into the given empty list. Every row starts
     * unselected, so earlier selections are lost on reload.
     */
    private void loadHistoryFromDatabase(List<String[]> rows) {
        try {
            // Each entry is read as serial, word, text and epoch milliseconds in decimal, so an
            // entry {id, w, t, ms} becomes the row {id, w, formatted(t), t, formatted(ms), "0"}.
            List<String[]> entries = DatabaseAccessor.getHistoryWidthWord();
            
            for(int i = 0; i < entries.size(); i++) {
                String[] entry = entries.get(i);
                
                String[] row = new String[6];
                
                row[0] = entry[0];
                row[1] = entry[1];
                row[3] = entry[2];
                // parseLong throws on a non-numeric value, and the catch sits outside the loop, so
                // rows built before a bad entry are kept and every later entry is dropped.
                row[4] = DATE_FORMAT.format(new Date(Long.parseLong(entry[3])));
                row[5] = "0";
                
                // Filled after row[3] because it is derived from it.
                row[2] = ((DictionaryActivity)getActivity()).getFormattedString(row[3]);
                
                rows.add(row);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void shareWordsFromHistory() {
        try {
            List<String> selectedIds = new ArrayList<>();
            
            String message = "";
            int len = historyData.size();
            
            // The rows are walked from last to first, so the message lists them in reverse;
            // checked rows ("a","x") at 0 and ("b","y") at 1 give "b:y\na:x\n".
            for(int i = len - 1; i >= 0; i--) {
                if("1".equals(historyData.get(i)[5])) {
                    String serial = historyData.get(i)[0];
                    
                    selectedIds.add(serial);
                    
                    message += (historyData.get(i)[1] + ":" + historyData.get(i)[3] + "\n");
                }
            }
            
            // Counting selected serials decides whether to share at all; with none checked, a
            // dialog with only an OK button is shown instead.
            if(selectedIds.size() > 0) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                
                getActivity().startActivity(Intent.createChooser(sharingIntent,"Share"));
            }
            else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                
                builder.setMessage(getString(R.string.no_words_selected)).setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
                
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only Yes continues to the deletion, and No closes the dialog without changing anything.
     */
    private void deleteSelectedWordsFromHistory() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.message_delete_selected_words_confirm_history)).setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    deleteSelectedWordsFromHistoryConfirmed();
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                }
            });
            
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletion walks the list backwards so that removing index i does not shift rows that have not
     * been checked yet. Rows leave the in-memory list on the UI thread before the database call,
     * so a failed database call still hides them until the next reload.
     */
    private void deleteSelectedWordsFromHistoryConfirmed() {
        new AsyncTask<String, String, String>() {
            private final List<String> selectedIds = new ArrayList<>();
            
            @Override
            protected void onPreExecute() {
                try {
                    mainViewAnimator.setDisplayedChild(0);
                    
                    for(int i = historyData.size() - 1; i >= 0; i--) {
                        if("1".equals(historyData.get(i)[5])) {
                            String serial = historyData.get(i)[0];
                            
                            selectedIds.add(serial);//Collecting selected id to delete later
                            
                            historyData.remove(i);
                        }
                    }
                    historyListAdapter.notifyDataSetChanged();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            protected String doInBackground(String... params) {
                try {
                    // With nothing checked, the database is not called, but the animators still
                    // switch as usual.
                    if(selectedIds.size() > 0) {
                        DatabaseAccessor.removeFromHistory(selectedIds);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                
                return null;
            }
            
            @Override
            protected void onPostExecute(String param) {
                try {
                    // Chooses between the list and the empty-state child from what is left after
                    // the removal in onPreExecute.
                    historyListAdapter.notifyDataSetChanged();
                    
                    if(historyData.size() > 0) {
                        listAndMessageViewAnimator.setDisplayedChild(1);
                    }
                    else {
                        listAndMessageViewAnimator.setDisplayedChild(0);
                    }
                    
                    mainViewAnimator.setDisplayedChild(1);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
        }.execute();
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            // Only the two font-size preferences rebuild the rows; any other key is ignored.
            if("KEY_FONT_FACTOR_ENGLISH".equals(key) || "KEY_FONT_FACTOR_BENGALI".equals(key)) {
                handleFontSizeChanged();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void handleFontSizeChanged() {
        try {
            // Guards against a preference change that arrives before the constructor has created
            // the adapter.
            if(historyListAdapter != null) {
                // Setting the adapter again drops the recycled rows, so every row is inflated anew
                // with the new sizes.
                listView.setAdapter(historyListAdapter);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public class HistoryListAdapter extends BaseAdapter {
        
        private LayoutInflater mInflater;
        
        public HistoryListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        
        public int getCount() {
            // Reads the live list size, so a notifyDataSetChanged is needed after every change to
            // historyData.
            return historyData.size();
        }
        
        public Object getItem(int position) {
            Object ret = null;

            // A position past the end gives null instead of throwing.
            if(historyData != null && historyData.size() > position) {
                ret = historyData.get(position);
            }

            return ret;
        }

        public long getItemId(int position) {
            // Every row reports the same id, 0.
            return 0;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                
                if(convertView == null) {
                    // Sizes, typeface and gravity are applied only when a row view is first
                    // created; a font preference change rebuilds the rows in
                    // handleFontSizeChanged.
                    convertView = mInflater.inflate(R.layout.study_plan_list_content, null);
                    
                    holder = new ViewHolder();
                    holder.englishTextView = (TextView)convertView.findViewById(R.id.english_word);
                    holder.transTextView = (TextView)convertView.findViewById(R.id.trans_word);
                    holder.checkbox = (CheckBox)convertView.findViewById(R.id.check_box);
                    
                    holder.englishTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity)getActivity()).getEnglishFontSize());
                    holder.transTextView.setTypeface(typeface);
                    holder.transTextView.setGravity(gravity);
                    holder.transTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity)getActivity()).getOtherFontSize());
                    
                    if(getActivity().getPackageName().endsWith(".bn")) {
                        // Adds line spacing equal to 40% of the current text size, for example 12
                        // px for 30 px text.
                        holder.transTextView.setLineSpacing(holder.transTextView.getPaint().getTextSize() * 0.4f, 1f);
                    }
                    
                    holder.timeTextView = (TextView)convertView.findViewById(R.id.time_view);
                    // Time text is 70% of the English font size, for example 28 px when that size
                    // is 40 px.
                    holder.timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity)getActivity()).getEnglishFontSize() * 0.7f);
                    
                    convertView.setTag(holder);
                }
                else {
                    holder = (HistoryListAdapter.ViewHolder)convertView.getTag();
                }
                
                final String[] entry = historyData.get(position);
                
                holder.englishTextView.setText(entry[1]);
                holder.transTextView.setText(entry[2]);
                holder.timeTextView.setText(entry[4]);
                
                // Detached first because a recycled view still holds the previous row's listener,
                // which would otherwise write this row's checked state into the old row's array.
                holder.checkbox.setOnCheckedChangeListener(null);
                holder.checkbox.setChecked("1".equals(entry[5]));
                
                // The listener captures this row's own array, so toggling the box changes only
                // entry[5] for this position.
                holder.checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked) {
                            entry[5] = "1";
                        }
                        else {
                            entry[5] = "0";
                        }
                    }
                });
                
                convertView.setOnClickListener(new OnClickListener() {
                    public void onClick(final View v) {
                        // Sends the word in entry[1] under the search broadcast key, and the next
                        // line switches to tab 0 so that the result can be seen.
                        getTabRootManager().sendBroadcastMessage(WordDetailsViewController.BROADCAST_SEARCH_KEY, entry[1]);
                        ((DictionaryActivity)getActivity()).setCurrentTab(0);
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            
            // When an exception occurs, this returns whatever convertView holds at that point,
            // which may be a view that was not fully bound.
            return convertView;
        }
        
        /**
         * Caches the child lookups for one row view and is stored as that view's tag.
         */
        class ViewHolder {
            TextView timeTextView;
            TextView englishTextView;
            TextView transTextView;
            CheckBox checkbox;
        }
    }
}
