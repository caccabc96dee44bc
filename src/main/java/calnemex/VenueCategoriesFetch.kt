package calnemex

import com.brinovo.android.backspin.data.entities.RootScopeData

import datasource.CompletionCallback

/** Stores the venue categories of [data]; calls the given finish on success, passes errors to [callback]. */
class VenueCategoriesFetch(
    private val owner: durotar_2,
    private val code: Int,
    private val data: RootScopeData,
    private val callback: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // A null data.venueCategories throws NullPointerException before arthas runs; finish is
        // called only by VenueCategoriesCallback.onSuccess, never on error.
        owner.venueCategories.arthas(
            code,
            data.venueCategories!!,
            VenueCategoriesCallback(finish, callback)
        )
    }
}
