/* Part of the Firestore stand-in (see FirebaseFirestore): the documents that matched a query. */
package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.Map;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    final Map<String, Map<String, Object>> documents;

    QuerySnapshot(Map<String, Map<String, Object>> documents) {
        this.documents = documents;
    }

    public int size() {
        return documents.size();
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.entrySet().stream()
                .map(document -> new QueryDocumentSnapshot(document.getKey(), document.getValue())).iterator();
    }
}
