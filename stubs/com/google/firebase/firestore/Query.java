/* Part of the Firestore stand-in (see FirebaseFirestore): a collection's documents filtered by equal fields. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final Map<String, Object> equalTo;

    Query(FirebaseFirestore firestore, String collectionPath, Map<String, Object> equalTo) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.equalTo = equalTo;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> filters = new HashMap<>(equalTo);
        filters.put(field, value);
        return new Query(firestore, collectionPath, filters);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, listener);
    }

    QuerySnapshot snapshot() {
        Map<String, Map<String, Object>> matches = new LinkedHashMap<>();
        firestore.documents(collectionPath).forEach((id, data) -> {
            // Objects.equals treats Long 1 and Double 1.0 as different, unlike Firestore, where
            // equal integer and double values match.
            if (equalTo.entrySet().stream().allMatch(filter -> data.containsKey(filter.getKey())
                    && Objects.equals(data.get(filter.getKey()), filter.getValue()))) {
                matches.put(id, new HashMap<>(data));
            }
        });
        return new QuerySnapshot(matches);
    }
}
