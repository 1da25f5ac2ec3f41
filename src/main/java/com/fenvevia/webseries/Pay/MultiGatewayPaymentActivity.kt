/*
 * Runs a checkout through a payment gateway that is configured remotely. It loads a config that
 * gives pay and status URLs, builds a request id, and opens the pay page in a Custom Tab or a
 * browser. It then polls the status URL for that id until the backend reports activation or
 * failure, or until the retry budget runs out. The current request id is kept in PrefManager under
 * MG_CURRENT_TRX, so a deep-link return, onResume, a recreated activity or a check-again button
 * can all re-check the same transaction. On activation, the subscription state is re-synced from
 * the API with its own retry loop before the success dialog leads to FinishActivity.
 */
package com.fenvevia.webseries.Pay

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

import com.fenvevia.webseries.Provider.PrefManager
import com.fenvevia.webseries.R
import com.fenvevia.webseries.Utils.ConfigFetcher
import com.fenvevia.webseries.Utils.PaymentConfig
import com.fenvevia.webseries.Utils.SubscriptionAccessManager
import com.fenvevia.webseries.api.apiClient
import com.fenvevia.webseries.api.apiRest
import com.fenvevia.webseries.entity.ApiResponse
import com.fenvevia.webseries.ui.activities.FinishActivity

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

import me.drakeet.support.toast.ToastCompat

/**
 * All flow state lives in plain fields on the main thread, so OkHttp results are moved onto the UI
 * thread with runOnUiThread before they touch fields or views.
 */
class MultiGatewayPaymentActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MultiGatewayFlow"
        /**
         * Read from apiClient.API_URL on each access, so it follows the base URL current at fetch
         * time; the base must end with a slash for the path to be appended as a new segment.
         */
        private val MULTI_GATEWAY_CONFIG_URL get() = apiClient.API_URL + "config/multigateway.json"
        /**
         * Preference key for the request id of the checkout in progress; it is written on launch
         * and on deep-link return, and reset to an empty string once activation is confirmed.
         */
        private const val PREF_MULTI_GATEWAY_TRX = "MG_CURRENT_TRX"
        /**
         * These bound one automatic polling round: up to 8 status calls with 2.5 s between them,
         * which is about 17.5 s of waiting plus request time before the pending dialog appears.
         */
        private const val MAX_STATUS_RETRY = 8
        private const val STATUS_RETRY_DELAY_MS = 2500L
    }

    private lateinit var prefManager: PrefManager
    private lateinit var subscriptionAccessManager: SubscriptionAccessManager
    /**
     * Posts both status retries and subscription-sync retries; onDestroy removes all of its
     * pending callbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Serves only the status endpoint; subscription sync goes through the Retrofit client from
     * apiClient instead.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The status request in flight; callbacks clear this field only if it still refers to their
     * own call, so a late callback cannot drop a newer call.
     */
    private var activeStatusCall: Call? = null

    private lateinit var btnCheckStatus: Button

    private lateinit var statusTitle: TextView

    private lateinit var statusMessage: TextView

    private lateinit var statusProgress: ProgressBar

    /**
     * Filled from the launching intent's plan, name and price extras; a missing plan id stays 0,
     * which initiatePayment rejects.
     */
    private var selectedPlanId: Int = 0
    private var selectedPlanName: String = ""
    private var selectedPlanPrice: String = ""
    /**
     * Id of the checkout being tracked; each assignment is mirrored into PREF_MULTI_GATEWAY_TRX.
     */
    private var currentAppRequestId: String = ""
    /**
     * Counts status calls in the current polling round; callers reset it to 0 before a fresh
     * round, and checkTransactionStatus increments it before each request.
     */
    private var statusRetryAttempt = 0
    /**
     * Scheme-normalised config URLs; isConfigReady tests these two, not paymentConfig, so a config
     * whose URLs normalise to null does not count as loaded.
     */
    private var normalizedPayUrl: String? = null
    private var normalizedStatusUrl: String? = null
    private var paymentConfig: PaymentConfig? = null
    /**
     * Stops overlapping config fetches from onCreate, onNewIntent and onResume; it is reset in
     * both fetch callbacks.
     */
    private var isFetchingConfig = false
    /**
     * Id found in a return deep link, or the stored id after recreation, waiting for
     * continuePendingPostConfigAction to check it once config is ready.
     */
    private var pendingDeepLinkTransactionId: String? = null
    /**
     * True while a status request is in flight; checkTransactionStatus and onResume return early
     * while it is set.
     */
    private var isCheckingStatus = false
    /**
     * When true, the next config-ready continuation opens no new checkout; a handled deep link or
     * a recreated activity sets it, and continuePendingPostConfigAction clears it.
     */
    private var skipAutoLaunchForDeepLink = false

    /**
     * The single status dialog on screen; each show helper dismisses the previous one first, and
     * each dialog's dismiss listener clears this field only while it still refers to that dialog.
     */
    private var statusDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_payment)

        // Back bloqueado
        onBackPressedDispatcher.addCallback {}

        prefManager = PrefManager(applicationContext)
        subscriptionAccessManager = SubscriptionAccessManager(applicationContext)
        // Reset first, so only a saved state or a matching deep link below can suppress the
        // automatic checkout launch.
        skipAutoLaunchForDeepLink = false
        // A recreated activity (rotation, process death) checks the transaction it already
        // stored instead of launching a new checkout over it.
        if (savedInstanceState != null) {
            skipAutoLaunchForDeepLink = true
            // A blank stored id leaves nothing to check, but the skip flag still stops a relaunch
            // when config arrives.
            pendingDeepLinkTransactionId = prefManager.getString(PREF_MULTI_GATEWAY_TRX).trim()
        }
        btnCheckStatus = findViewById(R.id.btnCheckStatus)
        statusTitle = findViewById(R.id.text_payment_status_title)
        statusMessage = findViewById(R.id.text_payment_status_message)
        statusProgress = findViewById(R.id.progress_payment_status)

        // Missing extras fall back to 0 and empty strings, which initiatePayment turns into
        // failure dialogs.
        selectedPlanId = intent.getIntExtra("plan", 0)
        selectedPlanName = intent.getStringExtra("name") ?: ""
        selectedPlanPrice = intent.getStringExtra("price") ?: ""

        // Back presses are swallowed, so apart from the success path this button is the way out;
        // it closes any open dialog before finishing.
        findViewById<LinearLayout>(R.id.ic_close).setOnClickListener { v: View ->
            dismissStatusDialog()
            finish()
        }

        // Estado inicial
        showProcessingState(
            getString(R.string.payment_processing_title),
            "Redirecting to payment gateway..."
        )

        // The deep link is parsed before the config fetch. When config arrives,
        // continuePendingPostConfigAction then checks the returned id instead of opening a fresh
        // checkout.
        handleDeepLink(intent)
        fetchGatewayConfigAndContinue()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent makes later getIntent reads see the return link rather than the
        // original launch intent.
        setIntent(intent)

        handleDeepLink(intent)

        // Acts only when a deep link left a pending id; with config loaded the check starts now,
        // otherwise the config callback picks the id up.
        val pendingId = pendingDeepLinkTransactionId.orEmpty()
        if (pendingId.isNotBlank()) {
            currentAppRequestId = pendingId
            prefManager.setString(PREF_MULTI_GATEWAY_TRX, pendingId)
            statusRetryAttempt = 0
            showProcessingState(
                getString(R.string.payment_processing_title),
                getString(R.string.payment_processing_message)
            )

            if (isConfigReady()) {
                checkTransactionStatus(pendingId)
            } else {
                fetchGatewayConfigAndContinue()
            }
        }
    }

    // ── fetch + init ─────────────────────────────────────────────────────────

    private fun fetchGatewayConfigAndContinue() {
        // Every path that needs config comes through here; a call made during a running fetch is
        // dropped and relies on that fetch to continue the flow.
        if (isFetchingConfig) return

        if (isConfigReady()) {
            continuePendingPostConfigAction()
            return
        }

        isFetchingConfig = true
        showProcessingState(
            getString(R.string.payment_processing_title),
            "Loading payment gateway configuration..."
        )

        // Both callbacks first check isUiAlive, so a fetch that finishes after the activity is
        // finishing or destroyed changes nothing.
        ConfigFetcher().fetch(MULTI_GATEWAY_CONFIG_URL, null, object : ConfigFetcher.Callback {
            override fun onResult(cfg: PaymentConfig) {
                if (!isUiAlive()) return
                isFetchingConfig = false
                paymentConfig = cfg
                normalizedPayUrl = normalizeRemoteUrl(cfg.pay_url)
                // The status URL prefers transaction_check_url and falls back to callback_url when
                // that value is null or blank.
                normalizedStatusUrl = normalizeRemoteUrl(
                    if (!cfg.transaction_check_url.isNullOrBlank()) {
                        cfg.transaction_check_url
                    } else {
                        cfg.callback_url
                    }
                )

                // A config whose pay or status URL normalises to null ends here with the failure
                // dialog and is not fetched again automatically.
                if (!isConfigReady()) {
                    showFailedDialog("Payment gateway config invalid")
                    return
                }

                continuePendingPostConfigAction()
            }

            override fun onError(e: Exception) {
                if (!isUiAlive()) return
                isFetchingConfig = false
                showFailedDialog("Payment gateway config load failed")
            }
        })
    }

    /**
     * Runs once config is ready and picks one action in priority order: check a pending deep-link
     * id, else honour the skip flag once, else start a new payment. For example, after rotation
     * with a blank stored id, there is no pending id and the skip flag is true, so nothing
     * launches and the flag resets.
     */
    private fun continuePendingPostConfigAction() {
        val pendingId = pendingDeepLinkTransactionId.orEmpty()
        if (pendingId.isNotBlank()) {
            // Cleared before checking, so a later continuation does not re-check the same id.
            pendingDeepLinkTransactionId = null
            skipAutoLaunchForDeepLink = false
            currentAppRequestId = pendingId
            prefManager.setString(PREF_MULTI_GATEWAY_TRX, pendingId)
            statusRetryAttempt = 0
            showProcessingState(
                getString(R.string.payment_processing_title),
                getString(R.string.payment_processing_message)
            )
            checkTransactionStatus(pendingId)
            return
        }

        if (skipAutoLaunchForDeepLink) {
            skipAutoLaunchForDeepLink = false
            return
        }

        initiatePayment()
    }

    // ── Abre o gateway externo ───────────────────────────────────────────────

    private fun initiatePayment() {
        // Validation runs in order: config, plan, login, then price; the first failure shows its
        // dialog and nothing is stored.
        if (!isConfigReady()) {
            showFailedDialog("Payment gateway configuration unavailable")
            return
        }
        if (selectedPlanId <= 0) {
            showFailedDialog("Invalid plan selected")
            return
        }

        val storedUserId = prefManager.getString("ID_USER").trim()
        if (storedUserId.isBlank()) {
            showFailedDialog("Login required for payment")
            return
        }

        // Commas are stripped as thousands separators, so "1,299.00" becomes 1299.0; text such as
        // "99 INR" fails to parse and is rejected below.
        val amountValue = selectedPlanPrice
            .trim()
            .replace(",", "")
            .toDoubleOrNull()

        if (amountValue == null || amountValue <= 0.0) {
            showFailedDialog("Invalid plan price")
            return
        }

        // Stored before the page opens, so a return link, onResume or a check-again press can find
        // the id even after recreation.
        currentAppRequestId = buildAppRequestId(storedUserId)
        prefManager.setString(PREF_MULTI_GATEWAY_TRX, currentAppRequestId)

        val payUrl = normalizedPayUrl ?: run {
            showFailedDialog("Payment gateway pay URL not configured")
            return
        }

        // Locale.US with two decimals sends 1299.0 as 1299.00 whatever the device's decimal
        // separator.
        val uri = Uri.parse(payUrl).buildUpon()
            .appendQueryParameter("amount", String.format(Locale.US, "%.2f", amountValue))
            .appendQueryParameter("requestId", currentAppRequestId)
            .appendQueryParameter("user_id", storedUserId)
            .appendQueryParameter("plan", selectedPlanId.toString())
            .build()

        try {
            // mg_gateway_opened lets onPause arm the resume check; writing FALSE to
            // mg_should_check_on_resume clears a flag left by an earlier checkout.
            prefManager.setString("mg_gateway_opened", "TRUE")
            prefManager.setString("mg_should_check_on_resume", "FALSE")

            showProcessingState(
                getString(R.string.payment_processing_title),
                "Opening payment page..."
            )

            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
                .launchUrl(this, uri)

        } catch (t: Throwable) {
            // If the Custom Tab launch throws, a plain ACTION_VIEW intent is tried; the failure
            // dialog shows only when that also fails.
            if (!launchExternalBrowserFallback(uri)) {
                showFailedDialog("Unable to open checkout")
            }
        }
    }

    // ── Check imediato no onResume ───────────────────────────────────────────

    override fun onPause() {
        // Arms the resume check only after initiatePayment has recorded that the gateway opened,
        // so pauses before any checkout trigger no status call.
        super.onPause()
        if ("TRUE" == prefManager.getString("mg_gateway_opened") || isGatewayOpened()) {
            prefManager.setString("mg_should_check_on_resume", "TRUE")
        }
    }

    override fun onResume() {
        super.onResume()

        // The armed flag is consumed once: both flags are reset before anything else, so a later
        // resume without a new checkout does not poll again.
        if ("TRUE" != prefManager.getString("mg_should_check_on_resume")) return

        prefManager.setString("mg_should_check_on_resume", "FALSE")
        prefManager.setString("mg_gateway_opened", "FALSE")

        // Lê o TRX guardado localmente
        val savedTrx = prefManager.getString(PREF_MULTI_GATEWAY_TRX).trim()

        // With no stored id there is nothing to check; if a request is already in flight, its
        // callbacks carry on the polling.
        if (savedTrx.isBlank() || isCheckingStatus) return

        // Mostra verificando imediatamente
        statusRetryAttempt = 0
        showProcessingState(
            getString(R.string.payment_processing_title),
            getString(R.string.payment_processing_message)
        )

        if (isConfigReady()) {
            checkTransactionStatus(savedTrx)
        } else {
            // Config não carregada — carrega config primeiro
            fetchGatewayConfigAndContinue()
        }
    }

    // ── Back bloqueado ───────────────────────────────────────────────────────

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Bloqueado — usuário não pode fechar por aqui
    }

    // ── Status check ─────────────────────────────────────────────────────────

    private fun checkTransactionStatus(transactionId: String) {
        // Provider-style ids starting with pay_ or order_ are replaced by the stored request id
        // when one exists, and a PAY3_ prefix is dropped.
        val normalizedTransactionId = normalizeStatusIdentifier(transactionId)
        // An early return while a call is in flight means that presses and resumes during a
        // request are ignored rather than queued.
        if (normalizedTransactionId.isBlank() || isCheckingStatus) return

        val statusUrl = normalizedStatusUrl
        if (statusUrl.isNullOrBlank()) {
            showFailedDialog("Payment gateway status URL not configured")
            return
        }

        isCheckingStatus = true
        // Incremented before sending, so the first call of a round is attempt 1 and
        // retryOrShowPending compares against calls already made.
        statusRetryAttempt++

        val url = Uri.parse(statusUrl).buildUpon()
            .appendQueryParameter("transactionId", normalizedTransactionId)
            .build()
            .toString()

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        activeStatusCall?.cancel()
        val call = httpClient.newCall(request)
        activeStatusCall = call

        // OkHttp delivers these callbacks off the main thread, so all field and view access is
        // moved to the UI thread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    if (!isUiAlive()) return@runOnUiThread
                    if (activeStatusCall === call) activeStatusCall = null
                    isCheckingStatus = false
                    retryOrShowPending(
                        normalizedTransactionId,
                        getString(R.string.payment_pending_network_message)
                    )
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp thread, where blocking reads are allowed; a read
                // error yields an empty body, which is then handled like a network failure.
                val body = try { response.body?.string().orEmpty() } catch (_: Exception) { "" }

                runOnUiThread {
                    if (!isUiAlive()) return@runOnUiThread
                    if (activeStatusCall === call) activeStatusCall = null
                    isCheckingStatus = false

                    // Non-2xx responses and empty bodies are retried in the same way as transport
                    // failures.
                    if (!response.isSuccessful || body.isBlank()) {
                        retryOrShowPending(
                            normalizedTransactionId,
                            getString(R.string.payment_pending_network_message)
                        )
                        return@runOnUiThread
                    }

                    handleStatusResponse(body, normalizedTransactionId)
                }
            }
        })
    }

    // ── Handlers ─────────────────────────────────────────────────────────────

    private fun handleStatusResponse(responseBody: String, transactionId: String) {
        // Maps the status JSON to outcomes: COMPLETED with activated 1 succeeds, and COMPLETED
        // with activated 0, PENDING or NOT_FOUND keep polling. Any other state, including a
        // missing one, ends in the failure dialog. A non-blank server message replaces the
        // localised default text.
        try {
            val json = JSONObject(responseBody)
            // optString gives an empty string for a missing key, and uppercasing with Locale.ROOT
            // lets "completed" match on any device locale.
            val state = json.optString("state").orEmpty().uppercase(Locale.ROOT)
            // A missing or non-numeric activated value counts as 0, so COMPLETED without it keeps
            // polling.
            val activated = json.optInt("activated", 0)
            val orderId = json.optString("orderId").orEmpty()
            val message = json.optString("message").orEmpty()

            when {
                state == "COMPLETED" && activated == 1 -> {
                    // Falls back to the tracked id when the response carries no orderId.
                    onActivationSuccess(orderId.ifBlank { transactionId })
                }
                state == "COMPLETED" && activated == 0 -> {
                    retryOrShowPending(
                        transactionId,
                        message.ifBlank { getString(R.string.payment_activation_pending_message) }
                    )
                }
                state == "PENDING" || state == "NOT_FOUND" -> {
                    retryOrShowPending(
                        transactionId,
                        message.ifBlank { getString(R.string.payment_pending_message) }
                    )
                }
                state == "FAILED" || state == "PAYMENT_FAILED" -> {
                    showFailedDialog(message.ifBlank { getString(R.string.payment_failed_message) })
                }
                else -> {
                    showFailedDialog(message.ifBlank { getString(R.string.payment_failed_message) })
                }
            }
        } catch (_: Exception) {
            // Unparseable JSON is treated as temporary and retried, not reported as a failure.
            retryOrShowPending(transactionId, getString(R.string.payment_pending_network_message))
        }
    }

    /**
     * A COMPLETED and activated status does not grant access by itself: the subscription check API
     * is polled first, then finalizeActivationSuccess re-reads the local state.
     */
    private fun onActivationSuccess(transactionId: String) {
        syncSubscriptionStateWithRetry {
            if (!isUiAlive()) return@syncSubscriptionStateWithRetry
            finalizeActivationSuccess(transactionId)
        }
    }

    private fun finalizeActivationSuccess(transactionId: String) {
        // Access needs both the subscribed flag and a non-blank ticket from
        // SubscriptionAccessManager; without them the pending dialog lets the user re-check later.
        val hasAccessTicket = subscriptionAccessManager.isSubscribedForAccess() &&
            !subscriptionAccessManager.getSubscriptionTicket().isNullOrBlank()
        if (!hasAccessTicket) {
            resolvePendingStateAfterVerification(
                transactionId,
                getString(R.string.payment_activation_pending_message)
            )
            return
        }

        // Local subscribed flags are set only after access is confirmed; an exception from
        // committing the pending plan is ignored, so the success dialog still shows.
        markSubscriptionActive()
        try {
            subscriptionAccessManager.commitPendingPlanAsActive()
        } catch (_: Exception) {
        }

        // Clearing the stored id and the resume flag ends this checkout, so later resumes and
        // check-again presses find no transaction.
        prefManager.setString(PREF_MULTI_GATEWAY_TRX, "")
        prefManager.setString("mg_should_check_on_resume", "FALSE")
        showSuccessDialog(getString(R.string.payment_success_message))
    }

    private fun resolvePendingStateAfterVerification(transactionId: String, message: String) {
        // The single place where polling ends in the pending dialog, used both when retries run
        // out and when activation cannot be confirmed.
        showPendingDialog(
            message = message,
            transactionId = transactionId
        )
    }

    private fun retryOrShowPending(transactionId: String, message: String) {
        // Keeps the progress view up while retrying. For example, attempts 1 to 7 each schedule
        // another check 2.5 s later, and attempt 8 falls through to the pending dialog.
        showProcessingState(
            getString(R.string.payment_processing_title),
            message
        )

        if (statusRetryAttempt < MAX_STATUS_RETRY) {
            mainHandler.postDelayed({
                // Liveness is checked again because the activity can finish during the 2.5 s
                // delay.
                if (!isFinishing && !isDestroyed) {
                    checkTransactionStatus(transactionId)
                }
            }, STATUS_RETRY_DELAY_MS)
            return
        }

        resolvePendingStateAfterVerification(transactionId, message)
    }

    // ── UI helpers ───────────────────────────────────────────────────────────

    private fun showProcessingState(title: String, message: String) {
        // Returns to the in-page progress view and closes any status dialog, so the two never
        // overlap.
        dismissStatusDialog()
        statusProgress.visibility = View.VISIBLE
        statusTitle.text = title
        statusMessage.text = message
    }

    private fun showFailedDialog(message: String) {
        if (isFinishing || isDestroyed) return
        // Full-screen dialog with a transparent window; the close actions only dismiss it, while
        // check again starts a fresh polling round.
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.window?.setBackgroundDrawableResource(R.color.transparent)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.dialog_payment_failed_state)

        dialog.findViewById<TextView>(R.id.text_view_failed_title)?.text =
            getString(R.string.payment_failed_title)
        dialog.findViewById<TextView>(R.id.text_view_failed_message)?.text = message

        val closeAction = { dialog.dismiss() }
        dialog.findViewById<ImageView>(R.id.image_view_failed_close_top)
            ?.setOnClickListener { closeAction() }
        dialog.findViewById<TextView>(R.id.text_view_failed_close_text)
            ?.setOnClickListener { closeAction() }
        dialog.findViewById<Button>(R.id.button_failed_check_again)
            ?.setOnClickListener {
                dialog.dismiss()
                // Reads the stored id rather than currentAppRequestId, so it works after
                // recreation too; an empty id only shows a toast.
                val trx = prefManager.getString(PREF_MULTI_GATEWAY_TRX)
                if (trx.isNullOrEmpty()) {
                    ToastCompat.makeText(this, getString(R.string.payment_no_transaction_found), Toast.LENGTH_SHORT).show()
                } else {
                    statusRetryAttempt = 0
                    checkTransactionStatus(trx)
                }
            }

        dialog.setOnDismissListener {
            if (statusDialog === dialog) statusDialog = null
        }

        // Only one status dialog is kept: the previous one is dismissed before this one is shown
        // and recorded.
        dismissStatusDialog()
        dialog.show()
        statusDialog = dialog
    }

    private fun showPendingDialog(message: String, transactionId: String) {
        if (isFinishing || isDestroyed) return
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.window?.setBackgroundDrawableResource(R.color.transparent)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.dialog_payment_pending_state)

        dialog.findViewById<TextView>(R.id.text_view_pending_title)?.text =
            getString(R.string.payment_pending_title)
        dialog.findViewById<TextView>(R.id.text_view_pending_message)?.text = message

        val closeAction = { dialog.dismiss() }
        dialog.findViewById<ImageView>(R.id.image_view_pending_close_top)
            ?.setOnClickListener { closeAction() }
        dialog.findViewById<TextView>(R.id.text_view_pending_close_text)
            ?.setOnClickListener { closeAction() }
        dialog.findViewById<Button>(R.id.button_pending_check_again)
            ?.setOnClickListener {
                dialog.dismiss()
                // Prefers the id this dialog was shown for and falls back to the stored one; with
                // neither, a failure dialog replaces the toast used in showFailedDialog.
                val trx = transactionId.ifBlank { prefManager.getString(PREF_MULTI_GATEWAY_TRX) }
                if (trx.isNullOrBlank()) {
                    showFailedDialog(getString(R.string.payment_no_transaction_found))
                } else {
                    statusRetryAttempt = 0
                    checkTransactionStatus(trx)
                }
            }

        dialog.setOnDismissListener {
            if (statusDialog === dialog) statusDialog = null
        }

        dismissStatusDialog()
        dialog.show()
        statusDialog = dialog
    }

    private fun showSuccessDialog(message: String) {
        if (isFinishing || isDestroyed) return
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.window?.setBackgroundDrawableResource(R.color.transparent)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.dialog_payment_success_state)

        dialog.findViewById<TextView>(R.id.text_view_success_title)?.text =
            getString(R.string.payment_success_title)
        dialog.findViewById<TextView>(R.id.text_view_success_message)?.text = message

        // Both the top close icon and the start button go on to FinishActivity; a back press or an
        // outside touch only closes the dialog and leaves this activity open.
        val continueAction: () -> Unit = {
            dialog.dismiss()
            startFinish(getString(R.string.payment_success_message))
        }

        dialog.findViewById<ImageView>(R.id.image_view_success_close_top)
            ?.setOnClickListener { continueAction() }
        dialog.findViewById<Button>(R.id.button_success_start)
            ?.setOnClickListener { continueAction() }

        dialog.setOnDismissListener {
            if (statusDialog === dialog) statusDialog = null
        }

        dismissStatusDialog()
        dialog.show()
        statusDialog = dialog
    }

    /**
     * Dismissing triggers the dialog's own listener as well; nulling the field here covers dialogs
     * whose listener has already let it go.
     */
    private fun dismissStatusDialog() {
        statusDialog?.dismiss()
        statusDialog = null
    }

    // ── Misc helpers ─────────────────────────────────────────────────────────

    private fun launchExternalBrowserFallback(uri: Uri): Boolean {
        // Returns false instead of throwing when no activity can take the view intent; NEW_TASK
        // opens the browser in its own task.
        return try {
            val viewIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(viewIntent)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun handleDeepLink(intent: Intent?) {
        val action = intent?.action
        val data = intent?.data
        // Only ACTION_VIEW intents with data count, and only when the host matches one of the
        // listed names ignoring case. A link without a usable id changes no state.
        if (Intent.ACTION_VIEW != action || data == null) return

        val host = data.host.orEmpty()
        if (!host.equals("desiflixclose", true) &&
            !host.equals("Desiflixclose", true) &&
            !host.equals("desiflixaapp", true)
        ) {
            return
        }

        val transactionId = resolveStatusIdentifierForCheck(data)
        if (transactionId.isBlank()) return

        // A found id stops the automatic checkout launch and waits for config before it is
        // checked.
        skipAutoLaunchForDeepLink = true
        pendingDeepLinkTransactionId = transactionId
    }

    private fun getAppVersionCode(): Int {
        // Returns -1 when package info cannot be read, which makes subscription sync skip its API
        // call.
        return try {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (_: Exception) {
            -1
        }
    }

    private fun getEffectiveUserId(): Int? {
        // Only a positive integer counts: "42" gives 42, while "0", "-3" or "abc" give null and
        // subscription sync is skipped.
        val userId = prefManager.getString("ID_USER")
        val numericId = userId.toIntOrNull()
        if (numericId != null && numericId > 0) return numericId
        return null
    }

    private fun isConfigReady(): Boolean {
        return !normalizedPayUrl.isNullOrBlank() && !normalizedStatusUrl.isNullOrBlank()
    }

    private fun normalizeRemoteUrl(value: String?): String? {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return null
        return when {
            raw.startsWith("http://", true) || raw.startsWith("https://", true) -> raw
            raw.startsWith("//") -> "https:$raw"
            else -> "https://$raw"
        }
    }

    private fun normalizeRequestId(raw: String?): String {
        // Trims the value and drops a leading PAY3_ in any case: " PAY3_IM1000_42_P3 " becomes
        // "IM1000_42_P3"; null or blank input gives an empty string.
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return ""
        return if (value.startsWith("PAY3_", true)) value.substring(5) else value
    }

    private fun normalizeStatusIdentifier(raw: String): String {
        // Applies the same provider-id mapping as the end of resolveStatusIdentifierForCheck, but
        // to every status call.
        val normalized = normalizeRequestId(raw)
        if (normalized.startsWith("pay_", true) || normalized.startsWith("order_", true)) {
            val stored = normalizeRequestId(prefManager.getString(PREF_MULTI_GATEWAY_TRX))
            if (stored.isNotBlank()) {
                return stored
            }
        }
        return normalized
    }

    private fun resolveStatusIdentifierForCheck(data: Uri): String {
        // Takes the first non-blank id in a fixed order: requestId, request_id, receipt,
        // payment_request_id, then transactionId or payment_id, and finally the stored id. A link
        // with both receipt and transactionId therefore uses receipt.
        val requestId = normalizeRequestId(data.getQueryParameter("requestId"))
            .ifBlank { normalizeRequestId(data.getQueryParameter("request_id")) }
        if (requestId.isNotBlank()) return requestId

        val receipt = normalizeRequestId(data.getQueryParameter("receipt"))
        if (receipt.isNotBlank()) return receipt

        val paymentRequestId = normalizeRequestId(data.getQueryParameter("payment_request_id"))
        if (paymentRequestId.isNotBlank()) return paymentRequestId

        val normalized = normalizeRequestId(data.getQueryParameter("transactionId"))
            .ifBlank { normalizeRequestId(data.getQueryParameter("payment_id")) }

        // Provider ids are mapped back to the stored request id
        if (normalized.startsWith("pay_", true) || normalized.startsWith("order_", true)) {
            val stored = normalizeRequestId(prefManager.getString(PREF_MULTI_GATEWAY_TRX))
            if (stored.isNotBlank()) {
                return stored
            }
        }

        // With no id in the link, the stored request id is returned, so a matching-host return
        // triggers a check whenever a checkout is recorded.
        if (normalized.isNotBlank()) return normalized

        return normalizeRequestId(prefManager.getString(PREF_MULTI_GATEWAY_TRX))
    }

    private fun buildAppRequestId(userId: String): String {
        // Builds IM<millis>_<user>_P<plan> after removing anything other than letters, digits and
        // underscore from the user id; user "4-2", plan 3 at 1000 ms gives IM1000_42_P3.
        val safeUser = userId.replace(Regex("[^0-9A-Za-z_]"), "")
        val epoch = System.currentTimeMillis()
        return "IM${epoch}_${safeUser}_P${selectedPlanId}"
    }

    private fun markSubscriptionActive() {
        // Sets the two local subscription flags; it is called only once the access ticket check
        // has passed.
        prefManager.setString("NEW_SUBSCRIBE_ENABLED", "TRUE")
        prefManager.setString("SUBSCRIBED", "TRUE")
    }

    private fun syncSubscriptionStateWithRetry(onComplete: () -> Unit) {
        // Allows up to 8 subscription checks, 1.2 s apart, before onComplete runs whatever the
        // outcome.
        syncSubscriptionStateWithRetryInternal(8, onComplete)
    }

    private fun syncSubscriptionStateWithRetryInternal(
        remainingAttempts: Int,
        onComplete: () -> Unit
    ) {
        val userId = getEffectiveUserId()
        val appVersionCode = getAppVersionCode()
        // Without a positive user id or a readable version code, no request is sent and onComplete
        // runs at once, leaving finalizeActivationSuccess to decide from the current local state.
        if (userId == null || appVersionCode <= 0) {
            onComplete()
            return
        }

        apiClient.getClient().create(apiRest::class.java)
            .check(appVersionCode, userId)
            .enqueue(object : retrofit2.Callback<ApiResponse> {
                override fun onResponse(
                    call: retrofit2.Call<ApiResponse>,
                    response: retrofit2.Response<ApiResponse>
                ) {
                    if (!isUiAlive()) return
                    if (response.isSuccessful && response.body() != null) {
                        // A successful body refreshes the local subscription state before the
                        // ticket test below.
                        subscriptionAccessManager.updateFromApiValues(response.body()!!.values)
                    }

                    val hasAccessTicket = subscriptionAccessManager.isSubscribedForAccess() &&
                        !subscriptionAccessManager.getSubscriptionTicket().isNullOrBlank()
                    // Stops as soon as access and a ticket are present, or on the last attempt:
                    // starting from 8, the final call runs with remainingAttempts 1 and completes
                    // even without a ticket.
                    if (hasAccessTicket || remainingAttempts <= 1) {
                        onComplete()
                        return
                    }

                    mainHandler.postDelayed({
                        syncSubscriptionStateWithRetryInternal(remainingAttempts - 1, onComplete)
                    }, 1200)
                }

                override fun onFailure(call: retrofit2.Call<ApiResponse>, t: Throwable) {
                    // If the activity is gone the chain stops here and onComplete never runs.
                    if (!isUiAlive()) return
                    if (remainingAttempts > 1) {
                        mainHandler.postDelayed({
                            syncSubscriptionStateWithRetryInternal(remainingAttempts - 1, onComplete)
                        }, 1200)
                    } else {
                        onComplete()
                    }
                }
            })
    }

    private fun isGatewayOpened(): Boolean {
        return "TRUE" == prefManager.getString("mg_gateway_opened")
    }

    private fun isUiAlive(): Boolean {
        return !isFinishing && !isDestroyed
    }

    fun startFinish(title: String) {
        // Opens FinishActivity with the given title and finishes this activity, so it leaves the
        // back stack.
        val myIntent = Intent(applicationContext, FinishActivity::class.java)
        myIntent.putExtra("title", title)
        startActivity(myIntent)
        finish()
    }

    /**
     * Public with a View parameter, so it can be bound as a click handler from layout XML; it
     * resets the retry count and starts a fresh round from the stored id.
     */
    fun CheckPayment(view: View) {
        val trx = prefManager.getString(PREF_MULTI_GATEWAY_TRX)
        if (trx.isNullOrEmpty()) {
            showFailedDialog(getString(R.string.payment_no_transaction_found))
            return
        }
        statusRetryAttempt = 0
        checkTransactionStatus(trx)
    }

    override fun onDestroy() {
        // Cancels network work and pending handler posts so that no retry starts after teardown;
        // the callbacks' own isUiAlive checks cover anything that still arrives.
        try {
            activeStatusCall?.cancel()
            httpClient.dispatcher.cancelAll()
        } catch (_: Exception) {
        }
        activeStatusCall = null
        dismissStatusDialog()
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
