package com.example

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.graphics.Bitmap
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.compose.ui.platform.findViewTreeCompositionContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.test.core.app.ActivityScenario
import com.example.data.model.HomeRoom
import com.example.data.model.Household
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executor

/** The Firestore database the app opens (R.string.firestore_database_id). */
val db: FirebaseFirestore get() = FirebaseFirestore.getInstance("(default)")

/** A Google ID token (a JWT) whose claims name the user. */
fun googleIdToken(name: String, email: String, verified: Boolean, sub: String): String {
    val enc = Base64.getUrlEncoder().withoutPadding()
    val claims = JSONObject().put("sub", sub).put("email", email).put("email_verified", verified).put("name", name)
    return enc.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." +
        enc.encodeToString(claims.toString().toByteArray()) + ".sig"
}

/** Signs in to the Auth stand-in as the host does after Google sign-in; a new user unless a sub is given. */
fun signIn(
    name: String = "Test User",
    email: String = "user-${UUID.randomUUID()}@mail.example",
    verified: Boolean = true,
    sub: String = UUID.randomUUID().toString(),
): FirebaseUser = runBlocking {
    Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(googleIdToken(name, email, verified, sub), null)).await().user!!
}

/** The signed-in user's active household, read from Firestore. */
fun activeHouseholdOf(uid: String): Household = runBlocking {
    val id = db.collection("users").document(uid).get().await().getString("activeHouseholdId")!!
    db.collection("households").document(id).get().await().toObject(Household::class.java)!!
}

inline fun <reified T : Any> householdDocs(householdId: String, collection: String): List<T> = runBlocking {
    db.collection("households").document(householdId).collection(collection).get().await().toObjects(T::class.java)
}

fun rooms(householdId: String) = householdDocs<HomeRoom>(householdId, "rooms")

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Waits until a node with this text (or tag) exists, then returns it. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitUntil(10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring = substring))[0]
}

fun ComposeTestRule.awaitTag(tag: String): SemanticsNodeInteraction {
    waitUntil(10_000) { onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
    return onNodeWithTag(tag)
}

/** Scrolls a node into view where it sits in a scrolling list; other nodes are left where they are. */
fun SemanticsNodeInteraction.shown(): SemanticsNodeInteraction = apply { runCatching { performScrollTo() } }

fun ComposeTestRule.click(tag: String) { awaitTag(tag).shown().performClick(); waitForIdle() }

fun ComposeTestRule.clickTab(tab: AppTab) { onNodeWithTag("nav_tab_${tab.name.lowercase()}").performClick(); waitForIdle() }

fun ComposeTestRule.type(tag: String, text: String) { awaitTag(tag).shown().performTextReplacement(text) }

/** Every text on screen, in tree order, for printing what a screen shows. */
fun ComposeTestRule.screenTexts(): List<String> {
    fun walk(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::walk)
    return walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

/**
 * Writes a PNG of the screen. compose ui-test's captureToImage waits for a frame-commit callback
 * that Robolectric never sends (see FrameCommitShadow) and posts to the main looper, which the
 * test clock does not run, so a coroutine on the composition's clock idles the looper meanwhile.
 */
fun ComposeTestRule.screenshot(scenario: ActivityScenario<MainActivity>, file: File) {
    var idler: Job? = null
    scenario.onActivity { activity ->
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        idler = CoroutineScope(content.findViewTreeCompositionContext()!!.effectCoroutineContext).launch {
            while (true) { delay(16); shadowOf(Looper.getMainLooper()).idle() }
        }
    }
    val bitmap = onRoot().captureToImage().asAndroidBitmap()
    idler?.cancel()
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/**
 * The device's credential service as on a device with no credential provider: Robolectric's own
 * service never answers, so this one reports that no credential can be had, and clearing state
 * succeeds.
 */
@Implements(CredentialManager::class)
class NoCredentialProviderShadow {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential provider")) }
    }

    @Implementation
    fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void, ClearCredentialStateException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}

/**
 * The device's credential service with one Google account ([idToken]): the sign-in button gets
 * it and authorizes the app; auto sign-in (authorized accounts only) gets it after that.
 */
@Implements(CredentialManager::class)
class GoogleAccountShadow {
    companion object { var idToken = ""; var authorized = false }

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val authorizedOnly = request.credentialOptions.any {
            it.credentialRetrievalData.getBoolean("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS")
        }
        executor.execute {
            if (authorizedOnly && !authorized) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No authorized account"))
            } else {
                authorized = true
                val data = GoogleIdTokenCredential.Builder().setId("account").setIdToken(idToken).build().data
                callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
            }
        }
    }
}

@Implements(ViewTreeObserver::class)
class FrameCommitShadow {
    @Implementation fun registerFrameCommitCallback(callback: Runnable) { Handler(Looper.getMainLooper()).post(callback) }
}
