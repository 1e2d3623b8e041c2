/*
 * A callback that asks the controller to clear its current error.
 */
package com.evneto.chiyocast

internal class SignedInClearError(
    private val controller: AppController
) : () -> Unit {
    override fun invoke() {
        controller.clearError()
    }
}
