/*
 * Runs the app's one activity: onCreate restores the settings and history, connects a
 * MediaController to PlaybackService and starts the licence check, all before it composes
 * MainScreenContent. The coroutines here run in lifecycleScope on the main thread and move to
 * Dispatchers.IO only for the server call or the extraction, so the Compose state they write is
 * always set on the main thread. extractAndPlay turns a link into a media item for the controller.
 * Each history change made here is followed by saveHistory, so the stored copy matches
 * historyState.
 */
package com.example.youtubeinbackground

import android.content.ComponentName
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.ParsingException
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * Holds the state MainScreenContent reads: language, default quality, licence and trial status,
 * activation, extraction and the playback history. Settings and history live in app_prefs;
 * listening positions live in player_prefs, which PlayerScreen reads and writes.
 */
class MainActivity : ComponentActivity() {
    val appLanguage = mutableStateOf(AppLanguage.EN)
    val defaultQuality = mutableStateOf(AudioQuality.MEDIUM)
    /**
     * Starts true and is cleared only at the end of checkLicense, after the other licence and
     * trial fields are set.
     */
    val isLicenseChecking = mutableStateOf(true)
    val isLicenseValid = mutableStateOf(false)
    val isInTrial = mutableStateOf(false)
    /**
     * Whole hours left, truncated toward zero, so the value is 0 or negative once the trial has
     * ended.
     */
    val trialHoursRemaining = mutableLongStateOf(0L)
    val isActivationSubmitting = mutableStateOf(false)
    val activationMessage = mutableStateOf("")
    val isExtracting = mutableStateOf(false)
    /**
     * Empty means no error. extractAndPlay clears it only after a successful start.
     */
    val lastExtractionError = mutableStateOf("")
    /**
     * Newest first, since extractAndPlay inserts at index 0; the JSON array in the preferences
     * mirrors it.
     */
    val historyState = mutableStateListOf<HistoryItem>()
    /**
     * Set in onCreate and handed to MediaController.releaseFuture in onDestroy.
     */
    var controllerFuture: ListenableFuture<MediaController>? = null
        private set

    /**
     * Lazy, so the preferences are opened on first use, which happens in onCreate after
     * super.onCreate.
     */
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key gives EN. The locale is applied right away, before setContent, so the
        // first composition already uses it.
        appLanguage.value = prefs.getString(KEY_LANGUAGE, null)?.let { AppLanguage.valueOf(it) } ?: AppLanguage.EN
        applyAppLocale(appLanguage.value)
        defaultQuality.value = prefs.getString(KEY_QUALITY, null)?.let { AudioQuality.valueOf(it) } ?: AudioQuality.MEDIUM
        // History is stored as a JSON array of objects with url and title. A missing key parses as
        // an empty array, so the loop adds nothing.
        val history = JSONArray(prefs.getString(KEY_HISTORY, "[]"))
        for (i in 0 until history.length()) {
            val entry = history.getJSONObject(i)
            historyState.add(HistoryItem(entry.getString("url"), entry.getString("title")))
        }
        // The controller connects asynchronously, and until the future completes there is no
        // controller to play through.
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        controllerFuture = MediaController.Builder(this, token).buildAsync()
        // Launched before setContent, so isLicenseChecking is still true during the first
        // composition.
        checkLicense()
        setContent {
            MaterialTheme {
                MainScreenContent(this)()
            }
        }
    }

    override fun onDestroy() {
        // releaseFuture releases the controller if it connected, or cancels the connection if it
        // is still pending.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        super.onDestroy()
    }

    /**
     * Asks the licence server first. Without a licence, the trial runs for 24 hours from the first
     * start, whose time is stored once; a clock set before that start ends the trial too.
     */
    private fun checkLicense() {
        val deviceId = resolveAppDeviceId()
        lifecycleScope.launch {
            // Only the server call runs on Dispatchers.IO; the code after it resumes on the main
            // thread.
            val answer = withContext(Dispatchers.IO) { LicenseServer.check(deviceId) }
            val now = System.currentTimeMillis()
            // A stored start of 0 or less counts as none. In that case now becomes the start and
            // is saved, so the first run begins a full trial.
            val trialStart = prefs.getLong(KEY_TRIAL_START, 0L).takeIf { it > 0L }
                ?: now.also { prefs.edit().putLong(KEY_TRIAL_START, it).apply() }
            // Example: a start 5.5 h ago leaves 24 − 5.5 = 18.5 h, which the hour division below
            // truncates to 18.
            val trialLeftMs = TRIAL_MS - (now - trialStart)
            // A valid licence never counts as trial. The now >= trialStart test rejects a start in
            // the future; a start 2 h ahead would otherwise leave 26 h.
            isInTrial.value = !answer.valid && now >= trialStart && trialLeftMs > 0L
            trialHoursRemaining.longValue = trialLeftMs / HOUR_MS
            isLicenseValid.value = answer.valid || isInTrial.value
            // The expiry text is set only when the licence and the trial both fail; otherwise
            // activationMessage keeps its value.
            if (!isLicenseValid.value) {
                activationMessage.value = appStrings(appLanguage.value).trialExpiredMessage
            }
            isLicenseChecking.value = false
        }
    }

    /** A random id made on first use and kept in the preferences, so it stays across restarts. */
    fun resolveAppDeviceId(): String = prefs.getString(KEY_DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    /**
     * Persists the name only; it neither sets appLanguage nor applies the locale.
     */
    fun saveLanguage(language: AppLanguage) {
        prefs.edit().putString(KEY_LANGUAGE, language.name).apply()
    }

    fun applyAppLocale(language: AppLanguage) {
        // Builds the locale from the lowercased enum name, so EN gives "en" and AR gives "ar".
        val locale = Locale(language.name.lowercase(Locale.ROOT))
        // setDefault changes the process-wide default, so locale-sensitive formatting changes
        // everywhere in the app.
        Locale.setDefault(locale)
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        // The deprecated updateConfiguration changes the activity's existing resources in place
        // instead of returning a new context, hence the suppression.
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /**
     * Persists the name only; defaultQuality itself is not changed here.
     */
    fun saveDefaultQuality(quality: AudioQuality) {
        prefs.edit().putString(KEY_QUALITY, quality.name).apply()
    }

    /**
     * Sends the phone and key with the device id. isActivationSubmitting stays true for the whole
     * request. Here the server's answer alone decides isLicenseValid, and its message replaces
     * activationMessage.
     */
    fun activateApp(phone: String, key: String) {
        isActivationSubmitting.value = true
        val deviceId = resolveAppDeviceId()
        lifecycleScope.launch {
            val answer = withContext(Dispatchers.IO) { LicenseServer.activate(deviceId, phone, key) }
            activationMessage.value = answer.message
            isLicenseValid.value = answer.valid
            isActivationSubmitting.value = false
        }
    }

    /**
     * Empties the list and its stored copy. Listening positions in player_prefs stay.
     */
    fun clearHistory() {
        historyState.clear()
        saveHistory()
    }

    fun removeHistoryItem(url: String) {
        // Removes every entry with this url, duplicates included, before the stored list is
        // rewritten.
        historyState.removeAll { it.url == url }
        saveHistory()
    }

    /**
     * Rewrites the whole array in list order. apply writes it to disk in the background.
     */
    private fun saveHistory() {
        val history = JSONArray()
        historyState.forEach { history.put(JSONObject().put("url", it.url).put("title", it.title)) }
        prefs.edit().putString(KEY_HISTORY, history.toString()).apply()
    }

    /**
     * Extracts the link's audio streams off the main thread and plays the one that fits the
     * quality: LOW the lowest bitrate, HIGH the highest, MEDIUM the middle one. The item starts at
     * the position saved for the link, which then moves to the top of the history.
     */
    fun extractAndPlay(url: String, controller: MediaController?, quality: AudioQuality) {
        // A null controller returns at once, before isExtracting is set, so nothing shows as busy
        // and no error is reported.
        val player = controller ?: return
        val strings = appStrings(appLanguage.value)
        isExtracting.value = true
        lifecycleScope.launch {
            try {
                // getInfo does network and parsing work, so it runs on Dispatchers.IO.
                val info = withContext(Dispatchers.IO) { StreamInfo.getInfo(url) }
                // Sorted ascending by average bitrate, so LOW and HIGH take the two ends.
                val streams = info.audioStreams.sortedBy { it.averageBitrate }
                if (streams.isEmpty()) {
                    lastExtractionError.value = strings.noAudioStreams
                    return@launch
                }
                val stream = when (quality) {
                    AudioQuality.LOW -> streams.first()
                    // size / 2 rounds down. 5 streams give index 2, the true middle. 4 give index
                    // 2, the upper of the two middle ones. 1 gives index 0 for every quality.
                    AudioQuality.MEDIUM -> streams[streams.size / 2]
                    AudioQuality.HIGH -> streams.last()
                }
                val streamUri = Uri.parse(stream.content)
                // The media id is the link, which is also the key of its saved position. The
                // stream uri is copied into the request metadata as well, where PlaybackService
                // reads it back.
                val item = MediaItem.Builder()
                    .setMediaId(url)
                    .setUri(streamUri)
                    .setMediaMetadata(MediaMetadata.Builder().setTitle(info.name).build())
                    .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(streamUri).build())
                    .build()
                // Positions are read from player_prefs with the link as key. A link with none
                // saved starts at 0.
                val startMs = getSharedPreferences("player_prefs", MODE_PRIVATE).getLong(url, 0L)
                player.setMediaItem(item, startMs)
                player.prepare()
                player.play()
                // Remove, then insert at 0, so the link appears only once, at the top, with its
                // current title.
                historyState.removeAll { it.url == url }
                historyState.add(0, HistoryItem(url, info.name))
                saveHistory()
                lastExtractionError.value = ""
            } catch (e: ReCaptchaException) {
                lastExtractionError.value = strings.recaptchaError
            } catch (e: AgeRestrictedContentException) {
                lastExtractionError.value = strings.ageRestrictedError
            } catch (e: ContentNotAvailableException) {
                lastExtractionError.value = strings.unavailableError
            } catch (e: ParsingException) {
                lastExtractionError.value = strings.parsingError
            } catch (e: Exception) {
                // Any other failure shows the prefix plus the exception's message, or its toString
                // when the message is null.
                lastExtractionError.value = strings.genericExtractionErrorPrefix + (e.message ?: e.toString())
            } finally {
                // Runs on every path, including the early return when there are no streams.
                isExtracting.value = false
            }
        }
    }

    /**
     * PREFS_NAME and KEY_TRIAL_START are internal, not private, so LicenceTest can seed the trial
     * start before launch.
     */
    internal companion object {
        const val PREFS_NAME = "app_prefs"
        const val KEY_TRIAL_START = "trial_start"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_QUALITY = "default_quality"
        private const val KEY_HISTORY = "history"
        private const val KEY_DEVICE_ID = "device_id"
        private const val HOUR_MS = 3_600_000L
        /**
         * 24 × 3,600,000 = 86,400,000 ms.
         */
        private const val TRIAL_MS = 24 * HOUR_MS
    }
}
