package com.evneto.chiyocast.data

/**
 * The signed-in user as the service describes it; nickname may be blank.
 */
data class User(
    val id: Long,
    val username: String,
    val nickname: String,
    val email: String,
    val avatar: String,
    val isEmailVerified: Boolean,
)
