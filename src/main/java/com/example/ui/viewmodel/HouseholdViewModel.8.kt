package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.example.data.model.AvatarOption
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.PurchaseCategory
import com.example.data.model.PurchaseItem
import com.example.data.model.RoomIconOption
import com.example.data.model.StatsPeriod
import com.example.i18n.tr
import java.util.Calendar

class HouseholdViewModel : ViewModel() {

    // =====================================================================
    // Period-filtered statistics + charts + breakdowns
    // =====================================================================

    /** Pure computation of the full statistics snapshot for a (purchases, period, offset) combination. */
    private fun computePeriodStatistics(
        purchases: List<PurchaseItem>,
        rooms: List<HomeRoom>,
        members: List<FamilyMember>,
        period: StatsPeriod,
        offset: Int
    ): PeriodStatsSnapshot {
        // All date fields are read in the device's default time zone, and items are bucketed by
        // that local calendar. Offset 0 is the current day, month or year, and -1 is the one
        // before.
        val targetCal = Calendar.getInstance()
        when (period) {
            StatsPeriod.DAY -> targetCal.add(Calendar.DAY_OF_YEAR, offset)
            StatsPeriod.MONTH -> {
                // Moving to day 1 before adding months stops Calendar.add from clamping the day.
                // It also makes getActualMaximum below read the target month's length.
                targetCal.set(Calendar.DAY_OF_MONTH, 1)
                targetCal.add(Calendar.MONTH, offset)
            }
            StatsPeriod.YEAR -> {
                // Only the year is read afterwards; pinning day 1 keeps the add independent of the
                // current date, including Feb 29.
                targetCal.set(Calendar.DAY_OF_YEAR, 1)
                targetCal.add(Calendar.YEAR, offset)
            }
        }
        val targetYear = targetCal.get(Calendar.YEAR)
        val targetMonth = targetCal.get(Calendar.MONTH)
        val targetDayOfYear = targetCal.get(Calendar.DAY_OF_YEAR)

        // Filter purchases belonging to the period
        val filtered = purchases.filter { item ->
            val itemCal = Calendar.getInstance().apply { timeInMillis = item.purchasedAtMillis }
            when (period) {
                // DAY_OF_YEAR repeats every year, so the year has to match too.
                StatsPeriod.DAY -> itemCal.get(Calendar.YEAR) == targetYear && itemCal.get(Calendar.DAY_OF_YEAR) == targetDayOfYear
                // Calendar.MONTH is 0-based (January = 0), which is why it indexes the month-name
                // lists directly.
                StatsPeriod.MONTH -> itemCal.get(Calendar.YEAR) == targetYear && itemCal.get(Calendar.MONTH) == targetMonth
                StatsPeriod.YEAR -> itemCal.get(Calendar.YEAR) == targetYear
            }
        }

        val total = filtered.sumOf { it.price }
        val count = filtered.size
        // An empty period gives 0.0 instead of dividing by zero.
        val avg = if (count > 0) total / count else 0.0
        // maxOfOrNull is null for an empty list, so the maximum falls back to 0.0.
        val maxVal = filtered.maxOfOrNull { it.price } ?: 0.0

        // Time-axis labels
        val longMonthNames = listOf(
            tr("يناير", "January"), tr("فبراير", "February"), tr("مارس", "March"), tr("أبريل", "April"),
            tr("مايو", "May"), tr("يونيو", "June"), tr("يوليو", "July"), tr("أغسطس", "August"),
            tr("سبتمبر", "September"), tr("أكتوبر", "October"), tr("نوفمبر", "November"), tr("ديسمبر", "December")
        )
        val shortArabicMonths = listOf(
            tr("ينا", "Yana"), tr("فبر", "Feb"), tr("مار", "Mar"), tr("أبر", "Upper"),
            tr("ماي", "water"), tr("يون", "yon"), tr("يول", "Yul"), tr("أغس", "August"),
            tr("سبت", "Saturday"), tr("أكت", "ACT"), tr("نوف", "surplus"), tr("ديس", "Dis")
        )

        val periodTitle = when (period) {
            StatsPeriod.DAY -> when (offset) {
                // Only offsets 0 and -1 get a relative title; every other day shows day, month and
                // year.
                0 -> tr("اليوم (${targetCal.get(Calendar.DAY_OF_MONTH)} ${longMonthNames[targetMonth]})", "Today (${targetCal.get(Calendar.DAY_OF_MONTH)}${longMonthNames[targetMonth]})")
                -1 -> tr("أمس (${targetCal.get(Calendar.DAY_OF_MONTH)} ${longMonthNames[targetMonth]})", "Yesterday (${targetCal.get(Calendar.DAY_OF_MONTH)}${longMonthNames[targetMonth]})")
                else -> "${targetCal.get(Calendar.DAY_OF_MONTH)} ${longMonthNames[targetMonth]} $targetYear"
            }
            StatsPeriod.MONTH -> "${longMonthNames[targetMonth]} $targetYear"
            StatsPeriod.YEAR -> tr("سنة $targetYear", "Year$targetYear")
        }

        // Chart
        val nowCal = Calendar.getInstance()
        val chartBars = when (period) {
            StatsPeriod.DAY -> {
                // Each item goes to exactly one bucket, and hours 21–23 fall through to the last
                // one.
                val buckets = DoubleArray(4) // Morning 0-12, Noon 12-17, Evening 17-21, Night 21-24
                filtered.forEach { item ->
                    val itemCal = Calendar.getInstance().apply { timeInMillis = item.purchasedAtMillis }
                    val hour = itemCal.get(Calendar.HOUR_OF_DAY)
                    when {
                        hour in 0..11 -> buckets[0] += item.price
                        hour in 12..16 -> buckets[1] += item.price
                        hour in 17..20 -> buckets[2] += item.price
                        else -> buckets[3] += item.price
                    }
                }
                listOf(tr("صباحاً", "A.M"), tr("ظهراً", "Noon"), tr("مساءً", "evening"), tr("ليلاً", "At night"))
                    .mapIndexed { index, label ->
                        ChartBarEntry(label, buckets[index], buckets[index] > 0)
                    }
            }
            StatsPeriod.MONTH -> {
                val maxDayOfMonth = targetCal.getActualMaximum(Calendar.DAY_OF_MONTH)
                // The last range runs to the month's real length, so February gives 26..28 and
                // January 26..31, labelled "26-31".
                val ranges = listOf(1..5, 6..10, 11..15, 16..20, 21..25, 26..maxDayOfMonth)
                // -1 lies in no range, so months other than the current one highlight no bar.
                val currentDay = if (offset == 0) nowCal.get(Calendar.DAY_OF_MONTH) else -1
                ranges.map { range ->
                    val sum = filtered.filter { item ->
                        val itemCal = Calendar.getInstance().apply { timeInMillis = item.purchasedAtMillis }
                        itemCal.get(Calendar.DAY_OF_MONTH) in range
                    }.sumOf { it.price }
                    ChartBarEntry(
                        label = "${range.first}-${range.last}",
                        value = sum,
                        isCurrent = currentDay in range.first..range.last
                    )
                }
            }
            StatsPeriod.YEAR -> {
                // -1 matches no month index, so past and future years highlight nothing.
                val currentMonth = if (offset == 0) nowCal.get(Calendar.MONTH) else -1
                (0..11).map { mIdx ->
                    val sum = filtered.filter { item ->
                        val itemCal = Calendar.getInstance().apply { timeInMillis = item.purchasedAtMillis }
                        itemCal.get(Calendar.MONTH) == mIdx
                    }.sumOf { it.price }
                    ChartBarEntry(
                        label = shortArabicMonths[mIdx],
                        value = sum,
                        isCurrent = (mIdx == currentMonth)
                    )
                }
            }
        }

        // Categorize by room
        val roomMap = rooms.associateBy { it.id }
        // Purchases with a blank room are pooled under "general". Their name falls back to the
        // item's own roomName, then to the localized default.
        val roomBreakdowns = filtered.groupBy { it.roomId.ifBlank { "general" } }
            .map { (roomId, items) ->
                val room = roomMap[roomId]
                val amount = items.sumOf { it.price }
                BreakdownEntry(
                    id = roomId,
                    name = room?.name ?: items.firstOrNull()?.roomName?.ifBlank { tr("عام للمنزل", "General for home") } ?: tr("عام للمنزل", "General for home"),
                    amount = amount,
                    count = items.size,
                    fraction = (if (total > 0) (amount / total).toFloat() else 0f),
                    colorHex = room?.colorHex ?: 0xFF0D5C63L,
                    iconKey = room?.iconKey ?: RoomIconOption.OTHER.key
                )
            }.sortedByDescending { it.amount }

        // Categorize by member
        val memberMap = members.associateBy { it.id }
        // Purchases with a blank member are pooled under "all" and named from the item's
        // memberName or the localized "everyone".
        val memberBreakdowns = filtered.groupBy { it.memberId.ifBlank { "all" } }
            .map { (memberId, items) ->
                val member = memberMap[memberId]
                val amount = items.sumOf { it.price }
                BreakdownEntry(
                    id = memberId,
                    name = member?.name ?: items.firstOrNull()?.memberName?.ifBlank { tr("الجميع", "everyone") } ?: tr("الجميع", "everyone"),
                    amount = amount,
                    count = items.size,
                    fraction = (if (total > 0) (amount / total).toFloat() else 0f),
                    colorHex = member?.colorHex ?: 0xFFE09F3EL,
                    iconKey = member?.avatarKey ?: AvatarOption.PERSON.key
                )
            }.sortedByDescending { it.amount }

        // Categorize by purchase category — from the standard enumeration.
        val catPalette = listOf(0xFF0D5C63L, 0xFFE09F3EL, 0xFF3E7B5BL, 0xFFC85A32L, 0xFF4A6FA5L, 0xFF8E5572L)
        // groupBy keeps first-appearance order, so palette colors are assigned in that order
        // before sorting. Colors repeat after six categories.
        val categoryBreakdowns = filtered.groupBy { it.category.ifBlank { "other" } }
            .entries
            .mapIndexed { i, (catKey, items) ->
                val category = PurchaseCategory.fromKey(catKey)
                val amount = items.sumOf { it.price }
                BreakdownEntry(
                    id = catKey,
                    name = category.labelAr,
                    amount = amount,
                    count = items.size,
                    fraction = (if (total > 0) (amount / total).toFloat() else 0f),
                    colorHex = catPalette[i % catPalette.size],
                    iconKey = catKey
                )
            }.sortedByDescending { it.amount }

        return PeriodStatsSnapshot(
            period = period,
            title = periodTitle,
            totalAmount = total,
            itemCount = count,
            averageAmount = avg,
            maxSingleAmount = maxVal,
            chartBars = chartBars,
            roomBreakdowns = roomBreakdowns,
            memberBreakdowns = memberBreakdowns,
            categoryBreakdowns = categoryBreakdowns,
            filteredPurchases = filtered
        )
    }

}
