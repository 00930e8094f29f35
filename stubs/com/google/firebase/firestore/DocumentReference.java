/* Part of the Firestore stand-in (see FirebaseFirestore): one document of a collection. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final CollectionReference collection;
    private final String id;

    DocumentReference(CollectionReference collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        Map<String, Map<String, Object>> documents = collection.firestore.documents(collection.collectionPath);
        Map<String, Object> document = options.merge && documents.containsKey(id) ? documents.get(id) : new HashMap<>();
        // putAll replaces nested maps whole, unlike Firestore, whose merge combines the fields of
        // nested maps one by one.
        document.putAll(data);
        documents.put(id, document);
        collection.firestore.changed();
        return Tasks.forResult(null);
    }
}
