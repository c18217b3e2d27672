/*
 * Drives the I18n lookups under several default locales and sources: error texts chosen by
 * ErrorCode and ErrorLocation, notification texts with numbers and a stop name filled in, and
 * customer sources that replace some texts while the rest still come from the defaults. Each test
 * changes the process-wide default locale and the shared I18n.source, so tearDown restores both
 * after every test and the order of tests does not matter.
 */
package net.belteria.cibo.i18n

import java.util.Locale
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop
import net.belteria.cibo.customizers.bb2.BB2I18nSource
import net.belteria.cibo.customizers.nt2.NT2I18nSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class I18nTest {
    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private val locale = Locale.getDefault()

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        I18n.source = I18nDefaultImpl()
    }

    @Test
    fun errorTextByLocationFallsBackToPlainTextThenName() {
        // Under the French locale the expected texts are the English ones, so a locale without its
        // own texts gets English.
        Locale.setDefault(Locale.FRANCE)
        assertEquals("The stop is outside the fare area. Check-out is not possible.",
            I18n[ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckOut])
        assertEquals("You are not logged in.", I18n[ErrorCode.UserNotLoggedIn, ErrorLocation.CheckIn])
        Locale.setDefault(Locale.GERMANY)
        assertEquals("Sie sind nicht angemeldet.", I18n[ErrorCode.UserNotLoggedIn])
        // A source whose German map is empty: the error lookup then gives the code's name, and the
        // notification action gives null instead of a text.
        I18n.source = object : I18nSource {
            override val translations = mapOf("de" to emptyMap<String, String>())
        }
        assertEquals("UserBlocked", I18n[ErrorCode.UserBlocked, ErrorLocation.CheckIn])
        assertNull(I18n[Keys.Notification.Action.checkOut])
    }

    @Test
    fun notificationTextsFillTheirPlaceholders() {
        Locale.setDefault(Locale.ENGLISH)
        // The expected 10 matches 90 minus 80.
        assertEquals("10 minutes left until the maximum travel time.",
            I18n.get(NotificationCode.MaxTravelTimeExceededWarning, null, 90, 80))
        assertEquals("Checking you out. Bismarckplatz",
            I18n.get(NotificationCode.CheckOutStarted, Stop("Bismarckplatz", "de:08221:1"), -1, -1))
        // Without a stop the text ends after the first sentence, with no trailing space or name.
        assertEquals("Checking you out.", I18n.get(NotificationCode.CheckOutStarted, null, -1, -1))
        Locale.setDefault(Locale.GERMAN)
        assertEquals("Sie sind seit 30 Minuten an einer Haltestelle.",
            I18n.get(NotificationCode.MaxStopStayDurationExceededWarning, null, 60, 30))
    }

    @Test
    fun customerSourceOverridesSomeTextsAndKeepsTheDefaults() {
        Locale.setDefault(Locale.GERMANY)
        I18n.source = BB2I18nSource()
        // Only the start is checked, so the rest of the customer's text can change without
        // breaking the test.
        assertTrue(I18n[ErrorCode.InvalidTrafficNetwork].startsWith("Uups!"))
        assertEquals("Auschecken", I18n[Keys.Notification.Action.checkOut])
        Locale.setDefault(Locale.US)
        I18n.source = NT2I18nSource()
        assertTrue(I18n.get(NotificationCode.LeftValidTrafficNetwork, null, -1, -1).startsWith("You have left the VRR"))
        // This error text still comes from the defaults although the NT2 source is set.
        assertEquals("No stop nearby.", I18n[ErrorCode.NoStopsNearby, ErrorLocation.CheckIn])
    }
}
