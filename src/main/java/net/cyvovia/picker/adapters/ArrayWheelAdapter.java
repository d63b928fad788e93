package net.cyvovia.picker.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel adapter over an array; each element is shown as one line of centred text made from its
 * toString(). A null element shows as an empty line. The array is fixed, so the registered
 * observers are kept but never told of a change.
 * @param <T> the element type
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	/** Text size of an item, in scaled pixels */
	private static final float TEXT_SIZE_SP = 18;

	/** Colour of an item's text: dark, so it reads on the light wheel background */
	private static final int TEXT_COLOR = 0xFF101010;

	private final Context context;
	private final T[] items;
	/**
	 * Every access holds the lock on this list.
	 */
	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	/**
	 * Constructor
	 * @param context the context the item views are created in
	 * @param items the items to show; the array is used as is, not copied
	 */
	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Gets a text view showing the item, reusing convertView when it is a TextView.
	 * @param index the item index
	 * @param convertView a view that may be reused
	 * @param parent the parent view; not used, may be null
	 * @return the item view, or null if the index is out of range
	 */
	public View getItem(int index, View convertView, ViewGroup parent) {
		// The wheel skips a null item, so an index out of range leaves its slot blank.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		TextView textView = getTextView(convertView);
		T item = items[index];
		textView.setText(item != null ? item.toString() : "");
		return textView;
	}

	/**
	 * Gets a blank text view, reusing convertView when it is a TextView.
	 * @param convertView a view that may be reused
	 * @param parent the parent view; not used, may be null
	 * @return the empty item view
	 */
	public View getEmptyItem(View convertView, ViewGroup parent) {
		TextView textView = getTextView(convertView);
		textView.setText("");
		return textView;
	}

	/**
	 * Gets the number of items
	 * @return the array length, or 0 for a null array
	 */
	public int getItemsCount() {
		return items != null ? items.length : 0;
	}

	/**
	 * Registers an observer; registering the same observer twice has no further effect.
	 * @param observer the observer to add
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized (observers) {
			// A null observer is ignored, and contains compares with equals, so an observer equal
			// to a registered one is not added again.
			if (observer != null && !observers.contains(observer)) {
				observers.add(observer);
			}
		}
	}

	/**
	 * Unregisters an observer; an observer that is not registered is ignored.
	 * @param observer the observer to remove
	 */
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (observers) {
			observers.remove(observer);
		}
	}

	/**
	 * Returns convertView if it is a TextView, otherwise a new text view styled as a wheel item.
	 * @param convertView a view that may be reused
	 * @return the text view
	 */
	private TextView getTextView(View convertView) {
		// A reused TextView keeps its existing styling; only views made here get the wheel
		// styling, and getItem changes only the text.
		if (convertView instanceof TextView) {
			return (TextView) convertView;
		}
		TextView textView = new TextView(context);
		// The alpha byte FF makes the colour opaque; written as 0x101010, with no alpha, it would
		// be fully transparent.
		textView.setTextColor(TEXT_COLOR);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
		textView.setGravity(Gravity.CENTER);
		// one line without setSingleLine: a single-line view scrolls horizontally and only brings
		// its centred text into view in a pre-draw pass, which an item drawn by the wheel (never
		// attached to a window) does not get, so it would draw nothing
		textView.setMaxLines(1);
		// Text longer than the item width ends in an ellipsis on its one line.
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setBackgroundColor(Color.TRANSPARENT);
		// the wheel lays the item out to its own size but never adds it to a parent; setText on a
		// laid-out item, when it is reused, reads its layout params
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return textView;
	}
}
