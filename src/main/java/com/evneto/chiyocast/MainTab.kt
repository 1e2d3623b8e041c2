/*
 * Three tabs, each pairing a string resource label with a symbol.
 */
package com.evneto.chiyocast

internal enum class MainTab(val label: Int, val symbol: String) {
    News(R.string.news, "●"),
    Projects(R.string.projects, "◆"),
    Profile(R.string.profile, "♥")
}
