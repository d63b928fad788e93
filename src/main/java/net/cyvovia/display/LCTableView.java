/*
 * Shows a scrolling list with one row per element of a JSON array, each row drawn by a cell
 * displayable looked up in the Manifest. Load-array notifications and setDataObject run the
 * selector, normalize the result into objectArr and call onShow. Once loadUIViewForManifest has
 * created the TableLayout, onShow rebuilds every row on the UI thread. Rows either alternate
 * between even and odd cell ids or all use one cell id, may be split by 2-pixel separators, and
 * keep their element so a tap can post it with the onPressed events.
 */
package net.cyvovia.display;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.manifest.ManifestUtils;
import net.cyvovia.root.RootStub;
import net.cyvovia.selector.SelectorUtils;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCTableView implements LCDisplayable, View.OnClickListener {
	private static final String LOG_TAG = "LCTableView";
	
	private String displayableId;
	private int width = 0;
	private int height = 0;
	private int rowHeight = 0;
	/**
	 * -1 means no separator; any other value is RGB from 0 to 0xFFFFFF and gets full alpha when
	 * drawn.
	 */
	private int separatorColor = -1;
	/**
	 * -1 means a transparent table; otherwise RGB, as for separatorColor.
	 */
	private int backgroundColor = -1;
	/**
	 * When set, this id draws every row, and isValid then requires the odd and even ids to be
	 * null.
	 */
	private String cellDisplayableId;
	private String oddCellDisplayableId;
	private String evenCellDisplayableId;
	private Map<String, String> selectorDict;
	private List<String> loadArrayEventNames = new LinkedList<String>();
	private List<String> onPressedEventNames = new LinkedList<String>();
	
	private TableLayout view;
	private LCAbsoluteLayout containingView;
	private List<LCDisplayable> cellDisplayables;
	
	/**
	 * Elements shown as rows; never null, starting empty and replaced as a whole by setDataObject.
	 */
	private JSONArray objectArr = new JSONArray();
	
	/**
	 * w, h, rowHeight and loadArrayEventNames are required; colors default to -1 and cell ids to
	 * null. Any JSONException, including from a non-string event name, becomes a ManifestException
	 * naming the id.
	 */
	public void initialize(JSONObject properties, String displayableId) throws ManifestException {
        	try {
        		this.displayableId = displayableId;
        		width = properties.getInt("w");
        		height = properties.getInt("h");
        		rowHeight = properties.getInt("rowHeight");
        		separatorColor = properties.optInt("separatorColor", -1);
        		backgroundColor = properties.optInt("backgroundColor", -1);
        		cellDisplayableId = properties.optString("cellDisplayableId", null);
            	oddCellDisplayableId = properties.optString("oddCellDisplayableId", null);
            	evenCellDisplayableId = properties.optString("evenCellDisplayableId", null);
            	selectorDict = SelectorUtils.buildSelectorDict(properties.optJSONObject("selectorDict"), properties.optString("selector", null));
            	
    			JSONArray aLoadArrayEventNames = properties.getJSONArray("loadArrayEventNames");
    			for(int i = 0; i < aLoadArrayEventNames.length(); ++i) {
    				String loadArrayEventName = aLoadArrayEventNames.getString(i);
    				loadArrayEventNames.add(loadArrayEventName);              	
                }
    			
                JSONArray aOnPressedEventNames = properties.optJSONArray("onPressedEventNames");
                if(aOnPressedEventNames != null) {
        			for(int i = 0; i < aOnPressedEventNames.length(); ++i) {
        				String onPressedEventName = aOnPressedEventNames.getString(i);
        				onPressedEventNames.add(onPressedEventName);              	
                    }
                }
        	}
        	catch (JSONException jsone) {
        		throw new ManifestException("The DisplayableId: " + displayableId + " cannot initialize", jsone);
        	}
        }
	
	/**
	 * Colors above 16777215 (0xFFFFFF) fail, so values with alpha bits are rejected. Cell ids: a
	 * null cellDisplayableId with only oddCellDisplayableId set fails the first id test, and a
	 * cellDisplayableId set together with evenCellDisplayableId fails the second.
	 */
	public boolean isValid() {
		//We need dimensions
		if((height <= 0) || (width <= 0)) return false;
		
		//We have to have a row height
		if(rowHeight <= 0) return false;
		
		//The separator color has to be a proper color value
		if((separatorColor < -1) ||	(separatorColor > 16777215)) return false;
		
		//We have to have a event to initialize our data (the array)
		if(loadArrayEventNames.size() == 0) {
			return false;
		}
		
		//The background color has to be a proper color value
		if((backgroundColor < -1) || (backgroundColor > 16777215)) return false;
		
		//We either need an even and odd displayable XOR a cell displayable, not both, not neither
		if((cellDisplayableId == null) && ((oddCellDisplayableId == null) || (evenCellDisplayableId == null))) return false;
		if((cellDisplayableId != null) && ((oddCellDisplayableId != null) || (evenCellDisplayableId != null))) return false;
		
		return true;
	}
	
	/**
	 * Only the table itself subscribes here; the cell displayables register their events per row
	 * inside rebuildTableView.
	 */
	public void registerEventsForManifest(Manifest manifest, String displayableId) throws ManifestException {
		Iterator<String> iter = loadArrayEventNames.iterator();
        while(iter.hasNext()) {
            String loadArrayEventName = iter.next();
            LCNotificationCenter.getDefault().addMessageFunction(loadArrayEventName, loadArray);
        }
	}
	
	/**
	 * Names this table's id and class as the destination and routes the event contents into
	 * setDataObject.
	 */
	private final NotificationFunction loadArray = new NotificationFunction() {
		public void handleNotification(LCNotification notification) {
			setDataObject(notification.eventName, notification.eventContents);
		}
		public String getDestinationId() {
			return displayableId;
		}
		public String getDestinationClass() {
			return "LCTableView";
		}
	};
	
	 /**
	  * Later calls return the same outer layout. The first call nests a TableLayout in a
	  * ScrollView in an LCAbsoluteLayout, the last two each sized w by h so taller content
	  * scrolls, and fills the rows from whatever objectArr already holds.
	  */
	 public View loadUIViewForManifest(Manifest manifest) throws ManifestException {
	        if(view != null) {
	        	return containingView;
	        }
	        else {
	        	view = new TableLayout(RootStub.getInstance());
	        	view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	        	view.setWillNotDraw(false);
	        	// Unset background (-1) becomes 0, fully transparent; a set color gets full alpha, since
	        	// the stored color is RGB only.
	        	if(backgroundColor == -1) {
	                view.setBackgroundColor(0);
	            }
	            else {
	                view.setBackgroundColor(backgroundColor | 0xff000000);
	            }
	            cellDisplayables = new LinkedList<LCDisplayable>();
	            rebuildTableView();
	            
	            ScrollView scrollView = new ScrollView(RootStub.getInstance());
	            scrollView.setLayoutParams(new LCAbsoluteLayout.LayoutParams(width, height, 0, 0));
	            scrollView.addView(view);
	            
	            containingView = new LCAbsoluteLayout(RootStub.getInstance());
	            containingView.setLayoutParams(new LCAbsoluteLayout.LayoutParams(width, height, 0, 0));
	            containingView.addView(scrollView);
	            
	            return containingView;
	        }
	    }
	 
	 /**
	  * Rebuilds only once the view exists; before that, setDataObject just keeps objectArr for the
	  * first load.
	  */
	 public void onShow() {
		 if(view != null) {
			 rebuildTableView();
		 }
	 }
	
	public void onHide() {}
	
	/**
	 * A JSONArray result is used as is, any other non-null value becomes a one-element array, and
	 * null gives an empty array that clears the rows. For example, a single JSONObject yields one
	 * row.
	 */
	public void setDataObject(String eventName, Object dataObject) {
		Object o = SelectorUtils.runSelector(selectorDict, dataObject, this, eventName);
		if(o != null) {
			JSONArray rawObjects;
			if(o instanceof JSONArray) {
				rawObjects = (JSONArray)o;
			}
			else {
				rawObjects = new JSONArray();
				rawObjects.put(o);
			}
			this.objectArr = rawObjects;
		}
		else {
			this.objectArr = new JSONArray();
		}
		
		this.onShow();
	}
	
	public Object getDataObject() {
		return objectArr;
	}
	
	/**
	 * The new instance shares configuration and the event-name lists by reference, and has no
	 * views and an empty objectArr until it gets data.
	 */
	public LCDisplayable copyWithoutViews() {
		LCTableView copy = new LCTableView();
		copy.displayableId = this.displayableId;
		copy.width = this.width;
		copy.height = this.height;
		copy.rowHeight = this.rowHeight;
		copy.separatorColor = this.separatorColor;
		copy.backgroundColor = this.backgroundColor;
		copy.cellDisplayableId = this.cellDisplayableId;
		copy.oddCellDisplayableId = this.oddCellDisplayableId;
		copy.evenCellDisplayableId = this.evenCellDisplayableId;
		copy.selectorDict = this.selectorDict;
		copy.loadArrayEventNames = this.loadArrayEventNames;
		copy.onPressedEventNames = this.onPressedEventNames;
		return copy;
	}
	
	/**
	 * The work is posted to the UI thread because it replaces child views, and it reads objectArr
	 * when it runs, not when it is posted.
	 */
	private void rebuildTableView() {
		RootStub.getInstance().runOnUiThread( new Runnable() {
			public void run() {
				//Clean out our old UI completely (displayables, views, and our table view)
	            view.removeAllViews();
	            cellDisplayables.clear();
	            
	            //the row height is given for a 320x460 view,
	            //so scale it by how big the root view actually is.
	            int aRowHeight = (int)((RootStub.getInstance().getRootView().getHeight() * (rowHeight / ManifestUtils.ASSUMED_FRAME_HEIGHT)) * ManifestUtils.Y_ASPECT_MULTIPLIER);  
	            
	            //the row width is given for a 320x460 view,
	            //so scale it by how big the root view actually is.
	            int aRowWidth = (int)((RootStub.getInstance().getRootView().getWidth() * (width / ManifestUtils.ASSUMED_FRAME_WIDTH)) * ManifestUtils.X_ASPECT_MULTIPLIER);
	            
	            Manifest manifest = ManifestManager.getManifest();
	            
	            // A separator goes before every row but the first, and only when separatorColor is
	            // not -1. For example, 3 elements give row, separator, row, separator, row, 5
	            // children in all.
	            boolean isFirstRow = true;
	            for(int i = 0; i < objectArr.length(); ++i) {        
	                if((isFirstRow == false) && (separatorColor != -1)) {
						View separator = new View(RootStub.getInstance());
						separator.setBackgroundColor(separatorColor | 0xff000000);
						view.addView(separator, new TableLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 2));
	       			}
	                isFirstRow = false;
	                
	                String ourCellDisplayableId = null;
	                
	                // When both odd and even ids are set, index parity picks the cell: i = 0 and i
	                // = 2 use the even id and i = 1 the odd one. Otherwise every row uses
	                // cellDisplayableId.
	                if((evenCellDisplayableId != null) && (oddCellDisplayableId != null)) {
	                	if((i % 2) == 0) {
	    					ourCellDisplayableId = evenCellDisplayableId;
	    				} 
	    				
	    				if((i % 2) == 1) {
	    					ourCellDisplayableId = oddCellDisplayableId;
	    				}
	                }
	                else {
	                	ourCellDisplayableId = cellDisplayableId;
	                }
	                
	                LCDisplayable cellDisplayable = manifest.getDisplayable(ourCellDisplayableId);
	                
	                // This is added before the try, so a cell whose load fails still stays in the
	                // list.
	                cellDisplayables.add(cellDisplayable);
	                
	                // Each cell registers its events under its cell id, gets its view sized to the
	                // scaled row, and receives element i as its data object with a null event
	                // name.
	                try {
	                	cellDisplayable.registerEventsForManifest(manifest, ourCellDisplayableId);
	                	View cellView = cellDisplayable.loadUIViewForManifest(manifest);
	                	
	                	cellView.setLayoutParams(new TableRow.LayoutParams(aRowWidth, aRowHeight));
						
	                	cellDisplayable.setDataObject(null, objectArr.get(i));
						// The row keeps element i so onClick can post it without mapping the view
						// back to an index.
						__TableRow tableRow = new __TableRow(RootStub.getInstance(), cellDisplayable, objectArr.get(i));
						tableRow.setLayoutParams(new TableLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	                	tableRow.addView(cellView);
						tableRow.setOnClickListener(LCTableView.this);
						
						view.addView(tableRow);
	                }
	                catch(ManifestException me) {
	                	// A failing cell is logged and its row left out; the JSONException case
	                	// below drops the row without logging.
	                	Log.e(LOG_TAG, "rebuildTableView", me);
	                }
	                catch(JSONException je) {
	                	//noop
	                }
	            }
			}
		});
	}
	 
	 /**
	  * TableRow carrying its cell displayable and the element it shows. onClick casts the clicked
	  * view to this type, which works because only these rows get the table as their click
	  * listener.
	  */
	 private static class __TableRow extends TableRow {
	    	private LCDisplayable displayable;
	    	private Object object;
	    	public __TableRow(Context context, LCDisplayable aDisplayable, Object aObject) {
	    		super(context);
	    		this.displayable = aDisplayable;
	    		this.object = aObject;
	    	}
	    }
	
	@Override
	public void onClick(View v) {
		// Posts every onPressed event name with the tapped row's element as contents; with no
		// names configured, a tap does nothing.
		__TableRow tableRow = (__TableRow)v;
		Iterator<String> iter = onPressedEventNames.iterator();
        while(iter.hasNext()) {
			String onPressedEventName = iter.next();
			LCNotificationCenter.getDefault().postNotification(onPressedEventName, tableRow.object, LCTableView.class);
        }
	}
}
