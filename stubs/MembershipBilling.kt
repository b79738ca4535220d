// Stand-in for the app store's billing service, which can't be had here. It takes no payment and
// answers every purchase as unpaid, so the membership gate stays shut.
package com.dorrera.app.billing

object MembershipBilling {
    fun purchase(): Boolean = false
}
