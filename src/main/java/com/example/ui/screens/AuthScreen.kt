/*
 * Signs the user in with Google through Credential Manager, or lets them continue as a guest. The
 * Google button launches a coroutine that builds a sign-in option from the server client id, calls
 * signInWithGoogle and then onSignedIn. isBusy and failure are the only state; they drive the
 * disabled button, the spinner and the error line. Failures are stored as throwables and turned
 * into text by signInFailureText on each composition.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.example.R
import com.example.data.auth.signInWithGoogle
import com.example.i18n.tr
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun AuthScreen(onSignedIn: () -> Unit, onGuest: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so one CredentialManager is reused across recompositions and a new one is
    // made only when the context changes.
    val credentialManager = remember(context) { CredentialManager.create(context) }
    // While this is true the Google button is disabled, so a second tap cannot start a parallel
    // request.
    var isBusy by remember { mutableStateOf(false) }
    // The failure itself is kept, not its text, so the message follows a language switch.
    var failure by remember { mutableStateOf<Throwable?>(null) }

    // The padding keeps the centred content clear of the language switcher at the top-start corner.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            tr("المنزل", "Household"),
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            tr("احتياجات ومشتريات منزلك مع عائلتك في مكان واحد", "Your household's needs and purchases, shared with your family"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(32.dp))
        Button(
            onClick = {
                scope.launch {
                    isBusy = true
                    // Clearing the old error first means a retry does not keep showing the
                    // previous failure while it runs.
                    failure = null
                    try {
                        val option = GetSignInWithGoogleOption.Builder(
                            context.getString(R.string.google_server_client_id)
                        ).build()
                        signInWithGoogle(context, credentialManager, option)
                        // Reached only when signInWithGoogle returns without throwing; any
                        // exception skips it.
                        onSignedIn()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        failure = e
                    } finally {
                        // Runs after success, failure and cancellation alike, so the button is
                        // re-enabled whichever way the attempt ends.
                        isBusy = false
                    }
                }
            },
            enabled = !isBusy,
            modifier = Modifier.testTag("auth_google_button")
        ) {
            // The spinner and its 8dp gap are placed in front of the label, which stays visible
            // during the request.
            if (isBusy) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(tr("تسجيل الدخول بحساب Google", "Sign in with Google"))
        }
        failure?.let { error ->
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                signInFailureText(error),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("auth_error")
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The guest button is not tied to isBusy, so it stays enabled during a sign-in attempt and
        // calls onGuest directly.
        OutlinedButton(onClick = onGuest, modifier = Modifier.testTag("auth_guest_button")) {
            Text(tr("المتابعة كضيف", "Continue as guest"))
        }
    }
}

// Every other Credential Manager failure (GetCredentialProviderConfigurationException,
// NoCredentialException, ...) means no usable Google sign-in on this device, as under Robolectric.
private fun signInFailureText(error: Throwable): String = when (error) {
    is GetCredentialCancellationException -> tr("تم إلغاء تسجيل الدخول", "Sign-in was cancelled")
    is GetCredentialException -> tr(
        "لا يتوفر مزود لتسجيل الدخول بحساب Google على هذا الجهاز",
        "No Google sign-in provider is available on this device"
    )
    else -> (error.message ?: error.javaClass.simpleName).let { detail ->
        tr("تعذر تسجيل الدخول: $detail", "Sign-in failed: $detail")
    }
}
