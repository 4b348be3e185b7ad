package com.example.data.repository

import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.example.data.model.FamilyMember
import com.example.data.model.HomeRoom
import com.example.data.model.Household
import com.example.i18n.tr
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class HouseholdRepository(
    private val db: FirebaseFirestore
) {
    companion object {
        private const val COL_HOUSEHOLDS = "households"

    }

    /**
     * Seeds sample data for admin testing.
     * Adds default rooms and family members when missing, then writes open needs and
     * purchased items (spread over recent days and months) in one batch.
     */
    suspend fun seedDemoDataForTesting(
        household: Household,
        existingRooms: List<HomeRoom>,
        existingMembers: List<FamilyMember>
    ): Result<Unit> {
        // Built before the try block so the error handler can report which household the write was
        // for.
        val path = "$COL_HOUSEHOLDS/${household.id}"
        return try {
            // Called inside the try block so a failure here is passed to the same handler and
            // returned as a failure.
            val uid = requireUserId()
            val hhId = household.id
            val hhRef = db.collection(COL_HOUSEHOLDS).document(hhId)
            // Falls back to the caller's uid when the household lists no members, so every seeded
            // document carries at least one member uid.
            val memberUidsField = household.memberUids.ifEmpty { listOf(uid) }
            val batch = db.batch()

            // 1. Rooms
            val finalRooms = existingRooms.toMutableList()
            // Rooms are seeded only when the household has none; any existing room skips all five
            // defaults.
            if (finalRooms.isEmpty()) {
                val defaultRoomData = listOf(
                    Triple(tr("المطبخ", "the kitchen"), "kitchen", 0xFF0D5C63L),
                    Triple(tr("غرفة المعيشة", "Living room"), "living", 0xFFE09F3EL),
                    Triple(tr("غرفة النوم", "Bedroom"), "bedroom", 0xFF4A6FA5L),
                    Triple(tr("الحمام", "the bathroom"), "bathroom", 0xFF3E7B5BL),
                    Triple(tr("غرفة الأطفال", "Children's room"), "kids", 0xFFC85A32L)
                )
                for (triple in defaultRoomData) {
                    val rDoc = hhRef.collection("rooms").document()
                    val data = mapOf(
                        "householdId" to hhId,
                        "createdBy" to uid,
                        "memberUids" to memberUidsField,
                        "name" to triple.first,
                        "iconKey" to triple.second,
                        "colorHex" to triple.third,
                        "monthlyBudget" to 1200.0,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    batch.set(rDoc, data)
                    // document() assigns the id on the client, so the new room can be picked for
                    // needs and purchases below before the batch is committed.
                    finalRooms.add(HomeRoom(id = rDoc.id, householdId = hhId, name = triple.first, iconKey = triple.second, colorHex = triple.third))
                }
            }

            // 2. Family Members
            val finalMembers = existingMembers.toMutableList()
            // Members are seeded when there are zero or one, so a single existing member still
            // gets all three seed members added alongside it.
            if (finalMembers.size <= 1) {
                val memberSeedData = listOf(
                    Triple(tr("سارة", "pleasant"), tr("الأم", "the mom"), Pair("mother", 0xFFE09F3EL)),
                    Triple(tr("عمر", "age"), tr("الابن", "Son"), Pair("boy", 0xFF4A6FA5L)),
                    Triple(tr("ليان", "Lian"), tr("الابنة", "Daughter"), Pair("girl", 0xFFC85A32L))
                )
                for (seed in memberSeedData) {
                    val mDoc = hhRef.collection("members").document()
                    val data = mapOf(
                        "householdId" to hhId,
                        "createdBy" to uid,
                        "memberUids" to memberUidsField,
                        "name" to seed.first,
                        "roleLabel" to seed.second,
                        "avatarKey" to seed.third.first,
                        "colorHex" to seed.third.second,
                        "monthlyAllowance" to 600.0,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    batch.set(mDoc, data)
                    finalMembers.add(FamilyMember(id = mDoc.id, householdId = hhId, name = seed.first, roleLabel = seed.second))
                }
            }

            // 3. Active Needs
            val openNeedsList = listOf(
                DemoNeed(tr("حليب طازج ولبن", "Fresh milk and yoghurt"), tr("3 عبوات", "3 packs"), 36.0, "groceries", "urgent", tr("لإفطار العائلة", "For family breakfast")),
                DemoNeed(tr("منظف أرضيات ومعطر جو", "Floor cleaner and air freshener"), tr("عبوتان", "2 packs"), 48.0, "cleaning", "normal", tr("رائحة اللافندر", "Lavender scent")),
                DemoNeed(tr("دفاتر وألوان مدرسية", "School notebooks and colors"), tr("طقم كامل", "Complete set"), 75.0, "kids", "urgent", tr("احتياجات الأسبوع الدراسي", "Needs of the school week")),
                DemoNeed(tr("مصابيح LED موفرة", "LED lights are provided"), tr("4 قطع", "4 pieces"), 64.0, "maintenance", "normal", tr("لصالة الجلوس", "For the sitting room")),
                DemoNeed(tr("قهوة عربية وهيل", "Arabic coffee and cardamom"), tr("1 كجم", "1 kg"), 95.0, "groceries", "low", null),
                DemoNeed(tr("مناشف قطنية", "Cotton towels"), tr("3 قطع", "3 pieces"), 110.0, "personal", "normal", tr("لون أبيض أو بيج", "White or beige colour"))
            )
            // Needs and purchases are added on every call with fresh auto-ids, so running this
            // twice writes 6 more needs and 10 more purchases each time.
            for ((index, item) in openNeedsList.withIndex()) {
                val randRoom = pickRoom(finalRooms, index)
                val randMember = pickMember(finalMembers, index)
                val nRef = hhRef.collection("needs").document()
                val rawNeedData = mapOf(
                    "householdId" to hhId,
                    "createdBy" to uid,
                    "memberUids" to memberUidsField,
                    "title" to item.title,
                    "quantityLabel" to item.qty,
                    "estimatedPrice" to item.est,
                    "roomId" to randRoom.first,
                    "roomName" to randRoom.second,
                    "memberId" to randMember.first,
                    "memberName" to randMember.second,
                    "category" to item.cat,
                    "priority" to item.prio,
                    "status" to "pending",
                    "note" to item.note,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                // Removes null values so a need with no note has no "note" field at all instead of
                // storing null.
                val needData = rawNeedData.filterValues { it != null }
                batch.set(nRef, needData)
            }

            // 4. Purchased Items
            val now = Calendar.getInstance()
            // Day and month come from one Calendar read, so all purchase dates are offset from the
            // same moment.
            val currentDay = now.get(Calendar.DAY_OF_MONTH)
            val currentMonth = now.get(Calendar.MONTH)
            val itemTemplates = listOf(
                DemoPurchase(tr("خضروات وفواكه طازجة", "Fresh vegetables and fruits"), 125.0, tr("سلة أسبوعية", "Weekly basket"), "groceries", millisDaysAgoInSameMonth(currentDay, 0, 10)),
                DemoPurchase(tr("خبز ومخبوزات طازجة", "Fresh bread and pastries"), 28.0, tr("4 أكياس", "4 bags"), "groceries", millisDaysAgoInSameMonth(currentDay, 0, 18)),
                DemoPurchase(tr("لحوم ودواجن للشهر", "Meat and poultry for the month"), 420.0, tr("6 كجم", "6 kg"), "groceries", millisDaysAgoInSameMonth(currentDay, 2, 13)),
                DemoPurchase(tr("مسحوق غسيل ومنعم ملابس", "Washing powder and fabric softener"), 89.0, tr("عبوة كبيرة", "Large package"), "cleaning", millisDaysAgoInSameMonth(currentDay, 4, 17)),
                DemoPurchase(tr("مكواة بخار للملابس", "Garment steamer"), 260.0, tr("جهاز واحد", "One device"), "appliances", millisDaysAgoInSameMonth(currentDay, 6, 19)),
                DemoPurchase(tr("فاتورة الإنترنت المنزلية", "Home internet bill"), 230.0, tr("اشتراك شهري", "Monthly subscription"), "bills", millisDaysAgoInSameMonth(currentDay, 9, 11)),
                DemoPurchase(tr("طقم أواني طهي تيفال", "Tefal cookware set"), 540.0, tr("7 قطع", "7 pieces"), "appliances", millisMonthsAgoInSameYear(currentMonth, 1, 12)),
                DemoPurchase(tr("مفارش وستائر لغرفة المعيشة", "Bedding and curtains for the living room"), 680.0, tr("طقم كامل", "Complete set"), "furniture", millisMonthsAgoInSameYear(currentMonth, 2, 18)),
                DemoPurchase(tr("صيانة مكيف غرفة النوم", "Bedroom air conditioner maintenance"), 310.0, tr("خدمة كاملة", "Full service"), "maintenance", millisMonthsAgoInSameYear(currentMonth, 3, 8)),
                DemoPurchase(tr("مستلزمات عناية شخصية وعطور", "Personal care supplies and perfumes"), 245.0, tr("5 عبوات", "5 packs"), "personal", millisMonthsAgoInSameYear(currentMonth, 4, 20))
            )
            for ((index, item) in itemTemplates.withIndex()) {
                val piRoom = pickRoom(finalRooms, index)
                val piMember = pickMember(finalMembers, index)
                val pRef = hhRef.collection("purchases").document()
                val data = mapOf(
                    "householdId" to hhId,
                    "createdBy" to uid,
                    "memberUids" to memberUidsField,
                    "title" to item.title,
                    "price" to item.price,
                    "quantityLabel" to item.qty,
                    "roomId" to piRoom.first,
                    "roomName" to piRoom.second,
                    "memberId" to piMember.first,
                    "memberName" to piMember.second,
                    "category" to item.cat,
                    "purchasedAtMillis" to item.millis,
                    "note" to tr("بيانات تجريبية للأدمين", "Experimental data for admins"),
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                batch.set(pRef, data)
            }

            // One batch makes the writes all-or-nothing. At most 5 rooms, 3 members, 6 needs and
            // 10 purchases gives 24 writes.
            batch.commit().await()
            Result.success(Unit)
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so the caller's scope stops, rather than being
            // turned into a Result.failure like other errors.
            if (e is CancellationException) throw e
            // Except for cancellation, every exception reaches the handler and is then returned,
            // never thrown.
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

}
