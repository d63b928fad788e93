package net.cyvovia.tabs;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.cyvovia.display.LCAbsoluteLayout;
import net.cyvovia.manifest.ManifestException;
import net.cyvovia.manifest.ManifestUtils;

/**
 * Stacks a full-screen content frame with the tab bar drawn over its bottom edge. Each tab's
 * content view is a child of the frame and is shown only while that tab is current.
 */
public class LCTabView extends AbsoluteLayout {

	public interface OnTabChangeListener {
		public void onTabChanged(LCTabItem tabItem);
	}

	/**
	 * The log tag string for this class
	 */
	private static final String LOG_TAG = "LCTabBar"; //$NON-NLS-1$

	private static final float TAB_BAR_HEIGHT = 0.50f;

	private LCTabBar tabBar;

	private List<LCTabItem> tabItems = new LinkedList<LCTabItem>();
	private Map<String, LCTabItem> tagToTabItem = new HashMap<String, LCTabItem>();
	private Map<String, View> tagToView = new HashMap<String, View>();
	private LCTabItem currentTab = null;

	private FrameLayout tabContent = null;
	private OnTabChangeListener listener;

	public LCTabView(Context aContext, OnTabChangeListener aListener) {
		super(aContext);
		this.tabBar = new LCTabBar(aContext, this);
		this.tabContent = new FrameLayout(aContext);
		this.listener = aListener;

		this.tabContent.setLayoutParams(LCAbsoluteLayout.LayoutParams.fullScreenLayout);
		// The order matters: the tab bar is added after the content frame, so it draws on top.
		this.addView(this.tabContent);
		this.addView(this.tabBar);
	}

	public void addTabItem(LCTabItem aTabItem) {
		this.tabItems.add(aTabItem);
		this.tagToTabItem.put(aTabItem.tabItemId, aTabItem);
		this.tabBar.addTab(aTabItem);
		// Content is created as soon as the tab is added and kept hidden until the tab is
		// selected. A repeated tabItemId replaces the map entries, but the list keeps both items.
		View tabView = aTabItem.createTabContent(aTabItem.tabItemId);
		tabView.setLayoutParams(LCAbsoluteLayout.LayoutParams.fullScreenLayout);
		
		tagToView.put(aTabItem.tabItemId, tabView);
		tabContent.addView(tabView);
		tabView.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Be sure the current tab is in front and all others are hidden
		if (currentTab != null) {
			View currentView = tagToView.get(currentTab.tabItemId);
			Iterator<String> iter = tagToView.keySet().iterator();
			while (iter.hasNext()) {
				String tabId = iter.next();
				View tabView = tagToView.get(tabId);

				// The view is only brought to front when it changes to visible, so repeated
				// layouts do not reorder it.
				if (tabView == currentView) {
					if (tabView.getVisibility() != View.VISIBLE) {
						tabView.setVisibility(View.VISIBLE);
						tabContent.bringChildToFront(tabView);
					}
				} else {
					tabView.setVisibility(View.INVISIBLE);					
				}
			}
		}
		
		// Now we can proceed with resizing the views, in this view's own coordinates
		tabContent.layout(0, 0, r - l, b - t);

		// Now layout the tab bar in the space on which it requests
		int tabBarTop = (b - t) - tabBar.getRequestedHeightForDimensions(r - l, b - t);
		int tabBarBottom = b - t;

		// Example: with a height b - t = 800 and a requested height of 100, tabBarTop = 700. If the adjusted
		// height is 650, the bar moves up 50, so it runs from top 650 to bottom 750 and keeps its
		// height.
		int adjustedHeight = ManifestUtils.getAdjustedHeight();
		
		// Is the top below the adjusted height?
		if (tabBarTop > adjustedHeight) {
			// Move the whole bar up so its top sits at the adjusted height
			int moveUp = tabBarTop - adjustedHeight;
			tabBarTop = adjustedHeight;
			tabBarBottom -= moveUp;
		}
		// The left edge is 0, this view's own left edge.
		tabBar.layout(0, tabBarTop, r - l, tabBarBottom);
	}
	
	
	/**
	 * Set the selected tab to the tab at the tab index.  This is the zero-based position of the tab in the array
	 * 
	 * @param tabIndex the integer index of the tab in the tab tabs array
	 * @throws ManifestException if the tabIndex is out of the bounds of the tabs
	 */
	public void setCurrentTab(int tabIndex) throws ManifestException {
		if (tabIndex < 0 || tabIndex >= this.tabItems.size()) {
			throw new ManifestException("The tabIndex: " + tabIndex + " is out of bounds"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The old tab is hidden before the new one is shown. Selecting the tab that is already
		// current hides and then re-shows it.
		if (this.currentTab != null) {
			currentTab.onHide();
		}
		
		this.currentTab = tabItems.get(tabIndex);
		this.tabBar.setCurrentTab(tabIndex);
		this.currentTab.onShow();

		// The layout pass is what actually swaps tab visibility in onLayout.
		this.requestLayout();

		listener.onTabChanged(currentTab);
	}

	
	/**
	 * Gets the tabItemId of the currently selected current tab
	 * @return the tabItemId of the current tab
	 */
	public String getCurrentTabTag() {
		return (currentTab != null ? currentTab.tabItemId : null);
	}
	
	public void setCurrentTabByTag(String tag) {
		LCTabItem newTabItem = tagToTabItem.get(tag);
		if (newTabItem != null) {
			try {
				// An unknown tag is ignored without any effect.
				setCurrentTab(tabItems.indexOf(newTabItem));
			} catch (ManifestException me) {
				// Should never get here really
			}
		}
	}
}
