// Stand-in for the Realm database (io.realm), which needs Android native libraries that do not
// load on the JVM: an in-memory store shared by every instance, records kept in insertion order.
package io.realm

class Realm private constructor() {

    fun <T> where(clazz: Class<T>): RealmQuery<T> = RealmQuery(synchronized(store) {
        store.filter { clazz.isInstance(it) }.map { clazz.cast(it) }
    })

    // Records are plain objects, so the stored record is already detached from any instance.
    fun <T> copyFromRealm(record: T): T = record

    /**
     * Unlike Realm, a throwing transaction here keeps its earlier writes.
     */
    fun executeTransaction(transaction: (Realm) -> Unit) = synchronized(store) { transaction(this) }

    /** Replaces a stored record of the same class and "mid", else adds the record. */
    fun insertOrUpdate(record: Any) = synchronized(store) {
        val mid = RealmQuery.read(record, "mid")
        val index = store.indexOfFirst { it.javaClass == record.javaClass && mid != null && RealmQuery.read(it, "mid") == mid }
        if (index < 0) store.add(record) else store[index] = record
    }

    fun delete(record: Any) = synchronized(store) { store.remove(record) }

    fun close() {}

    companion object {
        private val store = mutableListOf<Any>()

        /**
         * Needs no Realm.init first, unlike Realm.
         */
        @JvmStatic
        fun getDefaultInstance() = Realm()
    }
}
