/*
 * Tests the statistics screen and the HouseholdViewModel behind it on a wide, tall Robolectric
 * screen. The first test seeds three purchases, two now and one a year ago. It then checks the
 * title, the totals, the highlighted chart bar, the room, member and category shares, and stepping
 * back and forward between periods. The second test reads chartBars straight from the view model
 * to check how purchases fall into buckets: hour ranges for a day, five-day spans for a month, one
 * bar per month for a year. The private helpers read a node's semantics text and find the
 * highlighted bar by its content description.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.ViewModelProvider
import com.example.data.model.StatsPeriod
import com.example.data.model.StatsPeriod.DAY
import com.example.data.model.StatsPeriod.MONTH
import com.example.data.model.StatsPeriod.YEAR
import com.example.ui.viewmodel.ChartBarEntry
import com.example.ui.viewmodel.HouseholdViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1000dp")
class StatisticsTest {
    @get:Rule val composeRule = createEmptyComposeRule()

    /**
     * Joins all text values of the node, so a title built from several pieces compares as one
     * string.
     */
    private fun text(tag: String) =
        composeRule.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    /** Index of the bar whose description ends in "current", null when none is. */
    private fun currentBar(bars: Int): Int? = (0 until bars).singleOrNull {
        // Checks bars 0 to bars-1; singleOrNull gives null when no bar, or more than one, ends in
        // current, and the also step checks that no bar exists beyond the expected count.
        composeRule.onNodeWithTag("stats_bar_$it").fetchSemanticsNode()
            .config[SemanticsProperties.ContentDescription].single().endsWith("current")
    }.also { composeRule.onNodeWithTag("stats_bar_$bars").assertDoesNotExist() }

    private fun shows(total: String, count: String) {
        composeRule.onNodeWithTag("stats_total").assertTextEquals(total)
        composeRule.onNodeWithTag("stats_count").assertTextEquals(count)
    }

    private fun period(p: StatsPeriod) = composeRule.click("stats_period_${p.name}")

    @Test
    fun statisticsShowPeriodTotalsChartAndBreakdowns() {
        val now = Calendar.getInstance()
        // Worked data: 30 in room r_k for member m_a, 10 in bills with no room or member, and 200
        // a year ago. The current month then shows 40 over 2 purchases, an average of 20 and a
        // maximum of 30.
        seedHousehold(
            "purchases/a" to purchaseDoc(now.timeInMillis, 30.0, room = "r_k", member = "m_a"),
            "purchases/b" to purchaseDoc(now.timeInMillis, 10.0, category = "bills"),
            "purchases/old" to purchaseDoc(nowWith { add(Calendar.YEAR, -1) }, 200.0),
        )
        val month = { c: Calendar -> SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(c.time) }
        composeRule.withApp {
            click("rail_tab_stats")
            awaitTag("stats_title")
            assertEquals(month(now), text("stats_title"))
            shows("40 SAR", "2")
            onNodeWithTag("stats_average").assertTextEquals("20 SAR")
            onNodeWithTag("stats_max").assertTextEquals("30 SAR")
            // Month bars span five days, so day 17 gives (17-1)/5 = 3, and days 26 and later clamp
            // to the sixth bar, index 5.
            assertEquals(minOf((now.get(Calendar.DAY_OF_MONTH) - 1) / 5, 5), currentBar(6))
            // Each share holds one purchase: 30 of 40 is 75% and 10 of 40 is 25%. The purchase
            // with no room or member counts under general and all, and purchase a counts as
            // groceries.
            mapOf("room_r_k" to 75, "room_general" to 25, "member_m_a" to 75, "member_all" to 25,
                "category_groceries" to 75, "category_bills" to 25).forEach { (id, share) ->
                onNodeWithTag("stats_breakdown_$id").assert(hasAnyDescendant(hasText("1 purchases • $share%")))
            }
            // Next is disabled at the current period, so stepping can never reach the future.
            onNodeWithTag("stats_next").assertIsNotEnabled()
            click("stats_prev")
            assertEquals(month((now.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }), text("stats_title"))
            onNodeWithTag("stats_next").assertIsEnabled()
            click("stats_next")
            assertEquals(month(now), text("stats_title"))

            // In the year view, the current month's bar is highlighted; last year's view holds
            // only the old purchase and highlights no bar.
            period(YEAR)
            assertTrue(text("stats_title").contains("${now.get(Calendar.YEAR)}"))
            shows("40 SAR", "2")
            assertEquals(now.get(Calendar.MONTH), currentBar(12))
            click("stats_prev")
            assertTrue(text("stats_title").contains("${now.get(Calendar.YEAR) - 1}"))
            shows("200 SAR", "1")
            assertEquals(null, currentBar(12))

            // Choosing a period starts again at its current one.
            period(DAY)
            assertTrue(text("stats_title").startsWith("Today"))
            onNodeWithTag("stats_next").assertIsNotEnabled()
            shows("40 SAR", "2")
            // Day bars end at 12, 17, 21 and 24 o'clock; for example, at 15:00 the first bound
            // above the hour is 17, which gives index 1.
            assertEquals(listOf(12, 17, 21, 24).indexOfFirst { now.get(Calendar.HOUR_OF_DAY) < it }, currentBar(4))
            click("stats_prev")
            assertTrue(text("stats_title").startsWith("Yesterday"))
            // Nothing was bought yesterday, so the empty state shows.
            awaitTag("stats_empty")
        }
    }

    @Test
    fun chartBucketsSplitDayByHourMonthByFiveDaysYearByMonthAndOffsetStaysPastOrCurrent() {
        val m = Calendar.getInstance().get(Calendar.MONTH)
        val lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1
        fun lastYearOn(month: Int, day: Int) = nowWith { set(lastYear, month, day, 12, 0) }
        // Eight purchases today at these hours, priced 1, 2, 4 up to 128 by index. Each bucket's
        // sum then shows which hours it took; for example, hours 0 and 11 give 1 + 2 = 3.
        val hours = listOf(0, 11, 12, 16, 17, 20, 21, 23)
        val uid = seedHousehold(
            *hours.mapIndexed { i, h -> "purchases/h$h" to purchaseDoc(nowWith { set(Calendar.HOUR_OF_DAY, h) }, (1 shl i).toDouble()) }.toTypedArray(),
            *listOf(5, 6, 25, 26, 31).mapIndexed { i, d -> "purchases/jan$d" to purchaseDoc(lastYearOn(0, d), 100.0 * (1 shl i)) }.toTypedArray(),
            "purchases/feb28" to purchaseDoc(lastYearOn(1, 28), 3200.0),
        )
        composeRule.withApp { scenario ->
            awaitTag("home_open_settings")
            lateinit var vm: HouseholdViewModel
            // Gets the same view model instance the screen uses, keyed by the uid that
            // seedHousehold returns.
            scenario.onActivity { vm = ViewModelProvider(it)[uid, HouseholdViewModel::class.java] }
            fun bars(period: StatsPeriod, offset: Int = 0): List<ChartBarEntry> {
                // Selecting a period restarts at its current one, so the shift counts from the
                // present.
                vm.selectStatsPeriod(period); vm.shiftStatsOffset(offset); waitForIdle()
                return vm.statsSnapshot.value.chartBars
            }
            // Hours 0-11, 12-16, 17-20 and 21-23.
            assertEquals(listOf(3.0, 12.0, 48.0, 192.0), bars(DAY).map { it.value })
            // Last year's January (31 days), then its February (28 or 29).
            val jan = bars(MONTH, -(m + 12))
            // Days 1-5 hold 100 and days 6-10 hold 200. Days 21-25 hold 400, and days 26-31 take
            // 800 + 1600 = 2400, so the last bucket runs to the month's final day.
            assertEquals(listOf(100.0, 200.0, 0.0, 0.0, 400.0, 2400.0), jan.map { it.value })
            assertEquals("26-31", jan.last().label)
            val feb = bars(MONTH, -(m + 11))
            assertEquals(listOf(0.0, 0.0, 0.0, 0.0, 0.0, 3200.0), feb.map { it.value })
            // The last February bucket ends on day 29 only in a leap year.
            assertEquals(if (GregorianCalendar().isLeapYear(lastYear)) "26-29" else "26-28", feb.last().label)
            // Shifting 100 forward from a past month stops at the current period, offset 0.
            vm.shiftStatsOffset(100)
            assertEquals(0, vm.statsOffset.value)
            val year = bars(YEAR, -1)
            // Last year's January sums to 100 + 200 + 400 + 800 + 1600 = 3100, February holds
            // 3200, and the other ten months are empty.
            assertEquals(listOf(3100.0, 3200.0) + List(10) { 0.0 }, year.map { it.value })
            // Past periods highlight no bar.
            assertTrue((jan + feb + year).none { it.isHighlighted })
        }
    }
}
