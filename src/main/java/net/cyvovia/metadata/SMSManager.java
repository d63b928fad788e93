/*
 * Answers two events using SMS numbers read from the manifest config's SMSNumbers array. A
 * capability query posts a capable or not-capable event. It reports capable only when there is at
 * least one number and the device has a phone type other than none. A send request opens the
 * system's SMS view for the first number with its non-digits removed. Both handlers are registered
 * only when loadManager finds the array and reads every entry.
 */
package net.cyvovia.metadata;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;

public class SMSManager {

	private static final String LOG_TAG = "SMSManager";
	private static final String EVENT_IS_CAPABLE_OF_SMS_REQUEST = "eventIsCapableOfSmsRequest";
	private static final String EVENT_CAPABLE_OF_SMS_RESPONSE = "eventCapableOfSmsResponse";
	private static final String EVENT_NOT_CAPABLE_OF_SMS_RESPONSE = "eventNotCapableOfSmsResponse";
	private static final String EVENT_SEND_SMS = "eventSendSms";
	/**
	 * Filled by loadManager and only appended to. Only its first entry is ever used for sending.
	 */
	private static final List<String> smsNumbers = new ArrayList<String>();

	private SMSManager()
	{

	}
	
	private static final NotificationFunction eventIsCapableOfSmsRequest = new NotificationFunction() {
		
		public void handleNotification(LCNotification notification) {
			// An empty list answers "not capable" without asking the telephony service.
			if (smsNumbers.size() == 0)
			{
				LCNotificationCenter.getDefault().postNotification(EVENT_NOT_CAPABLE_OF_SMS_RESPONSE, null, SMSManager.class);
				return;
			}
			TelephonyManager telephonyManager = (TelephonyManager)RootStub.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null)
			{
				int phoneType = telephonyManager.getPhoneType();
				// PHONE_TYPE_NONE is 0, and GSM, CDMA and SIP are all above it. A null service or
				// a device with no phone falls through to "not capable".
				if (phoneType > TelephonyManager.PHONE_TYPE_NONE)
				{
					LCNotificationCenter.getDefault().postNotification(EVENT_CAPABLE_OF_SMS_RESPONSE, null, SMSManager.class);
					return;
				}
			}
			LCNotificationCenter.getDefault().postNotification(EVENT_NOT_CAPABLE_OF_SMS_RESPONSE, null, SMSManager.class);
		}
		
		public String getDestinationId() {
			return LOG_TAG;
		}
		
		public String getDestinationClass() {
			return LOG_TAG;
		}
	};
	
	private static final NotificationFunction eventSendSms = new NotificationFunction() {
		
		public void handleNotification(LCNotification notification) {			
			try
			{
				// Removes every non-digit, so "+1 (800) 555-0100" becomes "18005550100". The catch
				// also covers an empty list and a device with no activity for the intent.
				String smsNumber = smsNumbers.get(0).replaceAll("\\D", "");
				// ACTION_VIEW on an sms: URI opens a messaging screen for the user rather than
				// sending a message.
				RootStub.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + smsNumber)));
			}
			catch (Throwable t)
			{
				Log.w(LOG_TAG, "eventSendSms", t);
			}
		}
		
		public String getDestinationId() {
			return LOG_TAG;
		}
		
		public String getDestinationClass() {
			return LOG_TAG;
		}
	};
	
	
	public static void loadManager()
	{
		Manifest manifest = ManifestManager.getManifest();
		// This local shadows the static list, which is why the add goes through
		// SMSManager.smsNumbers.
		JSONArray smsNumbers = manifest.getConfig().optJSONArray("SMSNumbers");
		if (smsNumbers != null)
		{
			try
			{
				for (int i = 0; i < smsNumbers.length(); i++)
				{
					final String smsNumber = smsNumbers.getString(i);
					SMSManager.smsNumbers.add(smsNumber);
				}
				// Registered only after the loop succeeds. If getString fails partway, the numbers
				// read so far stay in the list, but neither handler is registered.
				LCNotificationCenter.getDefault().addMessageFunction(EVENT_IS_CAPABLE_OF_SMS_REQUEST, eventIsCapableOfSmsRequest);
				LCNotificationCenter.getDefault().addMessageFunction(EVENT_SEND_SMS, eventSendSms);
			}
			catch (JSONException jsone)
			{
				Log.e(LOG_TAG, "loadManager", jsone);
			}
		}
	}
	
	public static void saveState()
	{
		
	}
}
