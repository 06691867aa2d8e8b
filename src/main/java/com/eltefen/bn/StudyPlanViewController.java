/*
 * Shows the saved study plan as a checkable list of words with translation and time, and lets the
 * user share or delete the checked entries. Each row in studyPlanData is a six-element string
 * array whose value 5 is the selection flag, "1" or "0"; the select-all box and each row checkbox
 * write it, and share and delete read it. The constructor wires the views and listeners, then
 * loads rows from the database in an AsyncTask. A broadcast with the update-time key marks the
 * list stale, so the next onResume reloads it. Tapping a row sends its word to the word details
 * screen and switches to tab 0.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class StudyPlanViewController extends AbstractViewController {

    /**
     * Formats a plan's stored time in millis as year-month-day plus 24-hour hour and minute, in
     * the default time zone, for row value 4.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Only a default; the constructor replaces it with the activity's gravity before the list
     * inflates any row.
     */
    private int gravity = Gravity.LEFT;
    /**
     * The adapter reads this list directly. It is replaced as a whole only in onPostExecute and
     * shrunk only in the delete task's onPreExecute, both on the UI thread.
     */
    private final List<String[]> studyPlanData = new ArrayList<String[]>();
    private StudyPlanListAdapter studyPlanListAdapter;
    /**
     * Set by broadcastMessageReceived and cleared by onResume, so several update broadcasts while
     * the screen is away cause only one reload.
     */
    private boolean isStudyPlanChanged;
    private View view;
    private ListView listView;
    private ViewAnimator mainViewAnimator;
    private ViewAnimator listAndMessageViewAnimator;
    private CheckBox checkBoxAll;
    private Typeface typeface;
    /**
     * Keyed by row id, which is value 0 of a row; delete removes the matching entries.
     */
    private Map<String,Long> studyPlanMap;

    public StudyPlanViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.study_plan);

        try {
        	// The cast needs the hosting activity to be a DictionaryActivity; a failure here or
        	// below is printed, and every field not yet assigned stays null.
        	studyPlanMap = ((DictionaryActivity) getActivity()).getCurrentStudyPlan();
        	
            // initialize list view adapter
            studyPlanListAdapter = new StudyPlanListAdapter(getActivity());
            isStudyPlanChanged = false;

            // find ui components
            view = getView();
            // These ids are looked up in the R.layout.study_plan view passed to the super
            // constructor.
            listView = (ListView) view.findViewById(R.id.list_view);
            mainViewAnimator = (ViewAnimator) view.findViewById(R.id.main_view_flipper);
            listAndMessageViewAnimator = (ViewAnimator) view.findViewById(R.id.list_and_message_view_flipper);
            checkBoxAll = (CheckBox) view.findViewById(R.id.check_box_all);

            // set click listeners
            view.findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    shareWordsFromStudyPlan();
                }
            });
            view.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deleteSelectedWordsFromStudyPlan();
                }
            });
            // set click listeners
            checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Rewrites the flag of every row, not only the visible ones, so share and
                    // delete see the whole list as checked or unchecked.
                    try {
                        final int len;
                        if (isChecked) {
                            len = studyPlanData.size();
                            for (int i = 0; i < len; i++) {
                                studyPlanData.get(i)[5] = "1";
                            }
                        } else {
                            len = studyPlanData.size();
                            for (int i = 0; i < len; i++) {
                                studyPlanData.get(i)[5] = "0";
                            }
                        }
                        // The redraw resets the visible checkboxes from the flags; getView
                        // detaches each row listener before setChecked, so this does not feed back
                        // into the rows.
                        studyPlanListAdapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Typeface and gravity are read once here; getView applies them only when it inflates
            // a new row view.
            typeface = ((DictionaryActivity) getActivity()).getTypeFace();
			gravity = ((DictionaryActivity) getActivity()).getGravity();

            // set adapter
            listView.setAdapter(studyPlanListAdapter);
            // load study plan and display the words
            loadStudyPlanAndDisplay();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Runs on every resume, whether or not a reload follows.
            Utils.hideKeyboard(getActivity());
            if (isStudyPlanChanged) {
                // Cleared before the reload starts, so a broadcast that arrives during the load
                // sets it again for the next resume.
                isStudyPlanChanged = false;
                // load study plan and display the words
                loadStudyPlanAndDisplay();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadStudyPlanAndDisplay() {
        // Child 0 of the main animator is the loading state and child 1 the content; the database
        // read runs off the UI thread in between, and its rows replace studyPlanData on the UI
        // thread.
        new AsyncTask<String, String, String>() {
            // Filled by doInBackground and copied over in onPostExecute, so the adapter never
            // reads a half-built list.
            private final List<String[]> rows = new ArrayList<String[]>();

            @Override
            protected void onPreExecute() {
                try {
                    // set animator view
                    mainViewAnimator.setDisplayedChild(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... arg0) {
                // load study plan data from database
                loadStudyPlanFromDatabase(rows);
                // The result is not used; onPostExecute reads rows instead.
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    studyPlanData.clear();
                    studyPlanData.addAll(rows);
                    // update data in adapter
                    studyPlanListAdapter.notifyDataSetChanged();
                    // Child 1 of the inner animator is the list and child 0 the empty-list
                    // message.
                    if (studyPlanData.size() > 0) {
                        // set animator view
                        listAndMessageViewAnimator.setDisplayedChild(1);
                    } else {
                        // set animator view
                        listAndMessageViewAnimator.setDisplayedChild(0);
                    }
                    // set animator view
                    mainViewAnimator.setDisplayedChild(1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    @Override
    public void broadcastMessageReceived(String key, String value) {
        // Only the key matters; the value is ignored.
        if ("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME".equals(key)) {
            isStudyPlanChanged = true;
        }
    }

    /**
     * Builds the display rows into the given empty list. Any failure, such as a non-numeric time,
     * ends the loop, so the list keeps only the rows built before that point.
     */
    private void loadStudyPlanFromDatabase(List<String[]> rows) {
        try {
        	// Each plan array needs at least four values, with value 3 a time in millis that
        	// Long.parseLong accepts.
        	List<String[]> sPlans = DatabaseAccessor.getStudyPlanWidthWord();

            // build the display rows
            // plan values: id, word, translation, time in millis
            // row values: id, word, formatted translation, translation, formatted time, selected flag
            for (int i = 0; i < sPlans.size(); i++) {
            	String[] sPlan = sPlans.get(i);
            	// Example: a plan {"7", "apple", "T", "0"} becomes {"7", "apple", formatted "T",
            	// "T", the formatted time of 0 millis, "0"}, so every row starts unchecked.
            	String[] row = new String[6];
            	row[0] = sPlan[0];
            	row[1] = sPlan[1];
            	row[3] = sPlan[2];
            	row[4] = DATE_FORMAT.format(new Date(Long.parseLong(sPlan[3])));            	
            	row[5] = "0";
            	// Assigned after row[3] because it formats that value.
            	row[2] = ((DictionaryActivity) getActivity()).getFormattedString(row[3]);
            	rows.add(row);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a plain-text message from the checked rows and hands it to a share chooser, or shows
     * a notice when nothing is checked.
     */
    private void shareWordsFromStudyPlan() {
        try {
            final List<String> selectedIds = new ArrayList<String>();
            String message = "";
            // collect selected text
            for (int i = studyPlanData.size() - 1; i >= 0; i--) {
                if ("1".equals(studyPlanData.get(i)[5])) {
                    String serial = studyPlanData.get(i)[0];
                    selectedIds.add(serial);
                    message = message + studyPlanData.get(i)[1] + ":" + studyPlanData.get(i)[3] + "\n";
                }
            }
            // The share goes ahead only when at least one checked row was found.
            if (selectedIds.size() > 0) {
                // share text
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                // The chooser asks for the target app each time, with the title "Share".
                getActivity().startActivity(Intent.createChooser(sharingIntent, "Share"));
            } else {
                // The dialog cannot be cancelled; only its OK button closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.no_words_selected)).setCancelable(false).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // do not do anything
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only asks for confirmation; the rows are removed in
     * deleteSelectedWordsFromStudyPlanConfirmed when the user answers yes.
     */
    private void deleteSelectedWordsFromStudyPlan() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.message_delete_selected_words_confirm_studyplan)).setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deleteSelectedWordsFromStudyPlanConfirmed();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // no do not do anything
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the checked rows from the list and the map on the UI thread, deletes their ids from
     * the database in the background, then shows the list or the empty message.
     */
    private void deleteSelectedWordsFromStudyPlanConfirmed() {
        new AsyncTask<String, String, String>() {
            private final List<String> selectedIds = new ArrayList<String>();

            @Override
            protected void onPreExecute() {
                try {
                    // set animator view
                    mainViewAnimator.setDisplayedChild(0);
                    // collect selected ids, on the UI thread that reads the list and the map
                    for (int i = studyPlanData.size() - 1; i >= 0; i--) {
                        if ("1".equals(studyPlanData.get(i)[5])) {
                            String serial = studyPlanData.get(i)[0];
                            selectedIds.add(serial);
                            // remove from study plan
                            studyPlanMap.remove(serial);
                            // remove from data
                            studyPlanData.remove(i);
                        }
                    }
                    // Notified here because the list already shrank on the UI thread, before any
                    // background work.
                    studyPlanListAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... arg0) {
                try {
                    // delete word from study plan
                    if (selectedIds.size() > 0) {
                    	// The in-memory list and map were already changed in onPreExecute, so if
                    	// this call throws they no longer match the database until the next reload.
                    	DatabaseAccessor.removeFromStudyPlan(selectedIds);                    	
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // update data in adapter
                    studyPlanListAdapter.notifyDataSetChanged();
                    // Chooses between list and empty message by the rows left after removal.
                    if (studyPlanData.size() > 0) {
                        // set animator view
                        listAndMessageViewAnimator.setDisplayedChild(1);
                    } else {
                        // set animator view
                        listAndMessageViewAnimator.setDisplayedChild(0);
                    }
                    // set animator view
                    mainViewAnimator.setDisplayedChild(1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Reacts only to the two font factor keys; any other key is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            // Sizes are set only when a row view is first inflated, so both font keys rebuild the
            // rows.
            if ("KEY_FONT_FACTOR_ENGLISH".equals(key) || "KEY_FONT_FACTOR_BENGALI".equals(key)) {
                handleFontSizeChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleFontSizeChanged() {
        try {
            // The adapter is null only when the constructor failed before creating it.
            if (studyPlanListAdapter != null) {
                // Setting the adapter again drops the recycled rows, so every row is inflated anew
                // with the new sizes.
                listView.setAdapter(studyPlanListAdapter);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * This is the list adapter class for displaying the study plan data.
     */
    public class StudyPlanListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public StudyPlanListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return studyPlanData.size();
        }

        /**
         * Returns null for an index past the end; a negative index reaches studyPlanData.get and
         * throws.
         */
        public Object getItem(int index) {
            Object ret = null;
            if (studyPlanData != null && studyPlanData.size() > index) {
                ret = studyPlanData.get(index);
            }
            return ret;
        }

        /**
         * Every item reports id 0; rows are told apart by value 0 of their arrays instead.
         */
        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(final int index, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // Fonts, sizes and spacing are set only on first inflation, because a recycled
                // view keeps those it was given.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.study_plan_list_content, null);
                    holder = new ViewHolder();
                    holder.englishTextView = (TextView) convertView.findViewById(R.id.english_word);
                    holder.transTextView = (TextView) convertView.findViewById(R.id.trans_word);
                    holder.checkbox = (CheckBox) convertView.findViewById(R.id.check_box);
                    // set english font size
                    holder.englishTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity) getActivity()).getEnglishFontSize());
                    // set the font style and gravity
                    holder.transTextView.setTypeface(typeface);
                    holder.transTextView.setGravity(gravity);
                    // set other font size
                    holder.transTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            ((DictionaryActivity) getActivity()).getOtherFontSize());
                    // check which application it is running on
                    if (getActivity().getPackageName().endsWith(".bn")) {
                        // Adds 40 percent of the current text size in pixels as extra spacing,
                        // e.g. 30 px text gets 12 px, only when the package name ends with ".bn".
                        holder.transTextView.setLineSpacing(holder.transTextView.getPaint().getTextSize() * .4f, 1);
                    }
                    // find time text view
                    holder.timeTextView = (TextView) convertView.findViewById(R.id.time_view);
                    // The time is drawn at 0.7 of the English size, e.g. 40 px becomes 28 px.
                    holder.timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity) getActivity())
                            .getEnglishFontSize() * 0.7f);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Texts and checkbox state are set on every call, since a recycled view may have
                // shown another row.
                final String[] studyPlan = studyPlanData.get(index);
                holder.englishTextView.setText(studyPlan[1]);
                holder.transTextView.setText(studyPlan[2]);
                holder.timeTextView.setText(studyPlan[4]);
                // set checked change listener
                holder.checkbox.setOnCheckedChangeListener(null);
                holder.checkbox.setChecked("1".equals(studyPlan[5]));
                // The listener captures this row's array, so a toggle writes its flag directly;
                // the select-all box is not updated.
                holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            studyPlan[5] = "1";
                        } else {
                            studyPlan[5] = "0";
                        }
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Sends the row's word under the word details search key, then switches to
                        // tab 0, which TabRootManager fills with WordDetailsViewController.
                        getTabRootManager().sendBroadcastMessage(WordDetailsViewController.BROADCAST_SEARCH_KEY, studyPlan[1]);
                        ((DictionaryActivity) getActivity()).setCurrentTab(0);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }

        /**
         * Kept as the row view's tag, so recycled views skip findViewById.
         */
        class ViewHolder {
            TextView englishTextView;
            TextView transTextView;
            TextView timeTextView;
            CheckBox checkbox;
        }
    }
}
