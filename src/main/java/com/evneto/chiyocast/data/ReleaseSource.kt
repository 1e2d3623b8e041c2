/*
 * Supplies the latest Android release through a single suspend call.
 */
package com.evneto.chiyocast.data

interface ReleaseSource {
    suspend fun latest(): AndroidRelease
}
