/*
 * Checks how MainActivity's purchase code, inherited from IAPBaseActivity, sets premiumpass and
 * the remove-ads button from store answers. Most tests keep the client that BillingClient.Builder
 * builds, EmptyStoreClient. They then play the store's part by calling the listeners the activity
 * registered, which are read by reflection from IAPBaseActivity's private fields. The last test
 * puts its own OneProductStore in IAPBaseActivity.billingClient before launch, and the activity
 * uses it; resetProcessState clears that field before each test.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.view.View
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.IAPBaseActivity
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPrefManager.getInstance(app)
    /**
     * purchaseState 1 is PURCHASED in the billing classes' PurchaseState.
     */
    private val lifetimeJson = """{"productId":"${Constants.LIFE_TIME_PURCHASE_ID}","purchaseToken":"token","purchaseState":1}"""

    @Before
    fun setUp() = resetProcessState()

    private fun removeAdsShown(main: MainActivity) = main.findViewById<View>(R.id.btn_remove_ads).visibility == View.VISIBLE

    /** The listener the activity hands the store. */
    private inline fun <reified T> listener(main: MainActivity, name: String): T =
        IAPBaseActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(main) as T

    private fun storeReports(main: MainActivity, responseCode: Int, purchase: Purchase) =
        listener<PurchasesUpdatedListener>(main, "purchasesUpdatedListener")
            .onPurchasesUpdated(BillingResult(responseCode), mutableListOf(purchase))

    @Test
    fun billingStandInLeavesAppUnpaid() {
        val main = launchMain()
        // The key exists but is false, so an empty purchase history still writes premiumpass.
        assertTrue(prefs.contain("premiumpass"))
        assertFalse(prefs.getBoolean("premiumpass"))
        assertFalse(removeAdsShown(main))
    }

    @Test
    fun purchaseWhoseSignatureDoesNotVerifyLeavesAppUnpaid() {
        val main = launchMain()
        // A purchase reported OK whose signature does not verify leaves premiumpass false.
        storeReports(main, BillingClient.BillingResponseCode.OK, Purchase(lifetimeJson, "c2lnbmVkIGJ5IG5vYm9keQ=="))
        assertFalse(prefs.getBoolean("premiumpass"))
        assertFalse(removeAdsShown(main))
    }

    @Test
    fun alreadyOwnedOrHistoryWithLifetimePassMakesAppPremium() {
        val owner = launchMain()
        // The signature is empty here, yet the ITEM_ALREADY_OWNED report for the lifetime product
        // is expected to make the app premium.
        storeReports(owner, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, Purchase(lifetimeJson, ""))
        assertTrue(prefs.getBoolean("premiumpass"))
        assertTrue(removeAdsShown(owner))

        // Cleared so that the second launch must set it again from history alone.
        prefs.putBoolean("premiumpass", false)
        val restorer = launchMain()
        // A history answered OK that holds a lifetime record is enough to mark the app premium
        // again.
        listener<PurchaseHistoryResponseListener>(restorer, "purchaseHistoryResponseListener").onPurchaseHistoryResponse(
            BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(PurchaseHistoryRecord(lifetimeJson))
        )
        assertTrue(prefs.getBoolean("premiumpass"))
        assertTrue(removeAdsShown(restorer))
    }

    @Test
    fun priceLookupStoresPassPriceAndPurchaseLaunchesFlow() {
        val store = OneProductStore("""{"productId":"${Constants.LIFE_TIME_PURCHASE_ID}","price":"$2.99"}""")
        // Set before launch, so the activity takes this client.
        IAPBaseActivity.billingClient = store
        val main = launchMain()

        // OneProductStore answers the product query at once on the calling thread, so the stored
        // price and the launched flow can be checked without idling the looper.
        main.startInAppPurchasing(Constants.LIFE_TIME_PURCHASE_ID)

        // The listed price string is stored unchanged as passPrice.
        assertEquals("$2.99", prefs.getString("passPrice"))
        assertEquals(Constants.LIFE_TIME_PURCHASE_ID, store.launched?.skuDetails?.sku)
    }

    /** A test's own store listing one product. */
    private class OneProductStore(private val productJson: String) : BillingClient() {
        var launched: BillingFlowParams? = null
        /**
         * Ready from the start, since startConnection here never calls back.
         */
        override val isReady = true
        override fun startConnection(listener: BillingClientStateListener) {}
        override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
            listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), mutableListOf(SkuDetails(productJson)))
        /**
         * History and acknowledgement are never answered, so neither sets premiumpass.
         */
        override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {}
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
            launched = params
            return BillingResult(BillingResponseCode.OK)
        }
        override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {}
    }
}
