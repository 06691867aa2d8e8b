/*
 * Turns a list of ListItem entries into rows of an expandable list. Each ListItem is a group whose
 * header shows its key, and each element of its vals is a child. A child is itself a list: its
 * first element is the top text, and the rest are joined into the bottom text. Fonts, colours,
 * sizes and link settings come from the DictionaryActivity, and link taps go to
 * WordDetailsViewController.textLinkClicked. Observers are kept in this adapter's own
 * DataSetObservable, and most methods pass exceptions to Utils.show and return a default instead
 * of throwing.
 */
package com.zalnotor.adapters;

import android.annotation.SuppressLint;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnotor.items.ListItem;
import com.zalnotor.utils.SpanUtils;
import com.zalnotor.utils.Utils;
import com.zalnotor.viewcontroller.WordDetailsViewController;
import com.eltefen.bn.DictionaryActivity;
import com.eltefen.bn.R;

import java.util.List;

public class WordDetailsExpandableListAdapter extends BaseExpandableListAdapter {

    public final WordDetailsViewController wordDetailsViewController;
    /**
     * Each element is cast to ListItem. The adapter keeps the caller's reference, so changes the
     * caller makes appear only once notifyDataSetChanged reaches the list.
     */
    public final List listItems;
    /**
     * Holds every observer: register, unregister and both notify methods are overridden to use
     * this field.
     */
    public final DataSetObservable dataSetObservable;
    /**
     * Read once in the constructor, so a theme change needs a new adapter before backgrounds and
     * indicators follow it. Values 0, 1, 4, 7 and 8 get their own branches below.
     */
    public final int themeStyle;
    public final LayoutInflater mInflater;
    public final DictionaryActivity dictionaryActivity;

    public WordDetailsExpandableListAdapter(DictionaryActivity dictionaryActivity, List listItems,
                                            WordDetailsViewController wordDetailsViewController) {
        dataSetObservable = new DataSetObservable();
        this.dictionaryActivity = dictionaryActivity;
        this.wordDetailsViewController = wordDetailsViewController;
        this.listItems = listItems;
        this.themeStyle = dictionaryActivity.getThemeStyle();
        mInflater = LayoutInflater.from(dictionaryActivity);
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Ids are the positions themselves (see getGroupId and getChildId), so an id names the same
     * item only while the list keeps its order.
     */
    public boolean hasStableIds() {
        return true;
    }

    public Object getChild(int groupPosition, int childPosition) {
        List val = null;
        try {
            // Both an out-of-range position and a wrong element type land in the catch, and the
            // caller then gets null.
            val = (List) ((ListItem) listItems.get(groupPosition)).getVals().get(childPosition);
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
        return val;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Styling that does not depend on position is applied once, when a row is inflated. Text,
     * sizes, visibility, listeners and background are set on every bind, because a recycled view
     * still carries the previous child's state.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        try {

            ChildViewHolder childViewHolder;
            if (convertView == null) {
                // Inflated without a parent, so layout params on the layout's root are not
                // resolved against the list.
                convertView = mInflater.inflate(R.layout.group_child_content, null);

                childViewHolder = new ChildViewHolder();
                childViewHolder.mainChildInnerView = convertView.findViewById(R.id.main_inner_view);
                childViewHolder.topTextView = (TextView) convertView.findViewById(R.id.top_view);
                childViewHolder.bottomTextView = (TextView) convertView.findViewById(R.id.bottom_view);

                Typeface typeface = dictionaryActivity.getToTypeface();
                childViewHolder.topTextView.setTypeface(typeface);
                childViewHolder.topTextView.setGravity(dictionaryActivity.getGravity());
                childViewHolder.topTextView.setTextColor(dictionaryActivity.getSecondaryTextColor());
                childViewHolder.topTextView.setLinkTextColor(dictionaryActivity.getLinkTextColor());

                childViewHolder.bottomTextView.setTextColor(dictionaryActivity.getExpandableListTextColor());
                childViewHolder.bottomTextView.setLinkTextColor(dictionaryActivity.getLinkTextColor());

                convertView.setTag(childViewHolder);

            } else {
                // A recycled row always has the holder that the branch above attached as its tag.
                childViewHolder = (ChildViewHolder) convertView.getTag();
            }

            // If getChild returned null, values.get(0) throws below, and the outer catch returns
            // the recycled row with whatever it showed before.
            final List values = (List) getChild(groupPosition, childPosition);
            final String upperText;
            String bottom = null;


            // Sizes are in pixels and are read on each bind, so font size changes on the activity
            // show up as rows rebind.
            childViewHolder.topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dictionaryActivity.
                    getOtherFontSize());
            childViewHolder.bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dictionaryActivity.
                    getEnglishFontSize());
            // A null first element hides the top view rather than showing empty text.
            upperText = (String) values.get(0);
            if (upperText == null) {
                childViewHolder.topTextView.setVisibility(View.GONE);
            } else {
                childViewHolder.topTextView.setText(dictionaryActivity.getFormattedString(upperText));
                childViewHolder.topTextView.setVisibility(View.VISIBLE);
            }

            // A child with only a top text hides the bottom view. For example, ["run", "to move
            // fast", "to flee"] in a DEFINITION group with links off gives the bottom text "to
            // move fast\nto flee".
            if (values.size() > 1){

                ListItem listItem = (ListItem) listItems.get(groupPosition);

                // DEFINITION and EXAMPLE groups join whole lines; every other key joins values,
                // each passed through Utils.initCap, with ", ".
                if ("DEFINITION".equals(listItem.getKey()) || "EXAMPLE".equals(listItem.getKey())) {
                    if (!dictionaryActivity.isEnableLinks()) {
                        for (int k = 1; k < values.size(); k++) {
                            if (bottom == null) {
                                bottom = (String) values.get(k);
                            } else {
                                bottom += ("\n" + (String) values.get(k));
                            }
                        }
                        childViewHolder.bottomTextView.setText(bottom);
                    } else {
                        for (int k = 1; k < values.size(); k++) {
                            if (bottom == null) {
                                // With links on, each line goes through
                                // Utils.getModifiedLinkedString and lines are joined with "<br>"
                                // instead of "\n". The result is handed to
                                // SpanUtils.getSpannableStringBuilder rather than straight to
                                // setText.
                                bottom = Utils.getModifiedLinkedString((String) values.get(k));
                            } else {
                                bottom += ("<br>" + Utils.getModifiedLinkedString((String) values.get(k)));
                            }
                        }
                        childViewHolder.bottomTextView.setText(SpanUtils.getSpannableStringBuilder(bottom, new SpanUtils.OnClickListener() {
                            @Override
                            public void onClick(String linkText) {
                                // The second argument is true for taps inside the bottom text; the
                                // top text listener below passes false.
                                wordDetailsViewController.textLinkClicked(linkText, true);
                            }
                        }, dictionaryActivity.isUnderlineVisible()));
                        if (!dictionaryActivity.isUnderlineVisible()) {
                            // A highlight colour of 0 is transparent, so a tapped link shows no
                            // coloured flash when underlines are hidden.
                            childViewHolder.bottomTextView.setHighlightColor(0);
                        }
                        // Without LinkMovementMethod the TextView does not dispatch taps to the
                        // clickable spans built above.
                        childViewHolder.bottomTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } else {
                    if (!dictionaryActivity.isEnableLinks()) {
                        for (int k = 1; k < values.size(); k++) {
                            if (bottom == null) {
                                bottom = Utils.initCap((String) values.get(k));
                            } else {
                                bottom += (", " + Utils.initCap((String) values.get(k)));
                            }
                        }
                        childViewHolder.bottomTextView.setText(bottom);
                    } else {
                        for (int k = 1; k < values.size(); k++) {
                            if (bottom == null) {
                                // Each value is wrapped in its own <u>…</u> pair, with ", "
                                // outside the tags. Two values a and b become "<u>" + initCap(a) +
                                // "</u>, <u>" + initCap(b) + "</u>" before SpanUtils parses it.
                                bottom = "<u>" + Utils.initCap((String) values.get(k)) + "</u>";
                            } else {
                                bottom += (", <u>" + Utils.initCap((String) values.get(k)) + "</u>");
                            }
                        }
                        childViewHolder.bottomTextView.setText(SpanUtils.getSpannableStringBuilder(bottom, new SpanUtils.OnClickListener() {
                            @Override
                            public void onClick(String linkText) {
                                wordDetailsViewController.textLinkClicked(linkText, true);
                            }
                        }, dictionaryActivity.isUnderlineVisible()));
                        if (!dictionaryActivity.isUnderlineVisible()) {
                            childViewHolder.bottomTextView.setHighlightColor(0);
                        }
                        childViewHolder.bottomTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
                // Set last so a recycled row that had the bottom view hidden shows it again.
                childViewHolder.bottomTextView.setVisibility(View.VISIBLE);

            } else {
                childViewHolder.bottomTextView.setVisibility(View.GONE);
            }

            // Replaced on each bind so the listener captures this child's upperText. isEnableLinks
            // is checked at tap time, not bind time.
            childViewHolder.topTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dictionaryActivity.isEnableLinks() && upperText != null) {
                        wordDetailsViewController.textLinkClicked(upperText, false);
                    }
                }
            });

            // Theme 1 gets the clear inner background; every other theme gets the standard one.
            if (themeStyle == 1) {

                childViewHolder.mainChildInnerView.setBackgroundResource(R.drawable.shadow_inner_clear_background);

            } else {

                childViewHolder.mainChildInnerView.setBackgroundResource(R.drawable.shadow_inner_background);

            }

        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }

        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        int value = 0;
        try {

            // A position equal to the size gives 0 directly; any other out-of-range position
            // throws, is caught, and also gives 0.
            if (groupPosition != listItems.size()) {
                value = ((ListItem) listItems.get(groupPosition)).getVals().size();
            }

        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
        return value;
    }

    public DataSetObservable getDataSetObservable() {
        return dataSetObservable;
    }

    public Object getGroup(int groupPosition) {
        String listDataHeader = "";
        try {

            // A null list or a position past the end gives the empty header "". A negative
            // position throws inside the try and also returns "".
            if (listItems != null && listItems.size() > groupPosition && groupPosition != listItems.size()) {
                listDataHeader = ((ListItem) listItems.get(groupPosition)).getKey();
            }

        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
        return listDataHeader;
    }

    public int getGroupCount() {
        int value = 0;
        try {
            // A null listItems throws here and yields a count of 0.
            value = listItems.size();
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
        return value;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("InflateParams")
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        try {

            convertView = mInflater.inflate(R.layout.group_content, null);

            GroupViewHolder groupViewHolder = new GroupViewHolder();
            groupViewHolder.mainGroupInnerView = convertView.findViewById(R.id.main_group_inner_view);
            groupViewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title_text_view);
            groupViewHolder.indicatorView = (ImageView) convertView.findViewById(R.id.indicator_view);
            convertView.setTag(groupViewHolder);

            ListItem listItem = (ListItem) listItems.get(groupPosition);

            // Header background by theme: 0, then 7 or 8, then 1, each have their own drawable,
            // and every other value falls back to a shared default.
            if (themeStyle == 0) {

                groupViewHolder.mainGroupInnerView.setBackgroundResource(R.drawable.button_background_cerulean);

            } else if (themeStyle == 7 || themeStyle == 8) {

                groupViewHolder.mainGroupInnerView.setBackgroundResource(R.drawable.button_background_flatly2);

            } else if (themeStyle == 1) {

                groupViewHolder.mainGroupInnerView.setBackgroundResource(R.drawable.button_background_super_hero);

            } else {

                groupViewHolder.mainGroupInnerView.setBackgroundResource(R.drawable.button_background_flatly1);

            }
            groupViewHolder.titleTextView.setTextColor(Color.WHITE);

            // The first bind of each group expands it. The flag is cleared before expandGroup so
            // that later binds of the same group take the else branch and follow isExpanded.
            if (listItem.isFirstTime()) {

                listItem.setFirstTime(false);

                //  Expand Group   #
                if (!isExpanded) {
                    ((ExpandableListView) parent).expandGroup(groupPosition);
                }

                // On this first bind the indicator is set before the group is actually expanded.
                // Themes 0, 1, 4, 7 and 8 all get shrink_cereleon, and any other theme gets
                // shrink.
                if (themeStyle == 0) {

                    groupViewHolder.indicatorView.setImageResource(R.drawable.shrink_cereleon);

                } else if (themeStyle == 4) {

                    groupViewHolder.indicatorView.setImageResource(R.drawable.shrink_cereleon);

                } else if (themeStyle == 7) {

                    groupViewHolder.indicatorView.setImageResource(R.drawable.shrink_cereleon);

                } else if (themeStyle == 8) {

                    groupViewHolder.indicatorView.setImageResource(R.drawable.shrink_cereleon);

                } else if (themeStyle == 1) {

                    groupViewHolder.indicatorView.setImageResource(R.drawable.shrink_cereleon);

                } else {

                    groupViewHolder.indicatorView.setImageResource(R.drawable.shrink);
                }

            } else {

                // Every theme branch here sets the same pair: shrink_cereleon when expanded,
                // expand_cereleon when collapsed. So in practice the indicator depends only on
                // isExpanded.
                if (themeStyle == 0) {

                    if (isExpanded) {

                        groupViewHolder.indicatorView.setImageResource(R.drawable.shrink_cereleon);

                    } else {

                        groupViewHolder.indicatorView.setImageResource(R.drawable.expand_cereleon);

                    }

                } else if (themeStyle == 4) {

                    if (isExpanded) {

                        groupViewHolder.indicatorView.setImageResource(R.drawable.shrink_cereleon);

                    } else {

                        groupViewHolder.indicatorView.setImageResource(R.drawable.expand_cereleon);

                    }

                } else if (themeStyle == 7) {

                    if (isExpanded) {

                        groupViewHolder.indicatorView.setImageResource(R.drawable.shrink_cereleon);

                    } else {

                        groupViewHolder.indicatorView.setImageResource(R.drawable.expand_cereleon);

                    }
                } else if (themeStyle == 8) {

                    if (isExpanded) {

                        groupViewHolder.indicatorView.setImageResource(R.drawable.shrink_cereleon);

                    } else {

                        groupViewHolder.indicatorView.setImageResource(R.drawable.expand_cereleon);

                    }
                } else if (themeStyle == 1) {

                    if (isExpanded) {

                        groupViewHolder.indicatorView.setImageResource(R.drawable.shrink_cereleon);

                    } else {

                        groupViewHolder.indicatorView.setImageResource(R.drawable.expand_cereleon);

                    }
                } else {

                    if (isExpanded) {

                        groupViewHolder.indicatorView.setImageResource(R.drawable.shrink_cereleon);

                    } else {

                        groupViewHolder.indicatorView.setImageResource(R.drawable.expand_cereleon);

                    }
                }
            }

            // The header text is the group's key, the same value getGroup returns, sized with the
            // activity's English font size in pixels.
            groupViewHolder.titleTextView.setText(listItem.getKey());
            groupViewHolder.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dictionaryActivity.
                    getEnglishFontSize());

        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }

        return convertView;
    }

    public void notifyDataSetChanged() {
        try {
            // Reaches only observers registered through registerDataSetObserver below. The list
            // view re-reads counts and rebinds rows after this call.
            getDataSetObservable().notifyChanged();
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
    }

    public void notifyDataSetInvalidated() {
        try {
            // Tells the same observers that the current data is no longer valid, as opposed to
            // merely changed.
            getDataSetObservable().notifyInvalidated();
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
    }

    public void registerDataSetObserver(DataSetObserver obs) {
        try {
            // The list view registers here when the adapter is set, which is why
            // notifyDataSetChanged must go through the same observable.
            getDataSetObservable().registerObserver(obs);
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
    }

    public void unregisterDataSetObserver(DataSetObserver obs) {
        try {
            // Undoes registerDataSetObserver on this adapter's own observable.
            getDataSetObservable().unregisterObserver(obs);
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
    }

    /**
     * Caches the header's child views after inflation. getGroupView attaches it as a tag but
     * inflates a new view each time rather than reading it back.
     */
    public static class GroupViewHolder {
        public View mainGroupInnerView;
        public ImageView indicatorView;
        public TextView titleTextView;
    }

    /**
     * Caches the child row's views so a recycled row skips findViewById and the one-time styling
     * done at inflation.
     */
    public static class ChildViewHolder {
        public View mainChildInnerView;
        public TextView topTextView;
        public TextView bottomTextView;
    }
}
