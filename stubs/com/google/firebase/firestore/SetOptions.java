/* Part of the Firestore stand-in (see FirebaseFirestore): merge() keeps the fields that a set leaves out. */
package com.google.firebase.firestore;

public class SetOptions {

    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return new SetOptions(true);
    }
}
