/*
 * Drives the employees tab of MainActivity under Robolectric against the stub server that TestApp
 * exposes. The tests check what each row shows, what is written to the Room database,
 * pull-to-refresh, and the call and SMS actions. Each test enters through openTab, which signs in,
 * switches the bottom navigation to the employees tab and waits until four rows are attached. row
 * then finds a row by its exact name text, and shown flattens that row's visible texts. setUp
 * forces the default time zone to UTC and tearDown restores it, so the expected entrance times can
 * be fixed strings.
 */
package com.beldaren.remonlineowner.ui.employees

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.TestApp
import com.beldaren.remonlineowner.extentions.phoneByMask
import com.beldaren.remonlineowner.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class EmployeesFragmentTest {

    /**
     * Captured when the test instance is built, before setUp changes the default, so tearDown can
     * put back the JVM-wide zone for later test classes.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // The server's sign-in times and the shown entrance both follow the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // The value is discarded; the line exists only for whatever TestApp does on first access
        // to server, before any activity is built.
        TestApp.server
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /**
     * Formats the day n×24 hours before now in the default zone, which is UTC here. For example, n
     * = 2 at 10:00 on the 15th gives the 13th. The L suffix makes the product a Long; as an Int it
     * would overflow past about 24 days.
     */
    private fun daysAgo(n: Int) = SimpleDateFormat("dd.MM.yyyy").format(Date(System.currentTimeMillis() - n * 86400000L))

    private fun openTab(): MainActivity {
        TestApp.signIn("owner@demo.test")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting selectedItemId runs the same navigation a tap on the item would, which creates
        // the employees fragment and starts its load.
        main.findViewById<BottomNavigationView>(R.id.botton_nav_menu).selectedItemId = R.id.employees_fragment_nav
        // Waits for the four employees asserted on below; counting attached children rather than
        // adapter items means row() can find each of them right after.
        TestApp.waitFor { rowCount(main) == 4 }
        return main
    }

    /**
     * Gives 0 while the fragment's view is absent and the id lookup returns null, so it can be
     * polled before the tab opens and after it is left.
     */
    private fun rowCount(main: MainActivity) = main.findViewById<RecyclerView>(R.id.employees_recycler)?.childCount ?: 0

    /**
     * Searches only attached child views, which is why openTab waits for all four. first throws
     * NoSuchElementException if no row carries exactly this name.
     */
    private fun row(main: MainActivity, name: String): View {
        val recycler = main.findViewById<RecyclerView>(R.id.employees_recycler)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.employee_name).text == name }
    }

    /** The texts the user sees in a row, in order. */
    private fun shown(v: View): List<String> = when {
        // Checks only the view's own visibility, so a hidden container drops every text inside it;
        // this is why Maria's expected list ends at her IP with no Call or SMS.
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        // Depth-first over children in index order, so the list follows the layout's child order
        // rather than on-screen position.
        v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun listJoinsEmployeesConfigNamesAndNewestLoginsStoresThemAndRefreshes() {
        val main = openTab()

        // The time part is fixed because setUp pins the zone to UTC. For Taras only the date is
        // compared, since his newest sign-in is from today at a time that depends on when the test
        // runs.
        assertEquals(listOf("Ivan Petrenko", "Engineer", "Last entrance:", daysAgo(2) + " 12:00", "IP:", "46.211.80.19", "Call", "SMS"),
            shown(row(main, "Ivan Petrenko")))
        assertEquals(listOf("Maria Lysenko", "Engineer", "Last entrance:", daysAgo(5) + " 09:36", "IP:", "5.58.104.2"),
            shown(row(main, "Maria Lysenko")))
        // Two sign-ins: the newest (today, .44) wins over the one 3 days ago (.40).
        assertEquals(listOf("Taras Hnatiuk", "Manager", "Last entrance:", daysAgo(0), "IP:", "178.150.3.44", "Call", "SMS"),
            shown(row(main, "Taras Hnatiuk")).mapIndexed { i, t -> if (i == 3) t.substringBefore(" ") else t })
        // Opens the Room file read-only and reads record id 2 directly. This proves the joined row
        // was persisted, not just displayed: name, the role from config, the newest IP, and the
        // raw unmasked phone.
        SQLiteDatabase.openDatabase(main.getDatabasePath("remonline_database").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            assertEquals("Taras Hnatiuk|Manager|178.150.3.44|+380672223344", DatabaseUtils.stringForQuery(db,
                "SELECT name || '|' || role || '|' || ipAddress || '|' || phoneNumber FROM employees_table WHERE id = ?", arrayOf("2")))
        }

        // Pull to refresh loads again (Room emits a new list).
        val before = TestApp.app.repository.getEmployees().value
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and invoked as a swipe would.
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.employees_swipe_refresh_layout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Compares by identity, so a new list object emitted by Room counts as a reload even if
        // its contents are equal; the spinner must also have stopped.
        TestApp.waitFor { TestApp.app.repository.getEmployees().value !== before && !swipe.isRefreshing }

        // Reopened, the tab shows the stored list at once, without loading.
        val nav = main.findViewById<BottomNavigationView>(R.id.botton_nav_menu)
        nav.selectedItemId = R.id.report_fragment_nav
        // Waiting until the recycler id is gone ensures that returning to the tab builds a fresh
        // fragment view instead of reusing the old one.
        TestApp.waitFor { main.findViewById<View>(R.id.employees_recycler) == null }
        nav.selectedItemId = R.id.employees_fragment_nav
        // A single idle of the main looper, with no waitFor, must be enough here, because the rows
        // come from stored data rather than a network round trip.
        shadowOf(main.mainLooper).idle()
        assertEquals(4, rowCount(main))
        // No spinner means reopening the tab started no load.
        assertEquals(false, main.findViewById<SwipeRefreshLayout>(R.id.employees_swipe_refresh_layout).isRefreshing)
    }

    @Test
    fun callAsksForPermissionAndDialsMaskedNumberAndSmsOpensMessaging() {
        val main = openTab()
        val dialer = ComponentName("com.example.dialer", "com.example.dialer.Dial")
        // Robolectric's package manager knows no dialer by default; registering one with an
        // ACTION_DIAL filter for tel: data gives the dial intent an activity to resolve to.
        shadowOf(main.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(main.packageManager).addIntentFilterForActivity(dialer,
            IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })

        row(main, "Olena Kovalenko").findViewById<View>(R.id.employee_frame_call).performClick()
        // The call click has to request CALL_PHONE rather than dial at once; the recorded request
        // supplies the code that is handed back to the result callback.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Grants the permission in the shadow app, then delivers the result by hand, as if the
        // user had accepted; dialling proceeds from this callback.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val dial = TestApp.nextStartedActivity()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The tel: data is the masked form from phoneByMask, with spaces and brackets, while the
        // SMS below carries the raw stored number.
        assertEquals("tel:+38 (050) 111-22-33", dial.dataString)

        row(main, "Olena Kovalenko").findViewById<View>(R.id.employee_frame_sms).performClick()
        val chooser = TestApp.nextStartedActivity()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real SENDTO intent in EXTRA_INTENT. The untyped getParcelableExtra
        // is deprecated from API 33, hence the suppression.
        @Suppress("DEPRECATION") val sms = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("sms:+380501112233", sms.dataString)
    }

    @Test
    fun phoneMaskTakesTheCountryCodeFromTheMaskAndAllowsOptionalOnes() {
        // Each # takes the next digit after the mask's own country code. For example,
        // +380501112233 minus +38 leaves 0501112233, which fills the ten # slots.
        assertEquals("+38 (050) 111-22-33", "+380501112233".phoneByMask("+38 (###) ###-##-##"))
        assertEquals("+7 (916) 123-45-67", "+79161234567".phoneByMask("+7 (###) ###-##?-##"))
        // With ? in the mask, a shorter input is accepted: the eight digits after +7 fill up to
        // 45, and the output keeps the dash that follows.
        assertEquals("+7 (916) 123-45-", "+7 916 123-45".phoneByMask("+7 (###) ###-##?-##"))
        // Input without the country code gets it from the mask.
        assertEquals("+38 (050) 111-22-33", "0501112233".phoneByMask("+38 (###) ###-##-##"))
    }
}
