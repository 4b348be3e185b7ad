package com.example.data.repository

import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.i18n.tr
import java.util.Calendar

class HouseholdRepository(
    private val roomDao: HomeRoomDao,
    private val memberDao: FamilyMemberDao,
    private val recordDao: HomeExpenseRecordDao,
    private val budgetDao: HomeMonthlyBudgetDao,
    private val split: SplitDataStorePreferences
) {

    // Cycles through the rooms by index; falls back to a general entry when the list is empty.
    private fun pickRoom(roomList: List<HomeRoom>, idx: Int): Pair<String, String> {
        var pair: Pair<String, String>
        // A negative idx gives a negative remainder, which getOrNull turns into the fallback.
        // coerceAtLeast(1) keeps an empty list from dividing by zero.
        roomList.getOrNull(idx % roomList.size.coerceAtLeast(1))?.let {
            pair = it.id to it.name
            return pair
        }
        pair = "general" to tr("عام للمنزل", "General for home")
        return pair
    }

    // Cycles through the members by index; falls back to "everyone" when the list is empty.
    private fun pickMember(memberList: List<FamilyMember>, idx: Int): Pair<String, String> {
        var pair: Pair<String, String>
        // A negative idx gives a negative remainder, which getOrNull turns into the fallback.
        // coerceAtLeast(1) keeps an empty list from dividing by zero.
        memberList.getOrNull(idx % memberList.size.coerceAtLeast(1))?.let {
            pair = it.id to it.name
            return pair
        }
        pair = "all" to tr("الجميع", "everyone")
        return pair
    }

    /** Time on an earlier day of the current month, clamped to the first day of the month. */
    private fun millisDaysAgoInSameMonth(curDay: Int, daysAgo: Int, hour: Int): Long {
        val c = Calendar.getInstance()
        // Example: curDay 3, daysAgo 5 gives day 1. Seconds and milliseconds keep their current
        // values.
        val targetDay = (curDay - daysAgo).coerceAtLeast(1)
        c.set(Calendar.DAY_OF_MONTH, targetDay)
        c.set(Calendar.HOUR_OF_DAY, hour)
        c.set(Calendar.MINUTE, 15)
        return maxOf(c.timeInMillis, 0L)
    }

    // An earlier month of the same calendar year (clamped to January), with the day clamped to the month's length.
    private fun millisMonthsAgoInSameYear(curMonth: Int, monthsAgo: Int, day: Int): Long {
        val c = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so 0 is January. Example: curMonth 1, monthsAgo 3 gives
        // January.
        val targetMonth = (curMonth - monthsAgo).coerceAtLeast(0)
        c.set(Calendar.MONTH, targetMonth)
        val maxD = c.getActualMaximum(Calendar.DAY_OF_MONTH)
        c.set(Calendar.DAY_OF_MONTH, day.coerceIn(1, maxD))
        c.set(Calendar.HOUR_OF_DAY, 14)
        return maxOf(c.timeInMillis, 0L)
    }

    companion object
}
