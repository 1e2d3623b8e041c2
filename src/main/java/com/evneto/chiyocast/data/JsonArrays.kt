package com.evneto.chiyocast.data

import org.json.JSONArray
import org.json.JSONObject

/** The array's items, each read as an object. */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
