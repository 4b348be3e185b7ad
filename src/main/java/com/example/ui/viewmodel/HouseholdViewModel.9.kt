package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.Household
import com.example.data.model.NeedItem
import com.example.data.model.PurchaseItem
import com.example.i18n.tr
import java.util.Calendar

class HouseholdViewModel : ViewModel() {

    private val defaultCurrency: String

    // Builds the demo household shown in guest mode; purchase dates are placed relative to today.
    private fun createInitialGuestData(): HouseholdScreenData {
        val hhId = "guest_household"
        // Trimmed, replaced by a localized default when blank, and capped at 12 characters, so an
        // empty or overlong configured currency never reaches the household.
        val guestCurrency = defaultCurrency.trim()
            .ifBlank { tr("ر.س", "Rs") }
            .take(12)
        val household = Household(
            id = hhId,
            name = tr("منزل العائلة (تجريبي)", "Family Home (Beta)"),
            createdBy = "guest",
            userIds = listOf("guest"),
            inviteCode = "DEMO24",
            currency = guestCurrency,
            budgetAmount = 5500.0
        )
        val rooms = listOf(
            HomeRoom("r_kitchen", hhId, name = tr("المطبخ", "the kitchen"), iconKey = "kitchen", colorLong = 0xFF0D5C63, createdAt = 1800.0),
            HomeRoom("r_living", hhId, name = tr("غرفة المعيشة", "Living room"), iconKey = "living", colorLong = 0xFFE09F3E, createdAt = 1000.0),
            HomeRoom("r_bedroom", hhId, name = tr("غرفة النوم", "Bedroom"), iconKey = "bedroom", colorLong = 0xFF4A6FA5, createdAt = 700.0),
            HomeRoom("r_bathroom", hhId, name = tr("الحمام", "the bathroom"), iconKey = "bathroom", colorLong = 0xFF3E7B5B, createdAt = 500.0),
            HomeRoom("r_kids", hhId, name = tr("غرفة الأطفال", "Children's room"), iconKey = "kids", colorLong = 0xFFC85A32, createdAt = 900.0),
            HomeRoom("r_storage", hhId, name = tr("المخزن", "The store"), iconKey = "storage", colorLong = 0xFF8E5572, createdAt = 600.0)
        )
        val members = listOf(
            FamilyMember("m_dad", hhId, name = tr("أحمد", "Ahmed"), relationship = tr("الأب", "father"), emoji = "father", colorLong = 0xFF0D5C63, monthlySpending = 1200.0),
            FamilyMember("m_mom", hhId, name = tr("سارة", "pleasant"), relationship = tr("الأم", "the mom"), emoji = "mother", colorLong = 0xFFE09F3E, monthlySpending = 1200.0),
            FamilyMember("m_son", hhId, name = tr("عمر", "age"), relationship = tr("الابن", "Son"), emoji = "boy", colorLong = 0xFF4A6FA5, monthlySpending = 450.0),
            FamilyMember("m_daughter", hhId, name = tr("ليان", "Lian"), relationship = tr("الابنة", "Daughter"), emoji = "girl", colorLong = 0xFFC85A32, monthlySpending = 450.0)
        )
        // Each roomId and personId must match an id in rooms or members, and roomName and
        // personName repeat that entry's name, so renaming one means editing both places.
        val needs = listOf(
            NeedItem("n_1", hhId, title = tr("حليب طازج ولبن", "Fresh milk and yoghurt"), quantity = tr("3 عبوات", "3 packs"), estimatedPrice = 36.0, roomId = "r_kitchen", roomName = tr("المطبخ", "the kitchen"), personId = "m_mom", personName = tr("سارة", "pleasant"), categoryKey = "groceries", priorityKey = "urgent", statusKey = "pending", note = tr("لإفطار العائلة", "For family breakfast")),
            NeedItem("n_2", hhId, title = tr("دفاتر وألوان مدرسية", "School notebooks and colors"), quantity = tr("طقم كامل", "Complete set"), estimatedPrice = 75.0, roomId = "r_kids", roomName = tr("غرفة الأطفال", "Children's room"), personId = "m_son", personName = tr("عمر", "age"), categoryKey = "kids", priorityKey = "urgent", statusKey = "pending"),
            NeedItem("n_3", hhId, title = tr("منظف أرضيات ومعطر", "Floor cleaner and freshener"), quantity = tr("عبوتان", "2 packs"), estimatedPrice = 48.0, roomId = "r_bathroom", roomName = tr("الحمام", "the bathroom"), personId = "m_mom", personName = tr("سارة", "pleasant"), categoryKey = "cleaning", priorityKey = "normal", statusKey = "pending"),
            NeedItem("n_4", hhId, title = tr("مصابيح LED موفرة", "LED lights are provided"), quantity = tr("4 قطع", "4 pieces"), estimatedPrice = 64.0, roomId = "r_living", roomName = tr("غرفة المعيشة", "Living room"), personId = "m_dad", personName = tr("أحمد", "Ahmed"), categoryKey = "maintenance", priorityKey = "normal", statusKey = "pending"),
            NeedItem("n_5", hhId, title = tr("قهوة عربية وهيل", "Arabic coffee and cardamom"), quantity = tr("1 كجم", "1 kg"), estimatedPrice = 95.0, roomId = "r_kitchen", roomName = tr("المطبخ", "the kitchen"), personId = "m_dad", personName = tr("أحمد", "Ahmed"), categoryKey = "groceries", priorityKey = "low", statusKey = "pending")
        )
        // A time earlier in the current month, never before the 1st.
        fun daysAgoInMonth(dayOfMonth: Int, daysAgo: Int, hour: Int): Long {
            val cal = Calendar.getInstance()
            // Clamping to day 1 keeps the result in the current month instead of letting Calendar
            // roll into the previous one. For example, on the 3rd with daysAgo = 4 the day becomes
            // 1, not the 30th or 31st of last month. Several purchases can therefore share day 1
            // early in a month.
            cal.set(Calendar.DAY_OF_MONTH, (dayOfMonth - daysAgo).coerceAtLeast(1))
            cal.set(Calendar.HOUR_OF_DAY, hour)
            // Seconds and milliseconds keep the current time's values, because only the hour and
            // minute are overwritten.
            cal.set(Calendar.MINUTE, 20)
            // Clamps the result to the epoch, so a purchase time is never negative.
            return cal.timeInMillis.coerceAtLeast(0L)
        }
        // A time in an earlier month of the current year, never before January.
        fun monthsAgoInYear(monthOfYear: Int, monthsAgo: Int, day: Int): Long {
            val cal = Calendar.getInstance()
            // Calendar.MONTH is zero-based, so clamping to 0 stops at January of this year instead
            // of rolling into last December. In March (2) with monthsAgo = 3 the result is
            // January. In January all three older purchases land in the current month.
            cal.set(Calendar.MONTH, (monthOfYear - monthsAgo).coerceAtLeast(0))
            // The day is kept between 1 and the calendar's actual maximum for the month. The days
            // passed below are 8 to 18, which every month contains.
            cal.set(Calendar.DAY_OF_MONTH, day.coerceIn(1, cal.getActualMaximum(Calendar.DAY_OF_MONTH)))
            cal.set(Calendar.HOUR_OF_DAY, 15)
            return cal.timeInMillis.coerceAtLeast(0L)
        }
        // Both helpers start from the current time, so the demo data moves with the day it is
        // built.
        val nowCal = Calendar.getInstance()
        val dayOfMonth = nowCal.get(Calendar.DAY_OF_MONTH)
        val monthOfYear = nowCal.get(Calendar.MONTH)
        // Sorted newest first, so callers get purchases in descending purchasedAt order whatever
        // order they are listed in here.
        val purchases = listOf(
            PurchaseItem(id = "p_1", householdId = hhId, title = tr("خضروات وفواكه طازجة", "Fresh vegetables and fruits"), spentAmount = 125.0, quantity = tr("سلة أسبوعية", "Weekly basket"), roomId = "r_kitchen", roomName = tr("المطبخ", "the kitchen"), personId = "m_dad", personName = tr("أحمد", "Ahmed"), categoryKey = "groceries", purchasedAt = daysAgoInMonth(dayOfMonth, 0, 10)),
            PurchaseItem(id = "p_2", householdId = hhId, title = tr("خبز ومخبوزات طازجة", "Fresh bread and pastries"), spentAmount = 28.0, quantity = tr("4 أكياس", "4 bags"), roomId = "r_kitchen", roomName = tr("المطبخ", "the kitchen"), personId = "m_mom", personName = tr("سارة", "pleasant"), categoryKey = "groceries", purchasedAt = daysAgoInMonth(dayOfMonth, 0, 17)),
            PurchaseItem(id = "p_3", householdId = hhId, title = tr("لحوم ودواجن للشهر", "Meat and poultry for the month"), spentAmount = 420.0, quantity = tr("6 كجم", "6 kg"), roomId = "r_kitchen", roomName = tr("المطبخ", "the kitchen"), personId = "m_dad", personName = tr("أحمد", "Ahmed"), categoryKey = "groceries", purchasedAt = daysAgoInMonth(dayOfMonth, 2, 13)),
            PurchaseItem(id = "p_4", householdId = hhId, title = tr("مسحوق غسيل ومنعم ملابس", "Washing powder and fabric softener"), spentAmount = 89.0, quantity = tr("عبوة كبيرة", "Large package"), roomId = "r_bathroom", roomName = tr("الحمام", "the bathroom"), personId = "m_mom", personName = tr("سارة", "pleasant"), categoryKey = "cleaning", purchasedAt = daysAgoInMonth(dayOfMonth, 4, 18)),
            PurchaseItem(id = "p_5", householdId = hhId, title = tr("مكواة بخار للملابس", "Garment steamer"), spentAmount = 260.0, quantity = tr("جهاز واحد", "One device"), roomId = "r_bedroom", roomName = tr("غرفة النوم", "Bedroom"), personId = "m_mom", personName = tr("سارة", "pleasant"), categoryKey = "appliances", purchasedAt = daysAgoInMonth(dayOfMonth, 6, 19)),
            PurchaseItem(id = "p_6", householdId = hhId, title = tr("فاتورة الإنترنت المنزلية", "Home internet bill"), spentAmount = 230.0, quantity = tr("اشتراك شهري", "Monthly subscription"), roomId = "r_living", roomName = tr("غرفة المعيشة", "Living room"), personId = "m_dad", personName = tr("أحمد", "Ahmed"), categoryKey = "bills", purchasedAt = daysAgoInMonth(dayOfMonth, 9, 11)),
            PurchaseItem(id = "p_7", householdId = hhId, title = tr("ألعاب وكتب تعليمية", "Educational games and books"), spentAmount = 175.0, quantity = tr("3 قطع", "3 pieces"), roomId = "r_kids", roomName = tr("غرفة الأطفال", "Children's room"), personId = "m_daughter", personName = tr("ليان", "Lian"), categoryKey = "kids", purchasedAt = monthsAgoInYear(monthOfYear, 1, 12)),
            PurchaseItem(id = "p_8", householdId = hhId, title = tr("مفارش وستائر لغرفة المعيشة", "Bedding and curtains for the living room"), spentAmount = 680.0, quantity = tr("طقم كامل", "Complete set"), roomId = "r_living", roomName = tr("غرفة المعيشة", "Living room"), personId = "m_mom", personName = tr("سارة", "pleasant"), categoryKey = "furniture", purchasedAt = monthsAgoInYear(monthOfYear, 2, 18)),
            PurchaseItem(id = "p_9", householdId = hhId, title = tr("صيانة مكيف غرفة النوم", "Bedroom air conditioner maintenance"), spentAmount = 310.0, quantity = tr("خدمة كاملة", "Full service"), roomId = "r_bedroom", roomName = tr("غرفة النوم", "Bedroom"), personId = "m_dad", personName = tr("أحمد", "Ahmed"), categoryKey = "maintenance", purchasedAt = monthsAgoInYear(monthOfYear, 3, 8))
        ).sortedByDescending { it.purchasedAt }
        // The overview is computed from the same needs and purchases lists that are returned, so
        // its totals match the items shown.
        return HouseholdScreenData(
            household = household,
            rooms = rooms,
            members = members,
            needs = needs,
            purchases = purchases,
            overview = computeOverview(needs, purchases)
        )
    }

    private companion object
}
