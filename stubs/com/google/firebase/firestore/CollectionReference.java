/* Part of the Firestore stand-in (see FirebaseFirestore): a collection, whose documents get generated ids. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath, new HashMap<>());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, documentPath);
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        firestore.documents(collectionPath).put(id, new HashMap<>(data));
        firestore.changed();
        // This returns a Task that is already complete, unlike Firestore, whose add() Task waits
        // for the server to confirm the write.
        return Tasks.forResult(document(id));
    }
}
