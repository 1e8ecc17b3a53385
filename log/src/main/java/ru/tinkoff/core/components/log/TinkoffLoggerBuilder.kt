/*
 * Collects logger options through chained setters and turns them into a LoggerDelegate in build().
 * Each setter only stores a value and returns the same builder, so nothing is created until
 * build(), which requires the Sage params provider and Sage base URL to be set first. build()
 * picks the logging settings and trigger, draws a sampling decision, and then makes either a
 * started sampled-out delegate or a full delegate. The full delegate is wired from one shared Gson
 * and OkHttpClient to a time provider, a storage, a reporter and a log entry factory, and is
 * wrapped by any added filters. Any exception during that wiring is reported and replaced by a
 * no-op delegate.
 */
package ru.tinkoff.core.components.log

import android.content.Context

import androidx.annotation.IntRange

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.UUID

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.tinkoff.core.components.log.filter.CompositeLoggingFilter
import ru.tinkoff.core.components.log.filter.LevelLoggingFilter
import ru.tinkoff.core.components.log.filter.LoggerDelegateFilterWrapper
import ru.tinkoff.core.components.log.filter.LoggingFilter
import ru.tinkoff.core.components.log.filter.TagLoggingFilter
import ru.tinkoff.core.components.log.internal.LoggerDelegate
import ru.tinkoff.core.components.log.metrics.DefaultEventReporter
import ru.tinkoff.core.components.log.metrics.EventReporter
import ru.tinkoff.core.components.log.reporter.Reporter
import ru.tinkoff.core.components.log.reporter.gson.EntryParamsAppender
import ru.tinkoff.core.components.log.reporter.gson.LogEntryGsonAdapter
import ru.tinkoff.core.components.log.reporter.gson.SystemEntryParamsAppender
import ru.tinkoff.core.components.log.reporter.sage.GzipAdapter
import ru.tinkoff.core.components.log.reporter.sage.SageAdditionalParams
import ru.tinkoff.core.components.log.reporter.sage.SageReporter
import ru.tinkoff.core.components.log.reporter.sage.SageServiceFactory
import ru.tinkoff.core.components.log.sampling.DisabledSampling
import ru.tinkoff.core.components.log.sampling.MurmurHashSampling
import ru.tinkoff.core.components.log.sampling.Sampling
import ru.tinkoff.core.components.log.settings.LoggerSPSettings
import ru.tinkoff.core.components.log.settings.LoggingSettings
import ru.tinkoff.core.components.log.storage.GzipLogEntryBytesAdapter
import ru.tinkoff.core.components.log.storage.LogEntryBytesAdapterImpl
import ru.tinkoff.core.components.log.storage.RotatingFileStorage
import ru.tinkoff.core.components.log.storage.SizeLimitPolicy
import ru.tinkoff.core.components.log.storage.Storage
import ru.tinkoff.core.components.log.time.LocalTimeProvider
import ru.tinkoff.core.components.log.time.RemoteTimeProvider
import ru.tinkoff.core.components.log.time.TimeProvider
import ru.tinkoff.core.components.log.time.api.TimeRequest
import ru.tinkoff.core.components.log.time.api.TimeService
import ru.tinkoff.core.components.log.trigger.ExponentialBackoffTrigger
import ru.tinkoff.core.components.log.trigger.LoggingTrigger
import ru.tinkoff.core.components.log.trigger.SamplingAware

/**
 * The builder is mutable and build() writes the resolved directory back into workingDir, so a
 * second build() on the same instance reuses it; filters keep accumulating across add calls.
 */
class TinkoffLoggerBuilder {

    //region Default params
    private var workingDir: File? = null
    /**
     * Total limit handed to SizeLimitPolicy for the default storage only; ignored when
     * customStorage is set.
     */
    private var storageSize = DEFAULT_STORAGE_SIZE
    /**
     * Per-file limit handed to RotatingFileStorage; default 512000, and storageFileSize() only
     * accepts values below 10,000,000.
     */
    private var storageFileSize = DEFAULT_STORAGE_FILE_SIZE
    /**
     * Used only by the default ExponentialBackoffTrigger; a custom trigger ignores both intervals.
     */
    private var checkingInterval = DEFAULT_CHECKING_INTERVAL
    private var silenceInterval = DEFAULT_SILENCE_INTERVAL
    private var customStorage: Storage? = null
    private var paramsAppender: EntryParamsAppender = SystemEntryParamsAppender()
    private var customLoggingSettings: LoggingSettings? = null
    private var customTrigger: LoggingTrigger? = null
    private var sageAdditionalParamsProvider: (() -> SageAdditionalParams)? = null
    /**
     * Kept in insertion order; applyFiltersIfNeed uses a single filter directly and combines two
     * or more in a CompositeLoggingFilter.
     */
    private val filters: MutableCollection<LoggingFilter> = mutableListOf()
    /**
     * Affects only the Sage reporter's GzipAdapter; the default storage always gzips entries.
     */
    private var isGzipEnabled: Boolean = true
    private var useSingleSuccessInterval = false
    private var initFailCallback: ((Exception) -> Unit)? = null
    private var exceptionHandler: ((Throwable) -> Unit)? = null
    /**
     * A factory rather than one instance: the default returns a new SimpleDateFormat on every
     * call.
     */
    private var dateFormatInitializer: () -> DateFormat = { SimpleDateFormat(LOG_ENTRY_DATE_FORMAT) }
    /**
     * Default reporter's callback ignores both arguments, so metrics go nowhere unless
     * eventReporter() is called.
     */
    private var eventReporter: EventReporter = DefaultEventReporter { _, _ -> }
    private var isServerTimeSyncEnabled: Boolean = true
    private var timeApiBaseUrl: String = PROD_TIME_API_BASE_URL
    /**
     * Sentinel -1 means no sampling; any value accepted by samplePercent() switches
     * createSampling() to MurmurHashSampling.
     */
    private var samplePercent = SAMPLING_DISABLED
    //endregion

    //region New log reporter settings
    private var customGson: Gson? = null
    /**
     * When set, the full delegate uses this instead of building a Sage reporter.
     */
    internal var customReporter: Reporter? = null
    internal var customOkHttpClient: OkHttpClient? = null
    //endregion

    //region Gson
    fun entryParamsAppender(entryParamsAppender: EntryParamsAppender): TinkoffLoggerBuilder {
        this.paramsAppender = entryParamsAppender
        return this
    }
    //endregion

    //region Trigger
    fun useSingleSuccessInterval(value: Boolean): TinkoffLoggerBuilder {
        useSingleSuccessInterval = value
        return this
    }
    //endregion

    //region Sage
    internal var sageBaseUrl: String? = null

    /**
     * Still required by build() even when a custom reporter is given, because the null check runs
     * before that choice.
     */
    fun useBaseUrl(url: String): TinkoffLoggerBuilder {
        this.sageBaseUrl = url
        return this
    }

    fun workingDir(dir: File): TinkoffLoggerBuilder {
        this.workingDir = dir
        return this
    }

    /**
     * Shared by the time API client and the Sage service; without it build() makes one new
     * OkHttpClient for both.
     */
    fun okHttpClient(client: OkHttpClient): TinkoffLoggerBuilder {
        this.customOkHttpClient = client
        return this
    }
    //endregion

    //region Logging settings

    fun checkingInterval(interval: Long): TinkoffLoggerBuilder {
        this.checkingInterval = interval
        return this
    }

    fun silenceInterval(interval: Long): TinkoffLoggerBuilder {
        this.silenceInterval = interval
        return this
    }
    //endregion

    //region Dependencies

    fun customGson(gson: Gson): TinkoffLoggerBuilder {
        // Replaces the whole Gson, so createGson() registers no LogEntryGsonAdapter and the params
        // appender and date format setters have no effect on serialization.
        this.customGson = gson
        return this
    }

    //endregion

    //region Storage

    fun storageSize(sizeKb: Long): TinkoffLoggerBuilder {
        this.storageSize = sizeKb
        return this
    }

    fun storageFileSize(sizeKb: Long): TinkoffLoggerBuilder {
        // Zero and negative values pass; a value of 10,000,000 or more throws
        // IllegalArgumentException straight to the caller.
        require(10_000_000L > sizeKb) { "Storage file size must be less than 10 Mb" }

        this.storageFileSize = sizeKb
        return this
    }

    //endregion

    fun addLoggingFilter(loggingFilter: LoggingFilter): TinkoffLoggerBuilder {
        this.filters.add(loggingFilter)
        return this
    }

    fun addLevelFilter(minLevel: Int): TinkoffLoggerBuilder {
        // Adds rather than replaces, so two calls leave two level filters that are both applied.
        this.filters.add(LevelLoggingFilter(minLevel))
        return this
    }

    fun addTagsFilter(allowedTags: Set<String>): TinkoffLoggerBuilder {
        this.filters.add(TagLoggingFilter(allowedTags))
        return this
    }

    fun customStorage(storage: Storage): TinkoffLoggerBuilder {
        this.customStorage = storage
        return this
    }

    fun customReporter(reporter: Reporter): TinkoffLoggerBuilder {
        this.customReporter = reporter
        return this
    }

    fun customTrigger(loggingTrigger: LoggingTrigger): TinkoffLoggerBuilder {
        customTrigger = loggingTrigger
        return this
    }

    fun loggingSettings(loggingSettings: LoggingSettings): TinkoffLoggerBuilder {
        this.customLoggingSettings = loggingSettings
        return this
    }

    /**
     * Called only for exceptions thrown inside build()'s try block, not for the two precondition
     * checks.
     */
    fun handleInitializationFail(callback: (Exception) -> Unit): TinkoffLoggerBuilder {
        this.initFailCallback = callback
        return this
    }

    fun sageParamsProvider(paramsProvider: () -> SageAdditionalParams): TinkoffLoggerBuilder {
        this.sageAdditionalParamsProvider = paramsProvider
        return this
    }

    fun useGzip(value: Boolean): TinkoffLoggerBuilder {
        this.isGzipEnabled = value
        return this
    }

    fun exceptionHandler(handler: (Throwable) -> Unit): TinkoffLoggerBuilder {
        this.exceptionHandler = handler
        return this
    }

    fun dateFormatInitializer(initializer: () -> DateFormat): TinkoffLoggerBuilder {
        this.dateFormatInitializer = initializer
        return this
    }

    fun eventReporter(eventReporter: EventReporter): TinkoffLoggerBuilder {
        this.eventReporter = eventReporter
        return this
    }

    fun useServerTimeSync(isEnabled: Boolean): TinkoffLoggerBuilder {
        this.isServerTimeSyncEnabled = isEnabled
        return this
    }

    fun timeApiBaseUrl(baseUrl: String): TinkoffLoggerBuilder {
        this.timeApiBaseUrl = baseUrl
        return this
    }

    fun samplePercent(
            @IntRange(from = 0L, to = SAMPLE_MAX_VALUE.toLong())
            value: Int
    ): TinkoffLoggerBuilder {
        // For example 101 or -1 throws; 0 and 100 are accepted and both enable sampling, so
        // sampling cannot be turned back off through this setter.
        require(value in 0..SAMPLE_MAX_VALUE) {
            "samplePercent value should be in range [0, 100]"
        }

        samplePercent = value
        return this
    }

    /**
     * Builds new logger instance synchronously.
     * This action involves accessing IO, so it is necessary to ensure what it is not used on Ui thread.
     * */
    fun build(
            context: Context,
            start: Boolean = true
    ): LoggerDelegate {
        // These checks sit outside the try, so their IllegalStateException reaches the caller and
        // skips initFailCallback and the no-op fallback.
        checkNotNull(sageAdditionalParamsProvider) { "Sage additional params must be provided!" }
        checkNotNull(sageBaseUrl) { "Sage url must be provided!" }

        return try {
            // Without a working dir the logs are kept in the app's own files dir.
            workingDir = workingDir ?: context.filesDir
            val currentLoggingSettings = customLoggingSettings ?: LoggerSPSettings(context)
            val currentTrigger = customTrigger ?: createDefaultTrigger(currentLoggingSettings)
            val sampling = createSampling()

            // A sampled-out decision only matters when the trigger implements SamplingAware;
            // otherwise the full delegate is built anyway.
            if (sampling.isSampledOut() && currentTrigger is SamplingAware) {
                createSampledOutDelegate(currentLoggingSettings, currentTrigger)
            } else {
                createTinkoffLoggingDelegate(currentLoggingSettings, currentTrigger, start)
            }
        } catch (e: Exception) {
            // Order on failure: user callback, then the init-fail metric, then a delegate that
            // does nothing.
            initFailCallback?.invoke(e)
            eventReporter.sdkErrorsInitFail()
            NoOpLoggingDelegate()
        }
    }

    //region Internal
    private fun createTinkoffLoggingDelegate(
            currentLoggingSettings: LoggingSettings,
            currentTrigger: LoggingTrigger,
            start: Boolean
    ): LoggerDelegate {
        val gson = createGson()
        // The same client and Gson serve the time API and the Sage reporter.
        val okHttpClient = customOkHttpClient ?: OkHttpClient()

        val timeProvider = createTimeProvider(gson, okHttpClient)

        val logEntryFactory = LogEntryFactory(
                dateFormatInitializer,
                requireNotNull(sageAdditionalParamsProvider),
                timeProvider
        )

        // An Exhaustive mode receives the same timeProvider as the entry factory and delegate, and
        // gets it before the delegate is created or started.
        currentTrigger.mode.apply {
            if (this is ReportingMode.Exhaustive) {
                this.timeProvider = timeProvider
            }
        }

        // requireNotNull(sageBaseUrl) runs only when no custom reporter is set, and build() has
        // already checked it.
        val delegate = TinkoffLoggingDelegate(
                storage = customStorage ?: createDefaultStorage(gson),
                reporter = customReporter ?: createDefaultReporter(
                        gson,
                        requireNotNull(sageBaseUrl),
                        okHttpClient
                ),
                trigger = currentTrigger,
                settings = currentLoggingSettings,
                logEntryFactory = logEntryFactory,
                eventReporter = eventReporter,
                exceptionHandler = exceptionHandler,
                timeProvider = timeProvider
        )

        // With start = false the caller must start the delegate; filters are wrapped around it
        // either way.
        if (start) {
            delegate.start()
        }

        return applyFiltersIfNeed(delegate)
    }

    /**
     * Unlike the full path, this delegate uses LocalTimeProvider, is started whatever the start
     * argument says, and is not wrapped by the added filters.
     */
    private fun createSampledOutDelegate(
            currentLoggingSettings: LoggingSettings,
            currentTrigger: LoggingTrigger
    ): LoggerDelegate {
        // The reporter is created lazily, only when the sampled-out delegate needs it
        return SampledOutLoggerDelegate(
                reporterProvider = SampledOutReporterProvider(this),
                logEntryFactory = LogEntryFactory(
                        dateFormatInitializer,
                        requireNotNull(sageAdditionalParamsProvider),
                        LocalTimeProvider()
                ),
                settings = currentLoggingSettings,
                trigger = currentTrigger,
                exceptionHandler = exceptionHandler
        ).also { it.start() }
    }

    private fun applyFiltersIfNeed(delegate: LoggerDelegate): LoggerDelegate =
            when {
                filters.isEmpty() -> delegate
                // For example, one tag filter gives a wrapper around that filter; a level filter
                // plus a tag filter gives a wrapper around their composite.
                filters.size == 1 -> LoggerDelegateFilterWrapper(delegate, filters.first())
                else -> LoggerDelegateFilterWrapper(delegate, CompositeLoggingFilter(filters))
            }

    internal fun createGson(): Gson {
        // With a custom Gson the adapter below is never built, so the provider is not checked
        // here.
        return customGson ?: GsonBuilder()
                .registerTypeAdapter(
                        LogEntry::class.java,
                        LogEntryGsonAdapter(
                                requireNotNull(sageAdditionalParamsProvider),
                                paramsAppender,
                                dateFormatInitializer
                        )
                )
                .create()
    }

    private fun createSampling(): Sampling =
            if (samplePercent != SAMPLING_DISABLED) {
                // The supplier returns a new random UUID string on each call.
                MurmurHashSampling(samplePercent) { UUID.randomUUID().toString() }
            } else {
                DisabledSampling()
            }

    private fun createDefaultStorage(gson: Gson): Storage {
        // build() has already set workingDir, so the folder is created inside it.
        val loggingDir = createDir(LOGGING_FOLDER_NAME)

        val cleanupPolicy = SizeLimitPolicy(storageSize)

        // Entries are always gzipped on disk through GzipLogEntryBytesAdapter, whatever useGzip()
        // was given.
        return RotatingFileStorage(
                cleanupPolicy = cleanupPolicy,
                workingDirectory = loggingDir,
                fileSizeLimit = storageFileSize,
                logEntryBytesAdapter = GzipLogEntryBytesAdapter(
                        logEntryBytesAdapter = LogEntryBytesAdapterImpl(gson)
                )
        )
    }

    internal fun createDefaultReporter(
            gson: Gson,
            baseUrl: String,
            okHttpClient: OkHttpClient
    ): Reporter {
        val sageService = SageServiceFactory.create(gson, baseUrl, okHttpClient)

        // A null gzipAdapter is how useGzip(false) reaches the reporter.
        return SageReporter(
                sageService = sageService,
                gson = gson,
                gzipAdapter = if (isGzipEnabled) GzipAdapter() else null,
                eventReporter = eventReporter
        )
    }

    private fun createDefaultTrigger(loggingSettings: LoggingSettings): LoggingTrigger {
        // singleSuccess carries the useSingleSuccessInterval flag; the two intervals come from the
        // setters or defaults.
        return ExponentialBackoffTrigger(
                checkingInterval,
                silenceInterval,
                loggingSettings,
                singleSuccess = useSingleSuccessInterval
        )
    }

    private fun createDir(name: String): File {
        // build() sets the working dir to the app's files dir when none was given.
        val dir = workingDir?.let { File(it, name) } ?: File(name)

        // An existing folder is reused as is, along with any files already in it.
        if (!dir.exists()) {
            dir.mkdirs()
        }

        return dir
    }

    private fun createTimeProvider(
            gson: Gson,
            okHttpClient: OkHttpClient
    ): TimeProvider {
        return if (isServerTimeSyncEnabled) {
            // Retrofit rejects a base URL whose path does not end in "/", and that exception lands
            // in build()'s catch, yielding the no-op delegate.
            val retrofit = Retrofit.Builder()
                    .baseUrl(timeApiBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpClient)
                    .build()
            val timeService = retrofit.create(TimeService::class.java)
            // Each build() makes its own TimeRequest and timer factory, so separate loggers share
            // no time state.
            RemoteTimeProvider(TimeRequest(timeService), TimerFactory.TimerFactoryImpl())
        } else {
            LocalTimeProvider()
        }
    }

    companion object {
        /**
         * SimpleDateFormat pattern: date, a literal T, 24-hour time, then the zone offset.
         */
        internal const val LOG_ENTRY_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ"
        /**
         * Lies outside 0..SAMPLE_MAX_VALUE, so no accepted percentage can be mistaken for
         * "disabled".
         */
        internal const val SAMPLING_DISABLED: Int = -1
        internal const val SAMPLE_MAX_VALUE: Int = 100
        private const val LOGGING_FOLDER_NAME = "ru.tinkoff.core.components.logging"

        private const val DEFAULT_STORAGE_FILE_SIZE = 512000L
        private const val DEFAULT_STORAGE_SIZE = 10485760L
        /**
         * 60 * 60 * 24 * 1000 = 86,400,000.
         */
        private const val DEFAULT_SILENCE_INTERVAL = 60 * 60 * 24 * 1000L
        /**
         * 60 * 5 * 1000 = 300,000.
         */
        private const val DEFAULT_CHECKING_INTERVAL = 60 * 5 * 1000L
        private const val PROD_TIME_API_BASE_URL = "https://time.example/"
    }
    //endregion
}
