/*
 * A JUnit rule that prepares what the app needs before it starts and stops the server afterwards.
 * before() resets lifecycle's cached view-model factory, installs the in-memory keystore, starts
 * the stub server, publishes its URL through a system property and gives WorkManager a synchronous
 * executor. Only after that does it register and sign in the optional account, so those calls
 * reach this server. register and signIn use the app's own client and repository, so a test body
 * can call them too.
 */
package ru.melraren.diaone

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import ru.melraren.diaone.data.DiaOneApi
import ru.melraren.diaone.data.DiaOneRepository
import ru.melraren.diaone.data.SecureTokenStore
import ru.melraren.diaone.data.ThemePreferenceStore
import ru.melraren.diaone.stubs.InMemoryAndroidKeyStore
import ru.melraren.diaone.stubs.StubServer

/**
 * Starts the server stand-in and the device stand-ins before the app, as the start command does;
 * with [account] the user is registered and signed in before the app starts.
 */
class StandInRule(private val account: String? = null, private val biometric: Boolean = false) : ExternalResource() {
    val server = StubServer()
    val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    override fun before() {
        // Robolectric gives each test a new Application, while lifecycle keeps the first one in a
        // static factory: dropping it gives each test's view model that test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        InMemoryAndroidKeyStore.install()
        server.start()
        // The app's client takes the server address from this property, so it must be set before
        // any DiaOneApi is built, including those in register and signIn.
        System.setProperty("diaone.api.url", server.baseUrl)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // Order matters here: signing in needs the account to exist on the server first, and both
        // calls need the keystore and URL set above.
        account?.let { register(it, PASSWORD); signIn(it, PASSWORD) }
        val settings = ThemePreferenceStore(context)
        // Only the biometric flag changes; every other saved setting keeps the value just loaded.
        if (biometric) settings.saveSettings(settings.loadSettings().copy(biometricEnabled = true))
    }

    override fun after() {
        server.stop()
        System.clearProperty("diaone.api.url")
    }

    /** Registers an account on the stand-in through the app's own client. */
    fun register(username: String, password: String) = runBlocking {
        DiaOneApi().register(username, password, password, "test")
    }

    companion object {
        const val PASSWORD = "secret1"
    }

    /** Signs in as the app does, leaving the session saved on the device. */
    fun signIn(username: String, password: String) = runBlocking {
        DiaOneRepository(DiaOneApi(), SecureTokenStore(context)).login(username, password)
    }
}
