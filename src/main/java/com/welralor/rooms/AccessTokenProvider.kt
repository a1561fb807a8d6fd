package com.welralor.rooms

/** Supplies an access token, or null when none is available. */
interface AccessTokenProvider {
    /**
     * Suspends, so it must be called from a coroutine or another suspend function.
     */
    suspend fun accessToken(forceRefresh: Boolean): String?
}
