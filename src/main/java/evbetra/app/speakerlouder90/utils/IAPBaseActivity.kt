/*
 * Base activity that connects a subclass to Google Play Billing for one lifetime in-app product
 * and keeps the premium status in shared preferences. onCreate builds the shared billing client
 * once. When it connects, the state listener refreshes the cached price and queries purchase
 * history, and the history listener writes the premium flag and calls updateUI. A subclass starts
 * a purchase with startInAppPurchasing, which queries product details and launches the billing
 * flow when the returned SKU matches. The outcome returns through purchasesUpdatedListener, which
 * checks the RSA signature before granting premium and acknowledging, while onResume replays the
 * cached flag into updateUI.
 */
package evbetra.app.speakerlouder90.utils

import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

open class IAPBaseActivity : AppCompatActivity() {
    /*------------------------------------------------------
    Log
    ------------------------------------------------------*/
    private fun mLog(msg: String, e: Throwable? = null) {
        // Every message goes to logcat at error level and, with an "E/IAPBaseActivity:" prefix,
        // into the Crashlytics log, so crash reports carry the billing trail, lifecycle steps
        // included.
        Log.e("IAPBaseActivity", msg, e)
        FirebaseCrashlytics.getInstance().log("E/IAPBaseActivity: $msg")
    }

    private fun mLongToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Taken from the application global in onCreate; every use is null-safe, so if it stays null,
     * preference reads and writes are skipped and the price and premium flag are not cached.
     */
    private var sharedPrefManager: SharedPrefManager? = null

    /*------------------------------------------------------
    Life cycles
    ------------------------------------------------------*/
    override fun onCreate(savedInstanceState: Bundle?) {
        mLog("onCreate")
        super.onCreate(savedInstanceState)
        sharedPrefManager = ApplicationGlobal.instance?.sharedPrefManager
        // The client lives in the companion object, so only the first activity that finds it null
        // builds it; the listeners attached at build time belong to that activity.
        if (null == billingClient) {
            setupBillingClient()
        }
    }

    override fun onResume() {
        mLog("onResume")
        super.onResume()
        // Runs only once a billing callback has stored the flag, so the first launch before any
        // history result leaves the UI untouched here.
        if (sharedPrefManager?.contain("premiumpass") == true) {
            val premiumStatus: Boolean? = sharedPrefManager?.getBoolean("premiumpass", false)
            mLog("onResume : premiumStatus = $premiumStatus")
            updateUI(premiumStatus!!)
        }
    }

    override fun onDestroy() {
        mLog("onDestroy")
        super.onDestroy()
    }

    /*------------------------------------------------------
    In App Purchasing core
    ------------------------------------------------------*/
    open fun startInAppPurchasing(startPurchasingID: String) {
        mLog("startPurchasing : startPurchasingID = $startPurchasingID")
        productDetail(startPurchasingID)
    }

    /**
     * Hook for subclasses; it is called with the cached flag on resume, with true after a verified
     * or already-owned purchase, and with the history result, while the base version only logs.
     */
    open fun updateUI(isPremium: Boolean) {
        mLog("updateUI")
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        mLog("acknowledgePurchase")
        // Already-acknowledged purchases are skipped, so calling this again for the same purchase
        // sends no second request; the acknowledge result is only logged and never retried.
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { acknowledgeResult: BillingResult ->
                mLog(
                        "acknowledgeNonConsumablePurchasesAsync response is ${acknowledgeResult.debugMessage}"
                )
            }
        }
    }

    private fun launchBillingFlow(skuDetails: SkuDetails) {
        mLog("launchBillingFlow : id = ${skuDetails.sku}")
        val billingFlowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build()
        // The returned code only tells whether the purchase screen opened; the actual purchase
        // outcome arrives later in purchasesUpdatedListener.
        val responseCode = billingClient?.launchBillingFlow(this, billingFlowParams)?.responseCode
        mLog("launchBillingFlow : responseCode = $responseCode")
    }

    // An empty launchBillingFlowID only refreshes the price; errors are shown only for a real launch request.
    private fun productDetail(launchBillingFlowID: String) {
        mLog("productDetail : launchBillingFlowID = $launchBillingFlowID")
        // Only the lifetime SKU is requested, so a launchBillingFlowID naming any other product
        // never matches and no flow starts.
        val skuList = listOf("com.smoothmobile.loudvolumeboost.lifetimepass")
        val params = SkuDetailsParams
                .newBuilder()
                .apply {
                    setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                }
                .build()
        billingClient?.querySkuDetailsAsync(params) { billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>? ->
            mLog(
                    "productDetail : querySkuDetailsAsync : " +
                            "billingResult.responseCode = ${billingResult.responseCode}"
            )
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    for (skuDetails: SkuDetails in skuDetailsList!!) {
                        mLog(
                                "productDetail : querySkuDetailsAsync : OK : " +
                                        "id = ${skuDetails.sku} : price = ${skuDetails.price}"
                        )
                        if (skuDetails.sku == "com.smoothmobile.loudvolumeboost.lifetimepass") {
                            // The localized, formatted price string from the store is cached under
                            // "passPrice" for screens to show before any purchase.
                            sharedPrefManager?.putString("passPrice", skuDetails.price)
                        }
                        // The billing flow starts only for the SKU the caller asked for; for
                        // example, startInAppPurchasing with the lifetime id stores its price and
                        // then opens the purchase screen for it.
                        if (launchBillingFlowID.isNotEmpty() &&
                                        skuDetails.sku == launchBillingFlowID) {
                            launchBillingFlow(skuDetails)
                        }
                    }
                }
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                    if (launchBillingFlowID.isNotEmpty()) {
                        mLongToast(getString(R.string.e_internet))
                    }
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    if (launchBillingFlowID.isNotEmpty()) {
                        mLongToast(getString(R.string.e_iap_already_owned))
                    }
                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    if (launchBillingFlowID.isNotEmpty()) {
                        mLongToast(getString(R.string.e_google_account))
                    }
                }
                else -> {
                    if (launchBillingFlowID.isNotEmpty()) {
                        mLongToast(billingResult.debugMessage +
                                " ResponseCode " + billingResult.responseCode)
                    }
                }
            }
        }
    }

    /**
     * Builds the client when none exists; otherwise it reconnects the existing one with the same
     * state listener, so a successful reconnect again refreshes the price and purchase history.
     */
    private fun reStoreBilling() {
        if (null == billingClient) {
            setupBillingClient()
        } else {
            billingClient?.startConnection(billingClientStateListener)
        }
    }

    private fun setupBillingClient() {
        mLog("setupBillingClient")
        billingClient =
                BillingClient.newBuilder(this@IAPBaseActivity).setListener(purchasesUpdatedListener)
                        .enablePendingPurchases().build()
        billingClient?.startConnection(billingClientStateListener)
        mLog("setupBillingClient : billingClient.isReady = ${billingClient?.isReady}")
    }

    /*------------------------------------------------------
    Billing listeners
    ------------------------------------------------------*/
    private val purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult: BillingResult, purchases: MutableList<Purchase>? ->
                mLog("purchasesUpdatedListener : responseCode = ${billingResult.responseCode}")
                when (billingResult.responseCode) {
                    // Owned-item responses mark premium at once and acknowledge any lifetime
                    // purchase in the list, so a purchase left unacknowledged earlier gets
                    // acknowledged here.
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                        sharedPrefManager?.putBoolean("premiumpass", true)
                        updateUI(true)
                        purchases?.forEach { purchase ->
                            if (purchase.sku == "com.smoothmobile.loudvolumeboost.lifetimepass") {
                                acknowledgePurchase(purchase)
                            }
                        }
                    }
                    // Each new or updated purchase is passed to handlePurchase; codes other than
                    // OK and ITEM_ALREADY_OWNED, such as user cancellation, are only logged.
                    BillingClient.BillingResponseCode.OK -> {
                        purchases?.forEach { purchase ->
                            handlePurchase(purchase)
                        }
                    }
                    else -> {
                    }
                }
            }

    /**
     * Protected so subclasses can pass it to their own history queries and reuse the same flag
     * handling.
     */
    protected val purchaseHistoryResponseListener: PurchaseHistoryResponseListener =
            PurchaseHistoryResponseListener { billingResult, purchaseHistoryRecordList ->
                mLog("purchaseHistoryResponseListener = ${billingResult.responseCode}")
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                        mLongToast(getString(R.string.e_internet))
                    }
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                        mLongToast(getString(R.string.e_google_account))
                    }
                    BillingClient.BillingResponseCode.OK -> {
                        // Starts false, so an OK result with an empty list or with no lifetime
                        // record clears a previously cached flag and calls updateUI(false).
                        var premiumPass = false
                        if (!purchaseHistoryRecordList.isNullOrEmpty()) {
                            purchaseHistoryRecordList.forEach { purchaseHistoryRecord ->
                                mLog(
                                        "purchaseHistoryResponseListener : " +
                                                "Already Purchased : id = ${purchaseHistoryRecord.sku}"
                                )
                                if (purchaseHistoryRecord.sku == "com.smoothmobile.loudvolumeboost.lifetimepass") {
                                    premiumPass = true
                                }
                            }
                        }
                        sharedPrefManager?.putBoolean("premiumpass", premiumPass)
                        updateUI(premiumPass)
                    }
                    else -> {
                        mLongToast(
                                billingResult.debugMessage + " ResponseCode " + billingResult.responseCode
                        )
                    }
                }
            }

    private val billingClientStateListener: BillingClientStateListener =
            object : BillingClientStateListener {
                // A disconnect is only logged; this listener does not reconnect, and
                // reStoreBilling is the path that starts the connection again.
                override fun onBillingServiceDisconnected() {
                    mLog(
                            "billingClientStateListener : onBillingServiceDisconnected : " +
                                    "Disconnected from the Client"
                    )
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    mLog("billingClientStateListener : responseCode = ${billingResult.responseCode}")
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The argument is not the lifetime SKU, so this call only refreshes the
                        // cached price and never opens a purchase screen.
                        productDetail(" ")
                    }
                    // The history query is issued whatever the setup result was, and its listener
                    // then reports the error code or sets the premium flag.
                    billingClient?.queryPurchaseHistoryAsync(
                            BillingClient.SkuType.INAPP, purchaseHistoryResponseListener
                    )
                }
            }

    private fun handlePurchase(purchase: Purchase) {
        mLog("handlePurchase : purchase.purchaseState : ${purchase.purchaseState}")
        // PENDING and UNSPECIFIED_STATE only show a toast; premium is granted later, when the same
        // purchase comes back as PURCHASED.
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                // Both the SKU match and the signature check must pass; a PURCHASED item for
                // another SKU is neither granted nor acknowledged.
                if (purchase.sku == "com.smoothmobile.loudvolumeboost.lifetimepass" && isSignatureValid(purchase)) {
                    sharedPrefManager?.putBoolean("premiumpass", true)
                    updateUI(true)
                    acknowledgePurchase(purchase)
                }
            }
            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                mLongToast("Purchase UNSPECIFIED_STATE")
            }
            Purchase.PurchaseState.PENDING -> {
                mLongToast("Purchase PENDING")
            }
        }
    }

    /*------------------------------------------------------
    Security and verification
    ------------------------------------------------------*/
    private val KEY_FACTORY_ALGORITHM = "RSA"

    /**
     * Used by verify on the UTF-8 bytes of the purchase JSON, paired with the RSA key type that
     * generatePublicKey builds.
     */
    private val SIGNATURE_ALGORITHM = "SHA1withRSA"

    private fun isSignatureValid(purchase: Purchase): Boolean {
        // The key is Base64 text that generatePublicKey decodes as an X.509-encoded public key;
        // the signed data is the purchase's original JSON with its signature.
        return verifyPurchase(
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAplIhbN0zcHJ/By/UGbmtDLGQJteQWsjzm9rncX0akBXrGiq6JWefra3wG2FoOMgX84tGAD17dpXPmszq0JzBfp6Md2i3QWVHbuqlaHdXReE5rsuJVcOKPdD6xITKc0ic+eWsgvw4YLUlWZFZgkslkr9v8HX8IS7syIFWvzd6EPZue/kXcjyQvsRr1NtaV0Sco6ixETT0YYuLPVClNepYzVRQOmG6LdKKWEOX0+KFrzfA/Pe8mm0bw5VjI69h4xaWLJIfSbJwJMve0rMetJwYU+BhIHSOLy288PDNxL6RCQURonj2NmYtxt86ZkoJi7Tca2q3rvxn/577zWWzXEQx/QIDAQAB",
                purchase.originalJson, purchase.signature
        )
    }

    open fun verifyPurchase(
            base64PublicKey: String?, signedData: String?, signature: String?
    ): Boolean {
        // Checks run in order: null data, then a null or empty signature (TextUtils.isEmpty covers
        // both), then the key, so cheap rejections come before any crypto work.
        if (signedData == null) {
            mLog("data is null")
            return false
        }
        if (TextUtils.isEmpty(signature)) {
            mLog("signature is empty")
            return false
        }
        // A bad key surfaces as an exception thrown by generatePublicKey rather than as a false
        // result, and it propagates through handlePurchase.
        val key = generatePublicKey(base64PublicKey)!!
        if (!verify(key, signedData, signature)) {
            mLog("signature does not match data.")
            return false
        }
        return true
    }

    open fun generatePublicKey(encodedPublicKey: String?): PublicKey? {
        return try {
            // The decoded bytes must form an X.509 SubjectPublicKeyInfo structure, which the key
            // factory needs to build an RSA public key.
            val decodedKey: ByteArray = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
            keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // "RSA" is guaranteed to be available.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            val msg = "Invalid key specification."
            mLog(msg)
            // The key-spec failure is logged, then rethrown as IllegalArgumentException with the
            // original as cause, so callers see a single unchecked type.
            throw IllegalArgumentException(e)
        }
    }

    open fun verify(publicKey: PublicKey?, signedData: String, signature: String?): Boolean {
        // A malformed Base64 signature returns false instead of throwing; null cannot arrive from
        // verifyPurchase because the empty check comes first.
        val signatureBytes: ByteArray = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            mLog("Base64 decoding failed.")
            return false
        }
        try {
            val signature1: java.security.Signature =
                    java.security.Signature.getInstance(SIGNATURE_ALGORITHM)
            signature1.initVerify(publicKey)
            // Kotlin's toByteArray encodes as UTF-8, so the signature must cover the exact JSON
            // text; any change in spacing or field order makes verify return false.
            signature1.update(signedData.toByteArray())
            if (!signature1.verify(signatureBytes)) {
                mLog("Signature verification failed.")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            mLog("NoSuchAlgorithmException.")
        } catch (e: InvalidKeyException) {
            mLog("Invalid key specification.")
        } catch (e: SignatureException) {
            mLog("Signature exception.")
        }
        // Reached only after one of the three caught exceptions, each of which counts as a failed
        // verification.
        return false
    }

    companion object {
        /**
         * Shared by every instance of this activity and its subclasses, so a purchase started from
         * one screen uses the connection built by whichever activity created it first.
         */
        var billingClient: BillingClient? = null
    }
}
