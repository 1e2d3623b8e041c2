/*
 * Carries a UiText error message, which userMessage returns unchanged.
 */
package com.evneto.chiyocast

internal class LocalizedException(val text: UiText) : IllegalStateException("Localized error: ${text.resource}")
