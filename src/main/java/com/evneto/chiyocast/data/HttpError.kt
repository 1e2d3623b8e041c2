package com.evneto.chiyocast.data

/**
 * A response with a non-success status; errorKey is the OAuth-style "error" field, if any.
 */
class HttpError(val code: Int, message: String, val errorKey: String?) : Exception(message)
