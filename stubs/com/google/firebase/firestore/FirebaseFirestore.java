/*
 * Stand-in for Cloud Firestore, which is not served in a form that the app calls: an in-memory
 * document store for the whole process in place of the cloud database. Collections hold documents
 * under generated ids; results come as Tasks, and snapshot listeners are called on the main thread,
 * as the real client's are.
 */
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final Application application;
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private FirebaseFirestore(Application application) {
        this.application = application;
    }

    /** One store for the running app's process. */
    public static synchronized FirebaseFirestore getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseFirestore(application);
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    Map<String, Map<String, Object>> documents(String collectionPath) {
        return collections.computeIfAbsent(collectionPath, path -> new LinkedHashMap<>());
    }

    /** Delivers the query's current matches at once, then again after each change to them. */
    ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        Runnable check = new Runnable() {
            private Map<String, Map<String, Object>> delivered;

            @Override
            public void run() {
                QuerySnapshot snapshot = query.snapshot();
                if (!snapshot.documents.equals(delivered)) {
                    delivered = snapshot.documents;
                    // The error argument is always null here; this store never reports a failed
                    // listen.
                    mainThread.post(() -> listener.onEvent(snapshot, null));
                }
            }
        };
        listeners.add(check);
        check.run();
        return () -> listeners.remove(check);
    }

    void changed() {
        for (Runnable check : new ArrayList<>(listeners)) {
            check.run();
        }
    }
}
