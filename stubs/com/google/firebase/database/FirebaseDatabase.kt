// Stand-in for Firebase Realtime Database (com.google.firebase.database): a remote database that
// holds no data, so a listener receives the empty snapshot of its path.
package com.google.firebase.database

class DataSnapshot(val key: String?, val value: Any?, val children: Iterable<DataSnapshot> = emptyList())

class DatabaseError

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseReference(private val path: String) {
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        // Fires once, synchronously; real listeners also receive updates.
        listener.onDataChange(DataSnapshot(path.substringAfterLast('/'), null))
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {}
}

class FirebaseDatabase private constructor() {
    fun getReference(path: String) = DatabaseReference(path)

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseDatabase()
    }
}
