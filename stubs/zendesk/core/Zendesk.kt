// Stand-in for the Zendesk core SDK, which no registry serves.
package zendesk.core

import android.content.Context

enum class Zendesk {
    INSTANCE;

    var settings = listOf<String>()
    var identity: AnonymousIdentity? = null
        private set

    /**
     * Only stores the strings and ignores context, unlike the real SDK, which also sets up its
     * services.
     */
    fun init(context: Context, url: String, appId: String, clientId: String) {
        settings = listOf(url, appId, clientId)
    }

    fun setIdentity(identity: AnonymousIdentity) {
        this.identity = identity
    }
}

data class AnonymousIdentity(val name: String? = null, val email: String? = null) {
    class Builder {
        private var name: String? = null
        private var email: String? = null

        fun withNameIdentifier(name: String) = apply { this.name = name }

        fun withEmailIdentifier(email: String) = apply { this.email = email }

        fun build() = AnonymousIdentity(name, email)
    }
}
