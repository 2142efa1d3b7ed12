/*
 * Lets JavaScript attach images to support tickets, remove them, submit tickets and set the user's
 * name and email. A base64 image is decoded, scaled by resizeImage, written as PNG to a new file
 * by createImageFile and writeBitmap, then uploaded through the shared ZendeskManager. JavaScript
 * gets back an upload token, which it can pass to detachZendeskImage or list under "attachments"
 * for submitFeedbackZendesk. Each callback is called as (result, error), with one of the two null.
 * ZendeskManager.init must have run first, because sharedInstance reads a lateinit field.
 */
package co.garnetor.carepro

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import zendesk.support.CreateRequest
import zendesk.support.CustomField
import zendesk.support.Request
import zendesk.support.UploadResponse

class ZendeskBridge(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript finds this module under the name returned here.
     */
    override fun getName(): String {
        return "ZendeskBridge"
    }

    /**
     * A current activity is required, or the !! throws.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The timestamp only goes down to the second, but createTempFile adds a random part, so
        // two calls in the same second still get different files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val filesDirPath = this.reactApplicationContext.currentActivity!!.filesDir?.absolutePath ?: ""
        val storageDir = File("$filesDirPath/files");
        // The result of mkdir is ignored, so a directory that already exists is simply reused.
        storageDir.mkdir()
        // Create an empty file in the folder
        return File.createTempFile(
                /* prefix */ imageFileName,
                /* suffix */ ".jpg",
                /* directory */ storageDir
        )
    }

    /**
     * The use block closes the stream even when compress throws.
     */
    fun File.writeBitmap(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int) {
        outputStream().use { out ->
            bitmap.compress(format, quality, out)
            out.flush()
        }
    }
    
    // Scales the longer side to 1024 px, keeping the aspect ratio
    fun resizeImage(bitmap: Bitmap): Bitmap {

        val originalWidth = bitmap.width;
        val originalHeight = bitmap.height;
        // The three branches cover every ordering of width and height, so these zeros are always
        // replaced.
        var outputX = 0
        var outputY = 0
        val maxSize = 1024;

        // Example: 3000x4000 gives a scale of 0.75 and an output of 768x1024.
        if (originalHeight > originalWidth) {
            outputY = maxSize;
            val scaleFactor = originalWidth.toFloat() / originalHeight.toFloat()
            // toInt truncates, so 1000x3000 gives 341.33 and then 341.
            outputX = (scaleFactor * maxSize).toInt()

        } else if (originalWidth > originalHeight) {
            outputX = maxSize;
            val scaleFactor = originalHeight.toFloat() / originalWidth.toFloat()
            outputY = (scaleFactor * maxSize).toInt()

        } else if (originalHeight == originalWidth) {
            outputX = maxSize;
            outputY = maxSize;
        }

        // With filter set to false, the scaling does not smooth pixels.
        return Bitmap.createScaledBitmap(bitmap, outputX, outputY, false);
    }

    @ReactMethod
    fun attachZendeskImage(base64Image: String, callback: Callback) {
        // Input that is not valid base64 throws
        // IllegalArgumentException.
        val decoded = Base64.decode(base64Image, Base64.DEFAULT)
        // decodeByteArray returns null for bytes it cannot read as an image, which calls back an
        // error before any file is created.
        val originalBitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                ?: return callback(null, "Error reading image")
        val resizedBitmap = resizeImage(originalBitmap)
        // The random file name created here is also the attachment name sent with the upload.
        val file = createImageFile()
        file.writeBitmap(resizedBitmap, Bitmap.CompressFormat.PNG, 85)
        val mimeType = "image/png"

        ZendeskManager.sharedInstance()
                .uploadProvider
                .uploadAttachment(file.name, file, mimeType, object: ZendeskCallback<UploadResponse>() {
                    override fun onSuccess(response: UploadResponse?) {
                        // The token identifies the upload in later detach or ticket calls.
                        callback(response?.token, null)
                    }

                    override fun onError(error: ErrorResponse?) {
                        var errorMessage = error?.reason ?: "Error uploading image";
                        // Only this exact reason string is swapped for a user-facing message; any
                        // other reason passes through unchanged.
                        if (errorMessage == "request too large") {
                            errorMessage = "A single image cannot exceed 7 MB and the total of all images cannot exceed 10 MB"
                        }
                        callback(null, errorMessage)
                    }
                 })
    }

    @ReactMethod
    fun detachZendeskImage(token: String, callback: Callback) {
        ZendeskManager.sharedInstance()
                .uploadProvider
                .deleteAttachment(token, object: ZendeskCallback<Void>() {
                    override fun onSuccess(response: Void?) {
                        // Success is reported as the fixed string "success", the same as in
                        // submitFeedbackZendesk.
                        callback("success", null)
                    }

                    override fun onError(error: ErrorResponse?) {
                        callback(null, error?.reason)
                    }
                 })
    }

    @ReactMethod
    fun submitFeedbackZendesk(ticketParam: ReadableMap, callback: Callback) {
        val request = CreateRequest()
        // In the converted map, numbers arrive as Double, which is why fieldId is cast to Double
        // below.
        val map = ticketParam.toHashMap()
        // The subject, description, customFields and attachments keys must be present with these
        // types, or the casts throw before any request is sent; only tags may be left out.
        request.subject = map.get("subject") as String
        if (map.containsKey("tags")) {
            request.tags = map.get("tags") as List<String>;
        }
        request.description = map.get("description") as String

        val customFields = map.get("customFields") as List<HashMap<String, Any>>
        val customFieldsArray = customFields.mapNotNull { field ->
            val id = field["fieldId"] as Double
            val value = field["value"] as String
            CustomField(id.toLong(), value)
        }
        // Empty lists leave these request fields unset rather than set to empty.
        if (customFieldsArray.isNotEmpty()) {
           request.customFields = customFieldsArray
        }

        val attachments = map.get("attachments") as List<HashMap<String, Any>>
        val attachmentsArray = attachments.mapNotNull { attachment ->
            attachment["uploadToken"] as String
        }
        if (attachmentsArray.isNotEmpty()) {
           request.attachments = attachmentsArray
        }

        ZendeskManager.sharedInstance()
                .requestProvider
                .createRequest(request, object: ZendeskCallback<Request>() {
                    override fun onSuccess(request: Request?) {
                        callback("success", null)
                    }
                    override fun onError(error: ErrorResponse?) {
                        callback(null, error?.reason)
                    }
                 }) 
    }

    @ReactMethod
    fun setZendeskIdentity(fullName: String, email: String) {
        // Replaces the anonymous identity set in ZendeskManager.init with one that carries a name
        // and an email.
        ZendeskManager.sharedInstance()
                .setIdentity(fullName, email)
    }
}
