/*
 * Keeps one shared holder for the Zendesk help center, request and upload providers, used by
 * ZendeskBridge. The companion init must run before sharedInstance is called; until then, reading
 * instance throws UninitializedPropertyAccessException. init sets up Zendesk core, then Support,
 * then fetches the providers.
 */
package co.garnetor.carepro

import android.app.Application
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.HelpCenterProvider
import zendesk.support.RequestProvider
import zendesk.support.Support
import zendesk.support.UploadProvider

class ZendeskManager {
    lateinit var provider: HelpCenterProvider;
    lateinit var requestProvider: RequestProvider
    lateinit var uploadProvider: UploadProvider

    fun initProvider() {
        // Assigns to the companion instance rather than this, so this is only meaningful when
        // called from init after instance is set. The !! throws if Support has not been
        // initialized.
        instance.provider = Support.INSTANCE.provider()?.helpCenterProvider()!!
        instance.requestProvider = Support.INSTANCE.provider()?.requestProvider()!!
        instance.uploadProvider = Support.INSTANCE.provider()?.uploadProvider()!!
    }

    fun setIdentity(fullName: String, email: String) {
        // Both the name and the email become identifiers on an anonymous identity.
        val identity = AnonymousIdentity.Builder().withNameIdentifier(fullName).withEmailIdentifier(email).build()
        Zendesk.INSTANCE.setIdentity(identity)
    }

    companion object {
        lateinit var instance: ZendeskManager

        fun init(application: Application, zendeskUrl: String, appID: String, clientID: String) {
            instance = ZendeskManager()
            // Support.init takes the core Zendesk instance, so core must be initialized before it.
            Zendesk.INSTANCE.init(application, zendeskUrl, appID, clientID)
            Zendesk.INSTANCE.setIdentity(AnonymousIdentity())
            Support.INSTANCE.init(Zendesk.INSTANCE)
            instance.initProvider()
        }
        
        fun sharedInstance(): ZendeskManager {
            return instance;
        }
    }
}
