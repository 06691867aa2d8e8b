/*
 * Feeds an ExpandableListView with word details. Each group is a ListItem whose key becomes the
 * header title and whose getVals() entries become child rows. Each child is itself a List of
 * strings: element 0 is the top text and any later elements are joined into the bottom text. The
 * constructor resolves theme colours and tinted background templates once from the
 * DictionaryActivity, and the view methods reuse recycled rows through tag-stored holders,
 * applying fresh copies of those templates. Link taps in rendered text go to the
 * WordDetailsModernViewController, and observer registration and notification go through the
 * adapter's own DataSetObservable.
 */
package com.zalnotor.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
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
import com.zalnotor.utils.ImageUtils;
import com.zalnotor.utils.SpanUtils;
import com.zalnotor.utils.Utils;
import com.zalnotor.viewcontroller.WordDetailsModernViewController;
import com.eltefen.bn.DictionaryActivity;
import com.eltefen.bn.R;

import java.util.List;

/**
 * Adapter for Expandable List
 *
 */
public class WordDetailsExpandableListAdapterModern extends
		BaseExpandableListAdapter {

	/**
	 * Observable that the overridden register, unregister and notify methods below all route
	 * through, so observers registered on this adapter are notified only through this instance.
	 */
	public final DataSetObservable dataSetObservable = new DataSetObservable();

	/**
	 * Raw list of ListItem objects, stored by reference from the constructor. Group positions
	 * index straight into it, so callers that change it must then call notifyDataSetChanged.
	 */
	public final List listItems;
	public final int colorNormal;
	public final int colorPressed;
	public int listItemBgColor;
	public int dividerRes;
	public Drawable shrink;
	public Drawable expand;

	public int textColor;
	public final int themeStyle;
	public final LayoutInflater mInflater;
	/**
	 * Background templates tinted with listItemBgColor: ech for the last child, ecf for other
	 * children, egh for an expanded or first-time header, egf for a collapsed header. Views never
	 * share them; each bind takes a new drawable from the template's ConstantState.
	 */
	public Drawable ech;
	public Drawable ecf;
	public Drawable egh;
	public Drawable egf;
	public final DictionaryActivity dictionaryActivity;
	public final WordDetailsModernViewController wordDetailsViewController;

	/**
	 * Instantiate adapter for expandable list view
	 * 
	 * @param pDictionaryActivity
	 *            DictionaryActivity
	 * @param pListItems
	 *            list items
	 * @param pWordDetailsModernViewController
	 *            WordDetailsModernViewController
	 */
	public WordDetailsExpandableListAdapterModern(
			final DictionaryActivity pDictionaryActivity,
			final List pListItems,
			final WordDetailsModernViewController pWordDetailsModernViewController) {
		this.dictionaryActivity = pDictionaryActivity;
		this.wordDetailsViewController = pWordDetailsModernViewController;
		this.listItems = pListItems;
		// The theme style chosen here decides the list background colour, divider colour and
		// header text colour below.
		this.themeStyle = dictionaryActivity.getThemeStyle();
		mInflater = LayoutInflater.from(dictionaryActivity);
		colorNormal = dictionaryActivity.getColorButtonImageNormal();
		colorPressed = dictionaryActivity.getColorButtonImagePressed();
		// If any helper here throws, the error is shown and the later fields stay null or zero;
		// the view methods' own try blocks then absorb the failures when they use those fields.
		try {
			shrink = ImageUtils.getStateListDrawableColor(dictionaryActivity,
					R.drawable.circle_remove, colorNormal, colorPressed);
			expand = ImageUtils.getStateListDrawableColor(dictionaryActivity,
					R.drawable.circle_add, colorNormal, colorPressed);

			// Maps each theme style to its palette. For example, 19 gives the light1 background,
			// the light1 divider and black text; any value outside 18 to 26 falls to the dark1
			// background with the default divider and white text.
			if (themeStyle == 18) {
				listItemBgColor = Utils.getCColor(dictionaryActivity,
						R.color.dark1_list);
				dividerRes = R.color.dark1_list_divider_color;
				textColor = Color.WHITE;
			} else if (themeStyle == 19) {
				listItemBgColor = Utils.getCColor(dictionaryActivity,
						R.color.light1_list);
				dividerRes = R.color.light1_list_divider_color;
				textColor = Color.BLACK;
			} else if (themeStyle == 20) {
				listItemBgColor = Utils.getCColor(dictionaryActivity,
						R.color.dark2_list);
				dividerRes = R.color.dark2_list_divider_color;
				textColor = Color.WHITE;
			} else if (themeStyle == 21) {
				listItemBgColor = Utils.getCColor(dictionaryActivity,
						R.color.light2_list);
				dividerRes = R.color.light2_list_divider_color;
				textColor = Color.BLACK;
			} else if (themeStyle == 22) {
				listItemBgColor = Utils.getCColor(dictionaryActivity,
						R.color.dark3_list);
				dividerRes = R.color.dark3_list_divider_color;
				textColor = Color.WHITE;
			} else if (themeStyle == 23) {
				listItemBgColor = Utils.getCColor(dictionaryActivity,
						R.color.light3_list);
				dividerRes = R.color.light3_list_divider_color;
				textColor = Color.BLACK;
			} else if (themeStyle == 24) {
				listItemBgColor = Utils.getCColor(dictionaryActivity,
						R.color.light4_list);
				dividerRes = R.color.light4_list_divider_color;
				textColor = Color.BLACK;
			} else if (themeStyle == 25) {
				listItemBgColor = Utils.getCColor(dictionaryActivity,
						R.color.light5_list);
				dividerRes = R.color.light5_list_divider_color;
				textColor = Color.BLACK;
			} else if (themeStyle == 26) {
				listItemBgColor = Utils.getCColor(dictionaryActivity,
						R.color.light6_list);
				dividerRes = R.color.light6_list_divider_color;
				textColor = Color.BLACK;
			} else {
				listItemBgColor = Utils.getCColor(dictionaryActivity,
						R.color.dark1_list);
				dividerRes = R.color.default_list_divider_color;
				textColor = Color.WHITE;
			}

			// Tinted after the branch above because each template needs the theme's
			// listItemBgColor.
			ech = ImageUtils.getTintDrawableColor(dictionaryActivity,
					R.drawable.background_ech, listItemBgColor);
			ecf = ImageUtils.getTintDrawableColor(dictionaryActivity,
					R.drawable.background_ecf, listItemBgColor);
			egh = ImageUtils.getTintDrawableColor(dictionaryActivity,
					R.drawable.background_egh, listItemBgColor);
			egf = ImageUtils.getTintDrawableColor(dictionaryActivity,
					R.drawable.background_egf, listItemBgColor);
		} catch (Exception e) {
			Utils.show(e);
		}
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		// Returns the child's string list, or null if the group or child index or either cast
		// fails.
		List childList = null;
		try {
			childList = (List) ((ListItem) listItems.get(groupPosition)).getVals()
					.get(childPosition);
		} catch (Exception e) {
			Utils.show(Utils.getException(e));
		}
		return childList;
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		// Ids are only positions, so they are unique within a group but not across groups.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, final View convertView,
			final ViewGroup parent) {
		View retVal = convertView;
		try {
			// A recycled view is reused only when its tag is a ChildViewHolder; otherwise a fresh
			// row is inflated and its holder filled.
			ChildViewHolder viewHolder = getChildViewHolder(convertView);
			if (viewHolder == null) {
				retVal = mInflater.inflate(R.layout.group_child_content_modern,
						null);
				viewHolder = new ChildViewHolder();
				viewHolder.mainChildInnerView = retVal
						.findViewById(R.id.main_inner_view);
				viewHolder.marginBView = retVal.findViewById(R.id.margin_b_view);
				viewHolder.topTextView = (TextView) retVal
						.findViewById(R.id.top_view);
				viewHolder.bottomTextView = (TextView) retVal
						.findViewById(R.id.bottom_view);
				viewHolder.viewSpacingTop = retVal
						.findViewById(R.id.view_spacing_top);
				// Typeface, gravity and colours are applied only when a row is inflated, while
				// font sizes are reset on every bind further down.
				viewHolder.topTextView.setTypeface(dictionaryActivity
						.getToTypeface());
				viewHolder.topTextView.setGravity(dictionaryActivity
						.getGravity());
				viewHolder.topTextView.setTextColor(dictionaryActivity
						.getSecondaryTextColor());
				viewHolder.topTextView.setLinkTextColor(dictionaryActivity
						.getLinkTextColor());
				viewHolder.bottomTextView.setTextColor(dictionaryActivity
						.getExpandableListTextColor());
				viewHolder.bottomTextView.setLinkTextColor(dictionaryActivity
						.getLinkTextColor());

				// With underlines off, the link press highlight is made transparent as well.
				if (!dictionaryActivity.isUnderlineVisible()) {
					viewHolder.bottomTextView.setHighlightColor(Color.TRANSPARENT);
					viewHolder.topTextView.setHighlightColor(Color.TRANSPARENT);
				}

				// LinkMovementMethod is what lets the clickable spans built below receive taps.
				viewHolder.topTextView
						.setMovementMethod(LinkMovementMethod.getInstance());
				viewHolder.bottomTextView
						.setMovementMethod(LinkMovementMethod.getInstance());
				retVal.setTag(viewHolder);
			}
			List vals = (List) getChild(groupPosition, childPosition);
			viewHolder.topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					dictionaryActivity.getOtherFontSize());
			viewHolder.bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					dictionaryActivity.getEnglishFontSize());
			// A null first element hides the top text for this child.
			String topVal = (String) vals.get(0);
			if (topVal == null) {
				viewHolder.topTextView.setVisibility(View.GONE);
			} else {
				// In link mode the text goes through getModifiedLinkedString and then becomes
				// spans. Top-text taps call textLinkClicked with false and bottom-text taps with
				// true.
				if (dictionaryActivity.isEnableLinks()) {
					topVal = Utils.getModifiedLinkedString((String) vals.get(0));
					viewHolder.topTextView.setText(SpanUtils
							.getSpannableStringBuilder(topVal,
									new SpanUtils.OnClickListener() {
										@Override
										public void onClick(String text) {
											wordDetailsViewController
													.textLinkClicked(text,
															false);
										}
									}, dictionaryActivity.isUnderlineVisible()));
				} else {
					viewHolder.topTextView.setText(dictionaryActivity.getFormattedString(topVal));
				}
				viewHolder.topTextView.setVisibility(View.VISIBLE);
			}
			// The top spacer is GONE for the first child and INVISIBLE, so it still takes space,
			// for every later child, which leaves a gap between rows.
			viewHolder.viewSpacingTop.setVisibility(childPosition == 0 ? View.GONE
					: View.INVISIBLE);
			// Example: vals ["noun", "a", "b"] under key DEFINITION becomes bottom text "a<br>b"
			// in link mode and "a\nb" otherwise. A one-element list hides the bottom view.
			if (vals.size() > 1) { // top and bottom both
				String bottomVal = null;

				ListItem listItem = (ListItem) listItems.get(groupPosition);
				// DEFINITION and EXAMPLE values are joined as separate lines. Values under any
				// other key are run through initCap and joined with ", ".
				if ("DEFINITION".equals(listItem.getKey())
						|| "EXAMPLE".equals(listItem.getKey())) {
					if (dictionaryActivity.isEnableLinks()) {
						// Values start at index 1 because element 0 is the top text; bottomVal
						// stays null until the first value so that no separator comes first.
						for (int i = 1; i < vals.size(); ++i) {
							if (bottomVal == null) {
								bottomVal = Utils.getModifiedLinkedString((String) vals
										.get(i));
							} else {
								bottomVal += "<br>"
										+ Utils.getModifiedLinkedString((String) vals
												.get(i));
							}
						}
						viewHolder.bottomTextView.setText(SpanUtils
								.getSpannableStringBuilder(bottomVal,
										new SpanUtils.OnClickListener() {
											@Override
											public void onClick(String text) {
												wordDetailsViewController
														.textLinkClicked(text,
																true);
											}
										}, dictionaryActivity.isUnderlineVisible()));
					} else {
						for (int i = 1; i < vals.size(); ++i) {
							if (bottomVal == null) {
								bottomVal = (String) vals.get(i);
							} else {
								bottomVal += "\n" + (String) vals.get(i);
							}
						}
						viewHolder.bottomTextView.setText(bottomVal);
					}
				} else {
					if (dictionaryActivity.isEnableLinks()) {
						for (int i = 1; i < vals.size(); ++i) {
							if (bottomVal == null) {
								// In link mode each value is wrapped in <u> tags, e.g. ["x", "p",
								// "q"] gives "<u>" + initCap("p") + "</u>, <u>" + initCap("q") +
								// "</u>".
								bottomVal = "<u>"
										+ Utils.initCap((String) vals.get(i))
										+ "</u>";
							} else {
								bottomVal += ", <u>"
										+ Utils.initCap((String) vals.get(i))
										+ "</u>";
							}
						}
						viewHolder.bottomTextView.setText(SpanUtils
								.getSpannableStringBuilder(bottomVal,
										new SpanUtils.OnClickListener() {
											@Override
											public void onClick(String text) {
												wordDetailsViewController
														.textLinkClicked(text,
																true);
											}
										}, dictionaryActivity.isUnderlineVisible()));
					} else {
						for (int i = 1; i < vals.size(); ++i) {
							if (bottomVal == null) {
								bottomVal = Utils.initCap((String) vals.get(i));
							} else {
								bottomVal += ", "
										+ Utils.initCap((String) vals.get(i));
							}
						}
						viewHolder.bottomTextView.setText(bottomVal);
					}
				}
				viewHolder.bottomTextView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.bottomTextView.setVisibility(View.GONE);
			}
			// The last-child test is worked out from getChildrenCount rather than the isLastChild
			// argument; both agree whenever the counts match.
			boolean isLastChild1 = (childPosition == getChildrenCount(groupPosition) - 1);
			if (isLastChild1) {
				// The last child gets the ech background and a bottom margin view that takes
				// space; other children get ecf and no margin.
				viewHolder.mainChildInnerView.setBackground(ech.getConstantState().newDrawable());
			} else {
				viewHolder.mainChildInnerView.setBackground(ecf.getConstantState().newDrawable());
			}
			viewHolder.marginBView.setVisibility(isLastChild1 ? View.INVISIBLE
					: View.GONE);
		} catch (Exception e) {
			Utils.show(Utils.getException(e));
		}

		return retVal;
	}

	/**
	 * Returns null for a null view or a tag of another type, which tells the caller to inflate a
	 * new row.
	 */
	public final ChildViewHolder getChildViewHolder(final View pConvertView) {
		ChildViewHolder childViewHolder = null;
		if (pConvertView != null) {
			try {
				Object tag = pConvertView.getTag();
				if (tag instanceof ChildViewHolder) {
					childViewHolder = (ChildViewHolder) tag;
				}
			} catch (Exception e) {
				Utils.show(e);
			}
		}
		return childViewHolder;
	}

	public static class ChildViewHolder {
		public View mainChildInnerView;
		public TextView topTextView;
		public TextView bottomTextView;
		public View viewSpacingTop;
		public View marginBView;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		int retVal = 0;
		try {
			// A position equal to the list size yields 0 without indexing; other bad positions or
			// a null item end in the catch, which also yields 0.
			if (groupPosition != listItems.size()) {
				retVal = ((ListItem) listItems.get(groupPosition)).getVals()
						.size();
			}
		} catch (Exception e) {
			Utils.show(Utils.getException(e));
		}
		return retVal;
	}

	/**
	 * @return the dataSetObservable
	 */
	public DataSetObservable getDataSetObservable() {
		return dataSetObservable;
	}

	@Override
	public Object getGroup(final int groupPosition) {
		// Returns the item's key, or an empty string when the list is null or the position is out
		// of range.
		String retVal = "";
		try {
			if (listItems != null) {
				if (listItems.size() > groupPosition) {
					if (groupPosition != listItems.size()) {
						retVal = ((ListItem) listItems.get(groupPosition))
								.getKey();
					}
				}
			}
		} catch (Exception e) {
			Utils.show(Utils.getException(e));
		}
		return retVal;
	}

	@Override
	public int getGroupCount() {
		int retVal = 0;
		try {
			// A null list throws here and is reported, and the method returns 0.
			retVal = listItems.size();
		} catch (Exception e) {
			Utils.show(Utils.getException(e));
		}
		return retVal;
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			final View convertView, final ViewGroup parent) {
		View retVal = convertView;

		try {
			GroupViewHolder viewHolder = getGroupViewHolder(convertView);
			if (viewHolder == null) {
				retVal = mInflater
						.inflate(R.layout.group_content_modern, null);
				viewHolder = new GroupViewHolder();
				viewHolder.mainGroupInnerView = retVal
						.findViewById(R.id.main_group_inner_view);
				viewHolder.titleTextView = (TextView) retVal
						.findViewById(R.id.title_text_view);
				viewHolder.indicatorView = (ImageView) retVal
						.findViewById(R.id.indicator_view);
				viewHolder.marginBView = retVal.findViewById(R.id.margin_b_view);
				viewHolder.divider = retVal.findViewById(R.id.divider);
				retVal.setTag(viewHolder);
			}
			ListItem listItem = (ListItem) listItems.get(groupPosition);
			// A header looks expanded while it is expanded or on its first bind, because a
			// first-time group is expanded later in this same call.
			if (listItem.isFirstTime() || isExpanded) {
				viewHolder.mainGroupInnerView.setBackground(egh.getConstantState().newDrawable());
			} else {
				viewHolder.mainGroupInnerView.setBackground(egf.getConstantState().newDrawable());
			}
			viewHolder.titleTextView.setTextColor(textColor);
			viewHolder.divider.setBackgroundResource(dividerRes);
			viewHolder.divider
					.setVisibility(listItem.isFirstTime() || isExpanded ? View.VISIBLE
							: View.GONE);
			viewHolder.marginBView
					.setVisibility(listItem.isFirstTime() || isExpanded ? View.GONE
							: View.INVISIBLE);
			// The flag lives on the ListItem, so each item auto-expands only on its first bind and
			// later collapses by the user stay in place. The parent is cast to ExpandableListView
			// to request the expansion.
			if (listItem.isFirstTime()) {
				listItem.setFirstTime(false);
				if (!isExpanded) {
					((ExpandableListView) parent)
							.expandGroup(groupPosition);
				}
				// Shows the shrink icon straight away, since the group has just been expanded.
				viewHolder.indicatorView.setBackground(shrink.getConstantState().newDrawable());
			} else {
				viewHolder.indicatorView
						.setBackground((isExpanded ? shrink.getConstantState()
								: expand.getConstantState()).newDrawable());
			}
			viewHolder.titleTextView.setText(Utils.initCap(listItem.getKey()));
			// Header text is 80 percent of the English font size, e.g. 40px gives 32px.
			viewHolder.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					dictionaryActivity.getEnglishFontSize() * .8f);
		} catch (Exception e) {
			Utils.show(Utils.getException(e));
		}

		return retVal;
	}

	public final GroupViewHolder getGroupViewHolder(final View pConvertView) {
		GroupViewHolder groupViewHolder = null;
		if (pConvertView != null) {
			try {
				Object tag = pConvertView.getTag();
				if (tag instanceof GroupViewHolder) {
					groupViewHolder = (GroupViewHolder) tag;
				}
			} catch (Exception e) {
				Utils.show(e);
			}
		}
		return groupViewHolder;
	}

	public static class GroupViewHolder {
		public View mainGroupInnerView;
		public TextView titleTextView;
		public ImageView indicatorView;
		public View marginBView;
		public View divider;
	}

	@Override
	public boolean hasStableIds() {
		// Declares stable ids even though getGroupId and getChildId return plain positions.
		return true;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition,
			final int childPosition) {
		return true;
	}

	/**
	 * Try to notify the data set change
	 */
	@Override
	public void notifyDataSetChanged() {
		// Notifies only the observers held in this adapter's own dataSetObservable.
		try {
			getDataSetObservable().notifyChanged();
		} catch (Exception e) {
			Utils.show(Utils.getException(e));
		}
	}

	/**
	 * Try to notify the data set invalidated
	 */
	@Override
	public void notifyDataSetInvalidated() {
		try {
			getDataSetObservable().notifyInvalidated();
		} catch (Exception e) {
			Utils.show(Utils.getException(e));
		}
	}

	/**
	 * Register a {@link DataSetObserver} to listen for data changes.
	 * 
	 * @param observer
	 *            Observer to register
	 * 
	 */
	@Override
	public void registerDataSetObserver(final DataSetObserver observer) {
		try {
			// Observers are kept in this adapter's own observable, so they receive the
			// notifications sent by the two notify methods above.
			getDataSetObservable().registerObserver(observer);
		} catch (Exception e) {
			Utils.show(Utils.getException(e));
		}
	}

	/**
	 * Unregister a previously-registered DataSetObserver.
	 * 
	 * @param observer
	 *            Observer to unregister
	 */
	@Override
	public void unregisterDataSetObserver(final DataSetObserver observer) {
		try {
			getDataSetObservable().unregisterObserver(observer);
		} catch (Exception e) {
			Utils.show(Utils.getException(e));
		}
	}
}
