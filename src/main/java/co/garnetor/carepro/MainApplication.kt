/*
 * Sets up the React Native host with the stock package plus ZendeskPackage and developer support
 * off, and at app start initialises ZendeskManager from three manifest meta-data strings.
 */
package co.garnetor.carepro

import android.app.Application
import android.content.pm.PackageManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage

class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport() = false

        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), ZendeskPackage())
    }

    override fun onCreate() {
        super.onCreate()
        val settings = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        // Each !! throws at startup when its meta-data key is absent from the manifest.
        ZendeskManager.init(this, settings.getString("zendesk_url")!!, settings.getString("zendesk_app_id")!!,
                settings.getString("zendesk_client_id")!!)
    }
}
