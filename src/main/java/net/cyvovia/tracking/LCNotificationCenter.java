package net.cyvovia.tracking;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.NotificationFunction.LCNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>LCNotificationCenter</code> is the tracker that keeps track of notifications.  Notifications can be sent
 * from one object to another using the following lines:
 * <p><pre>
 *     LCNotificationCenter notificationCenter = LCNotificationCenter.getDefault();
 *     notificationCenter.postNotification(eventName, eventContents, FromClass.class);
 *     
 *     notificationCenter.addMessageFunction(eventName, notificationCode);
 *</pre>
 *<p>This example takes an object that implements the <code>NotificationFunction</code> interface.  If the manifest
 *config has a logEventsUrl, then the information for the events listed in loggedEvents will be uploaded to that URL.
 *<p>With that logging, it is easy to determine if an event fired correctly, if all of the properties were set and the
 *correct objects were getting the right events.
 *
 *@see NotificationFunction
 */
public class LCNotificationCenter extends Thread {
	
	/**
	 * The log tag string for this class
	 */
	private static final String LOG_TAG = "LCNotificationCenter"; //$NON-NLS-1$

	/**
	 * The name of the notification store file
	 */
	private static final String NOTIFICATION_STORE = "NotificationCenter.ser"; //$NON-NLS-1$
	
	// The instance to the singleton
	private static LCNotificationCenter instance = null;
	
	// The handler used to post messages
	private static LCHandler handler = null;
	
	/**
	 * The URL to upload logged events to, null means events are not logged
	 */
	static String logEventsUrl = null;
	
	/**
	 * The initial capacity of the list of notifications to upload
	 */
	private static final int UPLOAD_SIZE = 1000;
	
	/**
	 * The set of event names that get logged
	 */
	private static Set<String> loggedEvents = new HashSet<String>();
	
	/**
	 * The set of events that have been queued up, but haven't been dispatched yet
	 */
	private static Map<String, Integer> pendingMessages = new HashMap<String, Integer>();
	
	// A map of event name to event functions
	private static Map<String, Set<NotificationFunction>> messageToFunction = new HashMap<String, Set<NotificationFunction>>();

	// Keep track of the events that went off
	static ArrayList<LCNotification> notificationsFired;

	/**
	 * Creates a new instance of the <code>LCNotificationCenter</code> which will loop to fire off the notifications
	 * when they are added.
	 */
 	private LCNotificationCenter() {
		super("LCNotificationCenter"); //$NON-NLS-1$
		// A daemon thread, so its endless looper does not keep the process alive.
		this.setDaemon(true);
	}

 	
 	static {
 		// Load the state from the file written by saveState
		File cacheDir = RootStub.getInstance().getCacheDir();
		File notificationStore = new File(cacheDir.getAbsolutePath() + File.separatorChar + NOTIFICATION_STORE);
		try {
			if (!notificationStore.exists()) {
				notificationsFired = new ArrayList<LCNotification>(UPLOAD_SIZE);
			} else {
				FileInputStream fis = new FileInputStream(notificationStore);
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					// Replaces the empty default with the list written by saveState. The cast is
					// unchecked.
					notificationsFired = (ArrayList<LCNotification>)ois.readObject();
				} finally {
					fis.close();
				}
			}
		} catch (IOException ioe) {
			// Don't sweat this too much
			notificationsFired = new ArrayList<LCNotification>(UPLOAD_SIZE);
			Log.e(LOG_TAG, "Constructor", ioe); //$NON-NLS-1$
		} catch (ClassNotFoundException cnfe) {
			// The file holds a class this build lacks, so start with an empty list
			notificationsFired = new ArrayList<LCNotification>(UPLOAD_SIZE);
			Log.e(LOG_TAG, "Constructor", cnfe); //$NON-NLS-1$
		}

		// The static initializer needs RootStub and a loaded manifest the first time this class is
		// touched.
		Manifest manifest = ManifestManager.getManifest();
		
		logEventsUrl = 	manifest.getConfig().optString("logEventsUrl", null); //$NON-NLS-1$
		
		JSONArray loggedEventsArr =  manifest.getConfig().optJSONArray("loggedEvents"); //$NON-NLS-1$
		if (loggedEventsArr != null) {
			for (int i = 0; i < loggedEventsArr.length(); i++) {
				// Non-string entries are skipped rather than rejected.
				String loggedEvent = loggedEventsArr.optString(i, null);
				if (loggedEvent != null) {
					loggedEvents.add(loggedEvent); 
				}
			}
		}
 	}

	/**
	 * Saves the notifications that have not been uploaded yet to the notification store file so they are kept
	 * for the next start
	 */
	public static void saveState() {
		File cacheDir = RootStub.getInstance().getCacheDir();
		File notificationStore = new File(cacheDir.getAbsolutePath() + File.separatorChar + NOTIFICATION_STORE);
		try {
			if (notificationStore.exists()) {
				notificationStore.delete();
			}

			// In case the delete didn't work, create it if doesn't exist
			notificationStore.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(notificationStore);
			try {
				// The lock is held while serializing, so posts and uploads cannot change the list
				// mid-write.
				synchronized (notificationsFired) {
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(notificationsFired);
					oos.flush();
				}
			} finally {
				fos.close();
			}
		} catch (IOException ioe) {
			Log.e(LOG_TAG, "saveState", ioe); //$NON-NLS-1$
		}
	}

	/**
	 * Gets the default notification center, this is the notification center to which all of the logging is sent 
	 * 
	 * @return the default <code>LCNotificationCenter</code>
	 */
	public static LCNotificationCenter getDefault() {
		// Creation and start happen under the class lock, so only one looper thread is ever
		// started.
		synchronized (LCNotificationCenter.class) {
			if (instance == null) {
				instance = new LCNotificationCenter();
				instance.start();
			}
		}
		return instance;		
	}
		
	@Override
	public void run() {
		Looper.prepare();
		handler = new LCHandler();
		// Blocks for the life of the thread. The handler belongs to this looper, so handleMessage
		// runs here, not on the UI thread.
		Looper.loop();
	}
	
	/**
	 * Adds an event expected to have a message with this eventName sent to it
	 * @param eventName the String name of the event
	 * @param function the code to fire for this event
	 */
	public void addMessageFunction(String eventName, NotificationFunction function) {
		// A null name or function is ignored. Because functions are kept in a HashSet, the same
		// object is registered once per event.
		if (eventName == null || function == null) {
			// Nothing to do
		} else {
			synchronized (messageToFunction) {
				Set<NotificationFunction> functions = messageToFunction.get(eventName);
				if (functions == null) {
					functions = new HashSet<NotificationFunction>();	
					messageToFunction.put(eventName, functions);
				}
				functions.add(function);
			}
		}
	}

	/**
	 * Posts the notification so that it can be logged as having fired at the current time from the <tt>sourceClass</tt>
	 * 
	 * @param eventName the name of the String event to fire
	 */
	public void postNotification(String eventName, Object dataObject, Class sourceClass) {

		LCNotification notification = new LCNotification();
		notification.eventTime = System.currentTimeMillis();
		notification.eventName = eventName;
		notification.eventContents = dataObject; 
		notification.sourceClass = sourceClass;
		notification.destIds = null;
		notification.destClasses = null;

		// Wait for the handler thread to finish starting up
		while (handler == null) {
			// Polls every 100 ms until run() has created the handler. Interrupts are swallowed.
			try { Thread.sleep(100); } catch (InterruptedException ie) { }
		}

		Message msg = Message.obtain(handler);
		msg.obj = notification;
		msg.what = eventName.hashCode();

		// Add to the number of messages that haven't been processed yet
		synchronized (pendingMessages) {
			// The count is raised before sendMessage, so hasMessages is true from the moment this
			// returns until every function for this post has run.
			if (pendingMessages.containsKey(notification.eventName)) {
				int messageCount = pendingMessages.get(notification.eventName);
				messageCount++;
				pendingMessages.put(notification.eventName, messageCount); 
			} else {
				pendingMessages.put(notification.eventName, 1);
			}
		}

		handler.sendMessage(msg);

		// Remember this notification for upload only if logging is on and the event is one of the logged events
		
		synchronized (notificationsFired) {
			// Only events listed in loggedEvents are kept, and only while a logging URL is set.
			if (logEventsUrl != null && loggedEvents.contains(notification.eventName)) {
				notificationsFired.add(notification);
			}
		}
	}
	
	/**
	 * Determines if an event with this name currently has messages waiting to be processed
	 * 
	 * @param eventName the String name of the event
	 * @return boolean whether or not there are messages waiting to be processed
	 */
	public boolean hasMessages(String eventName) {
		boolean ret = false;
		
		synchronized (pendingMessages) {
			ret = pendingMessages.containsKey(eventName);
		}

		return ret;
	}
	
 	/**
 	 * The handler that is called when an event is "posted" to actually perform the notification of all of the 
 	 * notification functions
 	 */
	public static class LCHandler extends Handler {
		
		// Starts at the current time so the very first message doesn't cause the cached notifications to get uploaded
		long lastUploaded = System.currentTimeMillis(); 

		@Override
		public void handleMessage(Message msg) {
			
			LCNotification notification = (LCNotification)msg.obj;

			// Get all the functions to call and record their destinations
			Set<NotificationFunction> runFunctions = new HashSet<NotificationFunction>();
			// Functions are copied under the lock and called outside it, so a function may
			// register new functions without blocking.
			synchronized (messageToFunction) {
				Set<NotificationFunction> functions = messageToFunction.get(notification.eventName); 
				if (functions != null) {

					// This is the same object held in notificationsFired, so the upload records
					// who received each event.
					notification.destIds = new ArrayList<String>(functions.size());
					notification.destClasses = new ArrayList<String>(functions.size());
					Iterator<NotificationFunction> iter = functions.iterator();
					while (iter.hasNext()) {
						NotificationFunction function = iter.next();
						
                        notification.destIds.add(function.getDestinationId());
                        notification.destClasses.add(function.getDestinationClass());
						runFunctions.add(function);
					}
				}
			}

			// Now, actually call the functions outside of the sync block
			Iterator<NotificationFunction> iterator = runFunctions.iterator();
			while (iterator.hasNext()) {
				NotificationFunction runFunction = iterator.next();
				runFunction.handleNotification(notification);						
			}
			
			synchronized (pendingMessages) {
				// Decremented only after all functions ran, matching the increment in
				// postNotification.
				int messageCount = pendingMessages.get(notification.eventName);
				messageCount--;
				if (messageCount <= 0) {
					pendingMessages.remove(notification.eventName); 
				} else {
					pendingMessages.put(notification.eventName, messageCount);
				}
			}

			long current = System.currentTimeMillis();
			// An upload is triggered once there are more than 100 entries or 5 minutes (300000 ms)
			// have passed since the last upload. The check runs only when a message is handled.
			if (logEventsUrl == null || notificationsFired.size() <= 0) {
				// Nothing to do, because logging is off or nothing is waiting to be uploaded
			} else if (notificationsFired.size() > 100 || current - lastUploaded > 1000L * 60L * 5L) {

				Thread notificationUploadThread = new Thread(new Runnable() {
					public void run() {

						HttpURLConnection connection;
						try {
							URL logEventsURL = new URL(logEventsUrl);
							connection = (HttpURLConnection)logEventsURL.openConnection();
						} catch (Exception e) {
							Log.e(LOG_TAG, "NotificationUploadThread", e); //$NON-NLS-1$
							return;
						}

						JSONObject deviceLog = new JSONObject();
						// The list is snapshotted and cleared under the lock, so events posted
						// meanwhile wait for the next upload.
						synchronized (notificationsFired) {
							
							// Another upload thread may already have emptied the list.
							if (notificationsFired.size() <= 0) {
								return;
							} else {
								// Create the notification log array that will be added to the object that is at the
								// root of the upload
								try {
									// First just do the basic stuff like the device hash and the version numbers

									MessageDigest digest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
									digest.update(Settings.Secure.getString(RootStub.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID).getBytes());
									byte[] hash = digest.digest();
									StringBuffer md5UdidHash = new StringBuffer(hash.length);
									for (int i = 0; i < hash.length; i++) {
										md5UdidHash.append(Integer.toHexString(0xFF & hash[i]));
									}

									deviceLog.put("udidHash", md5UdidHash.toString());   //$NON-NLS-1$
									deviceLog.put("systemVersion", Integer.toString(Build.VERSION.SDK_INT)); //$NON-NLS-1$
									deviceLog.put("model", Build.MODEL); //$NON-NLS-1$

									deviceLog.put("codeVersion", RootStub.getInstance().getPackageManager().getPackageInfo(RootStub.getInstance().getPackageName(), PackageManager.GET_META_DATA).versionName); //$NON-NLS-1$

									JSONArray notificationLog = new JSONArray();
									Iterator<LCNotification> iter = notificationsFired.iterator();
									while (iter.hasNext()) {
										LCNotification notification = iter.next();
										JSONObject notificationObject = new JSONObject();
										// Example: 1500 ms becomes 1.
										notificationObject.put("eventTime", notification.eventTime / 1000L); // The time is in milliseconds but we want seconds //$NON-NLS-1$
										notificationObject.put("eventName", notification.eventName); //$NON-NLS-1$
										notificationObject.put("eventContents", notification.eventContents == null ? "" : notification.eventContents.toString()); //$NON-NLS-1$ //$NON-NLS-2$

										notificationObject.put("sourceClass", notification.sourceClass); //$NON-NLS-1$
										notificationObject.put("destIds", notification.destIds == null ? new JSONArray() : new JSONArray(notification.destIds)); //$NON-NLS-1$
										notificationObject.put("destClasses", notification.destClasses == null ? new JSONArray() : new JSONArray(notification.destClasses)); //$NON-NLS-1$
										
										notificationLog.put(notificationObject);
									}

									// Entries are cleared before sending and are not restored if
									// the POST fails.
									notificationsFired.clear();
									lastUploaded = System.currentTimeMillis();

									deviceLog.put("notificationLog", notificationLog); //$NON-NLS-1$

									// Send the station and the manifest version as well
									Manifest manifest = ManifestManager.getManifest();
									String station = manifest.getConfig().optString("station", null); //$NON-NLS-1$
									if (station == null) {
										station = "NONE"; //$NON-NLS-1$
									}
									deviceLog.put("station", station); //$NON-NLS-1$

									String manifestVersion = manifest.getConfig().optString("manifestVersion", null); //$NON-NLS-1$
									if (manifestVersion == null) {
										manifestVersion = "NONE"; //$NON-NLS-1$
									}
									deviceLog.put("manifestVersion", manifestVersion); //$NON-NLS-1$
								} catch (PackageManager.NameNotFoundException nnfe) {
									Log.e(LOG_TAG, "NotificationUploadThread", nnfe); //$NON-NLS-1$
								} catch (NoSuchAlgorithmException nsae) {							
								} catch (JSONException je) {							
									Log.e(LOG_TAG, "NotificationUploadThread", je); //$NON-NLS-1$
								}
							}
						}

						String deviceLogStr = deviceLog.toString();

						connection.addRequestProperty("Content-Type", "application/json; charset=utf-8"); //$NON-NLS-1$ //$NON-NLS-2$
						// 120000 ms each, for connecting and for reading.
						connection.setConnectTimeout(1000*60*2);  // Hold this up to two minutes
						connection.setReadTimeout(1000*60*2);
						try {
							connection.setDoOutput(true);
							connection.setDoInput(true);
							connection.connect();
							OutputStream output = connection.getOutputStream();
							output.write(deviceLogStr.getBytes());
							output.flush();
							output.close();
							// Opening the response stream completes the request.
							connection.getInputStream().close();
							
						} catch (IOException ioe) {
							Log.w(LOG_TAG, "NotificationUploadThread", ioe); //$NON-NLS-1$
						} finally {
							connection.disconnect();
						}
					}
				}, "NotificationUploadThread"); //$NON-NLS-1$

				// Runs at minimum priority so the upload does not compete with the UI.
				notificationUploadThread.setPriority(Thread.MIN_PRIORITY);
				notificationUploadThread.start();
			}
		}
	}
 }
