package net.cyvovia.manifest;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.cyvovia.display.CoordinatePlacement;
import net.cyvovia.display.LCAbsoluteLayout;
import net.cyvovia.display.LCPlacement;
import net.cyvovia.display.MovePlacement;
import net.cyvovia.root.RootStub;
import net.cyvovia.tabs.LCFullScreen;
import net.cyvovia.tabs.LCTabItem;
import net.cyvovia.tabs.LCTabView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This is a set of manifest specific utility methods
 *
 */
public class ManifestUtils
	{

		/**
		 * This is the assumed frame width that the creators of the manifest used
		 * for their designs. This is used to allow the aspect multipliers to stretch on
		 * odd size screens
		 */
		public static final float ASSUMED_FRAME_WIDTH = 320;
		/**
		 * This is the assumed frame height that the creators of the manifest used
		 * for their designs. This is used to allow the aspect multipliers to stretch on
		 * odd size screens
		 */
		public static final float ASSUMED_FRAME_HEIGHT = 460;

		private ManifestUtils()
			{}

		private static final String LOG_TAG = "ManifestUtils";

		private static DisplayMetrics metrics = null;
		
		//this block figures out the X and Y multipliers for aspect ratio deltas
        public static float X_ASPECT_MULTIPLIER;
        public static float Y_ASPECT_MULTIPLIER;
        /**
         * Runs once at class load and reads RootStub's resources, so RootStub.getInstance() must
         * already return an instance before anything in this class is used. Sizes are physical
         * inches (pixels / dpi), and only the axis that is relatively longer than the 320x460
         * design is scaled down, so neither multiplier exceeds 1.
         */
        static
            {
                float height = RootStub.getInstance().getResources().getDisplayMetrics().heightPixels
                        / RootStub.getInstance().getResources().getDisplayMetrics().ydpi;
                float width = RootStub.getInstance().getResources().getDisplayMetrics().widthPixels
                        / RootStub.getInstance().getResources().getDisplayMetrics().xdpi;

                float screenRatio = height / width;

                float originalRatio = ASSUMED_FRAME_HEIGHT / ASSUMED_FRAME_WIDTH;

                // Example: a 2.5 x 4.0 inch screen has ratio 1.6 against 460 / 320 = 1.4375, so X
                // stays 1 and Y becomes 1.4375 / 1.6, about 0.898.
                if (screenRatio > originalRatio)
                    {
                        X_ASPECT_MULTIPLIER = 1;
                        Y_ASPECT_MULTIPLIER = originalRatio / screenRatio;
                    }
                else if (screenRatio < originalRatio)
                    {
                        X_ASPECT_MULTIPLIER = screenRatio / originalRatio;
                        Y_ASPECT_MULTIPLIER = 1;
                    }
                else
                    {
                        X_ASPECT_MULTIPLIER = 1;
                        Y_ASPECT_MULTIPLIER = 1;
                    }

                Log.i(LOG_TAG, "Screen Dimensions: " + height + "x" + width + " X Aspect Multiplier: " + X_ASPECT_MULTIPLIER
                                + " Y Aspect Multiplier: " + Y_ASPECT_MULTIPLIER);
            }
        
        /**
         * Determines the adjustedHeight given the aspect ratio multipliers
         * @return
         * 		The adjusted height of the root view at the current aspect ratio
         */
        public static final int getAdjustedHeight()
            {
                int tabContentH = RootStub.getInstance().getRootView().getHeight();
                // Adding 0.5 before the cast rounds to nearest for non-negative sizes: 800 * 0.898
                // = 718.4 gives 718. Before layout the root view reports 0, so this returns 0.
                return (int) ((tabContentH * Y_ASPECT_MULTIPLIER) + 0.5f);
            }

        /**
         * Determines the adjustedWidth given the aspect ratio multipliers
         * @return
         * 		The adjusted width of the root view at the current aspect ratio
         */
        public static final int getAdjustedWidth()
            {
                int tabContentW = RootStub.getInstance().getRootView().getWidth();
                return (int) ((tabContentW * X_ASPECT_MULTIPLIER) + 0.5f);
            }
		
		/**
		 * loads up the ui for the given manifest. Each tab item is prepared, added to the
		 * given {@link LCTabView} and registered for the manifest's events; the first tab
		 * is then selected and the full screens are registered for their events.
		 * @param manifest
		 * @param tabView
		 * @return
		 * 		the {@link LCTabItem}s that were added to the tab view
		 */
		public static List<LCTabItem> loadManifestUI(Manifest manifest, LCTabView tabView)
			{
				List<LCTabItem> rootDisplayables = new ArrayList<LCTabItem>(manifest.getTabItems().size());
				Iterator<String> iter = manifest.getTabItems().iterator();
				while (iter.hasNext())
					{
						String tabId = iter.next();
						// A ManifestException from one tab is logged and only that tab is skipped.
						// A failure in registerEventsForManifest comes after the tab is already in
						// tabView and the returned list, so it stays in both.
						try
							{
								LCTabItem lcTabItem = manifest.getTabItem(tabId);
								lcTabItem.prepareTab(manifest);
								//Notify the tabView that it has a new tab
								tabView.addTabItem(lcTabItem);
								rootDisplayables.add(lcTabItem);
								lcTabItem.registerEventsForManifest(manifest);								
							}
						catch (ManifestException me)
							{
								Log.e(LOG_TAG, "loadManifestUI", me);
							}
					}

				try
					{
						// Tab 0 is selected only after every tab is added; a failure here is
						// logged and the full screens are still registered.
						tabView.setCurrentTab(0);
					}
				catch (ManifestException me)
					{
						Log.e(LOG_TAG, "loadManifestUI", me);
					}

				// Each full screen registers on its own, so one failure does not stop the rest.
				for (String fullScreenId : manifest.getFullScreenIds())
					{
						LCFullScreen fullScreen = manifest.getFullScreen(fullScreenId);
						try
							{
								fullScreen.registerEventsForManifest(manifest, fullScreenId);
							}
						catch (ManifestException me)
							{
								Log.e(LOG_TAG, "loadManifestUI", me);
							}
					}
				return rootDisplayables;
			}
		
		/**
		 * Parses an object whose keys are integer tags and whose values name their class in a
		 * "class" field. A bad key, a non-object value or an unknown class aborts the whole parse
		 * with a ManifestException. An empty object gives an empty map.
		 */
		public static Map<Integer, LCPlacement> newSubPlacements(JSONObject subPlacements) throws ManifestException
			{
				// Only the names in this map can be instantiated from manifest text, each through
				// its no-arg constructor.
				Map<String, Class> nameToClass = new HashMap<String, Class>(2);
				nameToClass.put("CoordinatePlacement", CoordinatePlacement.class);
				nameToClass.put("MovePlacement", MovePlacement.class);

				Map<Integer, LCPlacement> tagToPlacement = new HashMap<Integer, LCPlacement>();
				Iterator<String> iter = subPlacements.keys();
				String key;
				Integer tag;
				while (iter.hasNext())
					{
						key = iter.next();
						try
							{
								tag = Integer.valueOf(key);
							}
						catch (NumberFormatException nfe)
							{
								throw new ManifestException("Unable to parse subPlacement tag: " + key, nfe);
							}
						
						JSONObject subPlacement;
						String classname = "NONE";
						try
							{
								subPlacement = subPlacements.getJSONObject(key);
							}
						catch (JSONException jsone)
							{
								throw new ManifestException("The subPlacement tag: " + key + " is not an Object", jsone);
							}
						try
							{
								//find and create the class
								classname = subPlacement.getString("class");
								Class clazz = nameToClass.get(classname);
								if (clazz == null)
									{
										throw new ManifestException("The subPlacement tag: " + key
												+ " has a non-existance class: " + classname);
									}
								
								LCPlacement placement = (LCPlacement) clazz.newInstance();
								placement.initialize(subPlacement, tag);
	
								tagToPlacement.put(tag, placement);
							}
						catch (JSONException jsone)
							{
								throw new ManifestException("The subPlacement tag: " + key + " lacks a class", jsone);
							}
						catch (InstantiationException ie)
							{
								throw new ManifestException("The LCPlacement: " + classname
										+ " does not have an empty constructor", ie);
							}
						catch (IllegalAccessException iae)
							{}
					}

				return tagToPlacement;
			}

		/**
		 * Adds each view to containingView in chain order: the placement whose aboveTag is 0 comes
		 * first, and each later one goes after the placement whose tag equals its aboveTag. Every
		 * key of tagToView needs an entry in tagToPlacement. Example: tags 5 (above 0), 9 (above
		 * 7) and 7 (above 5) are added as 5, 7, 9.
		 */
		public static void addPlacements(
				Map<Integer, LCPlacement> tagToPlacement,
				Map<Integer, View> tagToView,
				LCAbsoluteLayout containingView)
				throws ManifestException
			{
				//map the placements with their aboveTag for efficient lookup
				Map<Integer, LCPlacement> aboveTagToPlacement = new HashMap<Integer, LCPlacement>();
				Map<Integer, View> aboveTagToView = new HashMap<Integer, View>();
				LCPlacement placement;
				View view;
				for (Iterator<Map.Entry<Integer, View>> iter = tagToView.entrySet().iterator(); iter.hasNext();)
					{
						Map.Entry<Integer, View> entry = iter.next();
						view = entry.getValue();
						placement = tagToPlacement.get(entry.getKey());

						// Two placements above the same tag would fork the chain, so a shared
						// aboveTag is rejected.
						if (aboveTagToPlacement.containsKey(placement.getAboveTag()))
							{
								throw new ManifestException("The placement " + placement.getTag()
										+ " has the same aboveTag as a sibling placement");
							}
						aboveTagToPlacement.put(placement.getAboveTag(), placement);
						aboveTagToView.put(placement.getAboveTag(), view);
					}

				//record what tags have been added
				//because children are added in order tagOrder matches views order
				ArrayList<Integer> tagOrder = new ArrayList<Integer>(tagToView.size());
				
				//handle the case for aboveTag = 0
				placement = aboveTagToPlacement.get(0);
				view = aboveTagToView.get(0);
				if (placement != null)
					{
						// placeViewIntoView may return a different view; the returned one is what
						// gets added.
						view = placement.placeViewIntoView(containingView, view);

						containingView.addView(view, tagOrder.size());
						tagOrder.add(0, placement.getTag());
						aboveTagToPlacement.remove(Integer.valueOf(0));
					}

				//now iterate through as long as there are matches.
				boolean madeChange;
				// Each pass places at most one placement, the first whose aboveTag is already
				// placed, then rescans from the start; the loop ends when a pass places nothing.
				do
					{
						madeChange = false;

						Iterator<Integer> orderIter = tagOrder.iterator();
						while (orderIter.hasNext())
							{
								Integer tag = orderIter.next();
								if (aboveTagToPlacement.containsKey(tag))
									{
										placement = aboveTagToPlacement.get(tag);
										view = aboveTagToView.get(tag);
										view = placement.placeViewIntoView(containingView, view);

										containingView.addView(view, tagOrder.size());
										tagOrder.add(tagOrder.size(), placement.getTag());
										aboveTagToPlacement.remove(tag);
										madeChange = true;
										// The break is required: tagOrder was just modified, and
										// advancing this iterator again would throw
										// ConcurrentModificationException.
										break;
									}
							}

					}
				while (madeChange);

				// Anything left has an aboveTag that never got placed: a missing tag, a cycle, or
				// no placement above 0 at all.
				if (aboveTagToPlacement.size() > 0)
					{
						throw new ManifestException("Not all subPlacements placed: " + aboveTagToPlacement.keySet());
					}
			}

		public static void logTabHost(TabHost tabHost, int level)
			{

				// Negative levels are clamped to 0. The tab widget is logged at level and the host
				// one level deeper.
				if (level < 0)
					{
						level = 0;
					}
				Log.i(LOG_TAG, "<--- Tab Widget View --->");
				logView(tabHost.getTabWidget(), level);

				Log.i(LOG_TAG, "<--- Tab Host View --->");
				logView(tabHost, level + 1);
			}

		public static void logView(ViewGroup viewGroup, int level)
			{
				if (level < 0)
					{
						level = 0;
					}

				StringBuffer buffer = new StringBuffer(100);
				for (int i = 0; i < level; i++)
					{
						buffer.append('\t');
					}

				Log.i(LOG_TAG, buffer + "Class: " + viewGroup.getClass().getName() //
						+ " Layout: " + viewGroup.getLayoutParams() //
						+ " L: " + viewGroup.getLeft() //
						+ " R: " + viewGroup.getRight()
						+ " W: " + viewGroup.getWidth() //
						+ " H: " + viewGroup.getHeight() //
						+ " V: " + viewGroup.getVisibility() //
				);

				// Leaf children are logged one tab deeper than their group; child groups recurse
				// with level + 1, so indentation follows the view tree.
				buffer.append('\t');

				View child;
				for (int i = 0; i < viewGroup.getChildCount(); i++)
					{
						child = viewGroup.getChildAt(i);
						if (child instanceof ViewGroup)
							{
								logView((ViewGroup) child, level + 1);
							}
						else
							{
								Log.i(LOG_TAG, buffer + "Class: " + child.getClass().getName() //
										+ " Layout: " + child.getLayoutParams() //
										+ " L: " + child.getLeft() //
										+ " R: " + child.getRight()
										+ " W: " + child.getWidth() //
										+ " H: " + child.getHeight() //
										+ " V: " + child.getVisibility());
							}
					}
			}

	}
