/*
 * Checks the bridge's behaviour against the in-memory Zendesk stubs under Robolectric. Each test
 * reaches the module through zendeskModule, calls it with callMethod, and reads back what the
 * stubs' providers and the image folder hold. Every call returns the [value, error] pair its
 * callback gave.
 */
package co.garnetor.carepro

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.CreateRequest
import zendesk.support.CustomField
import zendesk.support.Request

@RunWith(RobolectricTestRunner::class)
class ZendeskBridgeTest {
    /**
     * Lazy, so the module is built inside the running test after Robolectric has created the
     * application.
     */
    private val bridge by lazy { zendeskModule() as ZendeskBridge }
    private val imageFolder = File(RuntimeEnvironment.getApplication().filesDir, "files")
    /**
     * A getter, so each read asks the shared ZendeskManager anew.
     */
    private val requests get() = ZendeskManager.sharedInstance().requestProvider.requests

    private fun call(vararg call: Any?) = callMethod(bridge, JSONArray(call))

    /**
     * Default colours are all zero, giving a fully transparent image; Base64.DEFAULT breaks the
     * text into lines.
     */
    private fun png(width: Int, height: Int, colors: IntArray = IntArray(width * height)): String {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }

    /**
     * The token is spliced into the JSON text, so a null token arrives as the string "null".
     */
    private fun submit(token: Any?) = call("submitFeedbackZendesk", JSONObject("""{"subject": "Crash",
        "description": "On start", "tags": ["android"], "customFields": [{"fieldId": 360001, "value": "2.4.0"}],
        "attachments": [{"uploadToken": "$token"}]}"""))

    @Test
    fun startInitsZendeskWithTheManifestSettingsAndAnAnonymousIdentity() {
        assertEquals(listOf("https://example.zendesk.com", "example-app-id", "example-client-id"), Zendesk.INSTANCE.settings)
        assertEquals(AnonymousIdentity(), Zendesk.INSTANCE.identity)
        with(ZendeskManager.sharedInstance()) { listOf(provider, requestProvider, uploadProvider).forEach(::assertNotNull) }
    }

    @Test
    fun hostRegistersTheBridge() {
        assertEquals("ZendeskBridge", bridge.name)
    }

    @Test
    fun attachWritesTheImageScaledTo1024AsPngAndUploadsIt() {
        val (token, error) = call("attachZendeskImage", png(3000, 2000))
        val file = imageFolder.listFiles()!!.single()
        val bytes = file.readBytes()
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // 3000×2000 scaled to width 1024 keeps the ratio: 2000 × 1024 / 3000 = 682.7, checked as
        // 682; bytes 1 to 3 of a PNG file read "PNG".
        assertEquals(listOf(1024, 682, "PNG", file.name, null), listOf(image.width, image.height, String(bytes, 1, 3),
            ZendeskManager.sharedInstance().uploadProvider.uploads[token]!!.name, error))
    }

    @Test
    fun attachReplacesRequestTooLargeWithTheSizeLimits() {
        // Random opaque pixels barely compress, so each PNG is over 4 MB: two fit under the 10 MB
        // total, and the third does not.
        val noise = png(1024, 1024, IntArray(1024 * 1024) { Random.nextInt() or 0xFF000000.toInt() })
        val results = List(3) { call("attachZendeskImage", noise) }
        assertEquals(listOf(null, "A single image cannot exceed 7 MB and the total of all images cannot exceed 10 MB"),
            results.last())
    }

    @Test
    fun attachCallsBackAnErrorOnBytesThatAreNotAnImageBeforeWritingAFile() {
        val notAnImage = Base64.encodeToString("not an image".toByteArray(), Base64.DEFAULT)
        assertEquals(listOf(null, "Error reading image"), call("attachZendeskImage", notAnImage))
        // The folder's absence shows that decoding failed before anything was written.
        assertFalse(imageFolder.exists())
    }

    @Test
    fun detachRemovesTheUploadAndRefusesATokenNotHeld() {
        val token = call("attachZendeskImage", png(2, 2))[0]
        assertEquals(listOf("success", null), call("detachZendeskImage", token))
        // A token can be detached only once, and the stub's error text is passed through
        // unchanged.
        assertEquals(listOf(null, "no upload $token"), call("detachZendeskImage", token))
    }

    @Test
    fun submitSendsTheTicketAndRefusesAnAttachmentNotHeld() {
        val token = call("attachZendeskImage", png(2, 2))[0] as String
        assertEquals(listOf("success", null), submit(token))
        val ticket = CreateRequest("Crash", "On start", listOf("android"), listOf(CustomField(360001, "2.4.0")), listOf(token))
        // files holds the upload names, which equal the name of the single file written.
        assertEquals(listOf(Request(AnonymousIdentity(), ticket, listOf(imageFolder.listFiles()!!.single().name))), requests)
        assertEquals(listOf(null, "no upload unknown"), submit("unknown"))
    }

    @Test
    fun requestsAfterSetZendeskIdentityCarryThatNameAndEmail() {
        // The identity set here is read by the stub when the later request is created.
        call("setZendeskIdentity", "Ann Lee", "ann@example.com")
        submit(call("attachZendeskImage", png(2, 2))[0])
        assertEquals(AnonymousIdentity("Ann Lee", "ann@example.com"), requests.single().requester)
    }
}
