/*
 * Builds the Compose screens and helpers for an audio player that plays YouTube links through a
 * Media3 MediaController, along with an activation screen and two sets of localized texts.
 * PlayerScreen owns the UI state. It connects to the controller once its future completes, polls
 * position and duration every 500 ms, and hands its State holders to PlayerScreenInnerContent,
 * which reads and writes them. Positions, progress and durations are kept per media id in the
 * "player_prefs" SharedPreferences and mirrored in three observable maps, so history rows
 * recompose when values change. storePosition writes these values; the listener calls it on pause
 * or end, and saveCurrentPosition calls it before a new link loads. handlePlayAction turns one
 * button press into a warning, a new load, a pause or a resume.
 */
package com.example.youtubeinbackground

import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Builds AppStrings positionally, so each argument's place must match the constructor's parameter
 * order, and both languages must list their texts in the same order, or labels land in the wrong
 * fields.
 */
internal fun appStrings(language: AppLanguage): AppStrings {
    return when (language) {
        AppLanguage.EN -> AppStrings(
            "YouTube Audio Player",
            "Background playback with lower data usage",
            "App Activation",
            "Enter your phone and activation code to continue",
            "Phone number",
            "Activation code",
            "Activate now",
            "Activating...",
            "Checking license status...",
            "\uD83C\uDF81 Free trial · ",
            " hours remaining",
            "Your free trial has ended. Please activate the app to continue.",
            "Activate",
            "\uD83D\uDCF2 Contact us for an activation code",
            "Hello, I would like to request an activation code.\nDevice ID: ",
            "Phone with country code: ",
            "Not provided",
            "YouTube link",
            "https://youtu.be/... or https://youtube.com/watch?v=...",
            "Paste",
            "Language",
            "العربية",
            "English",
            "Audio quality",
            "Low",
            "Medium",
            "High",
            "Lowest data usage",
            "Balanced quality and savings",
            "Best available audio quality",
            "Ready to play",
            "Extracting audio stream...",
            "Buffering...",
            "Playing",
            "Controls",
            "-30s",
            "+30s",
            "Play",
            "Pause",
            "Resume",
            "Save & stop",
            "Close",
            "Volume",
            "The last playback attempt failed",
            "You can copy the details for quick diagnosis.",
            "Copy details",
            "Playback history",
            "No playback history yet.",
            "Settings",
            "Open settings",
            "Clear playback history",
            "Playback history cleared",
            "Default playback quality",
            "///SAMPLEDEV©2026",
            "Wait for the player to connect or enter a link",
            "Please enter a valid YouTube link",
            "No audio streams are available",
            "Clipboard is empty",
            "Listening position saved",
            "YouTube requested a reCAPTCHA check. Try another link or wait a bit.",
            "This video is age restricted and cannot be played right now.",
            "This video is unavailable, deleted, or private.",
            "The link could not be parsed right now. The extractor may need an update.",
            "Failed to extract the link. Details: "
        )
        // Kept in step with the English list, one entry per position. The trial banner prints
        // prefix, hour count, suffix in that order, so each language puts its wording around the
        // number through those two entries.
        AppLanguage.AR -> AppStrings(
            "مشغل يوتيوب الصوتي",
            "تشغيل الخلفية باستهلاك بيانات أقل",
            "تفعيل التطبيق",
            "أدخل رقم الهاتف وكود التفعيل للمتابعة",
            "رقم الهاتف",
            "كود التفعيل",
            "تفعيل الآن",
            "جارٍ التفعيل...",
            "جارٍ التحقق من حالة الترخيص...",
            "\uD83C\uDF81 النسخة التجريبية المجانية · متبقي ",
            " ساعة",
            "انتهت فترة التجربة المجانية. يرجى تفعيل التطبيق للمتابعة.",
            "فعّل الآن",
            "\uD83D\uDCF2 تواصل لطلب كود التفعيل",
            "السلام عليكم، أرغب بطلب كود تفعيل للتطبيق.\nرقم معرف الجهاز: ",
            "رقم الهاتف بالرمز الدولي: ",
            "غير مُدخل",
            "رابط يوتيوب",
            "https://youtu.be/... أو https://youtube.com/watch?v=...",
            "لصق",
            "اللغة",
            "العربية",
            "English",
            "جودة الصوت",
            "منخفضة",
            "متوسطة",
            "عالية",
            "أقل استهلاك للبيانات",
            "توازن بين الجودة والتوفير",
            "أفضل جودة صوت متاحة",
            "جاهز للتشغيل",
            "جاري استخراج رابط الصوت...",
            "جاري التحميل...",
            "قيد التشغيل",
            "التحكم",
            "-30ث",
            "+30ث",
            "تشغيل",
            "إيقاف مؤقت",
            "استئناف",
            "حفظ الموضع وإيقاف",
            "إغلاق",
            "مستوى الصوت",
            "حدث خطأ في آخر محاولة تشغيل",
            "يمكنك نسخ التفاصيل وإرسالها للتشخيص بسرعة.",
            "نسخ التفاصيل",
            "سجل التشغيل",
            "لا يوجد سجل تشغيل بعد.",
            "الإعدادات",
            "فتح الإعدادات",
            "مسح سجل التشغيل",
            "تم مسح سجل التشغيل",
            "الجودة الافتراضية للتشغيل",
            "///SAMPLEDEV©2026",
            "انتظر ربط المشغل أو أدخل رابطاً",
            "يرجى إدخال رابط يوتيوب صحيح",
            "لا توجد مسارات صوتية متاحة",
            "الحافظة فارغة",
            "تم حفظ موضع الاستماع",
            "يوتيوب طلب تحقق (reCAPTCHA). جرّب رابطاً آخر أو انتظر قليلاً.",
            "الفيديو مقيّد بالعمر ولا يمكن تشغيله حالياً.",
            "الفيديو غير متاح أو محذوف أو خاص.",
            "تعذّر تحليل الرابط حالياً. غالباً يحتاج تحديث extractor.",
            "حدث خطأ أثناء استخراج الرابط. التفاصيل: "
        )
    }
}

/**
 * The `when` is exhaustive, so a new AudioQuality value fails to compile until it gets a label
 * here and in qualityDescription.
 */
internal fun qualityLabel(
    quality: AudioQuality,
    strings: AppStrings,
): String {
    return when (quality) {
        AudioQuality.LOW -> strings.lowQuality
        AudioQuality.MEDIUM -> strings.mediumQuality
        AudioQuality.HIGH -> strings.highQuality
    }
}

internal fun qualityDescription(
    quality: AudioQuality,
    strings: AppStrings,
): String {
    return when (quality) {
        AudioQuality.LOW -> strings.lowQualityDesc
        AudioQuality.MEDIUM -> strings.mediumQualityDesc
        AudioQuality.HIGH -> strings.highQualityDesc
    }
}

/**
 * Negative input shows as 00:00, and minutes are not capped at 59. For example, 3,725,000 ms gives
 * 3725 s, which is 62 minutes and 5 seconds, shown as "62:05".
 */
internal fun formatMs(ms: Long): String {
    val safeMs = ms.coerceAtLeast(0L)
    val seconds = (safeMs / 1000L).toInt()
    val min = seconds / 60
    val sec = seconds % 60
    // Locale.US keeps ASCII digits and padding whatever the device locale, so the Arabic UI shows
    // the same "mm:ss" digits.
    return String.format(Locale.US, "%02d:%02d", min, sec)
}

// ── بانر شريط التجربة المجانية ──
@Composable
internal fun TrialBanner(
    hoursRemaining: Long,
    strings: AppStrings,
    onActivateClick: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // For 5 hours in English this shows the prefix, then "5", then " hours remaining". The
            // value is printed as passed, with no rounding or clamping here.
            Text(
                text = strings.trialBannerPrefix + hoursRemaining + strings.trialBannerHoursSuffix,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onTertiaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
            // The text's weight(1f) takes the leftover width and wraps, which keeps the spacer and
            // the activate button pinned at the row's end.
            Spacer(modifier = Modifier.width(8.dp))
            TextButton(onClick = onActivateClick) {
                trialBannerButtonContent(strings)
            }
        }
    }
}

@Composable
internal fun ActivationScreen(
    strings: AppStrings,
    language: AppLanguage,
    isSubmitting: Boolean,
    message: String,
    deviceId: String,
    onLanguageChange: (AppLanguage) -> Unit,
    onActivateClick: (String, String) -> Unit,
) {
    // rememberSaveable keeps the typed phone and code across configuration changes. Both reach the
    // caller only through onActivateClick, with the phone first and the code second.
    var phone by rememberSaveable { mutableStateOf("") }
    var activationCode by rememberSaveable { mutableStateOf("") }

    // Wrapping the list in the chosen direction mirrors the whole form for Arabic, whatever the
    // system locale is.
    val layoutDirection = if (language.isRtl()) LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                activationFormItem(
                    strings = strings,
                    phone = phone,
                    onPhoneChange = { phone = it },
                    activationCode = activationCode,
                    onActivationCodeChange = { activationCode = it },
                    isSubmitting = isSubmitting,
                    onActivateClick = onActivateClick,
                    deviceId = deviceId,
                )
            }
            // A blank message leaves the item out entirely rather than showing an empty slot.
            if (message.isNotBlank()) {
                item { activationMessageItem(message = message) }
            }
            item {
                activationLanguageItem(
                    strings = strings,
                    language = language,
                    onLanguageChange = onLanguageChange,
                )
            }
        }
    }
}

// تطبيع الهاتف لـ WhatsApp: يُحوّل لصيغة دولية + أرقام إنجليزية
internal fun formatPhoneForWhatsApp(input: String): String? {
    // Keeps only digits and one leading plus. Spaces, dashes and parentheses are skipped, and any
    // other character is dropped silently.
    val normalizedDigits = buildString {
        input.forEachIndexed { index, ch ->
            when {
                ch in '\u0660'..'\u0669' -> append('0' + (ch - '\u0660'))
                // Extended Arabic-Indic digits (U+06F0 to U+06F9) get the same offset treatment
                // from their own base.
                ch in '\u06F0'..'\u06F9' -> append('0' + (ch - '\u06F0'))
                // A plus counts only as the very first character of the raw input. After a leading
                // space, it sits at index 1 and is dropped.
                ch == '+' && index == 0 -> append(ch)
                ch == ' ' || ch == '-' || ch == '(' || ch == ')' -> Unit
                // Reached only for digits not handled above, so digits from other scripts are
                // appended unchanged.
                ch.isDigit() -> append(ch)
            }
        }
    }.trim()

    // Input with no usable characters, such as "abc" or "--", gives null rather than an empty
    // number.
    if (normalizedDigits.isBlank()) return null

    return when {
        // An explicit plus is trusted as already international, for example "+12 345-678" becomes
        // "+12345678".
        normalizedDigits.startsWith("+") -> normalizedDigits
        // The "00" international form becomes a plus, for example "0012345" becomes "+12345".
        normalizedDigits.startsWith("00") -> "+${normalizedDigits.drop(2)}"
        else -> {
            val digitsOnly = normalizedDigits.filter { it.isDigit() }
            when {
                // Digits that already begin with 968 only gain the plus. A leading 0 is replaced
                // by +968, and anything else gets +968 prepended, so "091234567" and "91234567"
                // both give "+96891234567".
                digitsOnly.startsWith("968") -> "+$digitsOnly"
                digitsOnly.startsWith("0") -> "+968${digitsOnly.drop(1)}"
                else -> "+968$digitsOnly"
            }
        }
    }
}

/**
 * Holds all player UI state and wires the MediaController's events into it. State holders, not
 * plain values, go down to PlayerScreenInnerContent, so the child's writes, such as seeking or
 * screen changes, land in the same state this function's effects and listener use.
 */
@Composable
fun PlayerScreen(
    controllerFuture: ListenableFuture<MediaController>?,
    history: List<HistoryItem>,
    isExtracting: Boolean,
    lastExtractionError: String,
    language: AppLanguage,
    defaultQuality: AudioQuality,
    onLanguageChange: (AppLanguage) -> Unit,
    onDefaultQualityChange: (AudioQuality) -> Unit,
    onClearHistory: () -> Unit,
    onDeleteHistoryItem: (HistoryItem) -> Unit,
    onPlayClick: (String, MediaController?, AudioQuality) -> Unit
) {
    val context = LocalContext.current
    // Rebuilt only when the language changes, not on every recomposition.
    val strings = remember(language) { appStrings(language) }
    val clipboardManager = remember(context) {
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }
    val layoutDirection = if (language.isRtl()) LayoutDirection.Rtl else LayoutDirection.Ltr
    val cardShape = RoundedCornerShape(24.dp)
    val innerShape = RoundedCornerShape(16.dp)

    // Plain remember, so the typed link resets on recreation, while currentScreen and
    // showPastePlayButton are restored.
    // The holders themselves are handed to PlayerScreenInnerContent, which reads and writes them.
    val urlState = remember { mutableStateOf("") }
    val showPastePlayButtonState = rememberSaveable { mutableStateOf(false) }
    var currentTitle by remember { mutableStateOf<String?>(null) }
    // Each value is kept both as a State object, which is passed down, and as a delegated var,
    // which the listener lambdas and the polling loop assign. Both refer to the same holder.
    val isPlayingState = remember { mutableStateOf(false) }
    var isPlaying by isPlayingState
    val isBufferingState = remember { mutableStateOf(false) }
    var isBuffering by isBufferingState
    val mediaControllerState = remember { mutableStateOf<MediaController?>(null) }
    var mediaController by mediaControllerState
    val currentScreenState = rememberSaveable { mutableStateOf(AppScreen.HOME) }
    var currentScreen by currentScreenState
    val currentPositionMsState = remember { mutableLongStateOf(0L) }
    var currentPositionMs by currentPositionMsState
    val durationMsState = remember { mutableLongStateOf(0L) }
    var durationMs by durationMsState
    val isSeekingState = remember { mutableStateOf(false) }
    val isSeeking by isSeekingState
    val seekPreviewMsState = remember { mutableLongStateOf(0L) }

    // Keyed by history item URL and shared with the player listener and storePosition. Writes from
    // either side trigger recomposition of the history rows.
    val historyProgress = remember { mutableStateMapOf<String, Float>() }
    val historyPosition = remember { mutableStateMapOf<String, Long>() }
    val historyDuration = remember { mutableStateMapOf<String, Long>() }

    // The loading indicator covers both link extraction, driven by the caller, and player
    // buffering, driven by the listener.
    val showLoading = isExtracting || isBuffering
    // The same private preferences file that storePosition writes and loadProgress, loadPosition
    // and loadDuration read.
    val sharedPref = remember(context) {
        context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
    }

    val selectedQualityOption = defaultQuality
    val displayedTitle = currentTitle ?: strings.ready

    // Reruns only when a different future instance is passed. On a null future nothing connects,
    // mediaController stays null, and handlePlayAction shows the wait message.
    LaunchedEffect(controllerFuture) {
        controllerFuture?.apply {
            // With directExecutor the callback runs on the thread that completes the future, or at
            // once if it has already completed. get() therefore returns without blocking, or
            // throws if the connection failed; that failure is only logged and leaves the
            // controller null.
            addListener({
                try {
                    mediaController = get()
                    // The listener gets getters for the controller and duration instead of their
                    // current values. It therefore always reads the latest state rather than what
                    // existed when it was attached.
                    mediaController?.addListener(
                        playerListener(
                            onIsPlayingChange = { isPlaying = it },
                            strings = strings,
                            onIsBufferingChange = { isBuffering = it },
                            mediaController = { mediaController },
                            onCurrentTitleChange = { currentTitle = it },
                            historyDuration = historyDuration,
                            historyPosition = historyPosition,
                            sharedPref = sharedPref,
                            historyProgress = historyProgress,
                            durationMs = { durationMs },
                        )
                    )
                } catch (e: Exception) {
                    Log.e("PlayerScreen", "Controller listener error", e)
                }
            }, MoreExecutors.directExecutor())
        }
    }

    // Timer دوري لتحديث الموضع كل 500ms
    LaunchedEffect(mediaController, isSeeking) {
        // The loop only ends when the coroutine is cancelled. Because isSeeking is an effect key,
        // starting or ending a drag restarts it with the fresh flag.
        while (true) {
            val controller = mediaController
            // Skipped while the user drags, so the poll does not overwrite the position being
            // previewed.
            if (controller != null && !isSeeking) {
                currentPositionMs = controller.currentPosition.coerceAtLeast(0L)
                val mediaDuration = controller.duration
                // An unknown duration, which Media3 reports as a negative value, is stored as 0 so
                // the UI never shows a negative total.
                durationMs = if (mediaDuration > 0L) {
                    mediaDuration
                } else {
                    0L
                }
            }
            // delay is also the cancellation point that lets the effect restart when its keys
            // change.
            delay(500L)
        }
    }

    // Loads saved values for each history URL whenever the list changes. An item with URL u reads
    // the keys u, u_progress and u_duration. Entries for URLs that have left the list stay in the
    // maps.
    LaunchedEffect(history) {
        history.forEach { item ->
            historyProgress[item.url] = loadProgress(sharedPref, item.url)
            historyPosition[item.url] = loadPosition(sharedPref, item.url)
            historyDuration[item.url] = loadDuration(sharedPref, item.url)
        }
    }

    CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
        // The top bar only switches currentScreen. PlayerScreenInnerContent returns a content
        // function, which is invoked with the scaffold padding p so content clears the bar.
        Scaffold(
            topBar = {
                PlayerTopBar(
                    strings = strings,
                    currentScreen = currentScreen,
                    onScreenChange = { currentScreen = it },
                )
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { p ->
            PlayerScreenInnerContent(
                strings = strings,
                language = language,
                defaultQuality = defaultQuality,
                cardShape = cardShape,
                innerShape = innerShape,
                onLanguageChange = onLanguageChange,
                onDefaultQualityChange = onDefaultQualityChange,
                onClearHistory = onClearHistory,
                context = context,
                showPastePlayButtonDelegate = showPastePlayButtonState,
                clipboardManager = clipboardManager,
                isExtracting = isExtracting,
                sharedPref = sharedPref,
                onPlayClick = onPlayClick,
                selectedQualityOption = selectedQualityOption,
                displayedTitle = displayedTitle,
                showLoading = showLoading,
                lastExtractionError = lastExtractionError,
                history = history,
                onDeleteHistoryItem = onDeleteHistoryItem,
                currentScreenDelegate = currentScreenState,
                urlDelegate = urlState,
                mediaControllerDelegate = mediaControllerState,
                historyDuration = historyDuration,
                historyPosition = historyPosition,
                durationMsDelegate = durationMsState,
                historyProgress = historyProgress,
                isBufferingDelegate = isBufferingState,
                isPlayingDelegate = isPlayingState,
                isSeekingDelegate = isSeekingState,
                seekPreviewMsDelegate = seekPreviewMsState,
                currentPositionMsDelegate = currentPositionMsState,
            )(p)
        }
    }
}

/**
 * The position itself is stored under the bare media id, while progress and duration use these
 * suffixed keys. For an id X, the three keys are X, X_progress and X_duration.
 */
private fun progressKey(mediaId: String): String = "${mediaId}_progress"
private fun durationKey(mediaId: String): String = "${mediaId}_duration"

/**
 * A missing key reads as 0. Stored values are clamped to the 0 to 1 range expected by the progress
 * bar.
 */
private fun loadProgress(sharedPref: SharedPreferences, mediaId: String): Float {
    return sharedPref.getFloat(progressKey(mediaId), 0f).coerceIn(0f, 1f)
}

/**
 * Reads the bare-id key that storePosition writes the position to, defaulting to 0 ms.
 */
private fun loadPosition(sharedPref: SharedPreferences, mediaId: String): Long {
    return sharedPref.getLong(mediaId, 0L).coerceAtLeast(0L)
}

private fun loadDuration(sharedPref: SharedPreferences, mediaId: String): Long {
    return sharedPref.getLong(durationKey(mediaId), 0L).coerceAtLeast(0L)
}

/**
 * Updates the observable map first, so the UI reflects the change at once, then writes to
 * preferences asynchronously through apply().
 */
private fun persistProgress(
    historyProgress: MutableMap<String, Float>,
    sharedPref: SharedPreferences,
    mediaId: String,
    progress: Float,
) {
    val safeProgress = progress.coerceIn(0f, 1f)
    historyProgress[mediaId] = safeProgress
    sharedPref.edit().putFloat(progressKey(mediaId), safeProgress).apply()
}

internal fun saveCurrentPosition(
    sharedPref: SharedPreferences,
    historyDuration: MutableMap<String, Long>,
    historyPosition: MutableMap<String, Long>,
    context: Context,
    strings: AppStrings,
    mediaController: MediaController?,
    url: String,
    durationMs: Long,
    historyProgress: MutableMap<String, Float>,
    showToast: Boolean,
) {
    // With no loaded item the controller's position belongs to no video, so nothing is saved.
    val controller = mediaController?.takeIf { it.currentMediaItem != null } ?: return
    // Prefers the loaded item's media id. Only when that is missing or blank does it fall back to
    // the trimmed url argument, and it returns without saving if both are blank.
    val mediaId = controller.currentMediaItem?.mediaId
        ?.takeIf { it.isNotBlank() }
        ?: url.trim().takeIf { it.isNotBlank() }
        ?: return

    storePosition(sharedPref, historyDuration, historyPosition, controller, mediaId, durationMs, historyProgress)
    // handlePlayAction passes false because a new link is about to load. Only an explicit save
    // shows the confirmation.
    if (showToast) {
        Toast.makeText(context, strings.positionSaved, Toast.LENGTH_SHORT).show()
    }
}

private fun storePosition(
    sharedPref: SharedPreferences,
    historyDuration: MutableMap<String, Long>,
    historyPosition: MutableMap<String, Long>,
    controller: MediaController,
    mediaId: String,
    durationMs: Long,
    historyProgress: MutableMap<String, Float>,
) {
    // Clamped because the controller can report a negative position before anything is prepared.
    val currentPosition = controller.currentPosition.coerceAtLeast(0L)
    // The controller's duration wins when it is known. Otherwise the caller's last polled duration
    // is used, which is 0 when neither is known.
    val totalDuration = controller.duration.takeIf { it > 0L } ?: durationMs
    // The position is always saved, even when the duration is unknown and no progress can be
    // computed.
    sharedPref.edit().putLong(mediaId, currentPosition).apply()
    // Progress needs a positive total; for example, 90,000 ms of 360,000 ms stores 0.25. With a
    // zero total, progress and duration keep their previous saved values.
    if (totalDuration > 0L) {
        persistProgress(
            historyProgress = historyProgress,
            sharedPref = sharedPref,
            mediaId = mediaId,
            progress = currentPosition.toFloat() / totalDuration.toFloat(),
        )
        historyDuration[mediaId] = totalDuration
        sharedPref.edit().putLong(durationKey(mediaId), totalDuration).apply()
    }
    // The in-memory position is updated last, after the preference writes have been queued.
    historyPosition[mediaId] = currentPosition
}

/**
 * Reports playing, buffering and the title of the loaded item, and stores its position, progress
 * and duration under saveCurrentPosition's keys whenever playback pauses or ends.
 */
internal fun playerListener(
    onIsPlayingChange: (Boolean) -> Unit,
    strings: AppStrings,
    onIsBufferingChange: (Boolean) -> Unit,
    mediaController: () -> MediaController?,
    onCurrentTitleChange: (String?) -> Unit,
    historyDuration: MutableMap<String, Long>,
    historyPosition: MutableMap<String, Long>,
    sharedPref: SharedPreferences,
    historyProgress: MutableMap<String, Float>,
    durationMs: () -> Long,
): Player.Listener = object : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        onIsPlayingChange(isPlaying)
        // Reads the controller through the getter, so it sees the one PlayerScreen currently
        // holds. A missing controller still reports the playing flag but saves nothing.
        val controller = mediaController() ?: return
        // Items without a non-blank media id are never saved from here, because there would be no
        // key to store them under.
        val mediaId = controller.currentMediaItem?.mediaId?.takeIf { it.isNotBlank() } ?: return
        // Only a pause or the end counts: while a new item loads the state is idle or buffering,
        // and the old item's duration would be stored for the new one.
        val state = controller.playbackState
        if (!isPlaying && (state == Player.STATE_READY || state == Player.STATE_ENDED)) {
            storePosition(sharedPref, historyDuration, historyPosition, controller, mediaId, durationMs(), historyProgress)
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Any state other than buffering clears the flag, so reaching ready, idle or ended hides
        // the spinner.
        onIsBufferingChange(playbackState == Player.STATE_BUFFERING)
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        // Metadata without a title shows the ready text instead of leaving the old title on
        // screen.
        onCurrentTitleChange(mediaMetadata.title?.toString() ?: strings.ready)
    }
}

internal fun seekBy(
    mediaController: MediaController?,
    deltaMs: Long,
) {
    // Does nothing until a controller is connected.
    val controller = mediaController ?: return
    // Only the lower bound is clamped: at 10,000 ms, a −30,000 ms seek goes to 0. Forward seeks
    // are passed to the player unchanged.
    val targetPosition = (controller.currentPosition + deltaMs).coerceAtLeast(0L)
    controller.seekTo(targetPosition)
}

/**
 * The cases are checked in order, and each depends on the earlier ones having failed. A new valid
 * link loads, the same or an empty link toggles pause and resume, and an empty link with nothing
 * loaded is forwarded as typed.
 */
internal fun handlePlayAction(
    context: Context,
    strings: AppStrings,
    onPlayClick: (String, MediaController, AudioQuality) -> Unit,
    selectedQualityOption: AudioQuality,
    mediaController: MediaController?,
    url: String,
    sharedPref: SharedPreferences,
    historyDuration: MutableMap<String, Long>,
    historyPosition: MutableMap<String, Long>,
    durationMs: Long,
    historyProgress: MutableMap<String, Float>,
) {
    // Null for empty input, non-YouTube hosts or unparsable text. A recognised video becomes one
    // canonical watch URL, which makes the media id comparison below work across link forms.
    val normalizedUrl = normalizeYoutubeUrlInput(url)
    val currentMediaId = mediaController?.currentMediaItem?.mediaId
    when {
        mediaController == null -> {
            Toast.makeText(context, strings.waitForPlayerOrUrl, Toast.LENGTH_SHORT).show()
        }

        // Non-empty text that is not a YouTube link is rejected before anything is saved or
        // loaded.
        url.isNotBlank() && normalizedUrl == null -> {
            Toast.makeText(context, strings.invalidYoutubeUrl, Toast.LENGTH_SHORT).show()
        }

        // A link different from the loaded item first saves the old item's position silently, then
        // loads the canonical form at the chosen quality.
        normalizedUrl != null && normalizedUrl != currentMediaId -> {
            saveCurrentPosition(
                sharedPref = sharedPref,
                historyDuration = historyDuration,
                historyPosition = historyPosition,
                context = context,
                strings = strings,
                mediaController = mediaController,
                url = url,
                durationMs = durationMs,
                historyProgress = historyProgress,
                showToast = false,
            )
            onPlayClick(normalizedUrl, mediaController, selectedQualityOption)
        }

        // mediaController is smart-cast to non-null here because the first case returned on null.
        // This case is reached when the input is empty or matches the loaded item.
        mediaController.isPlaying -> {
            mediaController.pause()
        }

        // Paused or stopped with an item still loaded: resume it rather than reloading.
        mediaController.currentMediaItem != null -> {
            mediaController.play()
        }

        else -> {
            // Only reachable with blank input and no loaded item, because any valid link would
            // have matched the earlier load case. onPlayClick therefore receives the raw blank
            // text.
            onPlayClick(url, mediaController, selectedQualityOption)
        }
    }
}

@Composable
internal fun SettingsScreen(
    strings: AppStrings,
    language: AppLanguage,
    defaultQuality: AudioQuality,
    cardShape: RoundedCornerShape,
    innerShape: RoundedCornerShape,
    onLanguageChange: (AppLanguage) -> Unit,
    onDefaultQualityChange: (AudioQuality) -> Unit,
    onClearHistory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The sections always appear in this order: language, default quality, history clearing, then
    // about. The caller's modifier sizes the whole list.
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            settingsLanguageItem(
                cardShape = cardShape,
                strings = strings,
                language = language,
                innerShape = innerShape,
                onLanguageChange = onLanguageChange,
            )
        }
        item {
            settingsQualityItem(
                cardShape = cardShape,
                strings = strings,
                defaultQuality = defaultQuality,
                innerShape = innerShape,
                onDefaultQualityChange = onDefaultQualityChange,
            )
        }
        item {
            settingsHistoryItem(
                cardShape = cardShape,
                onClearHistory = onClearHistory,
                innerShape = innerShape,
                strings = strings,
            )
        }
        item {
            settingsAboutItem(strings = strings)
        }
    }
}

@Composable
internal fun LanguageButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape,
    onClick: () -> Unit,
) {
    // The selected option uses a filled button and the other an outlined one. Both share height,
    // shape and padding, so switching the selection does not shift the layout.
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier.heightIn(min = 48.dp),
            shape = shape,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
        ) {
            Text(text, textAlign = TextAlign.Center, maxLines = 1)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.heightIn(min = 48.dp),
            shape = shape,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
        ) {
            Text(text, textAlign = TextAlign.Center, maxLines = 1)
        }
    }
}

@Composable
fun HistoryRow(
    item: HistoryItem,
    progress: Float,
    stoppedPositionMs: Long,
    totalDurationMs: Long,
    onDelete: () -> Unit,
    onClick: () -> Unit,
) {
    // Clamped again here, since callers may pass map values that were never stored through
    // persistProgress.
    val safeProgress = progress.coerceIn(0f, 1f)
    // An item counts as finished just short of the end; for example, 353 s of 360 s is about
    // 0.981, which is completed. That changes both the card colour and the bar colour.
    val isCompleted = safeProgress >= 0.98f

    // The whole card opens the item, while the delete button handles its own clicks separately.
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = if (isCompleted) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            }
        ),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ── أيقونة مستمعي ──
            Surface(
                modifier = Modifier.size(44.dp),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                historyRowIcon()
            }

            Column(
                modifier = Modifier.weight(1f),
            ) {
                Column(modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),) {
                    Text(
                        text = item.title,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(4.dp))
                    // ── مدة الاستماع ──
                    Text(
                        text = formatMs(stoppedPositionMs) + " / " + formatMs(totalDurationMs),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                Spacer(Modifier.height(6.dp))
                // ── شريط التقدم ──
                LinearProgressIndicator(
                    progress = { safeProgress },
                    modifier = Modifier.fillMaxWidth().height(6.dp),
                    color = if (isCompleted) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.secondary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                )

            }

            // ── زر حذف ──
            IconButton(onClick = onDelete) {
                historyRowDeleteIcon()            }
        }
    }
}
private fun normalizeYoutubeUrlInput(raw: String): String? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null

    // Input without a scheme, such as "youtu.be/abc", parses with no host and is rejected below,
    // so links need http or https.
    val uri = runCatching { Uri.parse(trimmed) }.getOrNull() ?: return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    // A substring test, so subdomains such as m.youtube.com or music.youtube.com are accepted
    // along with the main hosts.
    val isYoutubeHost = host.contains("youtube.com") || host.contains("youtu.be")
    if (!isYoutubeHost) return null

    val videoId = when {
        host == "youtu.be" || host.endsWith(".youtu.be") -> uri.lastPathSegment
        // Shorts links carry the id as the second segment, so "/shorts/xyz" has the segments
        // "shorts" and "xyz" and yields "xyz". Every other path uses the v query parameter.
        uri.path?.startsWith("/shorts/") == true -> uri.pathSegments.getOrNull(1)
        else -> uri.getQueryParameter("v")
    }?.trim()?.takeIf { it.isNotEmpty() }

    // When no id is found, such as on a channel page, the trimmed text comes back unchanged rather
    // than null. It still counts as a valid link in handlePlayAction.
    return if (videoId != null) "https://www.youtube.com/watch?v=$videoId" else trimmed
}
