// Stand-in for the Zendesk Support SDK and its server, which no registry serves: it keeps all in memory.
package zendesk.support

import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import java.io.File
import java.io.IOException
import java.util.UUID
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk

enum class Support {
    INSTANCE;

    private var store: ProviderStore? = null

    fun init(zendesk: Zendesk) {
        store = ProviderStore(zendesk)
    }

    fun provider(): ProviderStore? = store
}

class ProviderStore(zendesk: Zendesk) {
    private val uploads = UploadProvider()
    private val requests = RequestProvider(zendesk, uploads)

    fun helpCenterProvider() = HelpCenterProvider()

    fun requestProvider() = requests

    fun uploadProvider() = uploads
}

class HelpCenterProvider

class UploadResponse(val token: String, val name: String, val bytes: ByteArray)

class UploadProvider {
    val uploads = HashMap<String, UploadResponse>()

    /**
     * mimeType is ignored and nothing is sent: the bytes stay in memory, unlike the SDK, which
     * uploads them to the Zendesk server.
     */
    fun uploadAttachment(name: String, file: File, mimeType: String, callback: ZendeskCallback<UploadResponse>) {
        val bytes = try {
            file.readBytes()
        } catch (e: IOException) {
            return callback.onError(ErrorResponse(e.toString()))
        }
        val megabyte = 1024 * 1024
        if (bytes.size > 7 * megabyte || uploads.values.sumOf { it.bytes.size } + bytes.size > 10 * megabyte) {
            return callback.onError(ErrorResponse("request too large"))
        }
        val upload = UploadResponse(UUID.randomUUID().toString(), name, bytes)
        uploads[upload.token] = upload
        callback.onSuccess(upload)
    }

    fun deleteAttachment(token: String, callback: ZendeskCallback<Void>) {
        if (uploads.remove(token) == null) {
            callback.onError(ErrorResponse("no upload $token"))
        } else {
            callback.onSuccess(null)
        }
    }
}

data class CreateRequest(
    var subject: String? = null,
    var description: String? = null,
    var tags: List<String>? = null,
    var customFields: List<CustomField>? = null,
    var attachments: List<String>? = null
)

data class CustomField(val id: Long, val value: String)

data class Request(val requester: AnonymousIdentity?, val request: CreateRequest, val files: List<String>)

class RequestProvider(private val zendesk: Zendesk, private val uploadProvider: UploadProvider) {
    val requests = ArrayList<Request>()

    /**
     * Only records the ticket in memory, whereas the SDK sends it to the server.
     */
    fun createRequest(request: CreateRequest, callback: ZendeskCallback<Request>) {
        val files = request.attachments.orEmpty().map {
            uploadProvider.uploads[it]?.name ?: return callback.onError(ErrorResponse("no upload $it"))
        }
        val kept = Request(zendesk.identity, request, files)
        requests.add(kept)
        println(kept)
        callback.onSuccess(kept)
    }
}
