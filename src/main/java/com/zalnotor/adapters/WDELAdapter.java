/*
 * Adapts a list of ListItem groups for an ExpandableListView, with an optional ad view taking
 * group position 0. The constructor reads the theme colors and builds the background and indicator
 * drawables once. getGroupView and getChildView then copy those drawables for each row and fill
 * recycled rows through ChildViewHolder and GroupViewHolder tags. Each child is a list whose first
 * entry is the top text; the rest are shown as numbered meanings, a comma list or tags, depending
 * on the group key and the theme. Link and tag clicks go to the WDViewController, and while
 * setAdParentView holds a view, every position-based method subtracts one.
 */
package com.zalnotor.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import com.zalnotor.ui.SimpleOvalTagsView;
import com.zalnotor.utils.ColorUtils;
import com.zalnotor.utils.DrawableUtils;
import com.zalnotor.utils.SpanUtils;
import com.zalnotor.utils.ThemeUtils;
import com.zalnotor.utils.Utils;
import com.zalnotor.viewcontroller.WDViewController;
import com.eltefen.bn.DictionaryActivity;
import com.eltefen.bn.R;

import java.util.ArrayList;
import java.util.List;

public class WDELAdapter extends BaseExpandableListAdapter {

    /**
     * The adapter's own observable: getDataSetObservable returns it, and the overridden register,
     * unregister and notify methods all go through it.
     */
    public final DataSetObservable dataSetObservable = new DataSetObservable();
    /**
     * Raw list of ListItem. Each item's getVals() holds one List per child, whose index 0 is the
     * top text (null hides it) and whose later indices hold the lower entries.
     */
    public final List listItems;
    public final LayoutInflater mInflater;
    public final WDViewController wordDetailsViewController;
    public boolean isDividerVisible, isClassicTheme;
    /**
     * The layout ids are chosen only in the constructor from isCompact, and the shown methods
     * never re-read them.
     */
    public int groupChildContentID, colorChildText, colorGroupText, groupContentID;
    public int dividerRes;
    /**
     * listItemBgColorT tints the group backgrounds and listItemBgColorB the child backgrounds; the
     * latter also selects the tag palette.
     */
    public int listItemBgColorT;
    public int listItemBgColorB;
    // ech: last child, ecf: other children, egh: expanded group, egf: collapsed group
    public Drawable ech, ecf, egh, egf, shrink, expand;
    public final int backgroundIndex;
    public final DictionaryActivity dictionaryActivity;
    /**
     * Set in the constructor from listItemBgColorB and applied once to each newly inflated tag
     * view.
     */
    public int tagColor, tagTextColor;
    /**
     * A non-null value means an ad row is shown at group position 0; see isAdInListVisible.
     */
    public View adParentView;

    /**
     * Reads every theme-dependent value once, so the bind methods only copy or apply them.
     */
    public WDELAdapter(final DictionaryActivity dictionaryActivity, final List listItems, WDViewController wordDetailsViewController) {
        this.dictionaryActivity = dictionaryActivity;
        backgroundIndex = dictionaryActivity.getBackgroundIndex();
        isClassicTheme = ThemeUtils.isClassicTheme(backgroundIndex);
        this.wordDetailsViewController = wordDetailsViewController;
        this.listItems = listItems;
        mInflater = LayoutInflater.from(dictionaryActivity);
        groupChildContentID = dictionaryActivity.isCompact() ? R.layout.group_child_content_modern_c : R.layout.group_child_content_modern;
        groupContentID = dictionaryActivity.isCompact() ? R.layout.group_content_modern_c : R.layout.group_content_modern;
        // Any exception in the theme lookup or the drawable building goes to Utils.show, and the
        // remaining fields keep their defaults of 0, false or null.
        try {
            ColorUtils.ThemeColorData themeColorData = ColorUtils.getThemeColors(dictionaryActivity, backgroundIndex, isClassicTheme);
            isDividerVisible = themeColorData.isDividerVisible;
            colorChildText = themeColorData.colorChildText;
            colorGroupText = themeColorData.colorGroupText;
            dividerRes = themeColorData.dividerRes;
            listItemBgColorT = themeColorData.listItemBgColorT;
            listItemBgColorB = themeColorData.listItemBgColorB;
            // Two fixed tag palettes; the first is used when Utils.isLighterThan reports the child
            // background lighter than the threshold 80.
            if (Utils.isLighterThan(listItemBgColorB, 80)) {
                tagColor = 0xFFE5EBF7;
                tagTextColor = 0xFF1D1E20;
            } else {
                tagColor = 0xFF262B3F;
                tagTextColor = 0xFFA6ABC2;
            }
            // All four row backgrounds share one shadow color; the children use the B color and
            // the groups use the T color.
            ech = DrawableUtils.getViewElevationWithColor(dictionaryActivity, dictionaryActivity.isCompact() ? R.drawable.background_ech_c_elv : R.drawable.background_ech_elv, listItemBgColorB, 0x20000000);
            ecf = DrawableUtils.getViewElevationWithColor(dictionaryActivity, dictionaryActivity.isCompact() ? R.drawable.background_ecf_c_elv : R.drawable.background_ecf_elv, listItemBgColorB, 0x20000000);
            egh = DrawableUtils.getViewElevationWithColor(dictionaryActivity, dictionaryActivity.isCompact() ? R.drawable.background_egh_c_elv : R.drawable.background_egh_elv, listItemBgColorT, 0x20000000);
            egf = DrawableUtils.getViewElevationWithColor(dictionaryActivity, dictionaryActivity.isCompact() ? R.drawable.background_egf_c_elv : R.drawable.background_egf_elv, listItemBgColorT, 0x20000000);

            // The indicator drawables are state lists that switch between the group text color and
            // that color lightened by 0.2.
            int color = ColorUtils.lightenColor(colorGroupText, .2F);
            shrink = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.circle_remove, colorGroupText, color);
            expand = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.circle_add, colorGroupText, color);
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Setting a view turns on the ad row and shifts every data group down by one; passing null
     * removes it. notifyDataSetChanged makes the list re-query counts and views.
     */
    public void setAdParentView(View adParentView) {
        this.adParentView = adParentView;
        notifyDataSetChanged();
    }

    /**
     * With the ad row on, position 0 maps to -1 and returns null, while groupPosition 3 reads
     * listItems index 2. The result is the child's raw List; an index error is reported and null
     * is returned.
     */
    public Object getChild(int groupPosition, int childPosition) {
        List list = null;
        try {
            if (isAdInListVisible())
                groupPosition -= 1;

            if (groupPosition != -1)
                list = (List) ((ListItem) listItems.get(groupPosition)).getVals().get(childPosition);
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
        return list;
    }

    /**
     * Ids are plain positions, unique only within a group.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * The ad row reports 0 children, so it never expands into data rows; a failed lookup also
     * yields 0.
     */
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        try {
            if (isAdInListVisible())
                groupPosition -= 1;

            if (groupPosition != -1)
                count = (((ListItem) listItems.get(groupPosition)).getVals().size());
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }

        return count;
    }

    /**
     * Returns null for a null view or for one whose tag is not a ChildViewHolder, which makes
     * getChildView inflate a new row.
     */
    public final ChildViewHolder getChildViewHolder(View view) {
        ChildViewHolder childViewHolder = null;
        if (view != null) {
            try {
                Object tag = view.getTag();
                if (tag instanceof ChildViewHolder)
                    childViewHolder = (ChildViewHolder) tag;
            } catch (Exception e) {
                Utils.show(e);
            }
        }
        return childViewHolder;
    }

    /**
     * Binds one child row. Every visibility, text and size is set on each call because the holder
     * may come from a recycled row of another group.
     */
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        try {
            ChildViewHolder childViewHolder = getChildViewHolder(convertView);
            if (childViewHolder == null) {
                // The row is inflated without a parent. The holder's one-time setup (typeface,
                // colors, link movement, tag click handler) happens only here, so later binds
                // change only the content.
                convertView = mInflater.inflate(groupChildContentID, null);
                childViewHolder = new ChildViewHolder();
                childViewHolder.mainChildInnerView = convertView.findViewById(R.id.main_inner_view);
                childViewHolder.marginBView = convertView.findViewById(R.id.margin_b_view);
                childViewHolder.topTextView = (TextView) convertView.findViewById(R.id.top_view);
                childViewHolder.bottomTextView = (TextView) convertView.findViewById(R.id.bottom_view);
                childViewHolder.bottomTextView2 = (SimpleOvalTagsView) convertView.findViewById(R.id.bottom_view_2);
                childViewHolder.viewSpacingTop = convertView.findViewById(R.id.view_spacing_top);
                childViewHolder.topTextView.setTypeface(dictionaryActivity.getToTypeface());
                childViewHolder.topTextView.setGravity(dictionaryActivity.getGravity());
                childViewHolder.topTextView.setLinkTextColor(colorChildText);
                childViewHolder.bottomTextView.setLinkTextColor(colorChildText);
                // A highlight color of 0 removes the pressed-link highlight when underlines are
                // off.
                if (!dictionaryActivity.isUnderlineVisible()) {
                    childViewHolder.bottomTextView.setHighlightColor(0);
                    childViewHolder.topTextView.setHighlightColor(0);
                }
                childViewHolder.topTextView.setTextColor(colorChildText);
                childViewHolder.bottomTextView.setTextColor(colorChildText);
                // LinkMovementMethod is what makes the clickable spans built by SpanUtils respond
                // to taps.
                childViewHolder.topTextView.setMovementMethod(LinkMovementMethod.getInstance());
                childViewHolder.bottomTextView.setMovementMethod(LinkMovementMethod.getInstance());
                childViewHolder.bottomTextView2.setTagColor(tagColor);
                childViewHolder.bottomTextView2.setTextColor(tagTextColor);
                childViewHolder.bottomTextView2.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                // Tag taps call textLinkClicked with true, the same flag that bottom-text links
                // pass; top-text links pass false.
                childViewHolder.bottomTextView2.setOnTagClickListener(new SimpleOvalTagsView.OnTagClickListener() {
                    @Override
                    public void onTagClick(String text, int position) {
                        wordDetailsViewController.textLinkClicked(text, true);
                    }
                });
                convertView.setTag(childViewHolder);
            }

            // getChild and getGroup take the unshifted position and apply the ad offset
            // themselves.
            List list = (List) getChild(groupPosition, childPosition);

            // Sizes are in pixels, scaled from the activity's font sizes: 0.9 for both texts, and
            // 0.8 truncated to int for the tags.
            childViewHolder.topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dictionaryActivity.getOtherFontSize() * .9F);
            childViewHolder.bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dictionaryActivity.getEnglishFontSize() * .9F);
            childViewHolder.bottomTextView2.setTextSize((int) (dictionaryActivity.getEnglishFontSize() * .8F));

            if (list.get(0) == null) {
                childViewHolder.topTextView.setVisibility(View.GONE);
            } else {
                if (dictionaryActivity.isEnableLinks()) {
                    childViewHolder.topTextView.setText(SpanUtils.getSpannableStringBuilder(Utils.getModifiedLinkedString((String) list.get(0)), new SpanUtils.OnClickListener() {
                        @Override
                        public void onClick(String text) {
                            wordDetailsViewController.textLinkClicked(text, false);
                        }
                    }, dictionaryActivity.isUnderlineVisible()));

                } else {
                    childViewHolder.topTextView.setText(dictionaryActivity.getFormattedString((String) list.get(0)));
                }
                childViewHolder.topTextView.setVisibility(View.VISIBLE);
            }

            // The top spacer is removed for the first child and kept as invisible space between
            // later siblings.
            childViewHolder.viewSpacingTop.setVisibility(childPosition == 0 ? View.GONE : View.INVISIBLE);

            // Entries from index 1 onward are shown only when the child has more than its top
            // text; otherwise both lower views are hidden.
            if (list.size() > 1) {
                String groupKey = (String) getGroup(groupPosition);

                // DEFINITION and EXAMPLE groups show their entries as lines of text at 0.75 size
                // instead of as tags.
                if ("DEFINITION".equals(groupKey) || ("EXAMPLE".equals(groupKey))) {
                    childViewHolder.bottomTextView.setVisibility(View.VISIBLE);
                    childViewHolder.bottomTextView2.setVisibility(View.GONE);
                    childViewHolder.bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dictionaryActivity.getEnglishFontSize() * .75F);

                    if (dictionaryActivity.isEnableLinks()) {
                        String meanings = null;
                        // The loop runs until i reaches list.size(), then sets the text once and
                        // breaks; the list always has at least two entries here, so meanings is not
                        // null when set.
                        for (int i = 1; ; i++) {
                            if (i >= list.size()) {
                                childViewHolder.bottomTextView.setText(SpanUtils.getSpannableStringBuilder(meanings, new SpanUtils.OnClickListener() {
                                    @Override
                                    public void onClick(String text) {
                                        wordDetailsViewController.textLinkClicked(text, true);
                                    }
                                }, dictionaryActivity.isUnderlineVisible()));
                                break;
                            }

                            // Each entry first passes through Utils.getModifiedLinkedString. For
                            // [top, "a", "b"] this builds "1. a<br/>2. b"; with a single entry,
                            // [top, "a"], no number is added and the text is just "a".
                            meanings = (meanings == null) ? ((list.size() == 2) ? "" : Integer.toString(i) + ". ") + Utils.getModifiedLinkedString((String) list.get(i)) : meanings + "<br/>" + (Integer.toString(i)) + ". " + Utils.getModifiedLinkedString((String) list.get(i));
                        }
                    } else {
                        String meanings = null;
                        // Without links, the entries are joined with newlines and no numbering,
                        // for example "a\nb".
                        for (int i = 1; ; i++) {
                            if (i >= list.size()) {
                                childViewHolder.bottomTextView.setText(meanings);
                                break;
                            }
                            meanings = (meanings == null) ? (String) list.get(i) : meanings + "\n" + (String) list.get(i);
                        }
                    }
                } else {
                    // Other groups show their entries as a comma list in the classic theme and as
                    // tags otherwise, with each entry passed through Utils.lower.
                    if (isClassicTheme) {
                        childViewHolder.bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dictionaryActivity.getEnglishFontSize() * .9F);
                        childViewHolder.bottomTextView.setVisibility(View.VISIBLE);
                        childViewHolder.bottomTextView2.setVisibility(View.GONE);

                        if (dictionaryActivity.isEnableLinks()) {
                            String builder = null;
                            for (int i = 1; i < list.size(); i++) {
                                // Each entry is wrapped in <u> tags and joined by ", ", for
                                // example "<u>a</u>, <u>b</u>". The loop runs at least once
                                // because the list has two or more entries here.
                                builder = builder == null ? "<u>" + (Utils.lower((String) list.get(i))) + "</u>" : builder + ", <u>" + (Utils.lower((String) list.get(i))) + "</u>";
                            }
                            childViewHolder.bottomTextView.setText(SpanUtils.getSpannableStringBuilder(builder, new SpanUtils.OnClickListener() {
                                @Override
                                public void onClick(String text) {
                                    wordDetailsViewController.textLinkClicked(text, true);
                                }
                            }, dictionaryActivity.isUnderlineVisible()));
                        } else {
                            String builder = null;
                            for (int i = 1; ; i++) {
                                if (i >= list.size()) {
                                    childViewHolder.bottomTextView.setText(builder);
                                    break;
                                }
                                // The plain variant gives "a, b".
                                builder = builder == null ? Utils.lower((String) list.get(i)) : builder + ", " + Utils.lower((String) list.get(i));
                            }
                        }

                    } else {
                        childViewHolder.bottomTextView.setVisibility(View.GONE);
                        childViewHolder.bottomTextView2.setVisibility(View.VISIBLE);
                        List<String> tags = new ArrayList<>();
                        // Collects entries 1 to size-1 in order, so the tag view gets a fresh list
                        // on each bind.
                        for (int i = 1; ; i++) {
                            if (i >= list.size()) {
                                break;
                            }
                            tags.add(Utils.lower((String) list.get(i)));
                        }
                        childViewHolder.bottomTextView2.setTags(tags);
                    }
                }
            } else {
                childViewHolder.bottomTextView.setVisibility(View.GONE);
                childViewHolder.bottomTextView2.setVisibility(View.GONE);
            }

            // The last child gets the ech background and an invisible bottom margin that spaces it
            // from the next group; other children use ecf and drop the margin.
            int flagMargin = 0;
            if (isLastChild) {
                // newDrawable gives each row its own Drawable built from the shared constant
                // state, so rows never share one drawable instance and its bounds or state.
                childViewHolder.mainChildInnerView.setBackground(ech.getConstantState().newDrawable());
                flagMargin = 1;
            } else {
                childViewHolder.mainChildInnerView.setBackground(ecf.getConstantState().newDrawable());
                flagMargin = 0;
            }
            childViewHolder.marginBView.setVisibility(flagMargin != 0 ? View.INVISIBLE : View.GONE);
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
        return convertView;
    }

    /**
     * Returns the group's key, or "" for the ad row, an out-of-range position or an error.
     * getChildView compares this key with DEFINITION and EXAMPLE.
     */
    public Object getGroup(int groupPosition) {
        String key = "";
        try {
            if (isAdInListVisible())
                groupPosition -= 1;
            if ((listItems != null) && (listItems.size() > groupPosition) && (groupPosition != -1))
                key = ((ListItem) listItems.get(groupPosition)).getKey();
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
        return key;
    }

    /**
     * The ad row adds one group, so two items with an ad give three groups.
     */
    public int getGroupCount() {
        return isAdInListVisible() ? listItems.size() + 1 : listItems.size();
    }

    public final boolean isAdInListVisible() {
        return adParentView != null;
    }

    public final GroupViewHolder getGroupViewHolder(View view) {
        GroupViewHolder groupViewHolder = null;
        if (view != null) {
            try {
                Object tag = view.getTag();
                if (tag instanceof GroupViewHolder)
                    groupViewHolder = (GroupViewHolder) tag;
            } catch (Exception e) {
                Utils.show(e);
            }
        }
        return groupViewHolder;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Binds one group header, or returns adParentView itself for position 0 while an ad is shown.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        try {
            int position = groupPosition;
            if (isAdInListVisible())
                position -= 1;

            if (position == -1)
                return adParentView;

            // A convertView without a GroupViewHolder tag leads to a freshly inflated header.
            GroupViewHolder groupViewHolder = getGroupViewHolder(convertView);

            if (groupViewHolder == null) {
                convertView = mInflater.inflate(groupContentID, null);
                groupViewHolder = new GroupViewHolder();
                groupViewHolder.mainGroupInnerView = convertView.findViewById(R.id.main_group_inner_view);
                groupViewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title_text_view);
                groupViewHolder.indicatorView = (ImageView) convertView.findViewById(R.id.indicator_view);
                groupViewHolder.marginBView = convertView.findViewById(R.id.margin_b_view);
                groupViewHolder.divider = convertView.findViewById(R.id.divider);
                groupViewHolder.titleTextView.setTextColor(colorGroupText);
                convertView.setTag(groupViewHolder);
            }

            int flagMargin;
            ListItem listItem = ((ListItem) listItems.get(position));
            // A group that has not been shown yet is drawn as expanded, even before the
            // expandGroup call below takes effect.
            if (listItem.isFirstTime() || isExpanded) {
                groupViewHolder.mainGroupInnerView.setBackground(egh.getConstantState().newDrawable());
                flagMargin = 0;
            } else {
                groupViewHolder.mainGroupInnerView.setBackground(egf.getConstantState().newDrawable());
                flagMargin = 1;
            }

            groupViewHolder.divider.setBackgroundResource(dividerRes);
            // The divider shows only when the theme enables it and the group is drawn expanded.
            groupViewHolder.divider.setVisibility(isDividerVisible ? (listItem.isFirstTime() || isExpanded ? View.VISIBLE : View.GONE) : View.GONE);
            // Collapsed headers keep an invisible bottom margin that separates them from the next
            // group; expanded ones drop it so the first child joins the header.
            groupViewHolder.marginBView.setVisibility(flagMargin != 0 ? View.INVISIBLE : View.GONE);

            // The first bind of each ListItem clears its flag and expands the group once, so
            // groups open by default but stay collapsible afterwards. parent must be an
            // ExpandableListView; any other parent throws here and the catch below handles it.
            if (listItem.isFirstTime()) {
                listItem.setFirstTime(false);
                if (!isExpanded)
                    ((ExpandableListView) parent).expandGroup(groupPosition);
                // The indicator shows shrink for expanded groups and expand for collapsed ones.
                groupViewHolder.indicatorView.setBackground(shrink.getConstantState().newDrawable());
            } else {
                groupViewHolder.indicatorView.setBackground(isExpanded ? shrink.getConstantState().newDrawable() : expand.getConstantState().newDrawable());
            }

            // The title is the key passed through Utils.initCap, at 0.8 of the English font size.
            groupViewHolder.titleTextView.setText(Utils.initCap(listItem.getKey()));
            groupViewHolder.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dictionaryActivity.getEnglishFontSize() * .8F);
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
        return convertView;
    }

    /**
     * Ids are plain positions, which shift when the list or the ad row changes, so they are not
     * stable.
     */
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Every child row can be selected.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public DataSetObservable getDataSetObservable() {
        return dataSetObservable;
    }

    /**
     * setAdParentView relies on this to redraw the list with the shifted positions.
     */
    public void notifyDataSetChanged() {
        try {
            getDataSetObservable().notifyChanged();
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
    }

    public void notifyDataSetInvalidated() {
        try {
            getDataSetObservable().notifyInvalidated();
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        try {
            getDataSetObservable().registerObserver(observer);
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        try {
            getDataSetObservable().unregisterObserver(observer);
        } catch (Exception e) {
            Utils.show(Utils.getException(e));
        }
    }

    /**
     * Stored as the child row's tag, so recycled rows skip findViewById and the one-time setup.
     */
    public static class ChildViewHolder {
        public View mainChildInnerView;
        public View marginBView;
        public TextView topTextView, bottomTextView;
        public SimpleOvalTagsView bottomTextView2;
        public View viewSpacingTop;
    }

    /**
     * Stored as the header's tag in the same way; marginBView and divider are toggled on each
     * bind.
     */
    public static class GroupViewHolder {
        public View mainGroupInnerView;
        public TextView titleTextView;
        public ImageView indicatorView;
        public View marginBView;
        public View divider;
    }

}
