/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks. Secret keys live
 * in memory for the life of the JVM, as keys in the device keystore outlive the app's process. The
 * host (the app start under Robolectric, the tests) calls install(); the app never registers it.
 * Ciphers are not provided here: the JDK's AES/GCM accepts the keys.
 */
package stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in AndroidKeyStore") {
    init {
        putService(Factory("KeyStore", NAME) { Store() })
        putService(Factory("KeyGenerator", "AES") { AesGenerator() })
    }

    private inner class Factory(type: String, algorithm: String, val make: () -> Any) :
        Service(this, type, algorithm, AndroidKeyStoreProvider::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Entry(val key: SecretKey, val created: Date = Date())

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = Entry(key as? SecretKey ?: throw java.security.KeyStoreException("只支持对称密钥"))
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    /**
     * Reads android.security.keystore.KeyGenParameterSpec through its getters by name, because under
     * Robolectric each sandbox loads its own copy of that class while this provider is JVM-wide.
     */
    private class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 128
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw java.security.InvalidAlgorithmParameterException("需要 KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params?.takeIf { it.javaClass.name == "android.security.keystore.KeyGenParameterSpec" }
                ?: throw java.security.InvalidAlgorithmParameterException("需要 KeyGenParameterSpec")
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            bits = (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).takeIf { it > 0 } ?: 128
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val name = checkNotNull(alias) { "KeyGenerator 未初始化" }
            return SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES").also { keys[name] = Entry(it) }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys: MutableMap<String, Entry> = Collections.synchronizedMap(LinkedHashMap())

        /** The host's entry point. Leaves an installed one in place, so its keys survive. */
        @JvmStatic @Synchronized
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
