/*
 * A callback that asks the controller to log the user out.
 */
package com.evneto.chiyocast

internal class SignedInLogout(
    private val controller: AppController
) : () -> Unit {
    override fun invoke() {
        controller.logout()
    }
}
