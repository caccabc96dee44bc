/*
 * A generic single-entity insert extended by most DAO interfaces here; T is declared `in`, so it
 * appears only as a parameter.
 */
package dao

interface EntityDao<in T> {
    fun insert(entity: T): Long
}
