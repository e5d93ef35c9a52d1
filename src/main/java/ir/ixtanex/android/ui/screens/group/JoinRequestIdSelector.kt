/*
 * Returns a join request's id as an Any, the shape a list key selector expects.
 */
package ir.ixtanex.android.ui.screens.group

import ir.ixtanex.android.data.repository.JoinRequest

internal object JoinRequestIdSelector : (JoinRequest) -> Any {
    override fun invoke(request: JoinRequest): Any {
        return request.id
    }
}
