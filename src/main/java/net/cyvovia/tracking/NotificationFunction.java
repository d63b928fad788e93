package net.cyvovia.tracking;

import java.io.Serializable;
import java.util.List;

/**
 * The <code>NotificationFunction</code> is an object that can be used by the notification center to send a notification
 * from one object to another.
 */
public interface NotificationFunction {

	/**
	 * The notification contains the fired notification to forward to the object the message will go to.
	 */
	public static class LCNotification implements Serializable {
		public long eventTime; // Milliseconds since 1970, converted to seconds by the upload code
		public String eventName;
		public Object eventContents;  // Uploaded as its toString() value
		/**
		 * saveState serializes this whole object together with eventContents and both lists.
		 */
		public Class sourceClass;
		/**
		 * Null until the handler dispatches the notification, then parallel by index to
		 * destClasses.
		 */
		public List<String> destIds;
		public List<String> destClasses;
	};
	
	/**
	 * Called to notify the object of a fired event
	 * @param notification the fired notification
	 */
	void handleNotification(LCNotification notification);
	
	/**
	 * The String destination id that is the name of the record or view to notify
	 * @return the String destination id
	 */
	String getDestinationId();
	
	/**
	 * The String destination class that is the name of the class to notify
	 * @return the String destination class
	 */
	String getDestinationClass();
 }
