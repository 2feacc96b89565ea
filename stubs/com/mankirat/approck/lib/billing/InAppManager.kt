// Stand-in for the approck billing client (no store is reachable here): it lists its products and answers
// every purchase, restore and query unpaid.
package com.mankirat.approck.lib.billing

import android.app.Activity
import android.os.Handler
import android.os.Looper

class InAppManager(val productIds: List<String>, private val onAnswer: () -> Unit) {
    companion object {
        /** What the store holds as bought; nothing here ever adds to it. */
        val purchased = HashSet<String>()
    }

    var allProductList: ArrayList<String>? = null
        private set
    var isPurchased = false
        private set
    private var connected = false

    /** Connects and queries the purchases; the answer comes on the main thread, as the store's does. */
    fun setUpBillingClient(activity: Activity) {
        connected = true
        allProductList = ArrayList(productIds)
        Handler(Looper.getMainLooper()).post {
            if (connected) {
                isPurchased = productIds.any { it in purchased }
                onAnswer()
            }
        }
    }

    fun purchase(activity: Activity, productId: String) = setUpBillingClient(activity)

    fun disconnectConnection() {
        connected = false
    }
}
