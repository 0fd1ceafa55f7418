// Stand-in for the device keystore: Robolectric has no "AndroidKeyStore" provider, so this
// in-memory JCA provider of that name holds the AES keys that MasterKey and
// EncryptedSharedPreferences (Tink) create and read. Keys live only as long as the process.
package ru.melraren.diaone.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object InMemoryAndroidKeyStore {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /**
     * Registers the provider once. A provider left by another Robolectric sandbox (another class
     * loader) is replaced, since its classes do not match this sandbox's.
     */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) is AndroidKeyStoreProvider) return
        Security.removeProvider(NAME)
        Security.addProvider(AndroidKeyStoreProvider())
    }

    class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
        init {
            put("KeyStore.$NAME", KeyStoreImpl::class.java.name)
            put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
        }
    }

    /**
     * Like the device's generator, it stores the new key under the spec's alias.
     */
    class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        }

        override fun engineInit(keySize: Int, random: SecureRandom?) {
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            val bits = if (spec.keySize > 0) spec.keySize else 256
            // Unlike the device keystore, whose secret keys stay inside it and give null from
            // getEncoded, this key is a plain SecretKeySpec with readable bytes. The spec's
            // purposes, block modes and paddings are not enforced on it.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    /**
     * Holds secret-key entries only; the device keystore needs no password or stream either.
     */
    class KeyStoreImpl : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw java.security.KeyStoreException("only secret keys are kept")
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException()
        }

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException()
        }

        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

        override fun engineSize(): Int = keys.size

        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        /**
         * Gives null for every alias, while the device keystore reports when each entry was
         * created.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
    }
}
