/*
 * Drives the ZendeskBridge module from outside React Native. zendeskModule finds it through the
 * app's own host packages, and fromJson with callMethod turns a JSON call list into reflective
 * method calls with a capturing callback. The Example test then replays a file of such calls in
 * order, feeding earlier results into later calls through "$N" placeholders.
 */
package co.garnetor.carepro

import android.app.Activity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Takes the module named "ZendeskBridge" from the app's packages, on a context with a resumed activity. */
fun zendeskModule(): NativeModule {
    val app = RuntimeEnvironment.getApplication()
    // getPackages is protected on ReactNativeHost, so it is reached by reflection.
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    val packages = getPackages.invoke((app as ReactApplication).reactNativeHost) as List<ReactPackage>
    val context = ReactApplicationContext(app)
    context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    // Throws NoSuchElementException when no package yields a module named ZendeskBridge.
    return packages.firstNotNullOf { reactPackage ->
        if (reactPackage is TurboReactPackage) reactPackage.getModule("ZendeskBridge", context)
        else reactPackage.createNativeModules(context).find { it.name == "ZendeskBridge" }
    }
}

/** A JSON value as React Native hands it on; "$N" is the first value that the N-th call's callback returned. */
fun fromJson(json: Any?, results: List<List<Any?>>): Any? = when (json) {
    is JSONObject -> HashMap(json.keys().asSequence().associateWith { fromJson(json.get(it), results) })
    is JSONArray -> ArrayList((0 until json.length()).map { fromJson(json.get(it), results) })
    is Number -> json.toDouble()
    is String -> Regex("\\$(\\d+)").matchEntire(json)?.let { results[it.groupValues[1].toInt() - 1][0] } ?: json
    // JSONObject.NULL is a sentinel object, not Kotlin null, so it is mapped here; a string such
    // as "$2" was already replaced above by results[1][0].
    JSONObject.NULL -> null
    else -> json
}

/** Calls `[method, arguments...]` on the module, adding a callback that prints what it gets back. */
fun callMethod(module: NativeModule, call: JSONArray, results: List<List<Any?>> = listOf()): List<Any?> {
    val name = call.getString(0)
    val args = (1 until call.length()).map { index ->
        val arg = fromJson(call.get(index), results)
        // Only a top-level map becomes a JavaOnlyMap, built from flattened key, value pairs; maps
        // nested inside it stay HashMaps.
        if (arg is Map<*, *>) JavaOnlyMap.of(*arg.flatMap { listOf(it.key, it.value) }.toTypedArray()) else arg
    }.toMutableList()
    // Takes the first public method with that name, so overloads are not told apart.
    val method = module.javaClass.methods.first { it.name == name }
    var result = listOf<Any?>()
    if (method.parameterTypes.last() == Callback::class.java) {
        // The result is caught only if the module calls back before invoke returns; otherwise an
        // empty list comes back.
        args.add(Callback { values -> result = values.toList(); println("$name -> $result") })
    }
    method.invoke(module, *args.toTypedArray())
    return result
}

/** Runs the calls in the JSON file named by -Dcalls, in order: mvn test -Dtest=Example -Dcalls=FILE */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val module = zendeskModule()
        val calls = JSONArray(File(System.getProperty("calls")).readText())
        val results = ArrayList<List<Any?>>()
        // Each call's result is stored before the next call runs, so "$N" can only name an earlier
        // call.
        for (i in 0 until calls.length()) results.add(callMethod(module, calls.getJSONArray(i), results))
    }
}
