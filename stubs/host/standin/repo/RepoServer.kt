// Stands in for GitHub's API and raw file host as reached through the rule mirror: an HTTPS server on loopback.
package standin.repo

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/** Serves `<address>/<full GitHub URL>` from the rule JSON files in [folder]; trusted by this JVM until closed. */
class RepoServer(private val folder: File) : Closeable {
    /**
     * Any owner and repo name match here, while GitHub answers 404 for a repository that does not
     * exist.
     */
    private val api = Regex("https://api\\.github\\.com/repos/[^/]+/[^/]+/(commits/main|git/trees/(\\w+))")
    private val raw = Regex("https://raw\\.githubusercontent\\.com/[^/]+/[^/]+/(\\w+)/(.+)")
    private val previousTrust = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val server: HttpsServer
    val address: String

    init {
        // The certificate is made for this run only; the JVM trusts it as a phone trusts an installed CA.
        val pass = "repo-stand-in".toCharArray()
        val store = File.createTempFile("repo", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "repo", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.path,
            "-storepass", String(pass), "-keypass", String(pass)).redirectErrorStream(true).start()
        check(made.waitFor() == 0) { made.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass) } }
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null); setCertificateEntry("repo", keys.getCertificate("repo"))
        }
        val serverTls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, pass) }.keyManagers, null, null)
        }
        val clientTls = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trusted) }.trustManagers, null)
        }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(serverTls)
        server.createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
        server.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.socketFactory)
        address = "https://127.0.0.1:${server.address.port}"
    }

    private fun files() = folder.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }

    private fun sha1(vararg parts: ByteArray) = MessageDigest.getInstance("SHA-1")
        .apply { parts.forEach(::update) }.digest().joinToString("") { "%02x".format(it) }

    private fun blobSha(file: File) = file.readBytes().let { sha1("blob ${it.size}\u0000".toByteArray(), it) }

    // The commit sha changes whenever a file's name or content does.
    private fun headSha() = sha1(*files().flatMap { listOf(it.name.toByteArray(), blobSha(it).toByteArray()) }.toTypedArray())

    private fun answer(ex: HttpExchange) {
        val url = ex.requestURI.path.removePrefix("/")
        // This sha hashes file names and blob shas rather than a git commit object, so it matches
        // no commit sha GitHub would give.
        val head = headSha()
        val apiMatch = api.matchEntire(url)
        val rawMatch = raw.matchEntire(url)
        val body: ByteArray? = when {
            apiMatch?.groupValues?.get(1) == "commits/main" -> JSONObject().put("sha", head).toString().toByteArray()
            // Trees come only for the head sha with recursive=1; GitHub also lists other trees and
            // gives a non-recursive listing without that query.
            apiMatch != null && apiMatch.groupValues[2] == head && ex.requestURI.query == "recursive=1" -> JSONObject()
                .put("sha", head).put("truncated", false).put("tree", JSONArray(files().map {
                    JSONObject().put("path", it.name).put("mode", "100644").put("type", "blob").put("sha", blobSha(it)).put("size", it.length())
                })).toString().toByteArray()
            // GitHub's raw host also accepts a branch name such as main as the ref; here only the
            // head sha works.
            rawMatch != null && rawMatch.groupValues[1] == head ->
                files().find { it.name == rawMatch.groupValues[2] }?.readBytes()
            else -> null
        }
        ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { ex.responseBody.write(it) }
    }

    override fun close() {
        server.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(previousTrust)
    }
}
