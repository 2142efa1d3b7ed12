// Stand-in for the Zendesk SDK's callback types, which no registry serves.
package com.zendesk.service

class ErrorResponse(val reason: String)

abstract class ZendeskCallback<T> {
    abstract fun onSuccess(result: T?)

    abstract fun onError(error: ErrorResponse?)
}
