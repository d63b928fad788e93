package net.cyvovia.picker.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies views for a wheel picker; convertView lets an item view be reused instead of inflated
 * again, and observers are told when the data changes.
 */
public interface WheelViewAdapter {

	/**
	 * Get a View that displays the data at the specified position in the data set.
	 * @param index the item index
	 * @param convertView a view that may be reused
	 * @param parent the parent view
	 * @return the item view
	 */
	public View getItem(int index, View convertView, ViewGroup parent);
	
	/**
	 * Get a View shown in place of an empty item.
	 * @param convertView a view that may be reused
	 * @param parent the parent view
	 * @return the empty item view
	 */
	public View getEmptyItem(View convertView, ViewGroup parent);
	
	/**
	 * Return the number of items in the data set represented by this Adapter.
	 * @return the count of wheel items
	 * */
	public int getItemsCount();
	
	/**
	 * Register an observer that is called when changes happen to the data used by this adapter.
	 * @param observer
	 */
	public void registerDataSetObserver(DataSetObserver observer);
	
	/**
	 * Unregister an observer that has previously been registered via registerDataSetObserver(DataSetObserver).
	 * @param observer
	 */
	public void unregisterDataSetObserver(DataSetObserver observer);
}
