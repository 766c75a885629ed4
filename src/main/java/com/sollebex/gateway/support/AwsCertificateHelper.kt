package com.sollebex.gateway.support

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Keeps the gateway's certificate and private key, as the backend issued them at registration, in
 * a key store file of the app.
 */
class AwsCertificateHelper(context: Context) {
    companion object {
        private const val ALIAS = "gateway"
        private val PASSWORD = "gateway".toCharArray()
    }

    private val file = File(context.filesDir, "gateway_keystore.p12")

    /**
     * Stores the PEM certificate with its PKCS#8 PEM private key, replacing any earlier key store.
     */
    fun saveKeyStore(certificatePem: String, privateKeyPem: String) {
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(certificatePem.byteInputStream())
        val keyBytes = Base64.decode(
            privateKeyPem.replace(Regex("-----[A-Z ]+-----|\\s"), ""),
            Base64.DEFAULT
        )
        val privateKey = KeyFactory.getInstance(certificate.publicKey.algorithm)
            .generatePrivate(PKCS8EncodedKeySpec(keyBytes))
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(null, null)
        keyStore.setKeyEntry(ALIAS, privateKey, PASSWORD, arrayOf(certificate))
        file.outputStream().use { keyStore.store(it, PASSWORD) }
    }

    /**
     * Gives null when no key store was saved.
     */
    fun loadKeyStore(): KeyStore? {
        if (!file.exists()) {
            return null
        }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }
    }

    fun deleteKeyStore() {
        file.delete()
    }
}
