// Stands in for the content catcher SDK's result: what was caught on a page, per job ("text_pick", "image_pick").
package miui.contentcatcher.sdk

class ContentResult {
    // "<client>#<job>#<key>" -> value, as the module's readers of the map expect.
    @JvmField val mResultMap = HashMap<String, Any>()
    private val properties = HashMap<String, Any>()
    private var token: Token? = null

    fun setInjectorToken(token: Token) { this.token = token }

    fun getInjectorToken(): Token? = token

    fun addContent(job: String, key: String, value: Any) { mResultMap["com.miui.contentextension#$job#$key"] = value }

    fun addProperty(key: String, value: Any) { properties[key] = value }

    fun getPropertyMap(): Map<String, Any> = properties

    // One job's values by key, or null when the job caught nothing.
    fun getParams(job: String): Map<String, Any>? =
        mResultMap.filterKeys { it.split('#')[1] == job }.mapKeys { it.key.substringAfterLast('#') }.ifEmpty { null }
}
