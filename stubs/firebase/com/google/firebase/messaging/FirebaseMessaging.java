// In-process stand-in for the Firebase Cloud Messaging client, written for this project.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** Keeps the set of subscribed topics; nothing is sent or received in-process. */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        String name = checkTopic(topic);
        if (name == null) return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        synchronized (topics) {
            topics.add(name);
        }
        // The task succeeds at once and no server is contacted; the real client completes it only
        // after the FCM server has registered the topic.
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        String name = checkTopic(topic);
        if (name == null) return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        synchronized (topics) {
            topics.remove(name);
        }
        return Tasks.forResult(null);
    }

    /** The topic without a "/topics/" prefix, or null when it is not a valid topic name. */
    private static String checkTopic(String topic) {
        if (topic == null) return null;
        String name = topic.startsWith("/topics/") ? topic.substring("/topics/".length()) : topic;
        return TOPIC.matcher(name).matches() ? name : null;
    }

    // ----- stand-in hooks (not in the Firebase API) -----

    /** Stand-in only: a copy of the subscribed topics, sorted. */
    public static Set<String> getSubscribedTopicsForTests() {
        synchronized (INSTANCE.topics) {
            return new TreeSet<>(INSTANCE.topics);
        }
    }

    /** Stand-in only: forgets every subscription. */
    public static void resetForTests() {
        synchronized (INSTANCE.topics) {
            INSTANCE.topics.clear();
        }
    }
}
