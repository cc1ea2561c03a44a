/*
 * Robolectric tests of the bundled terminal SDK from both sides: a caller that turns a typed
 * request into an intent for the terminal app and later rebuilds a typed response from the reply,
 * and a terminal app that rebuilds typed requests from incoming intents. Messages are keyed by the
 * int command_type extra, and the tests build messages from Bundles, write them back with toBundle
 * and read them again to check that nothing is lost. The terminal app is faked by registering its
 * intent with Robolectric's package manager, which Robolectric resets for each test, so every test
 * starts with none installed. The packaged manifest is also parsed to check the query that makes
 * that app visible.
 */
package ru.galtatra.opensdk

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser
import ru.galtatra.opensdk.cft.RefundCftMsg
import ru.galtatra.opensdk.compass.RefundCompassMsg
import ru.galtatra.opensdk.smartvista.RefundSmartvistaMsg

/**
 * Package name of the fake terminal app, checked against what IntentUtil reports.
 */
const val terminalApp = "ru.example.terminal"

/** A stand-in for the bank's terminal app: an activity that takes the SDK's transaction intent. */
fun installTerminalApp() {
    // Only a resolve entry is added, so the app can be found by its intent but has no PackageInfo
    // until a test installs one.
    val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = terminalApp; name = "$terminalApp.Pay" } }
    shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
        .addResolveInfoForIntent(Intent(Protocol.ACTION, Protocol.URI), info)
}

/** The bundled SDK as its two callers use it: PosOpenSdk, and the terminal app that gets the requests. */
@RunWith(RobolectricTestRunner::class)
class SdkTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** Every field any message reads, each with its own value. */
    private fun filled(type: Int) = Bundle().apply {
        putInt("command_type", type)
        // Each value is derived from its key, so different fields hold different values:
        // request_print_type gets 18, response_code 13, and request_amount 1014 as a long.
        for (key in listOf("request_print_type", "request_qr_code_timeout", "request_service_type", "response_code")) putInt(key, key.length)
        for (key in listOf("request_amount", "request_cash_amount")) putLong(key, 1000L + key.length)
        // This flag is set to 1 as a long rather than derived from its name.
        putLong("request_flag_without_close_day", 1)
        for (key in listOf(
            "currency_code", "mail_address", "phone_number", "request_auth_code", "request_caption", "request_cryptogram",
            "request_message", "request_org_ref_no", "request_qr_code_data", "request_request_id", "response_auth_code",
            "response_completion_reason", "response_host_code", "response_message", "response_qr_code_data", "response_qrc_id",
            "response_ref_no", "response_request_id", "response_terminal_id", "response_trans_host_time",
            "response_transaction_id", "response_trx_id", "transaction_id",
        )) putString(key, "v-$key")
        putStringArrayList("request_path_receipts", arrayListOf("/receipt"))
        putStringArrayList("request_text_receipts", arrayListOf("receipt"))
    }

    /**
     * The request class that generateRequest must build for each command_type code.
     */
    private val requests = mapOf(
        9 to CreditMsg.Request::class, 1 to PreAuthMsg.Request::class, 2 to SaleMsg.Request::class,
        73 to SaleCashBackMsg.Request::class, 16 to CompletionMsg.Request::class, 3 to CancelMsg.Request::class,
        4 to RefundMsg.Request::class, 5 to SettleMsg.Request::class, 6 to CloseDayMsg.Request::class,
        68 to UploadLogsMsg.Request::class, 8 to BalinqMsg.Request::class, 15 to IncAuthMsg.Request::class,
        7 to CancelLastTransactionMsg.Request::class, 61 to PrintTotalMsg.Request::class, 60 to PrintTransMsg.Request::class,
        62 to CheckConnectMsg.Request::class, 63 to LoadKeyMsg.Request::class, 64 to ServiceMsg.Request::class,
        99 to ReadCardMsg.Request::class, 65 to LogOn.Request::class, 66 to LogOff.Request::class,
        70 to KeysInfoMsg.Request::class, 69 to SaUpdateMsg.Request::class, 67 to KeyBindingMsg.Request::class,
        71 to PrintMsg.Request::class, 11 to SBPSaleMsg.Request::class, 12 to SBPRefundMsg.Request::class,
        13 to SBPRequestQRCodeMsg.Request::class, 14 to SBPShowQRCodeMsg.Request::class, 19 to ShowQrCodeMsg.Request::class,
        72 to RequestTransactionStatusMsg.Request::class, 77 to UnlockingDbMsg.Request::class, 76 to SoftwareInfoMsg.Request::class,
    )

    /**
     * The response class that onResult must build for each command_type in a reply; code 77 has a
     * request class above but no entry here, so its response is not checked.
     */
    private val responses = mapOf(
        1 to PreAuthMsg.Response::class, 2 to SaleMsg.Response::class, 3 to CancelMsg.Response::class,
        4 to RefundMsg.Response::class, 5 to SettleMsg.Response::class, 6 to CloseDayMsg.Response::class,
        7 to CancelLastTransactionMsg.Response::class, 99 to ReadCardMsg.Response::class, 76 to SoftwareInfoMsg.Response::class,
        15 to IncAuthMsg.Response::class, 16 to CompletionMsg.Response::class, 13 to SBPRequestQRCodeMsg.Response::class,
        19 to ShowQrCodeMsg.Response::class, 73 to SaleCashBackMsg.Response::class, 12 to SBPRefundMsg.Response::class,
        11 to SBPSaleMsg.Response::class, 14 to SBPShowQRCodeMsg.Response::class, 68 to UploadLogsMsg.Response::class,
        69 to SaUpdateMsg.Response::class, 64 to ServiceMsg.Response::class, 71 to PrintMsg.Response::class,
        61 to PrintTotalMsg.Response::class, 62 to CheckConnectMsg.Response::class, 65 to LogOn.Response::class,
        66 to LogOff.Response::class, 63 to LoadKeyMsg.Response::class, 60 to PrintTransMsg.Response::class,
        67 to KeyBindingMsg.Response::class, 9 to CreditMsg.Response::class, 8 to BalinqMsg.Response::class,
        70 to KeysInfoMsg.Response::class, 72 to RequestTransactionStatusMsg.Response::class,
    )

    @Test
    fun doTransStartsTheTerminalAppWithTheRequest() {
        // A real, started activity, since doTrans starts the terminal app for a result from it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sale = SaleMsg.Request().apply { amount = 500; currencyCode = "643" }
        // With no app answering the intent, doTrans refuses the request and returns false.
        assertFalse(TransAPIFactory.createTransAPI(activity).doTrans(sale))

        installTerminalApp()
        assertTrue(TransAPIFactory.createTransAPI(activity).doTrans(sale))
        val started = shadowOf(activity).nextStartedActivityForResult
        // onResult below only accepts replies with this request code, 100.
        assertEquals(100, started.requestCode)
        assertEquals(Protocol.ACTION, started.intent.action)
        assertEquals(Protocol.URI, started.intent.data)
        // The request's fields travel as extras: 2 is the sale's command_type, the amount goes as
        // a long, and sdk_version and the caller's package name are added.
        assertEquals(2, started.intent.getIntExtra("command_type", 0))
        assertEquals(500L, started.intent.getLongExtra("request_amount", 0))
        assertEquals(1, started.intent.getIntExtra("sdk_version", 0))
        assertEquals(context.packageName, started.intent.getStringExtra("app_package"))

        // A request that fails its own checkArgs is refused even though the app is now installed.
        val unchecked = object : BaseRequest() {
            override fun checkArgs() = false
            override fun getType() = 2
        }
        assertFalse(TransAPIFactory.createTransAPI(activity).doTrans(unchecked))
    }

    @Test
    fun generateRequestBuildsEveryTypeAndItRoundTrips() {
        for ((type, kind) in requests) {
            // generateRequest reads command_type from the extras and builds the matching class;
            // the assertions show that it also records that code in TransUtils.currentOperation.
            val request = MessageUtils.generateRequest(Intent().putExtras(filled(type)))!!
            assertSame(kind.java, request.javaClass)
            assertEquals(type, TransUtils.currentOperation)
            assertEquals(type, MessageUtils.getType(request))
            // Every field is filled, so each request passes its argument check.
            assertTrue(MessageUtils.checkArgs(request))
            // Round trip: toBundle writes the request back to extras, and a second generateRequest
            // must give the same toString and toLog, with the class named in any failure message.
            val again = MessageUtils.generateRequest(Intent().putExtras(MessageUtils.toBundle(request, Bundle())))!!
            assertEquals("$kind", request.toString(), again.toString())
            assertEquals("$kind", request.toLog(), again.toLog())
        }
        // An unknown code gives null, yet still sets currentOperation.
        assertNull(MessageUtils.generateRequest(Intent().putExtra("command_type", 1234)))
        assertEquals(1234, TransUtils.currentOperation)
    }

    @Test
    fun onResultBuildsTheResponseOfTheReplysTypeAndItRoundTrips() {
        // Created without an activity, since reading a reply does not need one here.
        val api = TransAPIFactory.createTransAPI(null)
        for ((type, kind) in responses) {
            // 100 is the request code that doTrans uses; the reply's command_type picks the
            // response class.
            val response = api.onResult(100, Activity.RESULT_OK, Intent().putExtras(filled(type)))!!
            assertSame(kind.java, response.javaClass)
            assertEquals(type, MessageUtils.getType(response))
            assertTrue(MessageUtils.checkArgs(response))
            val again = api.onResult(100, Activity.RESULT_OK, Intent().putExtras(MessageUtils.toBundle(response, Bundle())))!!
            assertSame(kind.java, again.javaClass)
            assertEquals("$kind", response.toString(), again.toString())
            // Shared response fields come from fixed keys: rspCode from response_code, so 13, and
            // refNo and authCode from their v- strings.
            if (response is TransResponse) {
                assertEquals("response_code".length, response.rspCode)
                assertEquals("v-response_ref_no", response.refNo)
                assertEquals("v-response_auth_code", response.authCode)
            }
        }
        // Null for a different request code, for a cancelled result with no intent, and for an
        // unknown command_type.
        assertNull(api.onResult(101, Activity.RESULT_OK, Intent().putExtras(filled(2))))
        assertNull(api.onResult(100, Activity.RESULT_CANCELED, null))
        assertNull(api.onResult(100, Activity.RESULT_OK, Intent().putExtra("command_type", 1234)))
    }

    @Test
    fun refundVariantsRoundTripWithTheirOwnTransactionId() {
        // The list type lets each variant stand as a RefundMsg.Request and be read back by its own
        // Bundle constructor.
        for ((request, read) in listOf<Pair<RefundMsg.Request, (Bundle) -> RefundMsg.Request>>(
            RefundMsg.Request() to { RefundMsg.Request(it) },
            RefundCftMsg.Request() to { RefundCftMsg.Request(it) },
            RefundCompassMsg.Request() to { RefundCompassMsg.Request(it) },
            RefundSmartvistaMsg.Request() to { RefundSmartvistaMsg.Request(it) },
        )) {
            request.apply { amount = 700; authCode = "A1"; orgRefNo = "R1"; currency = "643"; transactionId = "T1" }
            // The Bundle that toBundle returns is what the variant's constructor reads back below.
            val bundle = request.toBundle(Bundle())
            // A processing variant keeps the id under a key of its own, not the refund's.
            assertEquals(if (request.javaClass == RefundMsg.Request::class.java) "T1" else null, bundle.getString("transaction_id"))
            val back = read(bundle)
            // All five fields, transactionId included, survive the round trip for every variant.
            assertEquals(listOf(700L, "A1", "R1", "643", "T1"), listOf(back.amount, back.authCode, back.orgRefNo, back.currency, back.transactionId))
        }
    }

    @Test
    fun theLinkedManifestMakesTheTerminalAppVisible() {
        // Reads the packaged AndroidManifest.xml from assets as compiled XML.
        val manifest = context.assets.openXmlResourceParser("AndroidManifest.xml")
        // path is the stack of open element names; found collects attribute values found inside
        // manifest/queries/intent.
        val path = mutableListOf<String>()
        val found = mutableListOf<String>()
        while (manifest.next() != XmlPullParser.END_DOCUMENT) {
            // An end tag closes the innermost open element; the start-tag check below then skips
            // the event.
            if (manifest.eventType == XmlPullParser.END_TAG) path.removeAt(path.lastIndex)
            if (manifest.eventType != XmlPullParser.START_TAG) continue
            path += manifest.name
            // Every attribute of intent and of its children counts, so an extra attribute or
            // element there makes the list longer; for an action named ACTION and a data element
            // with a scheme, found ends as those two values.
            if (path.take(3) == listOf("manifest", "queries", "intent")) found += (0 until manifest.attributeCount).map(manifest::getAttributeValue)
        }
        assertEquals(listOf(Protocol.ACTION, Protocol.URI.scheme), found)
    }

    @Test
    fun intentUtilReadsTypedExtrasWithDefaultsAndFindsTheTerminalApp() {
        val bundle = Bundle().apply { putString("text", "x"); putInt("number", 7) }
        assertEquals(7, IntentUtil.getIntExtra(bundle, "number"))
        // A missing key and a key holding another type both give -1.
        assertEquals(-1, IntentUtil.getIntExtra(bundle, "missing"))
        assertEquals(-1, IntentUtil.getIntExtra(bundle, "text"))
        // A null Bundle gives the default, -1 as a long.
        assertEquals(-1L, IntentUtil.getLongExtra(null, "number"))
        assertFalse(IntentUtil.getBooleanExtra(bundle, "missing"))
        assertNull(IntentUtil.getStringExtra(null, "text"))
        assertEquals("x", IntentUtil.getStringExtra(bundle, "text"))
        // A string under the key is not returned as bytes: the result is null.
        assertNull(IntentUtil.getByteArrayExtra(bundle, "text"))
        assertNull(IntentUtil.getStringArrayListExtra(bundle, "missing"))

        // Nothing is installed yet in this test, so there is no app, name or package info.
        assertFalse(IntentUtil.isBaseAppInstalled(context))
        assertNull(IntentUtil.getBaseAppInstalledName(context))
        assertNull(IntentUtil.getBaseAppInstalledPackageInfo(context))
        installTerminalApp()
        assertTrue(IntentUtil.isBaseAppInstalled(context))
        assertEquals(terminalApp, IntentUtil.getBaseAppInstalledName(context))
        // The resolve entry alone gives the name but no PackageInfo.
        assertNull(IntentUtil.getBaseAppInstalledPackageInfo(context))
        // Installing the package itself makes its PackageInfo, and its version, available.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = terminalApp; versionName = "2.1" })
        assertEquals("2.1", IntentUtil.getBaseAppInstalledPackageInfo(context)!!.versionName)
    }
}
