/*
 * Stand-in for Firebase Remote Config, which is not served in a form that the app calls. Defaults
 * come from the app's XML resource, fetch() takes what the stand-in's server side holds (empty
 * until a test's own call puts values there), activate() makes the fetched values visible.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    /** The values that the Remote Config server holds for this app. */
    public final Map<String, String> serverValues = new HashMap<>();

    private final Application application;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private long lastFetchMillis = -1;

    private FirebaseRemoteConfig(Application application) {
        this.application = application;
    }

    /** One instance for the running app, as FirebaseApp keeps one per process. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseRemoteConfig(application);
        }
        return instance;
    }

    /** Reads a defaults XML: a defaultsMap of entry elements, each with a key and a value. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = application.getResources().getXml(resourceId)) {
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    defaults.put(key, parser.getText());
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Takes the server's values unless the last fetch is younger than the given interval. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        long now = System.currentTimeMillis();
        if (lastFetchMillis < 0 || now - lastFetchMillis >= minimumFetchIntervalInSeconds * 1000) {
            fetched.clear();
            fetched.putAll(serverValues);
            lastFetchMillis = now;
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate() {
        boolean changed = !activated.equals(fetched);
        activated.clear();
        activated.putAll(fetched);
        return Tasks.forResult(changed);
    }

    private String value(String key) {
        if (activated.containsKey(key)) {
            return activated.get(key);
        }
        return defaults.getOrDefault(key, "");
    }

    public String getString(String key) {
        return value(key);
    }

    public long getLong(String key) {
        String value = value(key).trim();
        // A value that is not a whole number throws here; Remote Config gives 0 instead.
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    public boolean getBoolean(String key) {
        // Only "true", in any case, counts here; Remote Config also takes 1, yes, y, on and t.
        return Boolean.parseBoolean(value(key).trim());
    }
}
