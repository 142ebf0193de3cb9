package io.trtc.tuikit.atomicx.messagelist.ui

/**
 * Pre-bound user-click adapter for cells whose user id can be null.
 */
private class NullSafeUserClickHandler(
    private val onUserClick: (String) -> Unit,
) : (String?) -> Unit {
    override fun invoke(userID: String?) {
        // A null user id reaches onUserClick as an empty string.
        onUserClick(userID ?: "")
    }
}
