// Stands in for the HTTPS hosts the app calls: the reading service's mobile API (www.reader-app.example),
// the price catalogue (catalog.example) and the realtime voice service (api.openai.com). One local TLS server
// on 127.0.0.1:443 (the hosts file in this folder maps the names here) whose certificate this JVM trusts.
package life.mykey.divinepath.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StandInServer {
    val hosts = listOf("www.reader-app.example", "catalog.example", "api.openai.com", "localhost")
    private const val KEY = "life.mykey.divinepath.stubs"
    private const val OWNER = "stand-in-server"
    private var owner: Thread? = null

    /** Starts the server once. Each Robolectric sandbox loads its own copy of this class, so a server
     *  started by another sandbox is stopped first (its owner thread is interrupted) and port 443 taken over. */
    @Synchronized
    fun start() {
        if (owner?.isAlive == true) return
        Thread.getAllStackTraces().keys.filter { it.name == OWNER }.forEach { it.interrupt(); it.join(5_000) }
        val leaf = HeldCertificate.decode(System.getProperty("$KEY.leaf") ?: createCertificates())
        val server = MockWebServer().apply {
            protocols = listOf(Protocol.HTTP_1_1)
            useHttps(HandshakeCertificates.Builder().heldCertificate(leaf).build().sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = route(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
        owner = Thread {
            try { Thread.sleep(Long.MAX_VALUE) } catch (_: InterruptedException) { }
            runCatching { server.shutdown() }
        }.apply { name = OWNER; isDaemon = true; start() }
        trustStandIn()
    }

    private fun route(request: RecordedRequest): MockResponse =
        when (request.getHeader("Host")?.substringBefore(':')?.lowercase()) {
            "www.reader-app.example" -> ReaderServiceStandIn.answer(request)
            "catalog.example" -> PriceCatalogueStandIn.answer(request)
            "api.openai.com" -> RealtimeVoiceStandIn.answer(request)
            else -> json(404, """{"code":"not_found","message":"Unknown host"}""")
        }

    internal fun json(status: Int, body: String): MockResponse = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setHeader("Cache-Control", "no-store").setBody(body)

    /** A CA and a server certificate for the four names, shared by every sandbox of this JVM through system
     *  properties, plus a PKCS12 trust store holding the CA. Returns the server certificate as PEM. */
    private fun createCertificates(): String {
        val ca = HeldCertificate.Builder().commonName("Stand-in test CA").certificateAuthority(0).build()
        val leaf = HeldCertificate.Builder().commonName("www.reader-app.example").signedBy(ca)
            .apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
        val dir = File(System.getProperty("java.io.tmpdir"), "stand-in-tls-${ProcessHandle.current().pid()}").apply { mkdirs(); deleteOnExit() }
        val file = File(dir, "truststore.p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-in-ca", ca.certificate)
            file.outputStream().use { store(it, "stand-in".toCharArray()) }
        }
        val pem = leaf.certificatePem() + leaf.privateKeyPkcs8Pem()
        System.setProperty("$KEY.leaf", pem)
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        return pem
    }

    /** HttpsURLConnection keeps one default socket factory per JVM, possibly made before the trust store
     *  was set (or by Conscrypt, which ignores it): give it one that trusts the stand-in CA. */
    private fun trustStandIn() {
        val store = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, "stand-in".toCharArray()) }
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
    }
}
