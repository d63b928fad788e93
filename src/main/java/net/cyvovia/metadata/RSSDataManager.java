/*
 * Keeps a cached dictionary of news stories keyed by topic and answers notification-center
 * requests for topic lists, topic names, story lists and story media types. loadManager must run
 * first: it restores the dictionary saved by saveState, reads the topic list and topic groups from
 * the manifest config, and registers the handlers. A request is answered at once from held data
 * when that data is under 10 minutes old; otherwise it is queued in pendingRequests and a server
 * fetch may be started. metadataCallback swaps in fetched data and answers every queued request,
 * falling back to the old data when the fetch fails.
 */
package net.cyvovia.metadata;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cyvovia.manifest.Manifest;
import net.cyvovia.manifest.ManifestManager;
import net.cyvovia.root.RootStub;
import net.cyvovia.tracking.LCNotificationCenter;
import net.cyvovia.tracking.NotificationFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RSSDataManager {

    private final static String EVENT_REQUEST_RSS_UPDATE = "eventRequestRssUpdate";
    private final static String EVENT_RSS_UPDATE_READY = "eventRssUpdateReady";
    private final static String EVENT_RSS_UPDATE_FAILED = "eventRssUpdateFailed";
    private final static String EVENT_RSS_REQUEST_STORIES_FOR_TOPIC = 
        "eventRssRequestStoriesForTopic";
    private final static String EVENT_RSS_STORIES_FOR_TOPIC_READY = 
        "eventRssStoriesForTopicReady";
    /**
     * The three prefixes get a topic name appended, so each topic has its own request,
     * stories-response and name-response event; for example topic News is requested with
     * eventRequestStoriesForTopic.News.
     */
    private final static String EVENT_RSS_TOPIC_REQUEST_PREPEND = 
        "eventRequestStoriesForTopic.";
    private final static String EVENT_RSS_TOPIC_RESPONSE_PREPEND = 
        "eventStoriesForTopicResponse.";
    private final static String EVENT_RSS_TOPIC_NAME_RESPONSE_PREPEND = 
        "eventTopicNameResponse.";
    private final static String EVENT_RSS_MARK_STORY_AS_READ = "eventMarkStoryAsRead";
    private final static String EVENT_RSS_MARK_STORY_AS_UNREAD = "eventMarkStoryAsUnRead";
    private final static String EVENT_RSS_REQUEST_STORY_TYPE = "eventRequestStoryType";
    private final static String EVENT_RSS_STORY_HTML_TYPE = "eventResponseStoryHtml";
    private final static String EVENT_RSS_STORY_AUDIO_TYPE = "eventResponseStoryAudio";
    private final static String EVENT_RSS_STORY_VIDEO_TYPE = "eventResponseStoryVideo";

    /**
     * Created when the class loads, but every request handler relies on loadManager having set the
     * dictionary, topic list and group map.
     */
    private static final RSSDataManager manager = new RSSDataManager();

    private static final String LOG_TAG = "RSSDataManager";

    /**
     * Time of the last successful fetch in milliseconds, 0 until a fetch succeeds or loadManager
     * restores a file; data younger than 10 minutes is served without fetching.
     */
    private long lastDownloaded = 0;
    /**
     * Topic name to array of story objects as sent by the server; after a fetch each story also
     * carries its own topic under "topic".
     */
    private JSONObject topicToTopicArrOfStoryDict;
    /**
     * Group name to member topic names, from the manifest's rssGroups; a stories request for a
     * group name gets the first story of each member topic.
     */
    private Map<String, List<String>> topicToTopicGroup;
    /**
     * Topic names from the manifest's rssTopics in manifest order; the first one becomes
     * defaultTopic.
     */
    private JSONArray rssTopics;
    private String defaultTopic;
    /**
     * Requests waiting for a fetch to end; being a set, a request equal to one already queued is
     * dropped, so each response event is posted once per fetch.
     */
    private Set<__RSSPendingRequest> pendingRequests = new HashSet<__RSSPendingRequest>();
    /**
     * Start time of the last fetch attempt, allowing at most one attempt per 120 seconds; the
     * initial 0 lets the first request fetch at once.
     */
    private long requestStarted = 0;

    /**
     * Receives the fetch result; both outcomes answer and then clear every pending request under
     * the instance lock.
     */
    private final MetadataRequestCallback metadataCallback = new MetadataRequestCallback() {
        public void 
        gotMetadata(final String rssDataString) {
            try {
                // The new dictionary is parsed before taking the lock, so a malformed payload
                // leaves the old data in place; the pending requests are then answered as on a
                // failed fetch.
                final JSONObject newTopicToTopicArrOfStoryDict = 
                    new JSONObject(new JSONTokener(rssDataString));
                synchronized (RSSDataManager.this) {
                    RSSDataManager.this.topicToTopicArrOfStoryDict = newTopicToTopicArrOfStoryDict;
                    // Tagging each story with its topic lets listeners tell stories apart when a
                    // group reply mixes several topics.
                    final Iterator<String> iter = 
                        RSSDataManager.this.topicToTopicArrOfStoryDict.keys();
                    while (iter.hasNext()) {
                        final String topic = iter.next();
                        final JSONArray storyDictArr = 
                            RSSDataManager.this.topicToTopicArrOfStoryDict.getJSONArray(topic);
                        for (int i = 0; i < storyDictArr.length(); i++) {
                            storyDictArr.getJSONObject(i).put("topic", topic);
                        }
                    }
                    // Only a parsed payload refreshes the timestamp, so after a failure the next
                    // request tries to fetch again, subject to the 120-second throttle.
                    RSSDataManager.this.lastDownloaded = System.currentTimeMillis();
                    final Iterator<__RSSPendingRequest> iter1 = 
                        RSSDataManager.this.pendingRequests.iterator();
                    // Replies are posted while this lock is held; __StoriesRequest takes the same
                    // lock again, which works because Java monitors are reentrant.
                    while (iter1.hasNext()) {
                        final __RSSPendingRequest request = iter1.next();
                        request.handleRequest(RSSDataManager.this);
                    }
                    // Emptying the set marks the fetch as over for requestRssFromServer.
                    RSSDataManager.this.pendingRequests.clear();
                }
            } catch (JSONException jsone) {
                Log.w(LOG_TAG, "gotMetadata", jsone);
                notGotMetadata();
            }
        }

        // Answers the queued requests from whatever data is held, which may be the restored file
        // or an empty dictionary, and leaves lastDownloaded unchanged.
        public void 
        notGotMetadata() {
            synchronized (RSSDataManager.this) {
                final Iterator<__RSSPendingRequest> iter1 = 
                    RSSDataManager.this.pendingRequests.iterator();
                while (iter1.hasNext()) {
                    final __RSSPendingRequest request = iter1.next();
                    request.handleRequest(RSSDataManager.this);
                }
                RSSDataManager.this.pendingRequests.clear();
            }
        }
    };

    /**
     * A deferred reply to one response event; handleRequest posts it from the data held at the
     * moment it runs.
     */
    private interface __RSSPendingRequest {
        void 
        handleRequest(final RSSDataManager manager);
    }

    /**
     * Replies with the topic list; equality rests on the response event name alone, so all queued
     * update requests collapse into one.
     */
    private class __TopicsRequest implements __RSSPendingRequest {
        private String responseEventName;

        public 
        __TopicsRequest(final String aResponseEventName) {
            responseEventName = aResponseEventName;
        }

        public void 
        handleRequest(final RSSDataManager manager) {
            // The list comes from the manifest, so even a failed fetch yields the full topic list.
            LCNotificationCenter.getDefault().
                postNotification(responseEventName,
                                 RSSDataManager.this.rssTopics,
                                 __TopicsRequest.class);
        }

        public boolean
        equals(Object o) {
            return (o instanceof __TopicsRequest) ?
                responseEventName.equals(((__TopicsRequest)o).responseEventName) : false;
        }

        public int 
        hashCode() {
            return responseEventName.hashCode();
        }
    }

    /**
     * Replies by echoing the requested topic name on the response event.
     */
    private class __TopicNameRequest implements __RSSPendingRequest {
        private String topic;
        private String responseEventName;

        public 
        __TopicNameRequest(final String aResponseEventName, final String aTopic) {
            responseEventName = aResponseEventName;
            topic = aTopic;
        }

        public void 
        handleRequest(final RSSDataManager manager) {
            LCNotificationCenter.getDefault().
                postNotification(responseEventName, 
                                 topic,
                                 __TopicNameRequest.class);
        }

        /**
         * Equal only when both topic and response event match; hashCode uses the response name
         * alone, which equal requests share, so the hash contract holds.
         */
        public boolean
        equals(Object o) {
            return (o instanceof __TopicNameRequest) ?
                topic.equals(((__TopicNameRequest)o).topic) &&
                responseEventName.equals(((__TopicNameRequest)o).responseEventName) : false;
        }

        public int 
        hashCode() {
            return responseEventName.hashCode();
        }
    }

    /**
     * Replies with the stories for a topic or a group, each stamped with its position under
     * "ordinal".
     */
    private class __StoriesRequest implements __RSSPendingRequest {
        private String topic;
        private String responseEventName;

        public 
        __StoriesRequest(final String aResponseEventName, final String aTopic) {
            responseEventName = aResponseEventName;
            topic = aTopic;
        }

        /**
         * Reads the dictionary under the instance lock, then numbers and posts the stories after
         * releasing it.
         */
        public void 
        handleRequest(final RSSDataManager manager) {
            try {
                JSONArray rssDataArr;
                synchronized (RSSDataManager.this) {
                    final List<String> topicGroup = 
                        RSSDataManager.this.topicToTopicGroup.get(topic);
                    // A group name takes precedence over a topic of the same name.
                    if (topicGroup != null) {
                        rssDataArr = new JSONArray();
                        final Iterator<String> iter = topicGroup.iterator();
                        while (iter.hasNext()) {
                            final String topicGroupEle = iter.next();
                            final JSONArray topicArrOfStoryDict = 
                                RSSDataManager.this.topicToTopicArrOfStoryDict
                                    .optJSONArray(topicGroupEle);
                            if ((topicArrOfStoryDict != null) &&
                                    (topicArrOfStoryDict.length() != 0)) {
                                // Only the first story of each member topic is taken; absent or
                                // empty member topics add nothing. For example, group Top with
                                // members News (three stories) and Sports (none) yields one story,
                                // the first of News.
                                final JSONObject storyDict = topicArrOfStoryDict.getJSONObject(0);
                                rssDataArr.put(storyDict);
                            }
                        }
                    } else {
                        // For a plain topic this is the array held in the dictionary, and null for
                        // an unknown topic.
                        rssDataArr = 
                            RSSDataManager.this.topicToTopicArrOfStoryDict.optJSONArray(topic);
                    }
                }
                if (rssDataArr == null) {
                    rssDataArr = new JSONArray();
                }

                // These puts change the stored story objects, so a story's ordinal is its index in
                // the latest reply that held it; in the group example above the first News story
                // gets ordinal 0.
                for (int i = 0; i < rssDataArr.length(); i++) {
                    rssDataArr.getJSONObject(i).put("ordinal", i);
                }
                LCNotificationCenter.getDefault().
                    postNotification(responseEventName,
                                     rssDataArr,
                                     __StoriesRequest.class);
            } catch (JSONException jsone) {
                // A JSON error drops only this reply; nothing is posted for it.
                Log.e(LOG_TAG, "handleRequest", jsone);
            }
        }

        public boolean
        equals(Object o) {
            return (o instanceof __StoriesRequest) ?
                topic.equals(((__StoriesRequest)o).topic) &&
                responseEventName.equals(((__StoriesRequest)o).responseEventName) : false;
        }

        public int 
        hashCode() {
            return responseEventName.hashCode();
        }
    }

    /**
     * Queues a request and, unless a fetch attempt began within the last 120 seconds, starts a new
     * one.
     */
    private void
    requestRssFromServer(__RSSPendingRequest request) {
        synchronized (this) {
            final long current = System.currentTimeMillis();
            // Every fetch's end clears the pending requests, so a fetch is running exactly while
            // some are pending.
            final boolean fetchRunning = !this.pendingRequests.isEmpty();
            this.pendingRequests.add(request);
            // Throttles fetches to one per 120 seconds. A request inside that window is queued
            // and answered when the fetch still running finishes, or at once from the held data
            // when that fetch has already failed.
            if ((current - this.requestStarted) > (120 * 1000)) {
                this.requestStarted = current;
                // A config without rssMetadataUrl fails the attempt at once, answering the queue
                // from held data.
                final Manifest manifest = ManifestManager.getManifest();
                final String rssMetadataUrl = 
                    manifest.getConfig().optString("rssMetadataUrl", null);
                if (rssMetadataUrl == null) {
                    this.metadataCallback.notGotMetadata();
                } else {
                    try {
                        // Both values are required: a missing station or latlng throws
                        // JSONException, which fails the attempt the same way.
                        final String[] paramKeys = new String[] {"station", "latlng"};
                        final String[] paramVals = new String[] {
                            manifest.getConfig().getString("station"),
                            manifest.getConfig().getString("latlng") };
                        // The result comes back through metadataCallback; pendingRequests stays
                        // non-empty until it does.
                        final MetadataRequest mRequest =
                            new MetadataRequest(new URL(rssMetadataUrl),
                                                paramKeys,
                                                paramVals,
                                                this.metadataCallback);
                        mRequest.request();
                    } catch (JSONException jsone) {
                        Log.e(LOG_TAG, "requestRssFromServer", jsone);
                        this.metadataCallback.notGotMetadata();
                    } catch (MalformedURLException murle) {
                        Log.e(LOG_TAG, "requestRssFromServer", murle);
                        this.metadataCallback.notGotMetadata();
                    }
                }
            } else if (!fetchRunning) {
                this.metadataCallback.notGotMetadata();
            }
        }
    }

    private 
    RSSDataManager() {
    }

    public static RSSDataManager
    getInstance() {
        // The one instance built at class load.
        return manager;
    }
    
    /**
     * Answers an update request with the topic list on EVENT_RSS_UPDATE_READY.
     */
    private final NotificationFunction requestRSSUpdate = new NotificationFunction() {
            public void
            handleNotification(final LCNotification notification) {
                final __TopicsRequest topicRequest = 
                    new __TopicsRequest(EVENT_RSS_UPDATE_READY);
                final long current = System.currentTimeMillis();
                // The window is 600000 ms; data restored by loadManager counts as 13 minutes old,
                // so the first update after start fetches.
                if ((current - RSSDataManager.this.lastDownloaded) < (10 * 60 * 1000)) {
                    topicRequest.handleRequest(RSSDataManager.this);
                } else {
                    RSSDataManager.this.requestRssFromServer(topicRequest);
                }
            }

            public String
            getDestinationId() {
                return "RSSDataManager";
            }

            public String
            getDestinationClass() {
                return "RSSDataManager";
            }
        };

    /**
     * Answers a stories request with the stories on EVENT_RSS_STORIES_FOR_TOPIC_READY plus the
     * topic's own stories-response and name-response events.
     */
    private final NotificationFunction rssRequestStoriesForTopic = new NotificationFunction() {
            public void
            handleNotification(final LCNotification notification) {
                String rssTopic = null;
                // The topic arrives either as a bare String or as a JSONObject's "topic" value;
                // any other payload, or a JSONObject without topic, gets no reply.
                if (notification.eventContents instanceof String) {
                    rssTopic = (String)notification.eventContents;
                } else if (notification.eventContents instanceof JSONObject) {
                    try {
                        rssTopic = ((JSONObject)notification.eventContents)
                            .getString("topic").toString();
                    } catch (JSONException jsone) {
                        Log.w(LOG_TAG, "rssRequestStoriesForTopic", jsone);
                        return;
                    }
                }
                if (rssTopic != null) {
                    final __StoriesRequest storiesRequest = 
                        new __StoriesRequest(EVENT_RSS_STORIES_FOR_TOPIC_READY, rssTopic);
                    final __TopicNameRequest topicNameRequest = 
                        new __TopicNameRequest(EVENT_RSS_TOPIC_NAME_RESPONSE_PREPEND + rssTopic, 
                                               rssTopic);
                    final __StoriesRequest specificStoriesRequest = 
                        new __StoriesRequest(EVENT_RSS_TOPIC_RESPONSE_PREPEND + rssTopic, 
                                             rssTopic);
                    __StoriesRequest defaultRequest = null;
                    // Here "Default" is taken as a literal topic name; only
                    // requestTopicToListenFor maps it to defaultTopic.
                    if (rssTopic.equals("Default"))
                        defaultRequest = 
                            new __StoriesRequest(EVENT_RSS_TOPIC_RESPONSE_PREPEND + "Default",
                                                 rssTopic);
                    final long current = System.currentTimeMillis();
                    if ((current - RSSDataManager.this.lastDownloaded) < (10 * 60 * 1000)) {
                        storiesRequest.handleRequest(RSSDataManager.this);
                        topicNameRequest.handleRequest(RSSDataManager.this);
                        specificStoriesRequest.handleRequest(RSSDataManager.this);
                        if (defaultRequest != null)
                            defaultRequest.handleRequest(RSSDataManager.this);
                    } else {
                        // The first of these calls may start a fetch; while that fetch runs the
                        // rest only join the queue, so their replies come from the same fetch.
                        RSSDataManager.this.requestRssFromServer(storiesRequest);
                        RSSDataManager.this.requestRssFromServer(topicNameRequest);
                        RSSDataManager.this.requestRssFromServer(specificStoriesRequest);
                        if (defaultRequest != null)
                            RSSDataManager.this.requestRssFromServer(defaultRequest);
                    }
                }
            }

            public String
            getDestinationId() {
                return "RSSDataManager";
            }

            public String
            getDestinationClass() {
                return "RSSDataManager";
            }
        };

    /**
     * Marks the story object carried by the event; when that is a stored story handed out by a
     * stories reply, the mark stays in the dictionary and saveState writes it out, until a fetch
     * replaces the story objects.
     */
    private final NotificationFunction rssMarkStoryAsRead = new NotificationFunction() {
            public void
            handleNotification(final LCNotification notification) {
                if (notification.eventContents instanceof JSONObject) {
                    final JSONObject eventContents = (JSONObject)notification.eventContents;
                    try {
                        eventContents.put("hasBeenRead", "Read");
                    } catch (JSONException jsone) {}
                }
            }

            public String
            getDestinationId() {
                return "RSSDataManager";
            }

            public String
            getDestinationClass() {
                return "RSSDataManager";
            }
        };

    /**
     * Undoes rssMarkStoryAsRead by deleting the key, so absence of hasBeenRead means unread.
     */
    private final NotificationFunction rssMarkStoryAsUnRead = new NotificationFunction() {
            public void
            handleNotification(final LCNotification notification) {
                if (notification.eventContents instanceof JSONObject) {
                    ((JSONObject)notification.eventContents).remove("hasBeenRead");
                }
            }

            public String
            getDestinationId() {
                return "RSSDataManager";
            }

            public String
            getDestinationClass() {
                return "RSSDataManager";
            }
        };

    /**
     * Routes a story to a response event by the prefix of its MIME type, passing the story itself
     * as payload.
     */
    private final NotificationFunction rssRequestStoryType = new NotificationFunction() {
            public void
            handleNotification(final LCNotification notification) {
                if (notification.eventContents instanceof JSONObject) {
                    // A story without type counts as text/html. For example "Audio/MPEG"
                    // lowercases to audio/mpeg and goes to EVENT_RSS_STORY_AUDIO_TYPE, while
                    // application/pdf matches no branch and gets no reply.
                    final String type = 
                        ((JSONObject)notification.eventContents).
                        optString("type", "text/html").toLowerCase();
                    if (type.startsWith("text/")) {
                        LCNotificationCenter.getDefault().
                            postNotification(EVENT_RSS_STORY_HTML_TYPE, 
                                             notification.eventContents, 
                                             RSSDataManager.class);
                    } else if (type.startsWith("audio/")) {
                        LCNotificationCenter.getDefault().
                            postNotification(EVENT_RSS_STORY_AUDIO_TYPE, 
                                             notification.eventContents, 
                                             RSSDataManager.class);
                    } else if (type.startsWith("video/")) {
                        LCNotificationCenter.getDefault().
                            postNotification(EVENT_RSS_STORY_VIDEO_TYPE, 
                                             notification.eventContents, 
                                             RSSDataManager.class);
                    }
                }
            }

            public String
            getDestinationId() {
                return "RSSDataManager";
            }

            public String
            getDestinationClass() {
                return "RSSDataManager";
            }
        };

    /**
     * Serves the per-topic request events registered by loadManager, reading the topic from the
     * event name.
     */
    private final NotificationFunction requestTopicToListenFor = new NotificationFunction() {
            public void
            handleNotification(final LCNotification notification) {
                String rssTopic;
                // Strips the request prefix; loadManager registers this handler only under names
                // that start with it.
                final String append = 
                    notification.eventName.
                    substring(EVENT_RSS_TOPIC_REQUEST_PREPEND.length());
                rssTopic = append;
                // Default resolves to the first manifest topic, while replies keep the suffix as
                // sent. With topics News and Sports, eventRequestStoriesForTopic.Default gets the
                // News stories on eventStoriesForTopicResponse.Default and the name News on
                // eventTopicNameResponse.Default.
                if (rssTopic.equals("Default"))
                    rssTopic = RSSDataManager.this.defaultTopic;
                final __StoriesRequest storiesRequest = 
                    new __StoriesRequest(EVENT_RSS_TOPIC_RESPONSE_PREPEND + append, rssTopic);
                final __TopicNameRequest topicNameRequest = 
                    new __TopicNameRequest(EVENT_RSS_TOPIC_NAME_RESPONSE_PREPEND + append, rssTopic);
                final long current = System.currentTimeMillis();
                if ((current - RSSDataManager.this.lastDownloaded) < (10 * 60 * 1000)) {
                    storiesRequest.handleRequest(RSSDataManager.this);
                    topicNameRequest.handleRequest(RSSDataManager.this);
                } else {
                    RSSDataManager.this.requestRssFromServer(storiesRequest);
                    RSSDataManager.this.requestRssFromServer(topicNameRequest);
                }
            }

            public String
            getDestinationId() {
                return "RSSDataManager";
            }

            public String
            getDestinationClass() {
                return "RSSDataManager";
            }
        };

    /**
     * Sets up the singleton: restores saved stories, then registers handlers and reads topics and
     * groups from the manifest config; it must run before any handled event arrives.
     */
    public static void
    loadManager() {
        synchronized (manager) {
            try {
                final FileInputStream fis = 
                    RootStub.getInstance().openFileInput("RSSDataManager.dat");
                try {
                    // The buffer is sized by available() and filled by a single read.
                    final byte[] buffer = new byte[fis.available()];
                    fis.read(buffer);
                    manager.topicToTopicArrOfStoryDict =
                        new JSONObject(new JSONTokener(new String(buffer, "UTF-8")));
                } finally {
                    fis.close();
                }
                // Restored data counts as 13 minutes old, past the 10-minute window, so it answers
                // failed fetches while the first request still fetches.
                manager.lastDownloaded = System.currentTimeMillis() - (13 * 60 * 1000);
            } catch (IOException ioe) {
                Log.w(LOG_TAG, "loadManager", ioe);
            } catch (JSONException jsone) {
                Log.e(LOG_TAG, "loadManager", jsone);
            } finally {
                // After a missing or unparseable file the dictionary is an empty object rather
                // than null.
                if (manager.topicToTopicArrOfStoryDict == null) {
                    manager.topicToTopicArrOfStoryDict = new JSONObject();
                }
            }
        }

        // Registers the five fixed request events on the singleton's handlers.
        LCNotificationCenter.getDefault().
            addMessageFunction(EVENT_REQUEST_RSS_UPDATE,
                               manager.requestRSSUpdate);
        LCNotificationCenter.getDefault().
            addMessageFunction(EVENT_RSS_REQUEST_STORIES_FOR_TOPIC,
                               manager.rssRequestStoriesForTopic);
        LCNotificationCenter.getDefault().
            addMessageFunction(EVENT_RSS_MARK_STORY_AS_READ,
                               manager.rssMarkStoryAsRead);
        LCNotificationCenter.getDefault().
            addMessageFunction(EVENT_RSS_MARK_STORY_AS_UNREAD,
                               manager.rssMarkStoryAsUnRead);
        LCNotificationCenter.getDefault().
            addMessageFunction(EVENT_RSS_REQUEST_STORY_TYPE,
                               manager.rssRequestStoryType);

        final Manifest manifest = ManifestManager.getManifest();
        final JSONArray jsonRssTopics = manifest.getConfig().optJSONArray("rssTopics");
        manager.rssTopics = new JSONArray();
        // Each topic gets its own request event; a JSONException ends the loop, so topics after a
        // bad entry get neither an event nor a list entry.
        try {
            if (jsonRssTopics != null) {
                for (int i = 0; i < jsonRssTopics.length(); i++) {
                    final String rssTopic = jsonRssTopics.getString(i);
                    LCNotificationCenter.getDefault().
                        addMessageFunction(EVENT_RSS_TOPIC_REQUEST_PREPEND + rssTopic,
                                           manager.requestTopicToListenFor);
                    manager.rssTopics.put(rssTopic);
                }
            }
            // The Default request event exists only when at least one topic is configured, since
            // defaultTopic is the first one.
            if (manager.rssTopics.length() > 0) {
                manager.defaultTopic = manager.rssTopics.getString(0);
                LCNotificationCenter.getDefault().
                    addMessageFunction(EVENT_RSS_TOPIC_REQUEST_PREPEND + "Default",
                                       manager.requestTopicToListenFor);
            }
        } catch (JSONException jsone) {
            Log.e(LOG_TAG, "loadManager", jsone);
        }
        // Builds the group map; a group whose value is not an array throws and stops the loop,
        // keeping the groups read before it.
        final JSONObject rssGroups = manifest.getConfig().optJSONObject("rssGroups");
        manager.topicToTopicGroup = new HashMap<String, List<String>>();
        if (rssGroups != null) {
            try {
                final Iterator<String> iter = rssGroups.keys();
                while (iter.hasNext()) {
                    final String rssGroup = iter.next();
                    final JSONArray groupTopics = rssGroups.getJSONArray(rssGroup);
                    final List<String> groupTopicsArr = new ArrayList<String>(groupTopics.length());
                    for (int i = 0; i < groupTopics.length(); i++) {
                        final String groupTopic = groupTopics.getString(i);
                        groupTopicsArr.add(groupTopic);
                    }
                    manager.topicToTopicGroup.put(rssGroup, groupTopicsArr);
                }
            } catch (JSONException jsone) {
                Log.e(LOG_TAG, "loadManager", jsone);
            }
        }
    }

    /**
     * Writes the dictionary, including any topic, ordinal and hasBeenRead values set on its
     * stories, to the file loadManager reads; nothing is written while it is null.
     */
    public static void
    saveState() {
        synchronized (manager) {
            if (manager.topicToTopicArrOfStoryDict != null) {
                try {
                    final FileOutputStream fos = 
                        RootStub.getInstance().openFileOutput("RSSDataManager.dat",
                                                              Context.MODE_PRIVATE);
                    try {
                        fos.write(manager.topicToTopicArrOfStoryDict.toString().getBytes());
                    } finally {
                        fos.close();
                    }
                } catch (IOException ioe) {
                    Log.w(LOG_TAG, "saveState", ioe);
                }
            }
        }
    }

}
