package com.dalravan.paramount.room

// Error callback for media content requests; errors are ignored.
object ErrorIgnoringHandler : Function1<String, Unit> {
    /**
     * Lets this object be passed wherever a (String) -> Unit callback is expected.
     */
    override fun invoke(error: String) {
     onError(error)
    }

    fun onError(error: String) {
    }
}
