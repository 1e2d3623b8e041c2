package com.evneto.chiyocast

const val API_BASE_URL = "https://app.vendor.example/api"
const val OAUTH_BASE_URL = "https://app.vendor.example/oauth"
const val STREAM_BASE_URL = "https://stream.vendor.example"
/**
 * The WebSocket shares the API host but uses secure wss.
 */
const val WEBSOCKET_URL = "wss://app.vendor.example/api/ws"
