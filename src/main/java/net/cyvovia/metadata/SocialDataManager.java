/*
 * Keeps the app's social feed state and answers UI events sent through LCNotificationCenter. The
 * state is the chosen network (off, Twitter or Facebook), the chosen feed (station or the user's
 * own) and the current list of posts as a JSONArray. loadManagerPreUI binds a handler to each
 * event name. loadManagerPostUI then reads the saved "Friends" preference to pick the network and
 * tells the settings and feed buttons which state to show. Network work runs as TimerTasks on one
 * daemon Timer, so requests run one after another off the posting thread. Results come back
 * directly (Twitter) or through Facebook request listeners; both replace showSocials under
 * loginLock and post ready or failed events.
 */
package net.cyvovia.metadata;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import net.cyvovia.facebookengine.AsyncFacebookRunner;
import net.cyvovia.facebookengine.BaseRequestListener;
import net.cyvovia.facebookengine.FBSessionManager;
import net.cyvovia.facebookengine.Facebook;
import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;
import net.cyvovia.tabs.LCTabItem;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;
import net.cyvovia.twitterengine.TwitterSessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class SocialDataManager {
	/**
	 * Its monitor is held while the handlers are registered and each time showSocials is replaced
	 * with a new array, so a swap never interleaves with registration or with another swap.
	 */
	static final  Object loginLock = new Object();
		
	private static final String LOG_TAG = "SocialDataManager";
	/**
	 * Names of the events this class posts about the feed list. Listeners get the current
	 * showSocials as the event contents on both success and failure.
	 */
	private static final String EVENT_SOCIAL_UPDATE_FAILED = "eventSocialListFailed";
	private static final String EVENT_SOCIAL_UPDATE_READY = "eventSocialListReady";
	private static final String EVENT_REQUEST_SOCIAL_UPDATE = "eventRequestSocialListUpdate";
	/**
	 * These three button names are keys that loadManagerPreUI registers handlers under.
	 * socialComposePressed also compares EVENT_COMPOSE_PRESSED with the incoming event name to
	 * choose the new-message mode.
	 */
	private static final String EVENT_STATION_FEED_PRESSED = "fireSocialStationButtonGoDownEvent";
	private static final String EVENT_MY_FEED_PRESSED = "fireSocialMyFeedButtonGoDownEvent";
	private static final String EVENT_COMPOSE_PRESSED = "fireSocialComposeButtonGoDownEvent";

	/**
	 * Minute-precision format used only for the "time" field of Twitter posts; Facebook entries
	 * build their own longer format on each call.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Set from the stored "Friends" value: "TW" gives TWITTER, "FB" gives FACEBOOK, anything else
	 * gives OFF.
	 */
	enum SocialMode{ OFF,TWITTER,FACEBOOK}
	/**
	 * Read when a feed request's task runs, so pressing a feed button before the request is queued
	 * decides which timeline or query is used.
	 */
	enum FeedMode{ STATION,MY_FEED}
	/**
	 * Chosen in socialComposePressed from the event name: a new post, a comment or retweet on a
	 * story, or a reply to its author.
	 */
	enum CommentMode{COMMENT,MESSAGE,REPLY}
	/**
	 * Selects which station query requestSocialDataUpdate sends to Facebook: lookup by username
	 * (NO_PAGE) or by page id (PAGE).
	 */
	enum PageMode{ NO_PAGE,PAGE}
	
	/**
	 * Written by loadManagerPostUI, turnOffSocial and the three friends handlers. Every handler
	 * reads it, and most timer tasks read it again when they run, so a task queued before the user
	 * switches networks does nothing.
	 */
	static SocialMode socialMode;
	static FeedMode feedMode;
 	/**
 	 * Current posts shown in the list. Each entry has name, time, imageurl, actor_id, post_id,
 	 * story, likes, comments, userLikes and canDelete; Twitter entries also carry nameRt. After
 	 * loading, the list is changed by assigning a whole new array under loginLock, not by adding
 	 * entries one at a time.
 	 */
 	static JSONArray showSocials = new JSONArray();
	
	/**
	 * One daemon thread runs every scheduled task in the order queued; a delay of 0 means a task
	 * starts as soon as the ones before it finish. Being a daemon, it does not keep the process
	 * alive.
	 */
	static Timer socialTimer = new Timer("SocialTimer", true);
	/**
	 * Starts at NO_PAGE. requestSocialDataUpdateLis sets PAGE when the station lookup by username
	 * returns no posts, and resets it to NO_PAGE after any non-empty result.
	 */
	static PageMode pageMode = PageMode.NO_PAGE;

	/**
	 * All state and handlers are static, so instances are never needed.
	 */
	private SocialDataManager(){} 

	/**
	 * Must run before any of these events are posted and before loadManagerPostUI, because a
	 * handler bound here is the only way events reach this class. The compose handler is bound
	 * under three names and tells them apart by eventName.
	 */
	public static void loadManagerPreUI(){
		synchronized(loginLock){
							
			// Seeds the list with one empty entry, so anything that asks for showSocials before
			// the first load gets a one-item array.
			showSocials.put(new JSONObject());

			LCNotificationCenter.getDefault().addMessageFunction("fireSettingsFriendsOffDownEvent", friendsOffDown);
			LCNotificationCenter.getDefault().addMessageFunction("fireSettingsFriendsTwitterDownEvent", friendsTwitterDown);
			LCNotificationCenter.getDefault().addMessageFunction("fireSettingsFriendsFacebookDownEvent", friendsFacebookDown);
			
			LCNotificationCenter.getDefault().addMessageFunction("eventLoadSocialEngine", socialLoadSocialEngine);
			LCNotificationCenter.getDefault().addMessageFunction(EVENT_STATION_FEED_PRESSED, socialStationFeedPressed);
			LCNotificationCenter.getDefault().addMessageFunction(EVENT_MY_FEED_PRESSED, socialMyFeedPressed);
			LCNotificationCenter.getDefault().addMessageFunction(EVENT_COMPOSE_PRESSED, socialComposePressed);
			LCNotificationCenter.getDefault().addMessageFunction("socialButtonCommentEvent", socialComposePressed);
			LCNotificationCenter.getDefault().addMessageFunction("socialButtonMessageEvent", socialComposePressed);

			LCNotificationCenter.getDefault().addMessageFunction("socialButtonLikeEvent", socialLikePressed);
			LCNotificationCenter.getDefault().addMessageFunction("socialButtonUnlikeEvent", socialUnlikePressed);
			LCNotificationCenter.getDefault().addMessageFunction("socialTwitterStatusEvent", socialTwitterStatus);
	
			LCNotificationCenter.getDefault().addMessageFunction("eventSocialStoryOpen", socialStoryOpen);
			LCNotificationCenter.getDefault().addMessageFunction("eventSocialCommentsOpen", socialCommentsPressed);
			LCNotificationCenter.getDefault().addMessageFunction("eventCurrentSocialRequest", socialCurrentSocialRequest);
			LCNotificationCenter.getDefault().addMessageFunction("socialLikeTrack", socialLikeTrack);
			LCNotificationCenter.getDefault().addMessageFunction("eventSocialRemove", socialRemovePressed);
			LCNotificationCenter.getDefault().addMessageFunction(EVENT_REQUEST_SOCIAL_UPDATE, requestSocialDataUpdate);
			
		}
	}

	/**
	 * Restores the network chosen in settings and resets the feed to STATION each time. It posts
	 * exactly one settings "GoDown" event, carrying the raw stored string (possibly null), then
	 * presses the station feed button down.
	 */
	public static void loadManagerPostUI(){
		
		String friends = RootStub.getInstance().getPreferences(android.content.Context.MODE_PRIVATE).getString("Friends", null);
		
		socialMode = SocialMode.OFF;
		// The match ignores case, so a stored "tw" also selects Twitter. A missing value, "Off" or
		// any other text leaves OFF.
		if("TW".equalsIgnoreCase(friends))socialMode = SocialMode.TWITTER;
		if("FB".equalsIgnoreCase(friends))socialMode = SocialMode.FACEBOOK;
		feedMode = FeedMode.STATION;
		
		
		if(socialMode == SocialMode.OFF){
			LCNotificationCenter.getDefault().postNotification("fireSettingsFriendsOffGoDown", friends, SocialDataManager.class);
		}
		if(socialMode == SocialMode.TWITTER){
			LCNotificationCenter.getDefault().postNotification("fireSettingsFriendsTwitterGoDown", friends, SocialDataManager.class);
		}
		if(socialMode == SocialMode.FACEBOOK){
			LCNotificationCenter.getDefault().postNotification("fireSettingsFriendsFacebookGoDown", friends, SocialDataManager.class);
		}
		LCNotificationCenter.getDefault().postNotification("fireSocialStationButtonGoDown", null, SocialDataManager.class);
	}

    /**
     * Nothing to do here: the network choice is written to preferences as soon as one of the
     * friends handlers or turnOffSocial changes it.
     */
    public static void saveState() {
    }

    /**
     * Calls friendsOffDown directly rather than through the notification center, so both sessions
     * are logged out before this returns. It then stores "Off" and posts the settings events that
     * put the Off button down and the Twitter and Facebook buttons up.
     */
    public static void turnOffSocial(){
    	socialMode = SocialMode.OFF;
    	friendsOffDown.handleNotification(null);
    	
		String friends = "Off";
		SharedPreferences preferences =  RootStub.getInstance().getPreferences(android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("Friends",friends);
		editor.commit();
		
		LCNotificationCenter.getDefault().postNotification("fireSettingsFriendsOffGoDown", null, SocialDataManager.class);
		LCNotificationCenter.getDefault().postNotification("fireSettingsFriendsTwitterGoUp", null, SocialDataManager.class);
		LCNotificationCenter.getDefault().postNotification("fireSettingsFriendsFacebookGoUp", null, SocialDataManager.class);
    }
    
    /**
     * Turns a twitter4j Status into the same keyed shape the Facebook listener builds, so the list
     * view can show either network. In STATION mode the name becomes the manifest's printName
     * (falling back to the user's name) and the image is left empty. In MY_FEED mode the author's
     * profile image URL is used. Likes, comments, userLikes and canDelete hold fixed empty values.
     * On a JSONException an empty object is returned, never null, so callers still add one entry
     * per status.
     */
    static JSONObject buildJSONObjectForStatus(final Status status){
    	JSONObject object;
    	try {
			object = new JSONObject();
			object.put("name", status.getUser().getName());
			object.put("nameRt", status.getUser().getScreenName());
			object.put("time", dateFormat.format(status.getCreatedAt()));
			if(feedMode == FeedMode.MY_FEED)object.put("imageurl", status.getUser().getProfileImageURL().toString());
			else if(feedMode == FeedMode.STATION){
				object.put("imageurl", "");
				object.put("name", ManifestManager.getManifest().getConfig().optString("printName", status.getUser().getName()) );
			}
			object.put("actor_id", status.getUser().getId());
			object.put("post_id", status.getId());
			object.put("story", status.getText());
			object.put("likes", "");
			object.put("comments", "");
			object.put("userLikes", false);
			object.put("canDelete", false);
		} catch (JSONException jsone) {
			Log.e(LOG_TAG,"buildJSONObjectForStatus",jsone);
			object = new JSONObject();
		}
		return object;
    	
    }
    
	/**
	 * Forwards the contents unchanged under an event name that depends on the network, so the
	 * listening view can react per network. It runs on the posting thread, with no timer task.
	 */
	private static final SocialFunction socialCurrentSocialRequest = new SocialFunction(){
		@Override
		public void handleNotification(LCNotification notification) {
			if(socialMode == SocialMode.FACEBOOK )
				LCNotificationCenter.getDefault().postNotification("eventCurrentSocialFacebook", notification.eventContents,SocialDataManager.class);
			else if(socialMode == SocialMode.TWITTER)
				LCNotificationCenter.getDefault().postNotification("eventCurrentSocialTwitter", notification.eventContents,SocialDataManager.class);
			else if(socialMode == SocialMode.OFF)
				LCNotificationCenter.getDefault().postNotification("eventCurrentSocialOff", notification.eventContents,SocialDataManager.class);
		}
	};
    
	/**
	 * Only sets the feed mode and asks for a refresh; requestSocialDataUpdate reads feedMode
	 * later, inside its task.
	 */
	private static final SocialFunction socialStationFeedPressed = new SocialFunction(){
		@Override
		public void handleNotification(LCNotification notification) {
			feedMode = FeedMode.STATION;
			LCNotificationCenter.getDefault().postNotification(EVENT_REQUEST_SOCIAL_UPDATE, showSocials,SocialDataManager.class);
		}}; 
		
	private static final SocialFunction socialMyFeedPressed = new SocialFunction(){
		@Override
		public void handleNotification(LCNotification notification) {
			feedMode = FeedMode.MY_FEED;
			LCNotificationCenter.getDefault().postNotification(EVENT_REQUEST_SOCIAL_UPDATE, showSocials, SocialDataManager.class);
		}}; 
		
	/**
	 * Shares the given track on the chosen network. The contents must be a JSONObject; a missing
	 * artistName or trackName becomes "NONE". Manifest values missing from the config become empty
	 * strings, so the text can read "from @ on my #Android ". The message is built now and sent
	 * later from the timer thread.
	 */
	private static final SocialFunction socialLikeTrack = new SocialFunction(){
		@Override
		public void handleNotification(final LCNotification notification) {
			if(notification.eventContents instanceof JSONObject){
				JSONObject track = (JSONObject)notification.eventContents;
				if(track != null){
					final String artist = track.optString("artistName", "NONE");
					final String title = track.optString("trackName", "NONE");
					final Manifest manifest = ManifestManager.getManifest();
					final String printName = manifest.getConfig().optString("printName","");
					final String twitterFeed = manifest.getConfig().optString("twitterFeed","");
					final String appStoreLocation = manifest.getConfig().optString("appStoreLocation","");
					
					// The Twitter text is cut to 140 characters; for example, a 150-character
					// message posts its first 140. "eventThanksForSharing" is still posted when
					// updateStatus throws, because the catch only logs.
					if(socialMode == SocialMode.TWITTER){
						final String update = "Listening to "+ artist + " - " + title + " from @" + twitterFeed + " on my #Android " + appStoreLocation;
						TimerTask task = new TimerTask() {
			                @Override
			                public void run() {
			                	if(socialMode == SocialMode.TWITTER){
			        				Twitter twitter = TwitterSessionManager.getTwitter();
			        				if(twitter != null){
			        					String updateStr = update;
			        					if(updateStr.length() > 140){
			        						updateStr = update.substring(0,140);
			        					}
			        					try {
			        						twitter.updateStatus(updateStr);
			        					} catch (TwitterException te) {
			        						Log.w(LOG_TAG,"socialLikeTrack",te);
			        					} 
			        					LCNotificationCenter.getDefault().postNotification("eventThanksForSharing", null, SocialDataManager.class);
			        				}
			                	}
			                }
			            };
				        socialTimer.schedule(task, 0L);
					}
					// The Facebook message is not shortened. The thanks event is posted once the
					// request is handed to AsyncFacebookRunner, without waiting for the response.
					if(socialMode == SocialMode.FACEBOOK){
						
						final String update = "Listening to "+ artist + " - " + title + " from " + printName + " on my #Android " + appStoreLocation;
						TimerTask task = new TimerTask() {
			                @Override
			                public void run() {
			                	if(socialMode == SocialMode.FACEBOOK){
			        				Facebook facebook = FBSessionManager.getFacebook();
			        				if (facebook != null && facebook.isSessionValid()) {
		        						AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
		        						Bundle params = new Bundle();
		        						params.putString("message", update);
		        						params.putString("method", "facebook.stream.publish");
		        						asyncRunner.request(null, params, socialLikeTrackLis);    
		        						LCNotificationCenter.getDefault().postNotification("eventThanksForSharing", null, SocialDataManager.class);
			        				}
			                	}
			                }
			            };
				        socialTimer.schedule(task, 0L);
					}
				}	
			}
		}
	};

    /**
     * The response to a shared track is not inspected.
     */
    static final BaseRequestListener socialLikeTrackLis = new BaseRequestListener() {
        public void onComplete(final String response, final Object state) {
    		
        }
    };

	/**
	 * Deletes a Facebook post named by its "post_id". With no post_id, or any network other than
	 * Facebook, nothing is sent.
	 */
	private static final SocialFunction socialRemovePressed = new SocialFunction() {
		@Override
		public void handleNotification(final LCNotification notification) {
			if(notification.eventContents instanceof JSONObject){
				final String post_id = ((JSONObject)notification.eventContents).optString("post_id", null);
				if(post_id != null && socialMode == SocialMode.FACEBOOK ){
					
					TimerTask task = new TimerTask() {
		                @Override
		                public void run() {
		                	if(socialMode == SocialMode.FACEBOOK){
		        				Facebook facebook = FBSessionManager.getFacebook();
		        				if (facebook != null && facebook.isSessionValid()) {
		        					
			                		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
			                    	Bundle params = new Bundle();
			                    	params.putString("post_id", post_id);
			                    	params.putString("method", "facebook.stream.remove");
			                    	asyncRunner.request(null, params, socialRemovePressedLis);		        					
		        				}
		                	}
		                }
		            };
			        socialTimer.schedule(task, 0L);
				}
			}
			
			// The posting thread pauses for one second whatever the mode or contents, after the
			// removal task (if any) has been queued.
			try {
			    Thread.sleep(1000L);
			} catch(InterruptedException ie) {   
			}
		}
	};

    /**
     * The response to a removal is not inspected.
     */
    static final BaseRequestListener socialRemovePressedLis = new BaseRequestListener() {
        public void onComplete(final String response, final Object state) {
    		
        }
    };

	/**
	 * Marks the passed post as liked before any request, so any holder of the same JSONObject sees
	 * userLikes true. On Facebook it sends addLike and then posts eventShowUnlike so the button
	 * flips. On Twitter there is no like: it turns on notifications for the author's screen name
	 * (nameRt). That branch still needs post_id, which buildJSONObjectForStatus always sets.
	 */
	private static final SocialFunction socialLikePressed = new SocialFunction() {
		@Override
		public void handleNotification(final LCNotification notification) {
			if(notification.eventContents instanceof JSONObject){
				
				final JSONObject post = (JSONObject)notification.eventContents;
				// A failed put is ignored; the request below is still made.
				try {
					post.put("userLikes",true);
				} catch (JSONException e) {
				}
				final String post_id = post.optString("post_id", null);
				if(post_id != null && socialMode == SocialMode.FACEBOOK ){
					
					TimerTask task = new TimerTask() {
		                @Override
		                public void run() {
		                	if(socialMode == SocialMode.FACEBOOK){
		        				Facebook facebook = FBSessionManager.getFacebook();
		        				if (facebook != null && facebook.isSessionValid()) {
		        					AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
		        					Bundle params = new Bundle();
		        					params.putString("post_id", post_id);
		        					params.putString("method", "facebook.stream.addLike");
		        					asyncRunner.request(null, params, socialLikePressedLis);    
		        					LCNotificationCenter.getDefault().postNotification("eventShowUnlike", notification.eventContents,SocialDataManager.class);
		        				}
		                	}
		                }
		            };
			        socialTimer.schedule(task, 0L);
				}
				if(post_id != null && socialMode == SocialMode.TWITTER){
					TimerTask task = new TimerTask() {
		                @Override
		                public void run() {
		                	if(socialMode == SocialMode.TWITTER){
		        				Twitter twitter = TwitterSessionManager.getTwitter();
		        				if(twitter != null){
		        					try {
				        				twitter.enableNotification(post.optString("nameRt", ""));
									} catch (TwitterException te) {
										Log.w(LOG_TAG,"socialLikePressed",te);
									}
		        				}
		                	}
		                }
		            };
			        socialTimer.schedule(task, 0L);
				}
			}
		}
	};

    /**
     * The response to a like is not inspected.
     */
    static final BaseRequestListener socialLikePressedLis = new BaseRequestListener() {
        public void onComplete(final String response, final Object state) {
       }
    };

	/**
	 * Mirror of socialLikePressed: sets userLikes false, sends removeLike and posts eventShowLike
	 * on Facebook, and turns off notifications for the author on Twitter. Like removal, it then
	 * pauses the posting thread for one second.
	 */
	private static final SocialFunction socialUnlikePressed = new SocialFunction() {
		@Override
		public void handleNotification(final LCNotification notification) {
			if(notification.eventContents instanceof JSONObject){
				
				final JSONObject post = (JSONObject)notification.eventContents;
				try {
					post.put("userLikes",false);
				} catch (JSONException e) {
				}
				final String post_id = post.optString("post_id", null);
				if(post_id != null && socialMode == SocialMode.FACEBOOK ){
					TimerTask task = new TimerTask() {
		                @Override
		                public void run() {
		                	if(socialMode == SocialMode.FACEBOOK){
		        				Facebook facebook = FBSessionManager.getFacebook();
		        				if (facebook != null && facebook.isSessionValid()) {
			                		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
			                    	Bundle params = new Bundle();
			                    	params.putString("post_id", post_id);
			                    	params.putString("method", "facebook.stream.removeLike");
			                    	asyncRunner.request(null, params, socialUnlikePressedLis);
			                    	LCNotificationCenter.getDefault().postNotification("eventShowLike", notification.eventContents,SocialDataManager.class);
		        				}
		                	}
		                }
		            };
			        socialTimer.schedule(task, 0L);
				}
				if(post_id != null && socialMode == SocialMode.TWITTER){
					TimerTask task = new TimerTask() {
		                @Override
		                public void run() {
		                	if(socialMode == SocialMode.TWITTER){
		        				Twitter twitter = TwitterSessionManager.getTwitter();
		        				if(twitter != null){
		        					try {
			        					// With no "nameRt" in the post, null is passed as the
			        					// screen name.
			        					twitter.disableNotification(post.optString("nameRt", null));
			        				} catch (TwitterException te) {
			        					 Log.w(LOG_TAG,"socialUnlikePressed",te);
			        				} 
		        				}
		                	}
		                }
		            };
			        socialTimer.schedule(task, 0L);
				}
			}
			
			try {
			    Thread.sleep(1000L);
			} catch(InterruptedException ie) {   
			}	
		}
	};

    /**
     * The response to an unlike is not inspected.
     */
    static final BaseRequestListener socialUnlikePressedLis = new BaseRequestListener() {
        public void onComplete(final String response, final Object state) {
        }
    };

	/**
	 * One handler serves three events. Any other event name keeps the MESSAGE default. The compose
	 * button is raised before any dialog opens. ComposeView is created on the UI thread through
	 * runOnUiThread; its send callback carries the text. The Twitter dialogs are built with a
	 * limit of 140 and a prefill string; the Facebook ones use the two-argument constructor.
	 */
	private static final SocialFunction socialComposePressed = new SocialFunction() {
		@Override
		public void handleNotification(final LCNotification notification) {
			
			CommentMode mode = CommentMode.MESSAGE;
			
			// Example: "socialButtonCommentEvent" gives COMMENT and "socialButtonMessageEvent"
			// gives REPLY, while EVENT_COMPOSE_PRESSED keeps MESSAGE.
			if(notification.eventName.equals(EVENT_COMPOSE_PRESSED))mode =CommentMode.MESSAGE;
			else if(notification.eventName.equals("socialButtonCommentEvent"))mode =CommentMode.COMMENT;
			else if(notification.eventName.equals("socialButtonMessageEvent"))mode =CommentMode.REPLY;
			
			LCNotificationCenter.getDefault().postNotification("fireSocialComposeButtonGoUp", null,SocialDataManager.class);
			
			if(mode == CommentMode.MESSAGE){
			
				// socialMode is checked again inside the UI runnable, because the network may
				// change before it runs. The tweet itself goes out on the timer thread, and blank
				// or whitespace-only text is skipped.
				if(socialMode == SocialMode.TWITTER){
					RootStub.getInstance().runOnUiThread(new Runnable() {
	            		public void run() {
	    					if(socialMode == SocialMode.TWITTER){
	    						ComposeView composeView = new ComposeView( new ComposeView.ComposeViewCallback(){
	    						    public void send(final String composeStr){
	    						    	TimerTask task = new TimerTask() {
	    						            public void run() {
	    						            	Twitter twitter = TwitterSessionManager.getTwitter();
	    						            	if(twitter != null && composeStr != null && composeStr.trim().length() > 0 ){
	    						    				try {
	    						    					twitter.updateStatus(composeStr);
	    						    				} catch (TwitterException te) {
	    						    					Log.w(LOG_TAG,"socialComposePressed",te);
	    						    				}    						    					
	    						            	}
	    						            }
	    						    	};
	    						        socialTimer.schedule(task, 0L);
	    						    }
	    						    public void cancel(){}
	    						}, RootStub.getInstance(), 140,"" );
	    						composeView.show();
	    					}
	            		}
					});
				}
				else if(socialMode == SocialMode.FACEBOOK){
					RootStub.getInstance().runOnUiThread(new Runnable() {
	            		public void run() {
	    					ComposeView composeView = new ComposeView( new ComposeView.ComposeViewCallback(){
	    					    public void send(final String composeStr){
		    						Facebook facebook = FBSessionManager.getFacebook();
		    						if (facebook != null && facebook.isSessionValid()) {
		    							AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
		    							Bundle params = new Bundle();
		    							params.putString("message", composeStr);
		    							params.putString("method", "facebook.stream.publish");
		    							asyncRunner.request(null, params, facebookPosted);    
		    						}
	    					    }
	    					    public void cancel(){}
	    					}, RootStub.getInstance() );  
	    					composeView.show();
	            		}
					});
				}
			}
			else if(mode == CommentMode.COMMENT){
				
				// On Twitter a comment is a retweet with no dialog: "RT @name: story" cut to 140
				// characters. Example: nameRt "abc" adds a 9-character prefix, so a 140-character
				// story gives 149 characters and loses its last 9.
				if(socialMode == SocialMode.TWITTER){
					
					TimerTask task = new TimerTask() {
			            public void run() {
			            	if(socialMode == SocialMode.TWITTER){
				            	Twitter twitter = TwitterSessionManager.getTwitter();
					    		if(twitter != null && notification.eventContents instanceof JSONObject){
									JSONObject story = (JSONObject)notification.eventContents;
									String reply = "RT @" + story.optString("nameRt", "") + ": " + story.optString("story", "");
									
				        			if(reply.length() > 140){
				        				reply = reply.substring(0,140);
				        			}
				        			try {
				        				twitter.updateStatus(reply);
				        			} catch (TwitterException te) {
				        				Log.w(LOG_TAG,"socialComposePressed",te);
				        			} 	    				                			    		                			    		                	  
					    		}
			            	}
			            }
			    	};
			        socialTimer.schedule(task, 0L);
				}
				else if(socialMode == SocialMode.FACEBOOK){
					RootStub.getInstance().runOnUiThread(new Runnable() {
	            		public void run() {
	    					ComposeView composeView = new ComposeView( new ComposeView.ComposeViewCallback(){
	    					    public void send(final String composeStr){
	    					    	Facebook facebook = FBSessionManager.getFacebook();
	    					    	if (facebook != null && facebook.isSessionValid()) {	    							    	
	    					    		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
	    					    		Bundle params = new Bundle();
	    					    		params.putString("comment", composeStr);
	    					    		params.putString("post_id",((JSONObject) notification.eventContents).optString("post_id", ""));
	    					    		params.putString("method", "facebook.stream.addComment");
	    					    		asyncRunner.request(null, params, facebookPosted);    
	    					    	}
	    					    }
	    					    public void cancel(){}
	    					}, RootStub.getInstance() );  
	    					composeView.show();
	            		}
					});
				}
			}
			else if(mode == CommentMode.REPLY){
				
				// On Twitter the dialog is prefilled with "@" plus the author's screen name and a
				// space. The story view is asked to close as soon as the runnable is queued,
				// without waiting for the dialog.
				if(socialMode == SocialMode.TWITTER){
					RootStub.getInstance().runOnUiThread(new Runnable() {
	            		public void run() {
	            			if(socialMode == SocialMode.TWITTER && notification.eventContents instanceof JSONObject){
	            				
	            				JSONObject story = (JSONObject)notification.eventContents;
	    						ComposeView composeView = new ComposeView( new ComposeView.ComposeViewCallback(){
	    						    public void send(final String composeStr){
	    						    	TimerTask task = new TimerTask() {
	    						            public void run() {
	    						            	Twitter twitter = TwitterSessionManager.getTwitter();
	    						            	if(twitter != null && composeStr != null && composeStr.trim().length() > 0 ){
	    						    				try {
	    						    					twitter.updateStatus(composeStr);
	    						    				} catch (TwitterException te) {
	    						    					Log.w(LOG_TAG,"socialComposePressed",te);
	    						    				}    						    					
	    						            	}
	    						            }
	    						    	};
	    						        socialTimer.schedule(task, 0L);
	    						    }
	    						    public void cancel(){}
	    						}, RootStub.getInstance(), 140,"@" + story.optString("nameRt", "") + " " );
	    						composeView.show();
	            			}
	            		}
					});
					LCNotificationCenter.getDefault().postNotification("eventSocialStoryClose", null,SocialDataManager.class);
				}
				else if(socialMode == SocialMode.FACEBOOK){
					RootStub.getInstance().runOnUiThread(new Runnable() {
	            		public void run() {
	    					ComposeView composeView = new ComposeView( new ComposeView.ComposeViewCallback(){
	    					    public void send(final String composeStr){
	    					    	Facebook facebook = FBSessionManager.getFacebook();
	    					    	if (facebook != null && facebook.isSessionValid()) {	    							    	
	    					    		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
	    					    		Bundle params = new Bundle();
	    					    		params.putString("message", composeStr);
	    					    		params.putString("target_id",((JSONObject) notification.eventContents).optString("actor_id", ""));
	    					    		params.putString("method", "facebook.stream.publish");
	    					    		asyncRunner.request(null, params, facebookPosted);    
	    					    	}
	    					    }
	    					    public void cancel(){}
	    					}, RootStub.getInstance() );  
	    					composeView.show();
	            		}
					});
				}
			}
		}
	};

    /**
     * Shared by all three Facebook compose paths; the response is not inspected.
     */
    static final BaseRequestListener facebookPosted = new BaseRequestListener() {
        public void onComplete(final String response, final Object state) {
        }
    };

	/**
	 * Sets up the story detail buttons through events. Twitter hides the like, count and remove
	 * buttons and shows retweet and reply. Facebook chooses like or unlike from userLikes and
	 * remove from canDelete, and shows comment and message. With OFF nothing is posted.
	 */
	private static final SocialFunction socialStoryOpen = new SocialFunction(){
		@Override
		public void handleNotification(LCNotification notification) {
			
			if(socialMode == SocialMode.TWITTER){
				LCNotificationCenter.getDefault().postNotification("eventNoLikeButton", notification.eventContents,SocialDataManager.class);
				LCNotificationCenter.getDefault().postNotification("eventShowRetweet", notification.eventContents,SocialDataManager.class);
				LCNotificationCenter.getDefault().postNotification("eventShowReply", notification.eventContents,SocialDataManager.class);
				
				LCNotificationCenter.getDefault().postNotification("eventNoLikesButton", notification.eventContents,SocialDataManager.class);
				LCNotificationCenter.getDefault().postNotification("eventNoCommentsButton", notification.eventContents,SocialDataManager.class);
				LCNotificationCenter.getDefault().postNotification("eventNoRemoveButton", notification.eventContents,SocialDataManager.class);
				
			}
			
			if(socialMode == SocialMode.FACEBOOK ){ 
				try{
					if(notification.eventContents instanceof JSONObject){
						JSONObject object = (JSONObject)notification.eventContents;
		        		boolean userLikes = object.optBoolean("userLikes", false);
		        		if(userLikes)LCNotificationCenter.getDefault().postNotification("eventShowUnlike", notification.eventContents, SocialDataManager.class);
		        		else LCNotificationCenter.getDefault().postNotification("eventShowLike", notification.eventContents,SocialDataManager.class);
		        		
		        		boolean canDelete = object.optBoolean("canDelete", false);
		        		if(canDelete)LCNotificationCenter.getDefault().postNotification("eventShowRemoveButton", notification.eventContents, SocialDataManager.class);
		        		else LCNotificationCenter.getDefault().postNotification("eventNoRemoveButton", notification.eventContents,SocialDataManager.class);
		        		
		        		// A count button shows only when the count is non-empty and not "0".
		        		// Otherwise the key is reset to "" in the passed object so the view shows
		        		// no number. Example: likes "0" is stored as "" and gives
		        		// eventNoLikesButton; likes "3" gives eventShowLikes.
		        		String likes = object.optString("likes", "");
		        		if(likes != null && likes.length() > 0 && !likes.equals("0"))LCNotificationCenter.getDefault().postNotification("eventShowLikes", notification.eventContents, SocialDataManager.class);
		        		else {
		        			object.put("likes", "");
		        			LCNotificationCenter.getDefault().postNotification("eventNoLikesButton", notification.eventContents, SocialDataManager.class);
		        		}
		        		String comments = object.optString("comments", "");
		        		if(comments != null && comments.length() > 0 && !comments.equals("0"))LCNotificationCenter.getDefault().postNotification("eventShowComments", notification.eventContents, SocialDataManager.class);
		        		else {
		        			object.put("comments", "");
		        			LCNotificationCenter.getDefault().postNotification("eventNoCommentsButton", notification.eventContents, SocialDataManager.class);
		        		}
		        		
		        		LCNotificationCenter.getDefault().postNotification("eventShowComment", notification.eventContents, SocialDataManager.class);
		        		LCNotificationCenter.getDefault().postNotification("eventShowMessage", notification.eventContents, SocialDataManager.class);

		        		
					}
				}
				catch(JSONException jsone){
					Log.w(LOG_TAG,"socialStoryOpen",jsone);
				}
			}
		}};
	/**
	 * Loads up to 20 comments for a post using two named queries in one request. "comments"
	 * selects the comment rows, and "actor_info" looks up each commenter's name and picture from
	 * those rows' fromid. It runs whenever a valid Facebook session exists, whatever socialMode
	 * is, and posts eventShowLike once the request is handed off.
	 */
	private static final SocialFunction socialCommentsPressed = new SocialFunction(){
		@Override
		public void handleNotification(final LCNotification notification) {
			if(notification.eventContents instanceof JSONObject){
				final String post_id = ((JSONObject)notification.eventContents).optString("post_id", null);
				if(post_id != null){
					
					TimerTask task = new TimerTask() {
		                public void run() {
		                	Facebook facebook = FBSessionManager.getFacebook();
	        				if (facebook != null && facebook.isSessionValid()) {
	        				    	
	        					String fql = "{\"comments\":\"SELECT id,fromid, strip_tags(text), time FROM comment WHERE post_id = '" + post_id + "'  LIMIT 20\", \"actor_info\":\"SELECT uid, name, pic_square FROM user WHERE uid IN (SELECT fromid FROM #comments)\" }";
	        					AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
			        			Bundle params = new Bundle();
			        			params.putString("queries", fql);
			        			params.putString("method", "facebook.fql.multiquery");
			        			asyncRunner.request(null, params, socialCommentsPressedLis);
			        			LCNotificationCenter.getDefault().postNotification("eventShowLike", notification.eventContents, SocialDataManager.class);
	        				}						
		                }
		            };
			        socialTimer.schedule(task, 0L);    
				}
			}
		}
	};

    /**
     * The response is an array of {name, fql_result_set} objects. A response holding a
     * "user_stream" result is a feed reply, and this listener leaves it alone. Otherwise each
     * comment is matched to its author, built into the same entry shape as a feed post, and the
     * whole list replaces showSocials before eventSocialCommentsReady is posted.
     */
    static final BaseRequestListener socialCommentsPressedLis = new BaseRequestListener() {
        public void onComplete(final String response, final Object state) {
    		try {
    			    JSONArray responseObj = new JSONArray(new JSONTokener(response));
    	    		
    			   boolean isStream = false;
    			   for(int i=0;i < responseObj.length();i++)
    			   {
    				   JSONObject queryResult = responseObj.getJSONObject(i); 
    				   if(queryResult.getString("name").equalsIgnoreCase("user_stream")){
    					   isStream = true;
    					   break;
    				   }
    			   }
    			   
    			   JSONArray stream = null;
    			   JSONArray actors = null;
    			   JSONArray newShowSocials = new JSONArray();
    			   
    			   if(!isStream){
    				   
    				   for(int i=0;i < responseObj.length();i++)
    				   {
    					   JSONObject queryResult = responseObj.getJSONObject(i); 
    					   if(queryResult.getString("name").equalsIgnoreCase("comments")){
    						   stream = queryResult.getJSONArray("fql_result_set");
    					   }
    					   if(queryResult.getString("name").equalsIgnoreCase("actor_info")){
    						   actors = queryResult.getJSONArray("fql_result_set");
    					   }
    				   }
    				   
    				   for(int i=0;i < stream.length();i++)
        	    		   {
        					JSONObject dict = stream.getJSONObject(i);
        					String search = dict.getString("fromid");
        					JSONObject actor = null;
        					JSONObject social = new JSONObject();
        					// Authors are matched by comparing uid with the comment's fromid as
        					// strings, ignoring case. When none matches, the name falls back to
        					// printName (station feed) or "".
        					for(int j=0;j< actors.length();j++){
        						JSONObject acts = actors.getJSONObject(j);
        						if(acts.getString("uid").equalsIgnoreCase(search)){
        							actor = acts;
        							break;
        						}
        					}
        					
        		           	String likes = "";
        		        	String comments = "";

        					SimpleDateFormat inFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
        		        	// The time comes in seconds and Date needs milliseconds; for example
        		        	// 90.0 becomes 90000 ms.
        		        	double when = dict.getDouble("time");
        		        	String new_date = inFormat.format(new Date((long) (1000. * when)));
        		        	if(actor != null){
        		        		social.put("name", actor.getString("name"));
        		        		social.put("time",new_date);
        		        		social.put("imageurl", actor.optString("pic_square",""));
        						
        		        	}
        					else {
        						if(feedMode == FeedMode.STATION)social.put("name", ManifestManager.getManifest().getConfig().optString("printName", ""));
        						else social.put("name", "");
        						social.put("time",new_date );
        						social.put("imageurl", "");
        					}
        		        	// canDelete is true only when the row has a positive actor_id equal to
        		        	// the signed-in user's uid; otherwise it is false.
        		        	if(dict.optInt("actor_id", -1) > 0){
    		    				if(FBSessionManager.getUid() == dict.getLong("actor_id"))social.put("canDelete", true);
    		    				else social.put("canDelete", false);
        		        	}
        		        	else social.put("canDelete", false);    	   						   						
        		        	// actor_id holds the commenter's fromid, so a reply from the detail
        		        	// view targets the commenter.
        		        	social.put("actor_id", dict.getString("fromid"));
        					social.put("post_id", dict.getString("id"));
        					social.put("story", dict.getString("text"));				
        					social.put("likes", likes);
        					social.put("comments",comments);
        					
        					// userLikes is copied only when the row has a likes object with a
        					// user_likes key; otherwise it is false.
        					if(dict.optJSONObject("likes") != null && dict.optJSONObject("likes").optString("user_likes",null) != null)
        						social.put("userLikes",dict.optJSONObject("likes").optBoolean("user_likes",false));
        					else social.put("userLikes", false);
        					newShowSocials.put(social);
        				}

        				synchronized(loginLock){
        					showSocials = newShowSocials;
        				}
        				
        				LCNotificationCenter.getDefault().postNotification("eventSocialCommentsReady", showSocials,SocialDataManager.class);
    				}
    		}
    		catch(JSONException jsone){
    			// Any malformed or missing field aborts the whole list, and listeners get the
    			// failed event with the unchanged showSocials.
    			Log.w(LOG_TAG,"requestSocialDataUpdateList",jsone);
    			LCNotificationCenter.getDefault().postNotification(EVENT_SOCIAL_UPDATE_FAILED, showSocials,SocialDataManager.class);
    		}
        }
    };
	
	/**
	 * Refreshes showSocials for the current network and feed. Facebook and Twitter schedule a
	 * timer task; OFF clears the list at once and posts the failed event on the calling thread.
	 * The Facebook result arrives later in requestSocialDataUpdateLis; the Twitter result is
	 * handled inside the task.
	 */
	private static final SocialFunction requestSocialDataUpdate = new SocialFunction() {
		@Override
		public void handleNotification(final LCNotification notification){
			if(socialMode == SocialMode.FACEBOOK ){
				
				TimerTask task = new TimerTask() {
	                public void run() {
	                	if(socialMode == SocialMode.FACEBOOK ){
		                	Facebook facebook = FBSessionManager.getFacebook();
		    				if (facebook != null && facebook.isSessionValid()) {
		    						String fql = null;
		    				    	if(feedMode == FeedMode.STATION){
		    				    		String facebookFeed = ManifestManager.getManifest().getConfig().optString("facebookFeed", null);
		    				    		// With no facebookFeed in the manifest, the task ends
		    				    		// without posting a ready or failed event.
		    				    		if(facebookFeed == null)return;
		    				    		
		    				    		// Both station queries use the facebookFeed value: as a
		    				    		// username when NO_PAGE, as a page id when PAGE. Each asks
		    				    		// for up to 20 posts with a message, plus an "actor_info"
		    				    		// query for their authors.
		    				    		if(pageMode == PageMode.NO_PAGE){
			    							fql = "{\"user_stream\":\"SELECT post_id, actor_id, strip_tags(message), created_time,comments,likes, source_id FROM stream WHERE source_id in (SELECT uid FROM user WHERE username = '" + facebookFeed  + "' ) AND message LIMIT 20\", \"actor_info\":\"SELECT uid, name, pic_square FROM user WHERE uid IN (SELECT actor_id FROM #user_stream)\" }";
			    				    	} else if(pageMode == PageMode.PAGE){
			    							fql = "{\"user_stream\":\"SELECT post_id, actor_id, strip_tags(message), created_time,comments,likes, source_id FROM stream WHERE source_id in (SELECT page_id FROM page WHERE page_id = '" + facebookFeed  + "' ) AND message LIMIT 20\", \"actor_info\":\"SELECT uid, name, pic_square FROM user WHERE uid IN (SELECT actor_id FROM #user_stream)\" }";
			    				    	}
		    				    	}
		    				    	else if(feedMode == FeedMode.MY_FEED)fql = "{\"user_stream\":\"SELECT post_id, actor_id, strip_tags(message), created_time,comments,likes, source_id FROM stream WHERE source_id in (SELECT target_id FROM connection WHERE source_id=me() AND is_following=1) AND is_hidden = 0 AND message LIMIT 20\", \"actor_info\":\"SELECT uid, name, pic_square FROM user WHERE uid IN (SELECT actor_id FROM #user_stream)\" }";
		    				    	
		    				    	// eventShowLike is posted as soon as the request is handed
		    				    	// off, before the response arrives.
		    				    	AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
		    				    	Bundle params = new Bundle();
		    				    	params.putString("queries", fql);
		    				    	params.putString("method", "facebook.fql.multiquery");
		    				    	asyncRunner.request(null, params, requestSocialDataUpdateLis);
		    				    	LCNotificationCenter.getDefault().postNotification("eventShowLike", notification.eventContents, SocialDataManager.class);
		    				}				
	                	}
	                }
	            };
		        socialTimer.schedule(task, 0L);      
			}
			else if(socialMode == SocialMode.TWITTER ){
				
				TimerTask task = new TimerTask() {
	                public void run() {
	                	if(socialMode == SocialMode.TWITTER){
		        			Twitter twitter = TwitterSessionManager.getTwitter();
		        			if(twitter != null){
		        				ResponseList timeline = null;
		        				try {
		        					// The station feed is the configured twitterFeed account's
		        					// timeline; if none is configured, timeline stays null.
		        					// MY_FEED uses the signed-in user's home timeline.
		        					if(feedMode == FeedMode.STATION){
		        						Manifest manifest =  ManifestManager.getManifest();
		        						String twitterFeed = manifest.getConfig().optString("twitterFeed", null);
		        						if(twitterFeed != null && !twitterFeed.equals(""))timeline = twitter.getUserTimeline(twitterFeed);
		        					}
		        					if(feedMode == FeedMode.MY_FEED)timeline = twitter.getHomeTimeline();
		        				} 
		        				catch (TwitterException te) {
		        					Log.w(LOG_TAG,"requestSocialDataUpdate",te);
		        					LCNotificationCenter.getDefault().postNotification(EVENT_SOCIAL_UPDATE_FAILED, showSocials,SocialDataManager.class);
		        					return;
		        				}
		        			
		        				if(timeline != null){
		        					JSONArray newShowSocials = new JSONArray();
		        					JSONObject object;
		        					Iterator<Status> iter = timeline.iterator();
		        					Status userStatus;
		        					while (iter.hasNext()){
		        						userStatus = iter.next();
		        						object = buildJSONObjectForStatus(userStatus);
		        						newShowSocials.put(object);
		        					}
		        					synchronized(loginLock){
		        						showSocials = newShowSocials;
		        					}
		        				}
		        				// Posted even when timeline is null, in which case the previous
		        				// list is sent again.
		        				LCNotificationCenter.getDefault().postNotification(EVENT_SOCIAL_UPDATE_READY, showSocials,SocialDataManager.class);
		        			}
	                	}
	                }
	            };
		        socialTimer.schedule(task, 0L);     
			}
			else{
				synchronized(loginLock){
					showSocials = new JSONArray();
				}
				LCNotificationCenter.getDefault().postNotification(EVENT_SOCIAL_UPDATE_FAILED, showSocials,SocialDataManager.class);
			}
		}
	};
	
    /**
     * Handles only responses that contain a "user_stream" result, and only when the "actor_info"
     * result is also present; otherwise nothing is posted. Each post is matched to its author by
     * uid, built into a list entry, and the new list replaces showSocials.
     */
    static final BaseRequestListener requestSocialDataUpdateLis = new BaseRequestListener() {
        public void onComplete(final String response, final Object state) { 		
    		try {
    		
    			Log.i(LOG_TAG,"Facebook Response: "+ response);
    			JSONArray responseObj = new JSONArray(new JSONTokener(response));

    			boolean isStream = false;
    			for(int i=0;i < responseObj.length();i++){
    				JSONObject queryResult = responseObj.getJSONObject(i); 
    				if(queryResult.getString("name").equalsIgnoreCase("user_stream")){
    					isStream = true;
    					break;
    				}
    			}
    				   
    			JSONArray stream = null;
    			JSONArray actors = null;
    			JSONArray newShowSocials = new JSONArray();
    			   
    			if(isStream){
    				for(int i=0;i < responseObj.length();i++){
    					JSONObject queryResult = responseObj.getJSONObject(i); 
    					if(queryResult.getString("name").equalsIgnoreCase("user_stream")){
    						stream = queryResult.getJSONArray("fql_result_set");
    					}
    					if(queryResult.getString("name").equalsIgnoreCase("actor_info")){
    						actors = queryResult.getJSONArray("fql_result_set");
    					}
    				}
    				   
    				if(stream != null && actors != null){
    					for(int i=0;i < stream.length();i++){
        					JSONObject dict = stream.getJSONObject(i);
        					String search = dict.getString("actor_id");
        					JSONObject actor = null;
        					JSONObject social = new JSONObject();
        					for(int j=0;j< actors.length();j++){
        						JSONObject acts = actors.getJSONObject(j);
        						if(acts.getString("uid").equalsIgnoreCase(search)){
        							actor = acts;
        							break;
        						}
        					}

        		        	// getLong throws if actor_id is missing, so such a row sends the whole
        		        	// response to the failed path.
        		        	if(dict.getLong("actor_id") > 0){
    		    				if(FBSessionManager.getUid() == dict.getLong("actor_id"))social.put("canDelete", true);
    		    				else social.put("canDelete", false);
        		        	}
        		        	else social.put("canDelete", false);
        		        	
        		        	// Like and comment counts come from the nested "count" field and
        		        	// become "" when the object or field is absent; socialStoryOpen later
        		        	// treats "" and "0" as no count.
        		        	JSONObject likes = dict.optJSONObject("likes");
        		        	String like ="";
        		        	if(likes != null)like = likes.optString("count","");
        		        	
        		        	JSONObject comments = dict.optJSONObject("comments");
        		        	String comment = "";
        		        	if(comments != null)comment = comments.optString("count","");
        		        	
        					SimpleDateFormat inFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
        		        	// created_time is in seconds and is multiplied by 1000 for Date.
        		        	double when = dict.getDouble("created_time");
        		        	String new_date = inFormat.format(new Date((long) (1000. * when)));
        		        	if(actor != null){
        		        		social.put("name", actor.getString("name"));
        		        		social.put("time",new_date);
        		        		social.put("imageurl", actor.optString("pic_square", ""));		        					
        		        	}
        					else {
        						// As in the comment path, a manifest with no "printName" gives an
        						// empty name.
        						if(feedMode == FeedMode.STATION)social.put("name", ManifestManager.getManifest().getConfig().optString("printName", ""));
        						else social.put("name", "");
        						social.put("time",new_date );
        						social.put("imageurl", "");
        					}
        					social.put("actor_id", dict.getString("actor_id"));
        					social.put("post_id", dict.getString("post_id"));
        					social.put("story", dict.getString("message"));
        					social.put("likes", like);
        					social.put("comments", comment);
        					
        					if(dict.optJSONObject("likes") != null && dict.optJSONObject("likes").optString("user_likes",null) != null)
        						social.put("userLikes",dict.optJSONObject("likes").optBoolean("user_likes",false));
        					else social.put("userLikes", false);
        					newShowSocials.put(social);
        				}
        					
        				synchronized(loginLock){
        					showSocials = newShowSocials;
        				}
        				
        				// an empty station feed is requested again as a page feed
        				if(showSocials.length() == 0 && feedMode == FeedMode.STATION){
        					// Setting PAGE before re-posting the request matters:
        					// requestSocialDataUpdate reads pageMode when its task runs, so the
        					// repeat uses the page-id query. A non-empty result resets NO_PAGE so
        					// the next station request starts with the username query.
        					pageMode = PageMode.PAGE;
        					LCNotificationCenter.getDefault().postNotification(EVENT_REQUEST_SOCIAL_UPDATE, showSocials,SocialDataManager.class);
        				}else {
        					pageMode = PageMode.NO_PAGE;
        					LCNotificationCenter.getDefault().postNotification(EVENT_SOCIAL_UPDATE_READY, showSocials,SocialDataManager.class);
        				}
    				}
    			}
    		}
    		catch(JSONException jsone){
    			// On a parse failure the previous showSocials goes out with the failed event.
    			Log.w(LOG_TAG,"requestSocialDataUpdateLis",jsone);
    			LCNotificationCenter.getDefault().postNotification(EVENT_SOCIAL_UPDATE_FAILED, showSocials,SocialDataManager.class);
    		}
        }
    };
    
    /**
     * Handling this event changes no state and posts nothing.
     */
    private static final SocialFunction socialTwitterStatus = new SocialFunction(){
		@Override
		public void handleNotification(LCNotification notification) {
			
			new JSONArray();
		}};
		
	/**
	 * Stores "Off", logs out of both networks and sets OFF. It posts no settings events;
	 * turnOffSocial adds those when it calls this directly.
	 */
	private static final SocialFunction friendsOffDown = new SocialFunction(){
		@Override
		public void handleNotification(LCNotification notification) {

			String friends = "Off";
			SharedPreferences preferences =  RootStub.getInstance().getPreferences(android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("Friends",friends);
			editor.commit();

			TwitterSessionManager.logout();
			FBSessionManager.logout();
			socialMode = SocialMode.OFF;
		}};		

	/**
	 * Stores "TW" and logs out of Facebook. getTwitter is queued on the timer, while socialMode
	 * changes at once. Tasks queued after this see TWITTER and, because the timer runs tasks in
	 * order, run after the getTwitter call.
	 */
	private static final SocialFunction friendsTwitterDown = new SocialFunction(){
		@Override
		public void handleNotification(LCNotification notification) {
	
			String friends = "TW";
			SharedPreferences preferences =  RootStub.getInstance().getPreferences(android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("Friends",friends);
			editor.commit();

			FBSessionManager.logout();
						
			TimerTask task = new TimerTask() {
                public void run() {
                	TwitterSessionManager.getTwitter();
                }
            };
            socialTimer.schedule(task, 0L);    
		      
			socialMode = SocialMode.TWITTER;
		}};		

	/**
	 * Stores "FB", logs out of Twitter and queues getFacebook on the timer. As with Twitter,
	 * socialMode changes before that task runs.
	 */
	private static final SocialFunction friendsFacebookDown = new SocialFunction(){
		@Override
		public void handleNotification(LCNotification notification) {

			String friends = "FB";
			SharedPreferences preferences =  RootStub.getInstance().getPreferences(android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("Friends",friends);
			editor.commit();

			TwitterSessionManager.logout();
					
			TimerTask task = new TimerTask() {
                public void run() {
                	FBSessionManager.getFacebook();
                }
            };
            socialTimer.schedule(task, 0L);    

			socialMode = SocialMode.FACEBOOK;
		}};				
	
	/**
	 * Prepares the feed screen for the chosen network. Facebook sets the news feed button images
	 * and asks for a refresh. Twitter sets the my-feed images and asks for a refresh. OFF clears
	 * the list and asks the user to pick a network.
	 */
	private static final SocialFunction socialLoadSocialEngine = new SocialFunction(){
		@Override
		public void handleNotification(LCNotification notification) {

			if(socialMode == SocialMode.FACEBOOK){
				LCNotificationCenter.getDefault().postNotification("eventChangeFeedButtonImageUp", "button_news_feed_UP.png", SocialDataManager.class);
				LCNotificationCenter.getDefault().postNotification("eventChangeFeedButtonImagePressed", "button_news_feed_PRESSED.png", SocialDataManager.class);
				LCNotificationCenter.getDefault().postNotification("eventRequestSocialListUpdate", showSocials,SocialDataManager.class);
				
				SharedPreferences preferences =  RootStub.getInstance().getPreferences(android.content.Context.MODE_PRIVATE);
				// FacebookFirstTime defaults to true. It is set false right after the dialog is
				// shown, so the prompt appears once no matter which button is pressed.
				boolean firstTime = preferences.getBoolean("FacebookFirstTime", true);
			
				if(firstTime){
					final Manifest manifest =  ManifestManager.getManifest();
					// With no facebookName configured, the dialog says "Station".
					String name = manifest.getConfig().optString("facebookName", "Station");
					AlertDialog.Builder alertBox = new AlertDialog.Builder(RootStub.getInstance());
					alertBox.setMessage("You must \"Like\" the " +  name + " page\nto Message, Comment or Like\n" + name  + " posts within the app.\n\nPress \"Like\" to leave app and visit facebook.com");
					alertBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which) {}
				});
						
				alertBox.setPositiveButton("Like", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which) {
						        	   
						// With no facebookUrl in the manifest, pressing "Like" only closes the
						// dialog.
						String url =  manifest.getConfig().optString("facebookUrl",null);
						if(url != null)
						RootStub.getInstance().startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) );
					}
				});
					alertBox.show();
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("FacebookFirstTime",false);
					editor.commit();
				}							
			}
			else if(socialMode == SocialMode.TWITTER){
				LCNotificationCenter.getDefault().postNotification("eventChangeFeedButtonImageUp", "button_my_feed_UP.png", SocialDataManager.class);
				LCNotificationCenter.getDefault().postNotification("eventChangeFeedButtonImagePressed", "button_my_feed_PRESSED.png", SocialDataManager.class);
				
				// getTwitter is queued before the refresh request. The refresh schedules its own
				// task on the same timer, so it runs after getTwitter has returned.
				TimerTask task = new TimerTask() {
	                public void run() {
	                	TwitterSessionManager.getTwitter(); 
	                }
	            };
	            socialTimer.schedule(task, 0L);
	            LCNotificationCenter.getDefault().postNotification(EVENT_REQUEST_SOCIAL_UPDATE, null,SocialDataManager.class);    
			}else{
				// With OFF, the refresh request below makes requestSocialDataUpdate post the
				// failed event with an empty list.
				synchronized(loginLock){
					showSocials = new JSONArray();
				}
				LCNotificationCenter.getDefault().postNotification(EVENT_REQUEST_SOCIAL_UPDATE, showSocials,SocialDataManager.class);	
				
				AlertDialog.Builder alertBox = new AlertDialog.Builder(RootStub.getInstance());
				alertBox.setTitle("No Social Network");
				alertBox.setMessage("Please select a Social Network in settings.");
				// "Ok" switches to the settings tab on the UI thread when the manifest defines a
				// "SettingsTabItem"; otherwise the dialog just closes.
				alertBox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						RootStub.getInstance().runOnUiThread(new Runnable() {
		            		public void run() {
		            			LCTabItem item = ManifestManager.getManifest().getTabItem("SettingsTabItem");
		        				if(item != null)
		        					RootStub.getInstance().getTabView().setCurrentTabByTag(item.tabItemId);		            		
		            		}
						});
					}
				});
				alertBox.show();
			}
		}};		

	/**
	 * Base for every handler here: all of them give "SocialDataManager" as both destination id and
	 * destination class, so subclasses supply only handleNotification.
	 */
	abstract static class SocialFunction implements NotificationFunction {
		@Override
		public String getDestinationId() {
			return "SocialDataManager";
		}

		@Override
		public String getDestinationClass() {
			return "SocialDataManager";
		}
	}
}
