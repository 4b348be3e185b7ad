/*
 * Calls HouseholdRepository directly on the test database to check its save rules. Blank names are
 * refused, amounts are clamped, saves to an id with no document fail instead of creating it, a
 * blank currency gets a default, and demo seeding skips rooms that already exist. A last test
 * drives HouseholdViewModel to check that an unverified admin email cannot switch households. Each
 * test builds its own household through newHousehold.
 */
package com.example

import android.os.Looper
import com.example.data.model.FamilyMember
import com.example.data.model.Household
import com.example.data.repository.HouseholdRepository
import com.example.ui.viewmodel.HouseholdViewModel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under issue 9's jobs, through HouseholdRepository and the view model with a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class FamilyRulesTest {
    /**
     * All tests share this repository, but each newHousehold call signs in a fresh user, so every
     * test works on a separate household.
     */
    private val repo = HouseholdRepository(db)

    /** Signs in a new user and sets up their household (6 default rooms, 1 member). */
    private suspend fun newHousehold(): Household {
        val id = repo.ensureUserAndHousehold(signIn()).getOrThrow()
        // ensureUserAndHousehold yields only the id, so the household is read back as the model
        // that the save methods take.
        return db.document("households/$id").get().await().toObject(Household::class.java)!!
    }

    private suspend fun members(hh: Household) = db.collection("households/${hh.id}/members").get().await().toObjects(FamilyMember::class.java)

    @Test fun roomAndMemberSavesRefuseBlankNamesClampAmountsAndNeverRecreateMissingDocs() = runBlocking {
        val hh = newHousehold()
        // Whitespace alone counts as a blank name. The refusal arrives as the failed Result's
        // exception message, not as a thrown error.
        assertEquals("Room name required", repo.saveRoom(hh, null, "   ", "other", 1L, 10.0).exceptionOrNull()?.message)
        assertEquals("Family member's name is required", repo.saveMember(hh, null, " ", "Aunt", "person", 1L, 1.0).exceptionOrNull()?.message)

        // The padded name is stored trimmed, so it is found below as Attic. A budget of -50.0 is
        // stored as 0.0.
        repo.saveRoom(hh, null, "  Attic  ", "other", 1L, -50.0).getOrThrow()
        assertEquals(0.0, rooms(hh.id).single { it.name == "Attic" }.monthlyBudget, 0.0)
        // A blank role falls back to the label "Family member", and the allowance 2e8 is capped at
        // 1e8.
        repo.saveMember(hh, null, "Sam", "  ", "boy", 1L, 2e8).getOrThrow()
        val sam = members(hh).single { it.name == "Sam" }
        assertEquals("Family member" to 1e8, sam.roleLabel to sam.monthlyAllowance)

        // An id that names no document makes both saves fail. The two checks after them prove that
        // nothing was written under that id.
        assertTrue(repo.saveRoom(hh, "gone", "Ghost", "other", 1L, 0.0).isFailure)
        assertTrue(repo.saveMember(hh, "gone", "Ghost", "", "person", 1L, 0.0).isFailure)
        assertFalse(db.document("households/${hh.id}/rooms/gone").get().await().exists())
        assertFalse(db.document("households/${hh.id}/members/gone").get().await().exists())
    }

    @Test fun householdSettingsDefaultBlankCurrencyAndClampBudget() = runBlocking {
        val hh = newHousehold()
        // The name " Flat " is saved as Flat. The blank currency becomes Rs, and the budget -5.0
        // becomes 0.0.
        repo.updateHouseholdSettings(hh.id, " Flat ", "  ", -5.0).getOrThrow()
        val saved = db.document("households/${hh.id}").get().await().toObject(Household::class.java)!!
        assertEquals(Triple("Flat", "Rs", 0.0), Triple(saved.name, saved.currency, saved.monthlyBudget))
    }

    @Test fun sampleDataAddsRoomsOnlyWhenThereAreNoneAndMembersWhenAtMostOne() = runBlocking {
        val hh = newHousehold()
        val before = rooms(hh.id)
        // A new household already has its 6 default rooms and 1 member. So the set of room ids
        // stays the same, while the member count grows from 1 to 4.
        repo.seedDemoDataForTesting(hh, before, members(hh)).getOrThrow()
        assertEquals(before.map { it.id }.toSet(), rooms(hh.id).map { it.id }.toSet())
        assertEquals(4, members(hh).size)
    }

    @Test fun switchHouseholdIsIgnoredForUnverifiedAdminEmail() {
        val other = runBlocking { newHousehold() }
        val user = signIn(email = HouseholdRepository.BOOTSTRAPPED_ADMIN_EMAIL, verified = false)
        val vm = HouseholdViewModel(HouseholdRepository(db), user, "Rs")
        // Idling the main looper runs the view model's queued startup work before the profile is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val profile = db.document("users/${user.uid}")
        val own = runBlocking { profile.get().await().getString("activeHouseholdId") }
        // After this call and another idle, isAdmin must still be false and the profile's active
        // household id must be unchanged.
        vm.switchHousehold(other.id)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(vm.isAdmin.value)
        assertEquals(own, runBlocking { profile.get().await().getString("activeHouseholdId") })
    }
}
