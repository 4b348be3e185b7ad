package com.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.auth.attemptAutoSignIn
import com.example.data.auth.authStateFlow
import com.example.data.auth.signOutUser
import com.example.data.model.WorldCurrenciesCatalog
import com.example.data.repository.HouseholdRepository
import com.example.i18n.LanguageSwitcher
import com.example.i18n.tr
import com.example.ui.screens.AuthScreen
import com.example.ui.viewmodel.HouseholdViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth

@Composable
fun AppContent() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val credentialManager = remember(context) { CredentialManager.create(context) }

    // Seeding with the current user lets the first frame already show an existing session instead
    // of briefly treating it as signed out.
    val authState by Firebase.auth.authStateFlow().collectAsStateWithLifecycle(
        initialValue = Firebase.auth.currentUser
    )
    val currentUser = authState
    // Starts true only when nobody is signed in at first composition, so the spinner shows instead
    // of the auth screen flashing up while auto sign-in runs.
    var isCheckingAutoSignIn by remember { androidx.compose.runtime.mutableStateOf(Firebase.auth.currentUser == null) }
    var isGuestPreviewMode by rememberSaveable { androidx.compose.runtime.mutableStateOf(false) }

    // Auto sign-in trigger
    LaunchedEffect(Unit) {
        if (Firebase.auth.currentUser == null) {
            // Both callbacks clear the flag, so a failed attempt falls through to the auth screen
            // rather than leaving the spinner up.
            attemptAutoSignIn(
                context = context,
                credentialManager = credentialManager,
                scope = scope,
                onComplete = { isCheckingAutoSignIn = false },
                onError = { isCheckingAutoSignIn = false }
            )
        } else {
            isCheckingAutoSignIn = false
        }
    }

    // Clearing guest mode once a user exists means a later sign-out lands on the auth screen, not
    // back in guest preview.
    LaunchedEffect(currentUser) {
        if (currentUser != null) {
            isGuestPreviewMode = false
        }
    }

    // The switcher is drawn after the content, so it overlays every branch.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Branch order matters. The spinner wins over the auth screen, and guest preview is
        // reached only once checking has finished.
        when {
            // Show a loading state while attempting automatic sign-in session validation
            currentUser == null && isCheckingAutoSignIn -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    androidx.compose.foundation.layout.Column(
                        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        androidx.compose.material3.CircularProgressIndicator()
                        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(12.dp))
                        androidx.compose.material3.Text(
                            tr("جاري التحقق من الجلسة...", "Verifying session..."),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

            // Display Bilingual Authentication
            currentUser == null && !isGuestPreviewMode -> {
                AuthScreen(
                    onSignedIn = { isCheckingAutoSignIn = false },
                    onGuest = { isGuestPreviewMode = true }
                )
            }

            // Display Main Home App Features
            else -> {
                val uid = currentUser?.uid ?: "guest_preview"
                // Keying by uid disposes the whole subtree on account change. The matching view
                // model key gives each uid its own instance, and all guest sessions share
                // "guest_preview".
                key(uid) {
                    // One view model per user, built against the configured Firestore database
                    val viewModel: HouseholdViewModel = androidx.lifecycle.viewmodel.compose.viewModel(
                        key = uid,
                        factory = viewModelFactory {
                            initializer {
                                // Throws IllegalStateException if the factory runs without the
                                // application in CreationExtras.
                                val app = checkNotNull(this[androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) {
                                    "APPLICATION_KEY missing from CreationExtras"
                                }
                                val dbIdStr = app.getString(com.example.R.string.firestore_database_id)
                                // The database id comes from resources, so the named Firestore
                                // database can change without a code change.
                                val customDb = com.google.firebase.firestore.FirebaseFirestore.getInstance(dbIdStr)
                                val detectedCurrencyCode = WorldCurrenciesCatalog.detectDeviceCountryCurrency(app).symbol
                                // currentUser is null here in guest preview.
                                HouseholdViewModel(
                                    HouseholdRepository(customDb, defaultCurrency = detectedCurrencyCode),
                                    currentUser,
                                    detectedCurrencyCode
                                )
                            }
                        }
                    )

                    MainHouseholdApp(
                        currentUser = currentUser,
                        viewModel = viewModel,
                        onSignOut = {
                            if (currentUser == null) {
                                // A guest has no remote session, so only the local flag is reset.
                                isGuestPreviewMode = false // Exit local guest preview session back to Login screen
                            } else {
                                signOutUser(credentialManager, scope)
                            }
                        }
                    )
                }
            }
        }

        // Floating overlay language switcher anchored to the top-start corner
        LanguageSwitcher(
            modifier = Modifier
                .align(Alignment.TopStart)
                .safeDrawingPadding()
                .padding(8.dp)
        )
    }
}
