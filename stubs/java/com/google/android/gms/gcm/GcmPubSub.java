// Stand-in for Google Play services' com.google.android.gms.gcm.GcmPubSub (play-services-gcm).
// No network: the topics each token subscribed to are kept in memory for this process.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GcmPubSub {

    private static final Map<String, Set<String>> TOPICS = new HashMap<>();

    private GcmPubSub() {
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    /**
     * Throws IOException for a null token or a topic that does not start with "/topics/".
     */
    public void subscribe(String token, String topic, Bundle extras) throws IOException {
        if (token == null) {
            throw new IOException("no token");
        }
        if (topic == null || !topic.startsWith("/topics/")) {
            throw new IOException("invalid topic: " + topic);
        }
        synchronized (TOPICS) {
            Set<String> topics = TOPICS.get(token);
            if (topics == null) {
                topics = new LinkedHashSet<>();
                TOPICS.put(token, topics);
            }
            topics.add(topic);
        }
    }

    /**
     * For the host: the topics the token subscribed to (empty when none).
     */
    public Set<String> getTopics(String token) {
        synchronized (TOPICS) {
            Set<String> topics = TOPICS.get(token);
            if (topics == null) {
                return Collections.emptySet();
            }
            return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
        }
    }
}
