// Stand-in for Google Play Billing (com.android.billingclient): there is no store here. The
// client it builds connects to a store that offers no product and holds no purchase for this user,
// so the app stays unpaid and no purchase ever completes. Its answers arrive on the main thread,
// after the call, as the store's do. A purchase can only come from a test's own call.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

abstract class BillingClient {

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 2
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    abstract val isReady: Boolean

    abstract fun startConnection(listener: BillingClientStateListener)

    abstract fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener)

    abstract fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener)

    abstract fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult

    abstract fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener)

    class Builder internal constructor(context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun enablePendingPurchases(): Builder = this

        fun build(): BillingClient {
            requireNotNull(listener) { "Please provide a valid listener for purchases updates." }
            // Always builds a client on an empty store and ignores the context, whereas Play's
            // builder uses the context to bind to Google Play's billing service.
            return EmptyStoreClient()
        }
    }

    companion object {
        fun newBuilder(context: Context) = Builder(context)
    }
}

private class EmptyStoreClient : BillingClient() {
    private val main = Handler(Looper.getMainLooper())

    override var isReady = false
        private set

    /**
     * Setup here always succeeds on the next main-loop turn and never calls
     * onBillingServiceDisconnected; Play reports the billing service's real state.
     */
    override fun startConnection(listener: BillingClientStateListener) {
        main.post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        main.post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), ArrayList()) }
    }

    override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        main.post { listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), ArrayList()) }
    }

    /**
     * Play opens its purchase screen and reports the outcome to the PurchasesUpdatedListener; here
     * the call returns ITEM_UNAVAILABLE at once.
     */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        return BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "The store offers no ${params.skuDetails.sku}")
    }

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        // Always answers ITEM_NOT_OWNED, whatever the token, whereas Play acknowledges a purchase
        // the user owns.
        main.post { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED)) }
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

/** A product as the store lists it, from its JSON ("productId", "price"). */
class SkuDetails(originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.optString("productId")
    val price: String = json.optString("price")
}

/** A purchase as the store reports it: its JSON and the store's signature of that JSON. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.optString("productId")
    val purchaseToken: String = json.optString("purchaseToken")
    val purchaseState: Int = json.optInt("purchaseState", PurchaseState.PURCHASED)
    val isAcknowledged: Boolean = json.optBoolean("acknowledged")

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class PurchaseHistoryRecord(originalJson: String) {
    val sku: String = JSONObject(originalJson).optString("productId")
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skus: List<String> = emptyList()
        private var type = BillingClient.SkuType.INAPP

        fun setSkusList(skus: List<String>): Builder {
            this.skus = skus
            return this
        }

        fun setType(type: String): Builder {
            this.type = type
            return this
        }

        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder {
            this.skuDetails = skuDetails
            return this
        }

        fun build() = BillingFlowParams(skuDetails ?: throw IllegalArgumentException("SkuDetails must be set"))
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder {
            this.purchaseToken = purchaseToken
            return this
        }

        fun build() = AcknowledgePurchaseParams(purchaseToken ?: throw IllegalArgumentException("Purchase token must be set"))
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
