package com.example.data.repository

import android.content.Context
import com.example.R
import com.example.data.model.WorldCurrenciesCatalog
import com.example.i18n.tr
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class HouseholdRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth,
    private val defaultCurrency: String = tr("ر.س", "Rs")
) {

    companion object {
        const val BOOTSTRAPPED_ADMIN_EMAIL = "admin@household.example"
    }

    /**
     * Uses the Firestore database named in resources and the device country's currency symbol.
     */
    constructor(context: Context) : this(
        db = FirebaseFirestore.getInstance(
            context.applicationContext.getString(R.string.firestore_database_id)
        ),
        defaultCurrency = WorldCurrenciesCatalog.detectDeviceCountryCurrency(context).symbol
    )

    private fun requireUserId(): String {
        // Throws rather than returning null, so callers can rely on a signed-in uid.
        return auth.currentUser?.uid
            ?: throw IllegalStateException("User must be signed in with Google before accessing Firestore.")
    }

    private fun generateInviteCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        // Invite codes grant access to a household, so draw them from a secure source.
        val random = SecureRandom().asKotlinRandom()
        // Six draws from 32 symbols give 32^6 = 1,073,741,824 possible codes.
        return (0 until 6)
            .map { chars[random.nextInt(chars.length)] }
            .joinToString("")
    }

}
