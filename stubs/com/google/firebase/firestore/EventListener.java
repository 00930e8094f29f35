/* Part of the Firestore stand-in (see FirebaseFirestore): receives a query's snapshots. */
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, Exception error);
}
