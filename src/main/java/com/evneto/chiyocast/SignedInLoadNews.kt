/*
 * A callback that asks the controller to load the news.
 */
package com.evneto.chiyocast

internal class SignedInLoadNews(
    private val controller: AppController
) : () -> Unit {
    override fun invoke() {
        controller.loadNews()
    }
}
