/*
 * A scope's modification record, read synchronously as nullable or fetched through a callback.
 */
package datasource

import com.brinovo.android.backspin.data.entities.ModifiedAtEntity

interface ModifiedAtSource {
    fun getModifiedAt(scopeId: Int): ModifiedAtEntity?
    fun fetchModifiedAt(scopeId: Int, callback: DataCallback<ModifiedAtEntity>)
}
