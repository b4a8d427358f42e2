// Stand-in for Realm's query (io.realm): filters the in-memory store's records by field values.
package io.realm

class RealmQuery<T>(private var records: List<T>) {

    /**
     * An unknown field reads as null here, while Realm throws IllegalArgumentException.
     */
    fun equalTo(field: String, value: Any?): RealmQuery<T> {
        records = records.filter { read(it as Any, field) == value }
        return this
    }

    fun findFirst(): T? = records.firstOrNull()

    fun findAll(): List<T> = records

    companion object {
        fun read(record: Any, field: String): Any? {
            var type: Class<*>? = record.javaClass
            while (type != null) {
                type.declaredFields.firstOrNull { it.name == field }?.let {
                    it.isAccessible = true
                    return it.get(record)
                }
                type = type.superclass
            }
            return null
        }
    }
}
