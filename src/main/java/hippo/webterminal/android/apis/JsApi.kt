/*
 * Turns Kotlin objects into JavaScript APIs whose methods return promises in a WebView. addJsApi
 * reflects over a JsApiBase subclass and generates a window.<name> object whose methods call the
 * bridge object _<name>, passing a fresh callback name first. addToWebView then registers every
 * recorded bridge, and executeInitJs injects every script. The Kotlin method later answers through
 * success or failed, which call that window callback on the main thread to resolve or reject the
 * promise.
 */
package hippo.webterminal.android.apis

import android.webkit.JavascriptInterface
import android.webkit.WebView

import co.touchlab.kermit.Logger

import kotlin.reflect.full.declaredFunctions
import kotlin.reflect.jvm.javaMethod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class JsApi{
    /**
     * このAPIが適用されてるwebview
     */
    var _webview:WebView?=null

    val log = Logger.withTag("${JsApi::class.simpleName}(${System.identityHashCode(this)})")
    data class Api(val name: String, val initJs:String, val instance: JsApiBase)
    /**
     * Kept in registration order. addToWebView and executeInitJs walk this list, so an API added
     * later reaches only WebViews that are set up afterwards.
     */
    val apis = mutableListOf<Api>()

    init {
        log.d { "Init" }
    }

    /**
     * このライブラリが持つjs機能をWEBVIEWに追加する
     */
    fun addToWebView(webView: WebView){
        log.d { "addToWebView to ${System.identityHashCode(webView)} ${apis.size}" }
        _webview=webView
        apis.forEach {
            webView.addJavascriptInterface(it.instance ,"_${it.name}")
        }
    }


    /**
     * WEBVIEWごとにこれだけは実行してね
     */
    fun executeInitJs(webView: WebView) {
        log.d { "executeInitJs to ${System.identityHashCode(webView)} ${apis.size}" }
        apis.forEach {
            webView.evaluateJavascript(it.initJs, null)
        }
    }

    suspend fun success(callback:String,json:String){
        log.d { "success for $callback is $json" }
        // The generated wrapper replaces '+' with space, URL-decodes result and then JSON.parses
        // it, so json must be URL-encoded JSON. For example, %7B%22a%22%3A1%7D resolves to {a:1}.
        // The callback is the name of a window function, quoted so that it is never run as script.
        withContext(Dispatchers.Main){ _webview?.evaluateJavascript("window[${JSONObject.quote(callback)}](undefined,  ${JSONObject.quote(json)})", null) }
    }

    suspend fun failed(callback:String,message:String){
        log.d { "failed for $callback is $message" }
        // The error argument comes first, matching the wrapper's (error, result) signature, and
        // the wrapper rejects the promise with message.
        withContext(Dispatchers.Main){ _webview?.evaluateJavascript("window[${JSONObject.quote(callback)}](${JSONObject.quote(message)}, undefined)", null) }
    }

    /**
     * declaredFunctions covers only members declared in T itself, not inherited ones. The reified
     * T lets this run without a class argument.
     */
    inline fun <reified T: JsApiBase>addJsApi(name:String, instance: T)=apply{
        log.d { "addJsApi $name" }
        //T内のJavascriptInterface付きメソッドを列挙する
        val methods =T::class.declaredFunctions
            .filter { f->
                f.javaMethod?.isAnnotationPresent(JavascriptInterface::class.java) ?: false
            }.map {method->
                //アノテーション付きのメソッドからjavascriptコードを生成
                val methodName=method.name
                // The parameters include the receiver and the callback name, so two are dropped. A
                // method (callback, a, b) has size 4 and yields "arg1, arg2". A method with only
                // the callback yields an empty list and adds no extra call arguments.
                val methodArgs=((method.parameters.size-2).let { n-> (1..n).map { i-> "arg$i"} }).joinToString(", ")
                """
                ${name}.$methodName = function( $methodArgs ){
                    return new Promise((resolve, reject)=>{
                        const callback = '_callback_${name}_${methodName}_'+Date.now()+'_'+Math.random();
                        window[callback] = function(error, result) {
                            if(error){
                                reject(error);
                            } else {
                                resolve(JSON.parse(decodeURIComponent(result.replace(/\+/g, ' '))));
                            }
                        }
                        window._${name}.$methodName(callback ${if(methodArgs.isEmpty())""else", $methodArgs"});
                    });
                }
            """.trimIndent()
            }.joinToString("\r\n")

        // Each run replaces window.<name> with an empty object before attaching the generated
        // methods.
        val js = """
            (function(){
            window.$name = {}
            ${methods}
        })()
        """.trimIndent()
        log.d { "addJsApi $name js $js" }
        apis.add(Api(name, js,instance))
        // This runs after the Api is recorded and gives the instance a reference back to this
        // JsApi.
        instance.setJsApi(this)

    }



    //クラス名付きjsインターフェイスを作成する
    inline fun <reified T: Any>generateInitJs(apiName:String)
        =T::class.declaredFunctions
            .filter { f-> f.javaMethod?.isAnnotationPresent(JavascriptInterface::class.java) ?: false
            }.map {method->
                //アノテーション付きのメソッドからjavascriptコードを生成
                val methodName=method.name
                // This builds the same wrapper script as addJsApi for any type T. Nothing is
                // recorded in apis or bound to a WebView, so the caller must register a bridge
                // named _<apiName> itself.
                val methodArgs=((method.parameters.size-2).let { n-> (1..n).map { i-> "arg$i"} }).joinToString(", ")
                """
                ${apiName}.$methodName = function( $methodArgs ){
                    return new Promise((resolve, reject)=>{
                        const callback = '_callback_${apiName}_${methodName}_'+Date.now()+'_'+Math.random();
                        window[callback] = function(error, result) {
                            if(error){
                                reject(error);
                            } else {
                                resolve(JSON.parse(decodeURIComponent(result.replace(/\+/g, ' '))));
                            }
                        }
                        window._${apiName}.$methodName(callback ${if(methodArgs.isEmpty())""else", $methodArgs"});
                    });
                }
            """.trimIndent()
            }.joinToString("\r\n")
            .let { body ->
                """
            (function(){
            window.$apiName = {}
            ${body}
        })()
        """.trimIndent()
        }



}
