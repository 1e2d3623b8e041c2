package com.evneto.chiyocast

import com.evneto.chiyocast.data.HttpError

/** True when the error is an HTTP 403 or 404 response. */
internal fun Exception.isAccessDenied() = this is HttpError && (code == 403 || code == 404)
