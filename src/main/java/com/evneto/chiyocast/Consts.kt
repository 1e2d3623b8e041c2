package com.evneto.chiyocast

// Each URL can be pointed elsewhere (a local stand-in of the service) by the JVM system property
// named beside it; the default is the service's own URL.
val API_BASE_URL: String = System.getProperty("chiyocast.api_base_url", "https://app.vendor.example/api")
val OAUTH_BASE_URL: String = System.getProperty("chiyocast.oauth_base_url", "https://app.vendor.example/oauth")
val STREAM_BASE_URL: String = System.getProperty("chiyocast.stream_base_url", "https://stream.vendor.example")
/**
 * The WebSocket shares the API host but uses secure wss.
 */
val WEBSOCKET_URL: String = System.getProperty("chiyocast.websocket_url", "wss://app.vendor.example/api/ws")
