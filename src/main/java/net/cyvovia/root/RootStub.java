/*
 * Android activity that builds the app's interface once per process. It loads the data managers,
 * starts and binds the audio streaming service, and shows a splash image while posting startup
 * events. Static fields hold the root view, tab view and streamer, so a recreated activity reuses
 * the same view tree. A view stack of tabs and full screens, with the newest entry at index 0,
 * records navigation: openFullScreenView and onTabChanged push onto it, fullScreenClosed pops it,
 * and the back key walks it. Lifecycle callbacks save manager state on pause and exit the app when
 * it is stopped idle or finished.
 */
package net.cyvovia.root;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.cyvovia.audio.AudioStreamer;
import net.cyvovia.display.LCAbsoluteLayout;
import net.cyvovia.image.LCApplicationImage;
import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.manifest.ManifestUtils;
import net.cyvovia.metadata.AdsWizzManager;
import net.cyvovia.metadata.AlertManager;
import net.cyvovia.metadata.BrowserManager;
import net.cyvovia.metadata.ExitAppManager;
import net.cyvovia.metadata.FavoritesManager;
import net.cyvovia.metadata.RSSDataManager;
import net.cyvovia.metadata.RateAppManager;
import net.cyvovia.metadata.RatingsManager;
import net.cyvovia.metadata.SMSManager;
import net.cyvovia.metadata.ScheduleDataManager;
import net.cyvovia.metadata.SocialDataManager;
import net.cyvovia.metadata.SongDataManager;
import net.cyvovia.tabs.LCFullScreen;
import net.cyvovia.tabs.LCTabItem;
import net.cyvovia.tabs.LCTabView;
import net.cyvovia.tracking.LCNotificationCenter;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the tab-change listener so tab switches are recorded on the view stack, and the
 * service connection that receives the audio streamer binding.
 */
public class RootStub extends Activity implements LCTabView.OnTabChangeListener, ServiceConnection {
	
	private static final String LOG_TAG = "RootStub";
	private static final int FIRST = 0;
	/**
	 * Set on every onCreate, so it points to the most recently created activity; it is null until
	 * the first onCreate.
	 */
	private static RootStub instance = null;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, so callers of
	 * getStreamer must handle null.
	 */
	private static AudioStreamer streamer = null;
	private static LCTabView tabView = null;
	private static FrameLayout rootView = null;
	/**
	 * Static, so the one-time setup in onCreate runs once per process; a later activity instance,
	 * for example after a rotation, only re-attaches rootView.
	 */
	private static boolean appLoaded = false;
	/**
	 * Every listener in this set is called on each volume key release; a HashSet keeps an equal
	 * listener only once.
	 */
	private Set<OnVolumeChangedListener> volumeChangedListeners = new HashSet<OnVolumeChangedListener>();
	/**
	 * Index 0 is the current screen and the list holds at most 11 entries; every access
	 * synchronizes on the list itself.
	 */
	private List<ViewStackWrapper> viewStack = new LinkedList<ViewStackWrapper>();
	

	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
 
    	// Assigned before anything else, because the layout lookup below reaches the activity
    	// through getInstance.
    	instance = this;
    	super.onCreate(savedInstanceState);
    	
    	if (!RootStub.appLoaded) {
    		
    		RootStub.appLoaded = true;
    		
    		// The layout is looked up by resource name at runtime rather than through a generated
    		// constant.
    		int mainLayoutId = getResources().getIdentifier("main", "layout", getInstance().getPackageName());
    		
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FrameLayout mainLayout = (FrameLayout) li.inflate(mainLayoutId, null, false);
            RootStub.rootView = mainLayout;
            
            
    		// The tab view is layered over the inflated main layout as its child.
    		RootStub.tabView = new LCTabView(this, this);
    		
    		mainLayout.addView(RootStub.tabView);
    		
    		
    		// While this activity has focus, the hardware volume keys adjust the music stream
    		// rather than the ringer.
    		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    		
    		// Register the incoming/outgoing call listener
    		PhoneListener.registerListener(getApplicationContext());
    		
    		RootBroadcastReceiver.register(getApplicationContext());
    		
    		// The managers load before the manifest UI is built; SocialDataManager is split into
    		// pre-UI and post-UI phases that bracket loadManifestUI.
    		RSSDataManager.loadManager();
    		
    		ScheduleDataManager.loadManager();
    		
    		SongDataManager.loadManager();
    		
    		RatingsManager.loadManager();
    		
    		FavoritesManager.loadManager();
    		
    		ExitAppManager.loadManager();
    		
    		AlertManager.loadManager();

    		SocialDataManager.loadManagerPreUI();
    		
    		BrowserManager.loadManager();
    		
    		SMSManager.loadManager();
    		
    		AdsWizzManager.loadManager();
    		
    		RateAppManager.loadManager();
    		
    		
			// Starting the service keeps it alive on its own, and binding delivers
			// onServiceConnected later on the main thread, so streamer is still null while the
			// manifest UI loads below.
			Intent audioStreamerIntent = new Intent();
			audioStreamerIntent.setClassName(this, AudioStreamer.class.getName());
			getApplicationContext().startService(audioStreamerIntent);
			getApplicationContext().bindService(audioStreamerIntent, this, BIND_AUTO_CREATE);
			
			Manifest manifest = ManifestManager.getManifest();
			
			// Builds the manifest's tabs into the shared tab view.
			ManifestUtils.loadManifestUI(manifest, getTabView());

			SocialDataManager.loadManagerPostUI();
    		// The splash work runs on its own thread, so onCreate returns without waiting for it.
    		this.showSplashScreen(manifest);
    	}
    	
		// rootView outlives each activity and may still be attached to the previous window; adding
		// a view that already has a parent throws IllegalStateException, so it is detached first.
		if (RootStub.rootView.getParent() != null) {
			
			((ViewGroup)RootStub.rootView.getParent()).removeView(RootStub.rootView);
		}
		
		this.setContentView(RootStub.rootView);
    }
    
    /**
     * On a background thread this shows the splash for 4 s, posts the startup events and
     * firePlayEvent, then posts the onLoadEvents after another 9 s. With a splash the on-load
     * events fire about 13 s after the thread starts; without one they fire at about 9 s.
     */
    private void showSplashScreen(final Manifest manifest) {
    	
    	Thread splashThread = new Thread(new Runnable() {
			
			public void run() {
				
				Bitmap image = null;
				ImageView imageView = null;
				final ImageView splashView;
				InputStream imageInput;
				
				AssetManager assMan = getAssets();
				
		    	// Show the splash screen
				try {
					
					// images/Default.png is tried first, then images/custom/Default.png; if both
					// fail to open, image stays null and no splash is shown.
					imageInput = assMan.open("images/Default.png");
					image = BitmapFactory.decodeStream(imageInput);
					imageInput.close();
				}
				catch (IOException e) {

					try {
						
						imageInput = assMan.open("images/custom/Default.png");
						image = BitmapFactory.decodeStream(imageInput);
						imageInput.close();
					}
					catch (IOException ex) {
						
						Log.w(LOG_TAG, "Default.png missing", ex);
					}
				}
						
				
				if (image != null) {
					
						imageView = new ImageView(RootStub.this);
						// FIT_XY stretches the bitmap to fill the screen, ignoring its aspect
						// ratio.
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						imageView.setLayoutParams(LCAbsoluteLayout.LayoutParams.fullScreenLayout);
						imageView.setImageBitmap(image);
						// The empty listener consumes taps so they don't reach the tabs
						// underneath.
						imageView.setOnClickListener(new View.OnClickListener() {
	
							public void onClick(View view) {
								// Stop the click from being passed through to listeners behind this view.
							}
							
						});
						
						splashView = imageView;

						// View changes must run on the UI thread; the tabs are hidden while the
						// splash covers the screen.
						RootStub.this.runOnUiThread(new Runnable() {

							public void run() {
								
								RootStub.tabView.setVisibility(View.INVISIBLE);
								RootStub.rootView.addView(splashView);
							}
						});
				}
				else {
					
					splashView = null;
				}
				
				
				// Startup events are posted at once, before the splash delay, so they run while
				// the splash is showing.
				JSONArray startupEvents = manifest.getConfig().optJSONArray("startupEvents");
				if (startupEvents != null) {
					
					for (int i=0; i < startupEvents.length(); i++)  {
						try {
							// An entry that getString rejects is logged and skipped, and the
							// remaining events are still posted.
							String startupEvent = startupEvents.getString(i);
							LCNotificationCenter.getDefault().postNotification(startupEvent, null, RootStub.class);
						}
						catch (JSONException jsone) {
							
							Log.e(LOG_TAG, "showSplashScreen", jsone);
						}
					}
				}

				// This notification kicks off play
				LCNotificationCenter.getDefault().postNotification("firePlayEvent", null, RootStub.class);
				
				// The 4 s hold applies only when a splash was added; an interrupt just cuts the
				// wait short.
				if (image != null) {
				
					// Nap a while for the splash screen to show
					try {
						
						Thread.sleep(4000);
					} 
					catch (InterruptedException e) {
					}
					
					// Removing the splash and restoring the tabs are posted back to the UI thread.
					RootStub.this.runOnUiThread(new Runnable() {

						public void run() {
							
							RootStub.rootView.removeView(splashView);
							RootStub.tabView.setVisibility(View.VISIBLE);
						}	
					});
				}
				
				JSONArray onLoadEvents = manifest.getConfig().optJSONArray("onLoadEvents");
				if (onLoadEvents != null) {
					
					// Wait before posting the on-load events
					try {
						
						// This delay counts from the splash removal, or from the play event when
						// there was no splash.
						Thread.sleep(9000);
					} 
					catch (InterruptedException e) {
					}
					
					for (int i=0; i < onLoadEvents.length(); i++)  {
						try {
							String onloadEvent = onLoadEvents.getString(i);
							LCNotificationCenter.getDefault().postNotification(onloadEvent, null, RootStub.class);
						}
						catch (JSONException jsone) {
							
							Log.e(LOG_TAG, "showSplashScreen", jsone);
						}
					}
				}
			}
		}, "SplashScreen");

		splashThread.start();
    }
    
    
    /**
     * Both getters return the static views shared by every activity instance.
     */
    public FrameLayout getRootView() {
    	
    	return RootStub.rootView;
    }
    
    public LCTabView getTabView() {
    	
    	return RootStub.tabView;
    }

    @Override
    public void onStart() {
    	
        super.onStart();
    }

    
    @Override
    public void onResume() {
  	
        super.onResume();
    }

    /**
     * Returns the activity from the most recent onCreate.
     */
    public static RootStub getInstance() {
    	
    	return RootStub.instance;
    }
    
    /**
     * Null until the audio service has bound.
     */
    public static AudioStreamer getStreamer() {
    	
    	return RootStub.streamer;
    }
    
    /**
     * Registered listeners are notified from dispatchKeyEvent on every volume key release.
     */
    public void addOnVolumeChangedListener(OnVolumeChangedListener volumeChangedListener) {
    	
    	volumeChangedListeners.add(volumeChangedListener);
    }

    /**
     * Pushes the full screen onto the view stack and hides the previous top, then brings
     * fullScreenView to the front on the UI thread. The stack update happens on the caller's
     * thread, but the view changes are deferred.
     */
    public void openFullScreenView(final View fullScreenView, final LCFullScreen fullScreen) {
    	
    	ViewStackWrapper wrapper = new ViewStackWrapper();
    	wrapper.viewObject = fullScreen;
    	wrapper.viewType = ViewStackWrapper.FULL_SCREEN;
    	
    	synchronized (viewStack) {
    		
    		ViewStackWrapper topWrapper = null;
    		
        	if (viewStack.size() > 0) {
        		
        		topWrapper = viewStack.get(FIRST);
        	}
        	
        	// Ensures the same view can't be added to the stack twice in a row
        	if (topWrapper == null || topWrapper.viewObject != fullScreen) {
        		
            	viewStack.add(FIRST, wrapper);
            	
            	// Keeps a maximum of 11 objects on
            	// the stack.
            	while (viewStack.size() > 11) {
            		
            		// The oldest entry is dropped from the end: with 11 entries, a push makes 12
            		// and index 11 is removed.
            		viewStack.remove(viewStack.size() - 1);
            	}
            	
            	// The previous top gets onHide only when a new entry was actually pushed.
            	if (topWrapper != null) {
            		
            		if (topWrapper.viewType == ViewStackWrapper.FULL_SCREEN) {
            			
            			LCFullScreen topFullScreen = (LCFullScreen)topWrapper.viewObject;
            			topFullScreen.onHide();
            		}
            		else if (topWrapper.viewType == ViewStackWrapper.TAB_ITEM) {
            			
            			LCTabItem topTabItem = (LCTabItem)topWrapper.viewObject;
            			topTabItem.onHide();
            		}
            	}
        	}
    	}
    	
    	getInstance().runOnUiThread(new Runnable() {
    		
            public void run() {

            	boolean fullScreenFound = false; 
                // Every child except fullScreenView, including the tab view, becomes INVISIBLE.
                for (int i = rootView.getChildCount() - 1; i >= 0; i--) {
                
	                View childView = rootView.getChildAt(i);
	                
	                if (childView == fullScreenView) {
	                	
	                	// bringChildToFront moves this child to the end and shifts the later ones
	                	// down one index. The loop runs backwards, so those were already visited
	                	// and every child is visited once.
	                	rootView.bringChildToFront(childView);
	                	fullScreenFound = true;
	                	childView.setVisibility(View.VISIBLE);
	                }
	                else {
	                 
	                	childView.setVisibility(View.INVISIBLE);
	                }
                }
                
                fullScreenView.setVisibility(View.VISIBLE);
                // A view that is not yet a child is appended last, so it draws on top of the
                // others.
                if (!fullScreenFound) {
                	
                	rootView.addView(fullScreenView);
                }
            }
    	});
    }
    
    /**
     * On the UI thread this removes fullScreenView from rootView, updates the stack, and makes the
     * last remaining child visible again.
     */
    public void closeFullScreenView(final View fullScreenView, final LCFullScreen fullScreen) {

    	getInstance().runOnUiThread(new Runnable() {
    		
            public void run() {
 
                View topView = null;
            	
            	for (int i = 0; i < rootView.getChildCount(); i++) {
            		
	                View childView = rootView.getChildAt(i);
	                
	                if (childView == fullScreenView) {
	                	
	                	rootView.removeView(childView);
	                	i--; // Because this view ain't here anymore
	                }
	                else {
	                	
	                	// When the loop ends, topView is the last remaining child, which is the
	                	// one drawn on top.
	                	topView = childView;
	                }
            	}
            	
            	// The stack is updated on the UI thread here, after the view has been removed.
            	fullScreenClosed(fullScreen);
            	
            	topView.setVisibility(View.VISIBLE);
            }
    	});
    }
    
    /**
     * Removes every full-screen entry equal to fullScreen, because duplicates are only blocked
     * when they are adjacent, then calls onHide on it and onShow on the new top. Example: closing
     * A in [A, T1, A, T2] leaves [T1, T2], and T1 gets onShow.
     */
    private void fullScreenClosed(LCFullScreen fullScreen) {

    	ViewStackWrapper firstWrapper = null;
    	
    	synchronized(viewStack) {
    	
			Iterator<ViewStackWrapper> iter = viewStack.iterator();
	    	while (iter.hasNext()) {
	    		
	    		ViewStackWrapper wrapper = iter.next();
	    		
	    		// Removal compares with equals, while pushing compared references with !=.
	    		if (wrapper.viewType == ViewStackWrapper.FULL_SCREEN && wrapper.viewObject.equals(fullScreen)) {
	    			
	    			iter.remove();
	    		}
	    		else {
	    			
	    			if (firstWrapper == null) {
	    				
	    				firstWrapper = wrapper;
	    			}
	    		}
	    	}
			
	    	fullScreen.onHide();
    	}
    	
    	// onShow must be called here
    	if (firstWrapper != null) { 
    		
    		if (firstWrapper.viewType == ViewStackWrapper.FULL_SCREEN) {
    			
    			LCFullScreen lastFullScreen = (LCFullScreen)firstWrapper.viewObject;
    			lastFullScreen.onShow();
    		}
    		else if (firstWrapper.viewType == ViewStackWrapper.TAB_ITEM) {
    			
    			LCTabItem tabItem = (LCTabItem)firstWrapper.viewObject;
    			tabItem.onShow();
    		}
    	}
    }
    
    /**
     * Volume keys notify listeners on release and still go to super, which adjusts the volume.
     * Back is consumed on both press and release but acts only on release.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result = true;
        
    	int action = event.getAction();
    	int keyCode = event.getKeyCode();
    	switch (keyCode) {
    	
    		case KeyEvent.KEYCODE_VOLUME_UP:
    			if (action == KeyEvent.ACTION_UP) {
    				
    				Iterator<OnVolumeChangedListener> iter = volumeChangedListeners.iterator();
    				while (iter.hasNext()) {
    					
    					OnVolumeChangedListener listener = iter.next();
						listener.volumeChanged();
    				}
    			}
    			result = super.dispatchKeyEvent(event);
    			break;
    			
    		case KeyEvent.KEYCODE_VOLUME_DOWN:
    			if (action == KeyEvent.ACTION_UP) {
    				
    				Iterator<OnVolumeChangedListener> iter = volumeChangedListeners.iterator();
    				while (iter.hasNext()) {
    					
    					OnVolumeChangedListener listener = iter.next();
						listener.volumeChanged();
    				}
    			}
    			result = super.dispatchKeyEvent(event);
    			break;
    			
    		case KeyEvent.KEYCODE_BACK:
    			
    			synchronized(viewStack) {
    				
	    			if (action == KeyEvent.ACTION_UP) {
	    				
	    				// With fewer than two entries there is nothing to go back to, so the exit
	    				// dialog is offered instead.
	    				if (viewStack.size() >= 2) {
	    					
	    					// A top full screen is asked to close itself and its entry is not
	    					// removed here; a top tab entry is popped directly.
	    					ViewStackWrapper closeMe = viewStack.get(FIRST);
	    					if (closeMe.viewType == ViewStackWrapper.FULL_SCREEN) {
	    						
	    						LCFullScreen fullScreen = (LCFullScreen)closeMe.viewObject;
	    						fullScreen.closeFullScreen();
	    					}
	    					else if (closeMe.viewType == ViewStackWrapper.TAB_ITEM) {
	    						
	    						viewStack.remove(FIRST);
	    					}
	    					
	    					// If the new top is a tab, it is popped and that tab is selected by
	    					// id. Example: in [T2, T1], T2 is removed, then T1 is removed and
	    					// selected, leaving an empty stack.
	    					ViewStackWrapper openMe = viewStack.get(FIRST);
	    					if (openMe.viewType == ViewStackWrapper.FULL_SCREEN) {
	    						
	    						
	    					}
	    					else if (openMe.viewType == ViewStackWrapper.TAB_ITEM) {
	    						
	    						viewStack.remove(FIRST);
	    						this.getTabView().setCurrentTabByTag(((LCTabItem)openMe.viewObject).tabItemId);
	    					}
	    				}
	    				else {
	    					
	    					showExitAppDialog();
	    				}
	    			}
    			}
    			
    			// Back is always reported as handled, so the system never finishes the activity on
    			// back.
    			result = true;
    			break;
    			
    		default:
    			result = super.dispatchKeyEvent(event);
    			break;
    	}
    	
        return result;
    }
    
    /**
     * Offers three choices: Quit calls ExitAppManager.exitApp, Hide moves the task to the
     * background without finishing it, and Cancel only dismisses the dialog.
     */
    private void showExitAppDialog() {

		AlertDialog.Builder alertBox = new AlertDialog.Builder(RootStub.getInstance());
		alertBox.setCancelable(true);
		alertBox.setMessage("Quit the App or Hide in Background?");

		alertBox.setPositiveButton("Quit", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				ExitAppManager.exitApp();
			}
		});
		
    	alertBox.setNeutralButton("Hide", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
		    	
				RootStub.this.moveTaskToBack(true);
			}
		});

		alertBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {}
		});
		
		alertBox.show();
    }
    
    /**
     * Adds one menu item per manifest tab, using its unselected image as the icon, plus a Quit
     * item. Icons are scaled by the display density; for example, a 32x32 image at density 1.5
     * becomes 48x48.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	
    	Manifest manifest = ManifestManager.getManifest();
    	
    	// Need to scale all images relative to resolution..
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);  
    	
    	List<String> tabItemIds = manifest.getTabItems();
    	
    	Iterator<String> iter = tabItemIds.iterator();
    	while(iter.hasNext()) {
    		
    		String tabItemId = iter.next();
    		final LCTabItem tabItem = manifest.getTabItem(tabItemId);
    		
	    	MenuItem menuItem = menu.add(tabItem.tabTitle);
	    	// The tab image is cast to LCApplicationImage, so the manifest must supply that type
	    	// for every tab icon.
	    	LCApplicationImage notSelectedImage = (LCApplicationImage)manifest.getDisplayable(tabItem.tabImage);
	    	
	    	Matrix matrix = new Matrix();
	    	matrix.postScale(metrics.density, metrics.density);
	    	Bitmap resizedThumb = Bitmap.createBitmap(notSelectedImage.getImage(), 0, 0, notSelectedImage.getImage().getWidth(), notSelectedImage.getImage().getHeight(), matrix, true);
	    	
	    	menuItem.setIcon(new BitmapDrawable(resizedThumb));
	    	menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	    		
				public boolean onMenuItemClick(MenuItem item) {
					
					// Full screens are closed before the tab switch so the selected tab is not
					// left covered.
					menu.close();
					closeAllFullScreens();
					RootStub.this.getTabView().setCurrentTabByTag(tabItem.tabItemId);
					return true;
				}
	    	});
    	}
    	
    	MenuItem closeItem = menu.add("Quit");
    	closeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {
			
				showExitAppDialog();
                return true;
			}
    	});
    	
    	// Applies only on API level 8 or lower, where a factory gives the icon menu item views a
    	// black background.
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
    		
			LayoutInflater inflater = getLayoutInflater();
			inflater.setFactory(new LayoutInflater.Factory() {
				
				public View onCreateView(String name, Context context, AttributeSet attrs) {
					
					View result = null;
					
					try {
						
		                // Give the menu item views a black background
		                if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
		                	
	                    	LayoutInflater inflater = getLayoutInflater();
	                    	final View[] createdView = new View[1];
	                    	try {
						
	                    		createdView[0] = inflater.createView(name, null, attrs);
	                    	} 
	                    	catch (InflateException e) {
	                    		
	                    		Log.e(LOG_TAG, "onCreateOptionsMenu", e);
	                    	}
						
	                		// The colour is set in a later message on this thread's looper rather
	                		// than immediately.
	                		new Handler().post(new Runnable() {
							
	                			public void run() {
								
	                				createdView[0].setBackgroundColor(0xFF000000);
	                			}
	                		});

	                		// Returning null for any other view name lets the inflater create that
	                		// view in its usual way.
	                		result = createdView[0];
		                }
					}
					catch (InflateException e) {}
					catch (ClassNotFoundException e) {}
					
					return result;
				}
			});
        }
    	
    	return true;
    }
    
    /**
     * Asks every full screen listed in the manifest to close, whether or not it is open.
     */
    public void closeAllFullScreens() {
    	
    	Manifest manifest = ManifestManager.getManifest();

    	Set<String> fullScreenIds = manifest.getFullScreenIds();
    	Iterator<String> iter = fullScreenIds.iterator();
    	while (iter.hasNext()) {
    		
    		String fullScreenId = iter.next();
    		LCFullScreen fullScreen = manifest.getFullScreen(fullScreenId);
    		fullScreen.closeFullScreen();
    	}
    }
    
    public static interface OnVolumeChangedListener {
    	
    	public void volumeChanged();
    }

	/**
	 * Pushes the tab onto the view stack unless it is already on top, with the same 11-entry cap;
	 * unlike openFullScreenView, it calls no onHide on the previous top.
	 */
	public void onTabChanged(LCTabItem tabItem) {

		ViewStackWrapper wrapper = new ViewStackWrapper();
		wrapper.viewType = ViewStackWrapper.TAB_ITEM;
		wrapper.viewObject = tabItem;
		
		synchronized (viewStack) {
			
			ViewStackWrapper topWrapper = null;
			
	    	if (viewStack.size() > 0) {
	    		
	    		topWrapper = viewStack.get(FIRST);
	    	}
	    	
	    	if (topWrapper == null || topWrapper.viewObject != tabItem) {
	    		
	        	viewStack.add(FIRST, wrapper);
	        	
	        	// Keeps a maximum of 11 objects on
	        	// the stack.
	        	while (viewStack.size() > 11) {
					
					viewStack.remove(viewStack.size() - 1);
				}
	    	}
		}
	}
	
	/**
	 * viewType tells how to cast viewObject: TAB_ITEM means LCTabItem and FULL_SCREEN means
	 * LCFullScreen. RootStub reads the private fields directly because the class is nested.
	 */
	public static class ViewStackWrapper {
		
		private static final int FULL_SCREEN = 1;
		private static final int TAB_ITEM = 0;
		private Object viewObject;
		private int viewType;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is only logged; no request code is acted on.
		Log.i(LOG_TAG, "onActivityResult called: RequestCode: "  + requestCode + " ResultCode: " + resultCode + " Data: " + data);
	}
	
	/**
	 * Matched by class-name suffix; the binder is cast to the streamer's local binder, and the
	 * streamer finishes its post-UI loading before it starts.
	 */
	public void onServiceConnected(ComponentName cName, IBinder binder) {

		if (cName.getClassName().endsWith("AudioStreamer")) {

			AudioStreamer.LocalBinder localBinder = (AudioStreamer.LocalBinder)binder;

			RootStub.streamer = localBinder.getService();
			
			RootStub.streamer.loadManagerPostUI();
			
			RootStub.streamer.start();
		}
	}
	
	/**
	 * Clearing the field makes getStreamer return null, which also disables the idle exit in
	 * onStop.
	 */
	public void onServiceDisconnected(ComponentName cName) {
		
		if (cName.getClassName().endsWith("AudioStreamer")) {
			
			RootStub.streamer = null;
		}
	}

	/**
	 * Every manager saves its state on each pause, before super.onPause.
	 */
	@Override
	protected void onPause() {

		RSSDataManager.saveState();

		ScheduleDataManager.saveState();

		SongDataManager.saveState();

		RatingsManager.saveState();

		FavoritesManager.saveState();

		ExitAppManager.saveState();

		AlertManager.saveState();

		SocialDataManager.saveState();

		AdsWizzManager.saveState();
		
		RateAppManager.saveState();
		
		LCNotificationCenter.saveState();
		
		super.onPause();
	}

	@Override
	protected void onStop() {

		// ExitAppManager is told about the stop before the framework's own handling.
		ExitAppManager.onStop();
		
		super.onStop();
		
		// When nothing is playing, leaving the app exits it; a rotation, which only recreates the
		// activity, does not.
		if (streamer != null && !streamer.isPlaying() && getChangingConfigurations() == 0) {
			
			// This is not reached while the service is still unbound, because streamer is null
			// then.
			ExitAppManager.exitApp();
		}
	}

	@Override
	protected void onDestroy() {

		// A rotation destroys the activity without finishing it; the new one takes over the app.
		if (isFinishing()) {
			
			ExitAppManager.exitApp();
		}
		
		super.onDestroy();
	}
}
