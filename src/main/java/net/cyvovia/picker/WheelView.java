package net.cyvovia.picker;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.cyvovia.picker.adapters.WheelViewAdapter;

/**
 * A vertical wheel of items supplied by a WheelViewAdapter. The current item sits on the centre
 * line; dragging moves the items and releasing settles at once on the item under the centre line.
 * <p>The item height is the view height divided by VISIBLE_ITEMS, or DEFAULT_ITEM_HEIGHT pixels
 * while the view has no height yet.
 */
public class WheelView extends View {

	private static final String LOG_TAG = "WheelView";

	/** Number of items that fit in the view's height */
	private static final int VISIBLE_ITEMS = 5;

	/** Item height in pixels used while the view has not been laid out */
	private static final int DEFAULT_ITEM_HEIGHT = 40;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;

	/** Pixels the items are drawn below their settled place; within half an item while dragging */
	private int scrollingOffset = 0;

	private boolean isScrolling = false;
	private float lastTouchY;

	private final Drawable background;
	private final Drawable centreBar;

	/** Item views from the last draw, handed back to the adapter as convertViews */
	private final List<View> itemCache = new ArrayList<View>();

	/** Set from any thread; the cache is dropped on the UI thread at the next draw */
	private volatile boolean cacheInvalid = false;

	private final List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

	/**
	 * A change keeps the cached views to be refilled; an invalidation drops them.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidateWheel(false);
		}

		@Override
		public void onInvalidated() {
			invalidateWheel(true);
		}
	};

	/**
	 * Constructor
	 * @param context the context
	 */
	public WheelView(Context context) {
		super(context);
		background = loadDrawable("wheel_bg");
		centreBar = loadDrawable("wheel_val");
		setWillNotDraw(false);
	}

	/**
	 * Adds a wheel scrolling listener
	 * @param listener the listener
	 */
	public void addScrollingListener(OnWheelScrollListener listener) {
		if (listener != null) {
			scrollingListeners.add(listener);
		}
	}

	/**
	 * Sets the view adapter, replacing any earlier one. The current item is kept, clamped to the
	 * new items. Call on the UI thread.
	 * @param viewAdapter the view adapter, may be null
	 */
	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (this.viewAdapter != null) {
			// The old adapter must stop redrawing this wheel when its data changes.
			this.viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		this.viewAdapter = viewAdapter;
		if (this.viewAdapter != null) {
			this.viewAdapter.registerDataSetObserver(dataObserver);
		}
		currentItem = clampItem(currentItem);
		// The offset and the cached views belong to the old adapter's items.
		scrollingOffset = 0;
		itemCache.clear();
		invalidate();
	}

	/**
	 * Redraws the wheel. Safe to call from any thread: it only marks the cache and posts the
	 * redraw to the UI thread.
	 * @param clearCaches whether the cached item views must be dropped and fetched again
	 */
	public void invalidateWheel(boolean clearCaches) {
		if (clearCaches) {
			// Only the flag is set here, because itemCache is a plain list used on the UI thread
			// in onDraw.
			cacheInvalid = true;
		}
		postInvalidate();
	}

	/**
	 * Gets the current item, the one on the centre line
	 * @return the current item index, 0 when there are no items
	 */
	public int getCurrentItem() {
		// Clamped again, because the adapter's count may have changed since the last draw or
		// scroll.
		return clampItem(currentItem);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return super.onTouchEvent(event);
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			ViewParent parent = getParent();
			if (parent != null) {
				// Keeps a scrolling parent from taking over the drag once it has started here.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			return true;

		case MotionEvent.ACTION_MOVE:
			// Whole pixels only: a 2.6-pixel move gives 2, and the 0.6 left over counts towards
			// the next move.
			int dy = (int) (event.getY() - lastTouchY);
			if (dy != 0) {
				// keep the fraction for the next move so slow drags are not lost
				lastTouchY += dy;
				startScrolling();
				scrollBy(dy);
			}
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag also settles, with offset 0 and a finish notice.
			if (isScrolling) {
				finishScrolling();
			} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				// a tap without a drag changes nothing
				performClick();
			}
			return true;

		default:
			return true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (background != null) {
			background.setBounds(0, 0, width, height);
			background.draw(canvas);
		}

		// Dropped here on the UI thread, because invalidateWheel may set the flag from another
		// thread.
		if (cacheInvalid) {
			cacheInvalid = false;
			itemCache.clear();
		}

		int itemHeight = getItemHeight();
		// For example, a height of 200 gives an itemHeight of 40 and puts the centre slot's top at
		// 80.
		int centreTop = (height - itemHeight) / 2;
		int count = getItemsCount();
		if (count > 0) {
			currentItem = clampItem(currentItem);
			// one extra item each side so items scrolled half in are drawn too
			int half = VISIBLE_ITEMS / 2 + 1;
			// With half = 3, slots 0 to 6 show items currentItem - 3 to currentItem + 3, and slot
			// 3 is the current item.
			for (int slot = 0; slot <= 2 * half; slot++) {
				int index = currentItem - half + slot;
				if (index < 0 || index >= count) {
					continue;
				}
				// The cache is keyed by slot, not by item index, so after a scroll a view is
				// reused for whatever item lands in its slot.
				View convertView = slot < itemCache.size() ? itemCache.get(slot) : null;
				View item = viewAdapter.getItem(index, convertView, null);
				if (item == null) {
					continue;
				}
				// Slots skipped at the ends of the list are filled with null, so cache positions
				// stay equal to slot numbers.
				while (itemCache.size() <= slot) {
					itemCache.add(null);
				}
				itemCache.set(slot, item);
				drawItem(canvas, item, width, itemHeight,
					centreTop + (index - currentItem) * itemHeight + scrollingOffset);
			}
		}

		// Drawn after the items, so it lies over them.
		if (centreBar != null) {
			centreBar.setBounds(0, centreTop, width, centreTop + itemHeight);
			centreBar.draw(canvas);
		}
	}

	/**
	 * Measures and lays out an item to the given size and draws it with its top at top.
	 */
	private void drawItem(Canvas canvas, View item, int width, int itemHeight, int top) {
		// The item has no parent, so it is measured and laid out here on every draw to fill
		// exactly one slot.
		item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
		item.layout(0, 0, width, itemHeight);
		int saveCount = canvas.save();
		canvas.translate(0, top);
		canvas.clipRect(0, 0, width, itemHeight);
		item.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	/**
	 * Moves the items by dy pixels (positive moves them down, towards earlier items), changing the
	 * current item to the one nearest the centre line. The wheel stops at the first and last items.
	 */
	private void scrollBy(int dy) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int itemHeight = getItemHeight();
		// position of the centre line in pixels from the top of the first item's place
		int position = currentItem * itemHeight - scrollingOffset - dy;
		// The position is kept between the first and last items: 10 items of height 40 allow 0 to
		// 360.
		position = Math.max(0, Math.min(position, (count - 1) * itemHeight));
		// Rounds to the nearest item: a position of 59 with height 40 gives item (59 + 20) / 40 =
		// 1 and an offset of 40 - 59 = -19, so the offset stays within half an item.
		currentItem = (position + itemHeight / 2) / itemHeight;
		scrollingOffset = currentItem * itemHeight - position;
		invalidate();
	}

	/**
	 * Tells the listeners that scrolling started, once per drag.
	 */
	private void startScrolling() {
		if (!isScrolling) {
			isScrolling = true;
			// Iterates over a copy, so a listener may add listeners during the call without
			// breaking the loop.
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	/**
	 * Settles on the current item and tells the listeners that scrolling finished.
	 */
	private void finishScrolling() {
		// Snaps straight onto the item with no settling animation.
		scrollingOffset = 0;
		isScrolling = false;
		invalidate();
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			listener.onScrollingFinished(this);
		}
	}

	/**
	 * Gets the height of one item
	 * @return the item height in pixels, at least 1
	 */
	private int getItemHeight() {
		int height = getHeight();
		// Before layout the height is 0, and scrollBy divides by the item height.
		if (height <= 0) {
			return DEFAULT_ITEM_HEIGHT;
		}
		// At least 1, so a view shorter than 5 pixels never gives a zero divisor.
		return Math.max(1, height / VISIBLE_ITEMS);
	}

	/**
	 * Gets the number of items in the adapter
	 * @return the item count, 0 without an adapter
	 */
	private int getItemsCount() {
		return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
	}

	/**
	 * Clamps an item index to the adapter's items
	 * @return the index within [0, count - 1], or 0 when there are no items
	 */
	private int clampItem(int index) {
		int count = getItemsCount();
		if (count <= 0) {
			return 0;
		}
		return Math.max(0, Math.min(index, count - 1));
	}

	/**
	 * Looks up a drawable by name in the app's package.
	 * @param name the drawable name
	 * @return the drawable, or null if the resource is missing
	 */
	@SuppressWarnings("deprecation")
	private Drawable loadDrawable(String name) {
		Context context = getContext();
		Resources resources = getResources();
		// Looked up by name at run time: a missing drawable gives id 0, and the wheel then draws
		// without it.
		int id = resources.getIdentifier(name, "drawable", context.getPackageName());
		if (id == 0) {
			return null;
		}
		try {
			return resources.getDrawable(id);
		} catch (Resources.NotFoundException nfe) {
			Log.w(LOG_TAG, "drawable " + name + " cannot be loaded", nfe);
			return null;
		}
	}
}
