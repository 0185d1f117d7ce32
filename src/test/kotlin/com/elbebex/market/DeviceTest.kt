/*
 * Device identity (job 2): register once, reuse the saved token, forget and get the same account.
 */
package com.elbebex.market

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elbebex.market.data.ApiClient
import com.elbebex.market.data.Device
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test starts from an empty identity file and no token in ApiClient, so whatever ensure()
 * does is the result of that test's own steps and not of an earlier test.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    init { TestBackend.url() }

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Device.ensure writes token, device_id and nickname to this preferences file, so the test
     * reads the same keys to see what it stored.
     */
    private val prefs = ctx.getSharedPreferences("elbebex_identity", Context.MODE_PRIVATE)

    /**
     * commit() writes synchronously, so the cleared file is in place before the test body runs;
     * ApiClient.token is shared state that would otherwise carry a previous test's login into this
     * one.
     */
    @Before fun reset() { ApiClient.token = null; prefs.edit().clear().commit() }

    @Test
    fun registersOnceAndForgetKeepsTheAccount() = runBlocking {
        assertTrue(Device.ensure(ctx))
        val token = prefs.getString("token", null)
        val id = prefs.getString("device_id", null)
        assertNotNull(token); assertNotNull(id)
        assertEquals("双喜用户", prefs.getString("nickname", null))
        assertEquals(token, ApiClient.token)

        // forget drops the token from memory and from storage, but the checks below show that
        // device_id stays, and the next ensure() gets the same token back with it.
        Device.forget(ctx)
        assertNull(ApiClient.token)
        assertNull(prefs.getString("token", null))
        assertTrue(Device.ensure(ctx))
        assertEquals(id, prefs.getString("device_id", null))
        assertEquals("same device, same account", token, ApiClient.token)
    }

    @Test
    fun savedTokenIsUsedWithoutRegistering() = runBlocking {
        // With a token already saved, ensure() must take the saved path; the missing device_id
        // checked at the end shows no registration call wrote anything.
        prefs.edit().putString("token", "saved-token").putString("nickname", "老刘").commit()
        assertTrue(Device.ensure(ctx))
        assertEquals("saved-token", ApiClient.token)
        assertEquals("老刘", Device.nickname)
        assertNull("no registration happened", prefs.getString("device_id", null))
    }
}
