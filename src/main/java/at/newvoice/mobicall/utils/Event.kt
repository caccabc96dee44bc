package at.newvoice.mobicall.utils

/**
 * Content handed out once through LiveData: [contentIfNotHandled] gives it to the first reader and null after.
 */
class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    val contentIfNotHandled: T?
        get() = if (hasBeenHandled) null else {
            hasBeenHandled = true
            content
        }
}
