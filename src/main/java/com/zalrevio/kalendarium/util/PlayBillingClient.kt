/*
 * Keeps a stored subscription flag in step with Google Play Billing purchases and starts the
 * purchase flow. The public calls (checkSubscriptionStatus, buySubscription) first load product
 * details through loadSkuDetails, which connects the shared BillingClient on demand through
 * withConnectedBillingClient. Results come back through two listener callbacks on this same
 * object: onPurchasesUpdated after a billing flow, and onQueryPurchasesResponse after a status
 * query. Both paths end in signature checks by verifyPurchase and a write through changeSubStatus,
 * which refreshes ad preferences only when the stored flag actually changes. One instance is
 * shared through the companion getInstance.
 */
package com.zalrevio.kalendarium.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Implements both billing listener interfaces itself, so the one BillingClient built in init
 * reports new purchases and query results straight back into this object.
 */
class PlayBillingClient(application: Application) : PurchasesUpdatedListener,
    PurchasesResponseListener {

    // Instance of BillingClient class.
    private var mBillingClient: BillingClient

    // Application context
    private val mContext: Context = application.applicationContext

    /**
     * The client is built once per instance but is not connected here; the connection is made
     * lazily in withConnectedBillingClient when product details are first loaded.
     */
    init {
        // setListener(this) routes every purchase update to onPurchasesUpdated, and
        // enablePendingPurchases must be called on the builder before build.
        mBillingClient = BillingClient.newBuilder(application.applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()
    }

    /**
     * Called when functions that change purchase state are called
     * Set purchase status (check and acknowledge its validity)
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // Only two response codes are handled; any other code, such as a cancelled or failed flow,
        // is dropped with no log and no status change.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // purchases may be null here; handlePurchases then returns without touching the
                // stored status.
                handlePurchases(purchases)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(TAG, "Item is already owned")
            }
        }
    }

    /**
     * Check user's subscription status
     */
    fun checkSubscriptionStatus() {
        // The product lookup acts as a connection and availability gate; its list is used only for
        // the emptiness test, and the two purchase queries run only when the lookup succeeds.
        loadSkuDetails(SKU, onSuccess = {
            if (it.isNotEmpty()) {
                // Each query answers asynchronously and separately through
                // onQueryPurchasesResponse, and every non-empty answer writes the status, so the
                // stored value reflects whichever answer is handled last.
                checkStatus(BillingClient.SkuType.SUBS, SUBSCRIPTION_SKU_NAME)
                checkStatus(BillingClient.SkuType.INAPP, SKU)
            } else {
                Log.e(TAG, "Cannot find iap $SKU")
            }
        }, onFail = { text ->
            Log.e(TAG, text)
        })
    }

    /**
     * Check status of specified type (one-time purchase / subscription)
     */
    private fun checkStatus(type: String, sku: String) {
        // Sends all purchases of the given type for the signed-in account to
        // onQueryPurchasesResponse.
        mBillingClient.queryPurchasesAsync(type, this)
    }

    /**
     * Try to buy subscription.
     */
    fun buySubscription(activity: Activity, onFail: (String) -> Unit) {
        // Looks up SKU, whose type is fixed by SKU_TYPE, and launches a purchase for the first
        // details entry returned.
        loadSkuDetails(SKU, onSuccess = {
            if (it.isNotEmpty()) {
                val params = BillingFlowParams.newBuilder().setSkuDetails(it.first()).build()
                // launchBillingFlow only opens the Play purchase screen; the purchase itself is
                // reported later in onPurchasesUpdated, so an OK here does not mean the item was
                // bought.
                val responseCode = mBillingClient.launchBillingFlow(activity, params).responseCode

                when (responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        Log.d(TAG, "Start billing flow - OK")
                    }
                    // onFail receives a short user-facing text while the log keeps the raw code;
                    // for example, any code other than OK or ITEM_ALREADY_OWNED yields "Cannot
                    // purchase this subscription".
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                        onFail("Item already owned")
                        Log.d(TAG, "Item already owned")
                    }
                    else -> {
                        onFail("Cannot purchase this subscription")
                        Log.e(TAG, "Cannot purchase subscription: $responseCode")
                    }
                }
            } else {
                // loadSkuDetails already sends empty lists to its onFail path, so this branch acts
                // as a second guard.
                onFail("Cannot find iap $SKU")
                Log.e(TAG, "Cannot find iap $SKU")
            }
        }, onFail = {
            onFail(it)
            Log.e(TAG, it)
        })
    }

    /**
     * Try to buy subscription, if subscriptions are supported on the device.
     */
    fun buySubscription_old(activity: Activity, onFail: (String) -> Unit) {
        // Any response code other than OK takes the else branch, not only an explicit unsupported
        // answer, and in that case no product lookup is started.
        val responseCode =
            mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            loadSkuDetails(SKU, onSuccess = {
                if (it.isNotEmpty()) {
                    val params = BillingFlowParams.newBuilder().setSkuDetails(it.first()).build()
                    // Shadows the outer responseCode; this value is the result of launching the
                    // billing flow, not of the feature check.
                    val responseCode = mBillingClient.launchBillingFlow(activity, params).responseCode

                    when (responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            Log.d(TAG, "Start billing flow - OK")
                        }
                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                            onFail("Item already owned")
                            Log.d(TAG, "Item already owned")
                        }
                        else -> {
                            onFail("Cannot purchase this subscription")
                            Log.e(TAG, "Cannot purchase subscription: $responseCode")
                        }
                    }
                } else {
                    onFail("Cannot find iap $SKU")
                    Log.e(TAG, "Cannot find iap $SKU")
                }
            }, onFail = {
                onFail(it)
                Log.e(TAG, it)
            })
        } else {
            onFail("Subscriptions are not supported for your device")
        }
    }

    /**
     * Load billing client
     */
    private fun withConnectedBillingClient(onSuccess: () -> Unit, onFailed: () -> Unit) {
        // When the client is already connected, onSuccess runs synchronously on the caller's
        // thread; otherwise it runs later from the library's setup callback.
        if (mBillingClient.isReady) {
            onSuccess()
        } else {
            // Connecting is asynchronous; the caller's two lambdas are captured by this listener
            // and run once setup reports back.
            mBillingClient.startConnection(object : BillingClientStateListener {

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        onSuccess()
                    } else {
                        Log.e(
                            TAG,
                            "Failed to finish billing client setup: ${billingResult.responseCode}, ${billingResult.debugMessage}"
                        )
                        onFailed()
                    }
                }

                // A dropped service connection is reported through the same onFailed callback,
                // which loadSkuDetails turns into the text "Failed to connect".
                override fun onBillingServiceDisconnected() {
                    Log.e(TAG, "Billing service disconnected")
                    onFailed()
                }
            })
        }
    }

    /**
     * Try to load SKU details
     */
    private fun loadSkuDetails(
        sku: String,
        onSuccess: (List<SkuDetails>) -> Unit,
        onFail: (String) -> Unit
    ) {
        // Exactly one product id is queried, with the type fixed to SKU_TYPE, so a successful list
        // describes only that product.
        val skuList: MutableList<String> = ArrayList()
        skuList.add(sku)
        val params = SkuDetailsParams.newBuilder()

        params.setSkusList(skuList).setType(SKU_TYPE)

        // The connection comes first, and only then is the details query sent; a failed connection
        // maps to the fixed text "Failed to connect".
        withConnectedBillingClient(
            onSuccess = {
                mBillingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // An OK response with a null or empty list counts as failure, so onSuccess
                        // is only ever given a non-empty list.
                        if (!skuDetailsList.isNullOrEmpty()) {
                            onSuccess(skuDetailsList)
                        } else {
                            Log.e(TAG, "Cannot find iap $SKU")
                            onFail("Cannot find iap $sku")
                        }
                    } else {
                        Log.e(TAG, "Cannot find iap $SKU")
                        onFail("Cannot find iap $sku")
                    }
                }
            },
            onFailed = { onFail("Failed to connect") }
        )
    }

    /**
     * Handles the purchase:
     * 1. Check if purchase is valid
     * 2. Acknowledge the purchase
     *
     * @param purchases a list of all current purchases.
     */
    private fun handlePurchases(purchases: List<Purchase>?) {
        // A null or empty list leaves the stored status unchanged; only a non-empty list can set
        // or clear it.
        if (!purchases.isNullOrEmpty()) {

            // Purchases are sorted by product id into the one-time item and the subscription; if
            // several purchases carry the same id, the later one in the list wins.
            var iap: Purchase? = null
            var sub: Purchase? = null
            for (purchase in purchases) {
                if (purchase.skus.contains(PURCHASE_SKU_NAME)) {
                    iap = purchase
                    // Skips the subscription test, so a purchase listing both ids counts only as
                    // the one-time item.
                    continue
                }
                if (purchase.skus.contains(SUBSCRIPTION_SKU_NAME)) {
                    sub = purchase
                }
            }

            // The subscription counts only if Play already marks it acknowledged and its signature
            // verifies; this method sends acknowledgements only for the one-time item.
            var isSubVerified = false
            if (sub != null && sub.isAcknowledged) {
                val verifiedPurchase =
                    verifyPurchase(sub.originalJson, sub.signature)
                if (verifiedPurchase) {
                    isSubVerified = true
                }
            }

            // A verified one-time purchase sets the status to true on its own; otherwise the
            // result falls back to the subscription. Example: an unverified one-time purchase plus
            // a verified, acknowledged subscription gives changeSubStatus(true) through
            // isSubVerified.
            if (iap != null && iap.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // An unacknowledged one-time purchase is acknowledged first, and verification
                // waits for that callback, so in this case the status is written asynchronously.
                if (!iap.isAcknowledged) {
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(iap.purchaseToken)
                            .build()

                    mBillingClient?.acknowledgePurchase(acknowledgePurchaseParams) {
                        if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.d(
                                TAG,
                                "Purchase was acknowledged"
                            )
                            val verifiedPurchase =
                                verifyPurchase(iap.originalJson, iap.signature)
                            if (!verifiedPurchase) {
                                changeSubStatus(isSubVerified)
                                Log.d(
                                    TAG,
                                    "Purchase is not verified"
                                )
                            } else {
                                changeSubStatus(true)
                                Log.d(
                                    TAG,
                                    "Purchase is verified"
                                )
                            }
                        } else {
                            Log.e(
                                TAG,
                                "Cannot acknowledge purchase"
                            )
                            // If acknowledgement fails, the one-time purchase is not verified at
                            // all and the subscription result alone decides the status.
                            changeSubStatus(isSubVerified)
                        }
                    }
                } else {
                    // Already acknowledged: the purchase is verified at once on the current
                    // thread, with no extra library call.
                    val verifiedPurchase =
                        verifyPurchase(iap.originalJson, iap.signature)
                    if (!verifiedPurchase) {
                        changeSubStatus(isSubVerified)
                        Log.d(
                            TAG,
                            "Purchase is not verified"
                        )
                    } else {
                        changeSubStatus(true)
                        Log.d(
                            TAG,
                            "Purchase is verified"
                        )
                    }
                }
            } else {
                // Covers both a missing one-time purchase and one that is pending or in any other
                // state than PURCHASED.
                changeSubStatus(isSubVerified)
            }
        }
    }

    /**
     * Handles the purchase:
     * 1. Check if purchase is valid
     * 2. Acknowledge the purchase
     *
     * @param purchases a list of all current purchases.
     */
    private fun handlePurchases_old(purchases: List<Purchase>?) {
        if (!purchases.isNullOrEmpty()) {
            val iap = purchases.firstOrNull { purchase ->
                purchase.skus.contains(SKU)
            }

            if (iap != null && iap.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!iap.isAcknowledged) {
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(iap.purchaseToken)
                            .build()

                    mBillingClient?.acknowledgePurchase(acknowledgePurchaseParams) {
                        if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.d(
                                TAG,
                                "Purchase was acknowledged"
                            )
                            val verifiedPurchase =
                                verifyPurchase(iap.originalJson, iap.signature)
                            if (!verifiedPurchase) {
                                changeSubStatus(false)
                                Log.d(
                                    TAG,
                                    "Purchase is not verified"
                                )
                            } else {
                                changeSubStatus(true)
                                Log.d(
                                    TAG,
                                    "Purchase is verified"
                                )
                            }
                        } else {
                            Log.e(
                                TAG,
                                "Cannot acknowledge purchase"
                            )
                            changeSubStatus(false)
                        }
                    }
                } else {
                    val verifiedPurchase =
                        verifyPurchase(iap.originalJson, iap.signature)
                    if (!verifiedPurchase) {
                        changeSubStatus(false)
                        Log.d(
                            TAG,
                            "Purchase is not verified"
                        )
                    } else {
                        changeSubStatus(true)
                        Log.d(
                            TAG,
                            "Purchase is verified"
                        )
                    }
                }
            } else {
                changeSubStatus(false)
            }
        }
    }

    /**
     * Sets new subscription status
     * Updates ad preferences when the status changes.
     */
    private fun changeSubStatus(status: Boolean) {
        // The previous flag is read before the write so the ad refresh runs only on a real change.
        // Example: stored false and new true stores true and calls updateAdmobPrefs; stored true
        // and new true only rewrites the flag.
        val oldStatus = CustomizationHelper.getSubStatus(mContext)
        CustomizationHelper.setSubStatus(status, mContext)
        if (oldStatus != status) {
            // getInstance may return null; the refresh is then skipped, but the new status has
            // already been stored.
            AdmobHelper.getInstance(mContext)?.updateAdmobPrefs(mContext)
        }
    }

    /**
     * Validates the signature for the data we received from Google Play Billing Library
     * Returns true if valid
     *
     * @param signedData The data we received from Google Play Billing Library
     * @param signature  The signature we received from Google Play Billing Library
     */
    private fun verifyPurchase(signedData: String, signature: String): Boolean {
        // Base64 text of an X.509-encoded RSA public key; it is passed to verify and decoded in
        // generatePublicKey on every call.
        val publicKey =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAi65QR9EE0tss0V1OQYCodnvEJLURo4mLhds1HG1081URpxjonrVBxP5wp7FWA/XvsR8E3CQZofCJtcqFt1xSVNnSNKbZTFR7qQPgxwIuFmDvLU1AHiIJlWoNctyJmhHq7/a5896OX8KcT7eRc18gq4s8K6NdRLQBuZ8BjVMxJn5iqrY7WaNanEJn6qjQaUKSGK0k0DktqYG70P3py0rul9tDq9SDzbif7NYiS3QBi/1K730Zm1tvoFTGZrkuPyuN8wijEINOL3Xr0WefOkBAa48CdsCIUTW3Z2bnXdTWZm+XKBZXW5kQTzrl0cCO/xhk3wXk2LyCenvGvV0Fv4pxQwIDAQAB"

        // Every failure, including the missing-data IllegalArgumentException from verify and
        // malformed Base64, is logged and turned into false, so callers only ever see true or
        // false.
        try {
            return verify(publicKey, signedData, signature)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Purchase verification failed: missing data")
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            Log.e(TAG, "Wrong algorithm")
            e.printStackTrace()
        } catch (e: InvalidKeySpecException) {
            Log.e(TAG, "Invalid key specification")
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            Log.e(TAG, "Invalid key specification")
            e.printStackTrace()
        } catch (e: SignatureException) {
            Log.e(TAG, "Signature exception")
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only after a caught exception; a completed check returns its own result above.
        return false
    }

    /**
     * Verifies that the data was signed with the given key and the given signature. Returns true if valid.
     *
     * @param base64PublicKey Google public key
     * @param signedData      The data we received from Google Play Billing Library
     * @param signature       The signature we received from Google Play Billing Library
     * @return true if verified
     */
    @Throws(
        IllegalArgumentException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        InvalidKeyException::class,
        SignatureException::class
    )
    private fun verify(
        base64PublicKey: String,
        signedData: String,
        signature: String
    ): Boolean {
        // TextUtils.isEmpty treats an empty string as missing, so a purchase with an empty
        // signature or empty JSON is rejected here before any key work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(
                signature
            )
        ) {
            throw java.lang.IllegalArgumentException("Purchase verification failed: missing data")
        } else {
            // The key is rebuilt from its text on every verification; nothing is cached between
            // calls.
            val key = generatePublicKey(base64PublicKey)
            return verifySignature(key, signedData, signature)
        }
    }

    /**
     * @param encodedPublicKey Google public key
     * @return description Public key
     * @throws NoSuchAlgorithmException Cannot find algorithm
     * @throws InvalidKeySpecException  Invalid key specification
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        // Malformed Base64 makes decode throw IllegalArgumentException, which propagates through
        // verify to verifyPurchase.
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
        // X509EncodedKeySpec expects the DER SubjectPublicKeyInfo layout, which is the form the
        // stored key text must decode to.
        return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
    }

    /**
     * Verifies that the signature from the server matches the computed signature on the data. Returns true if the data is
     * correctly signed.
     *
     * @param publicKey  public key associated with the developer account
     * @param signedData signed data from server
     * @param signature  server signature
     * @return true if the data and signature match
     */
    @Throws(
        NoSuchAlgorithmException::class,
        InvalidKeyException::class,
        SignatureException::class,
        IllegalArgumentException::class
    )
    /**
     * Returns false for a well-formed signature that does not match, and throws only the declared
     * exception types.
     */
    private fun verifySignature(
        publicKey: PublicKey,
        signedData: String,
        signature: String
    ): Boolean {
        return try {
            // The signature arrives Base64-encoded, so a malformed signature shows up as
            // IllegalArgumentException rather than a false result.
            val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
            // The algorithm must match the scheme the signature was made with; otherwise verify
            // simply returns false.
            val signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureAlgorithm.initVerify(publicKey)
            // Kotlin's toByteArray uses UTF-8, so the bytes checked are the JSON string exactly as
            // received, and any change to that string breaks the match.
            signatureAlgorithm.update(signedData.toByteArray())

            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.e(TAG, "Signature verification failed")
                false
            } else {
                true
            }
        } catch (e: IllegalArgumentException) {
            // The declared exception types are rethrown unchanged so verifyPurchase can log each
            // by kind; only other exceptions are swallowed here as a false result.
            throw e
        } catch (e: NoSuchAlgorithmException) {
            throw e
        } catch (e: InvalidKeyException) {
            throw e
        } catch (e: SignatureException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Receives the answers to queryPurchasesAsync started in checkStatus; an OK answer with no
     * purchases leaves the stored status unchanged, and a non-OK answer is only logged.
     */
    override fun onQueryPurchasesResponse(
        billingClient: BillingResult,
        purchases: List<Purchase>
    ) {
        if (billingClient.responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases.isNotEmpty()) {
                // Example: a list whose first entry is pending and whose second is a verified,
                // acknowledged purchase still yields false, because only the first entry is
                // examined.
                var status = false
                // Only the first purchase is checked
                for (purchase in purchases) {
                    // A purchase grants status only when it is PURCHASED, acknowledged and
                    // correctly signed; a pending or unacknowledged first entry leaves status
                    // false.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                        purchase.isAcknowledged
                    ) {
                        status =
                            verifyPurchase(purchase.originalJson, purchase.signature)
                    }
                    break
                }
                // Unlike handlePurchases, no acknowledgement is sent here, so an unacknowledged
                // purchase found by a query counts as false.
                changeSubStatus(status)
            }
        } else {
            Log.e(
                TAG,
                "Cannot check purchases status"
            )
        }
    }

    companion object {
        /**
         * Holds the one instance shared through getInstance for the life of the process.
         */
        private var mInstance: PlayBillingClient? = null

        // Tag for debugging purposes.
        const val TAG = "PlayBillingClient"

        /**
         * Gets the singleton instance
         *
         * @param application Application context
         * @return instance
         */
        fun getInstance(application: Application): PlayBillingClient? {
            // The instance is created on the first call; later calls return the same instance and
            // ignore their application argument.
            if (mInstance == null) mInstance = PlayBillingClient(application)
            return mInstance
        }

        // Product id of the one-time purchase
        const val SKU = "pay_kalend"

        // Purchase type of the SKU
        const val SKU_TYPE = BillingClient.SkuType.INAPP

        // Key factory algorithm
        private const val KEY_FACTORY_ALGORITHM = "RSA"

        // Signature verification algorithm
        private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

        private const val TEST_INAPP_1 = "android.test.purchased"
        private const val TEST_INAPP_2 = "android.test.canceled"
        private const val TEST_INAPP_3 = "android.test.item_unavailable"

        // The SKUs of the products.
        private const val SUBSCRIPTION_SKU_NAME = "monthly_subs_kalend"
        /**
         * Holds the same id as SKU; handlePurchases matches purchases by this name, while
         * loadSkuDetails looks up SKU.
         */
        private const val PURCHASE_SKU_NAME = "pay_kalend"
    }
}
