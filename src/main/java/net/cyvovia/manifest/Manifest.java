package net.cyvovia.manifest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cyvovia.display.LCDisplayable;
import net.cyvovia.selector.Selector;
import net.cyvovia.tabs.LCFullScreen;
import net.cyvovia.tabs.LCTabItem;

import org.json.JSONObject;

/**
 * Lowest level class representation of the Manifest. This class is more or less a group
 * of other object types
 */
public class Manifest {
    
    /** The Config JSON Object in the Manifest */
    private JSONObject config;
    
    /** The TabItems ids in the Manifest */
    private List<String> tabItems;
    
    /** Mapping from the displayable id to the LCDisplayable */
    private Map<String, LCDisplayable> displayableIdToDisplayable;
    
    /** Mapping from the selector id to the Selector */
    private Map<String, Selector> selectorIdToSelector;
    
    /** Mapping from the tab item id to the LCTabItem */
    private Map<String, LCTabItem> tabIdToTabItem;
    
    /** Mapping from the fullScreen id to the LCFullScreen */
    private Map<String, LCFullScreen> fullScreenIdToFullScreen;

    /**
     * Creates a Manifest but does not populate it with values
     */
    public Manifest(  ) {
        // Every collection starts empty, so the getters never return a null collection. Only
        // config stays null until setConfig is called.
        this.tabItems = new LinkedList<String>();
        this.displayableIdToDisplayable = new HashMap<String, LCDisplayable>();
        this.selectorIdToSelector = new HashMap<String, Selector>( );
        this.tabIdToTabItem = new HashMap<String, LCTabItem>( );
        this.fullScreenIdToFullScreen = new HashMap<String, LCFullScreen>( );
    }
    
    /**
     * Sets the given Config JSON Object as the Config object
     * @param config The Config JSON Object from the Manifest
     */
    public void setConfig( final JSONObject config ) {
        this.config = config;
    }
    
    /**
     * Returns the Config JSON Object, or <code>null</code> if never set
     * @return The Config JSON Object, or <code>null</code> if never set
     */
    public JSONObject getConfig() {
        return this.config;
    }
    
    /**
     * Sets the given tab items, these tab items map to the keys in the manifest. Assumed to be 
     * a copy
     * @param tabItems The tab items to assign to this Manifest
     */
    public void setTabItems( final List<String> tabItems ) {
        // The list is kept as given, not copied. Later changes made by the caller show up in this
        // Manifest.
        this.tabItems = tabItems;
    }

    /**
     * Returns the tab items given to this Manifest. This list is not a copy, and direct changes 
     * to it will change the tab items of the manifest
     * @return The non-copy list of tab items in this manifest
     */
    public List<String> getTabItems() {
        return this.tabItems;
    }

    /**
     * Returns a copy without views of the displayable that belongs to the given displayable id
     * @param displayableId The displayable id for the Displayable
     * @return A copy of the Displayable that belongs to the given displayable id, or null if there is none
     */
    public LCDisplayable getDisplayable(String displayableId) {
        // The stored displayable acts only as a prototype and is never handed out. Each call
        // returns a fresh copy without views, or null when the id is unknown.
        LCDisplayable prototype = this.displayableIdToDisplayable.get( displayableId );
        return prototype == null ? null : prototype.copyWithoutViews();
    }

    /**
     * Adds the given displayable to the Manifest with the given displayable id
     * @param displayableId The id to associate the given Displayable to
     * @param displayable The Displayable to associate with the given id
     */
    public void addDisplayable( final String displayableId, final LCDisplayable displayable ) {
        // A second displayable added under the same id replaces the first.
        this.displayableIdToDisplayable.put( displayableId, displayable );
    }
    
    /**
     * Returns the Selector belonging to the given selector id
     * @param selectorId The id of the Selector to get
     * @return The Selector belonging to the given selector id
     */
    public Selector getSelector(String selectorId) {
        // Returns the stored Selector itself, not a copy, or null when the id is unknown.
        return this.selectorIdToSelector.get( selectorId );
    }
    
    /**
     * Adds the given Selector to the Manifest with the given selector id
     * @param selectorId The selector id for the given Selector
     * @param selector The Selector to add
     */
    public void addSelector( final String selectorId, final Selector selector ) {
        // A second selector added under the same id replaces the first.
        this.selectorIdToSelector.put( selectorId, selector );
    }

    /**
     * Returns the LCTabItem belonging to the given tab id
     * @param tabId The tab id of the LCTabItem
     * @return The LCTabItem belonging to the given tab id
     */
    public LCTabItem getTabItem( final String tabId) {
        // Returns null when the tab id is unknown.
        return this.tabIdToTabItem.get( tabId );
    }

    /**
     * Adds the given LCTabItem to the manifest
     * @param tabId The id of the given tab item
     * @param tabItem The tab item to associate with the given tab id
     */
    public void addTabItem( final String tabId, final LCTabItem tabItem ) {
        this.tabIdToTabItem.put( tabId, tabItem );
    }

    /**
     * Returns the ids for all the LCFullScreens in the Manifest
     * @return The ids for all the LCFullScreens in the Manifest
     */
    public Set<String> getFullScreenIds() {
        // This is the live key view of the map, not a snapshot. Removing an id from it removes
        // that full screen from the Manifest.
        return this.fullScreenIdToFullScreen.keySet();
    }

    /**
     * Returns the LCFullScreen that is belonging to the given fullScreenId. Will not return 
     * a copy, but the actual LCFullScreen
     * @param fullScreenId The fullScreenId of the LCFullScreen to return
     * @return The LCFullScreen that is belonging to the given fullScreenId
     */
    public LCFullScreen getFullScreen( final String fullScreenId ) {
        return this.fullScreenIdToFullScreen.get( fullScreenId );
    }

    /**
     * Associates the given LCFullScreen object with the given fullScreenId in
     * the Manifest
     * @param fullScreenId The fullScreenId to associate to the LCFullScreen
     * @param fullScreen The LCFullScreen to associate to the fullScreenId
     */
    public void addFullScreen( String fullScreenId, LCFullScreen fullScreen ) {
        // A second full screen added under the same id replaces the first.
        this.fullScreenIdToFullScreen.put( fullScreenId, fullScreen );
    }
}
