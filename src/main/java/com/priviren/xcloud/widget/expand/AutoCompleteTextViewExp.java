/*
 * Provides an AutoCompleteTextView with a filterable adapter for e-mail input. The view only sets
 * the threshold, and all suggestion logic lives in EmailAdapter. Its Filter builds a new list from
 * the tips for each typed text, then swaps that list into the adapter. getCount, getItem and
 * getView then read from the swapped-in list. The list is always replaced as a whole and never
 * edited in place.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 邮箱自动补全输入框<br>
 * Suggests from the first typed character on. The EmailAdapter completes the typed name with the
 * mail domains of its tip list ("@qq.com" ...) and offers whole entries (earlier user names) that
 * start with the typed text.
 */
public class AutoCompleteTextViewExp extends AutoCompleteTextView {

	public AutoCompleteTextViewExp(Context context) {
		super(context);
		setThreshold(1);
	}

	public AutoCompleteTextViewExp(Context context, AttributeSet attrs) {
		super(context, attrs);
		setThreshold(1);
	}

	/**
	 * 邮箱补全适配器。Tips starting with "@" are mail domains: "abc" gives "abc@qq.com" ..., and
	 * "abc@1" only the domains starting with "@1". Other tips are whole names, offered when they
	 * start with the typed text. The typed text itself is never offered.
	 */
	public static class EmailAdapter<T> extends BaseAdapter implements Filterable {
		private LayoutInflater inflater;
		private int resource;
		/**
		 * The tips are copied into the adapter's own list, so later changes to the caller's array
		 * or list do not reach the filter. A null list leaves no tips.
		 */
		private List<String> tips = new ArrayList<String>();
		/**
		 * Holds the result of the last filter run, which is replaced in publishResults.
		 */
		private List<String> suggestions = new ArrayList<String>();
		private Filter filter;

		public EmailAdapter(Context context, int resource, String[] tips) {
			this(context, resource, Arrays.asList(tips));
		}

		public EmailAdapter(Context context, int resource, List<String> tips) {
			this.inflater = LayoutInflater.from(context);
			this.resource = resource;
			if (tips != null) {
				this.tips.addAll(tips);
			}
		}

		@Override
		public int getCount() {
			return suggestions.size();
		}

		@Override
		public Object getItem(int position) {
			return suggestions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(resource, parent, false);
			}
			// The row layout is a TextView, or holds one as android.R.id.text1.
			TextView textView = view instanceof TextView ? (TextView) view
					: (TextView) view.findViewById(android.R.id.text1);
			textView.setText(suggestions.get(position));
			return view;
		}

		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new Filter() {
					@Override
					protected FilterResults performFiltering(CharSequence constraint) {
						List<String> result = new ArrayList<String>();
						if (constraint != null && constraint.length() > 0) {
							// The text is trimmed, so whitespace-only input becomes empty. An
							// empty text still matches every whole-name tip, while domain tips are
							// skipped because the name is empty.
							String input = constraint.toString().trim();
							int at = input.indexOf('@');
							String name = at >= 0 ? input.substring(0, at) : input;
							String domain = at >= 0 ? input.substring(at).toLowerCase() : "";
							for (String tip : tips) {
								String suggestion = null;
								if (tip.startsWith("@")) {
									if (name.length() > 0 && tip.toLowerCase().startsWith(domain)) {
										suggestion = name + tip;
									}
								} else if (tip.toLowerCase().startsWith(input.toLowerCase())) {
									suggestion = tip;
								}
								// A tip that merely repeats the input is dropped, and so is a
								// duplicate produced by two tips. Results keep the order of the
								// tips.
								if (suggestion != null && !suggestion.equals(input)
										&& !result.contains(suggestion)) {
									result.add(suggestion);
								}
							}
						}
						FilterResults results = new FilterResults();
						results.values = result;
						results.count = result.size();
						return results;
					}

					@SuppressWarnings("unchecked")
					@Override
					protected void publishResults(CharSequence constraint, FilterResults results) {
						// publishResults runs on the UI thread, so the list is swapped there. An
						// empty result calls notifyDataSetInvalidated, which lets the dropdown
						// close rather than show an empty list.
						suggestions = (List<String>) results.values;
						if (results.count > 0) {
							notifyDataSetChanged();
						} else {
							notifyDataSetInvalidated();
						}
					}
				};
			}
			return filter;
		}
	}
}
