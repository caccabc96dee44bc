package calnemex

import com.brinovo.android.backspin.data.entities.RootScopeData

import datasource.CompletionCallback
import repository.RootScopeRepository

/** Stores the venue categories of [data]; calls the given finish on success, passes errors to [callback]. */
class VenueCategoriesFetch(
    private val owner: RootScopeRepository,
    private val code: Int,
    private val data: RootScopeData,
    private val callback: CompletionCallback
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // A null data.venueCategories throws NullPointerException before saveCategories runs;
        // finish is called only by VenueCategoriesCallback.onSuccess, never on error.
        owner.venueCategoryLocalDataSource.saveCategories(
            code,
            data.venueCategories!!,
            VenueCategoriesCallback(finish, callback)
        )
    }
}
