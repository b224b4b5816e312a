/*
 * Robolectric tests of single classes, without launching the activity. They cover
 * ScanInputConnection's handling of committed IME content, SentinelKey equality, a sign-in failure
 * reaching its session, and ActionRunnable closing its guard when its task throws. Proxies and
 * anonymous subclasses supply the platform and collaborator objects.
 */
package com.ralralor.authenticator

import android.content.ClipDescription
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputContentInfo
import apiclient.SignInClientImpl
import apimanager.SignInHost
import apimanager.SignInKey
import apimanager.SignInSession
import app.backpress.BackPressHandler
import app.dispatch.ActionRunnable
import app.keys.SentinelKey
import app.scan.BarcodeScanner
import app.scan.ScanInputConnection
import com.android.internal.inputmethod.IInputContentUriToken
import java.io.ByteArrayInputStream
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import outcome.SignInResult
import tasks.CloseableGuard
import widget.ReceiverView

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test
    fun imeContentCommitGoesToTheReceiverViewUnlessTheGrantIsRefused() {
        val context = RuntimeEnvironment.getApplication()
        val view = ReceiverView(context)
        var wrappedCommits = 0
        // Counts the commits that fall through to the wrapped connection and refuses each of them.
        val wrapped = object : InputConnectionWrapper(null, false) {
            override fun commitContent(info: InputContentInfo, flags: Int, opts: Bundle?): Boolean {
                wrappedCommits++
                return false
            }
        }
        val connection = ScanInputConnection(wrapped, BarcodeScanner(view, 0))
        val uri = Uri.parse("content://ime/code")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream("JBSWY3DPEHPK3PXP".toByteArray()))
        val info = InputContentInfo(uri, ClipDescription("code", arrayOf("text/plain")))
        // With no token set, the content is read through the resolver into the view's text, and
        // the wrapped connection is never called.
        assertTrue(connection.commitContent(info, 0, null))
        assertEquals("JBSWY3DPEHPK3PXP", view.text.toString())
        assertEquals(0, wrappedCommits)

        // Sets a token whose every method throws SecurityException. commitContent then returns
        // false, and the commit falls through once to the wrapped connection, whose false comes
        // back.
        info.setUriToken(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInputContentUriToken::class.java)) { _, _, _ ->
            throw SecurityException("grant refused")
        } as IInputContentUriToken)
        assertFalse(connection.commitContent(info, 1, null))
        assertEquals(1, wrappedCommits)
    }

    @Test
    fun sentinelKeysAreAllEqual() {
        // A fresh instance equals INSTANCE and has the same hash code, as the equals and hashCode
        // contract requires.
        assertEquals(SentinelKey.INSTANCE, SentinelKey())
        assertEquals(SentinelKey.INSTANCE.hashCode(), SentinelKey().hashCode())
    }

    @Test
    fun signInFailureFinishesTheSession() {
        val host = SignInHost(Handler(Looper.getMainLooper()))
        val key = SignInKey()
        val session = SignInSession(SignInClientImpl(), SignInSession.Config(host.mainHandler))
        // The session is filed under key in host.sessions. The failure given to the handler built
        // with that key must end up as the session's result, compared by equality.
        host.sessions[key] = session
        BackPressHandler(host, SignInClientImpl(), key).onSignInFailed(SignInResult(8))
        assertEquals(SignInResult(8), session.result)
    }

    @Test
    fun guardedTaskClosesItsGuardWhenItThrows() {
        var closed = false
        val guard = object : CloseableGuard {
            override fun close() {
                closed = true
            }
        }
        assertThrows(IllegalStateException::class.java) {
            ActionRunnable(guard, Runnable { throw IllegalStateException("task failed") }, 6).run()
        }
        // Checked after assertThrows, so the guard must be closed even though run ends by
        // propagating the exception.
        assertTrue(closed)
    }
}
