/*
 * Shows an image notice by giving each call a session number from an increasing counter and
 * storing that session's callbacks, parent activity and configuration under it. It then drops
 * pages the user chose to hide and launches ImageNoticeActivity with the remaining pages packed
 * into a Bundle. The activity side reads the pages back through the keys written by
 * createPageBundle and through parseRestPageInfo, reaches shared state through the exposed maps,
 * and sizes its layout with updateGuidelines. Hidden IDs persist as one encrypted preference
 * string: getHideIdList reads it, show prunes expired entries, and addHideId appends new ones. A
 * session ends in releaseSession, which fires and drops its close callback and clears its other
 * entries.
 */
package com.pridalio.android.gamebase.imagenotice

import android.app.Activity
import android.graphics.Point
import android.os.Bundle
import android.util.DisplayMetrics
import androidx.constraintlayout.widget.Guideline
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.ui.ActivityLauncher
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo
import org.json.JSONArray
import java.net.URLDecoder
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt

object ImageNoticeHelper {
    private const val TAG = "ImgageNoticeHelper"

    /**
     * 인메모리 전달 세션 콜백 번호 생성기
     */
    private val sessionCounter = AtomicLong(0)

    /**
     * Parent Activity 정보.
     */
    private var parentActivityMap: AtomicReference<MutableMap<Long, Activity>> = AtomicReference(LinkedHashMap())

    /**
     * 화면 구성 설정 정보
     */
    private var configurationMap: AtomicReference<MutableMap<Long, ImageNoticeConfiguration>> = AtomicReference(LinkedHashMap())
    /**
     * Returns the AtomicReference itself, so callers share and can change the same map this object
     * uses.
     */
    fun getConfigurationMap() = configurationMap

    /**
     * The close callback is taken out with remove before it is invoked, so it fires at most once
     * per session even if releaseSession runs twice.
     */
    private var closeCallbackMap: AtomicReference<MutableMap<Long, GamebaseCallback>> = AtomicReference(LinkedHashMap())
    private var eventCallbackMap: AtomicReference<MutableMap<Long, GamebaseDataCallback<String>>> = AtomicReference(LinkedHashMap())

    /**
     * Image Notice Activity 개체
     */
    private var activityMap: AtomicReference<MutableMap<Long, Activity>> = AtomicReference(LinkedHashMap())
    fun getActivityMap() = activityMap

    /**
     * 종료 진행 중 여부.
     */
    private var finishing = false

    /**
     * Decodes the path and clickScheme of each PageInfo in place, which changes the caller's
     * objects. If every page is hidden, the close callback gets null and no activity opens.
     */
    @JvmStatic
    fun show(
        activity: Activity, configuration: ImageNoticeConfiguration?, imageNoticeInfo: ImageNoticeInfo,
        closeCallback: GamebaseCallback, eventCallback: GamebaseDataCallback<String>
    ) {
        val sessionIndex = this.sessionCounter.incrementAndGet()

        this.closeCallbackMap.get().set(sessionIndex, closeCallback)
        this.eventCallbackMap.get().set(sessionIndex, eventCallback)
        this.parentActivityMap.get().set(sessionIndex, activity)

        // A null configuration is replaced by a default built one, and that default is what gets
        // stored and passed to the activity.
        val updatedConfiguration = configuration ?: ImageNoticeConfiguration.newBuilder().build()
        this.configurationMap.get().set(sessionIndex, updatedConfiguration)
        // Cleared on every show so that a finishing state left by an earlier notice does not carry
        // over.
        this.finishing = false
        imageNoticeInfo.pageList.forEach { pageInfo ->
            try {
                // The domain is joined before decoding. If decoding throws, the path is joined to
                // the domain undecoded.
                pageInfo.path = URLDecoder.decode(imageNoticeInfo.domain + pageInfo.path, "utf-8")
            } catch (e: Exception) {
                pageInfo.path = imageNoticeInfo.domain + pageInfo.path
            }
            try {
                pageInfo.clickScheme = URLDecoder.decode(pageInfo.clickScheme, "utf-8")
            } catch (e: Exception) {
                // A clickScheme that cannot be decoded becomes an empty string.
                pageInfo.clickScheme = ""
            }
        }

        // A stored hide entry whose ID is not among these pages is dropped from the active list,
        // as the filter below shows.
        val pageIdList = imageNoticeInfo.pageList.map { it.imageNoticeId }
        // Keeps only hide entries still in force. For HIDE_24_HOURS, an entry hidden 23 hours ago
        // gives pastMs 82,800,000 < 86,400,000, so it stays hidden; at 25 hours pastMs is
        // 90,000,000, so the page shows and the entry is dropped.
        val activeHideIdList = getHideIdList().filter(s@{ hideIdInfo ->
            // 현재 판단하는 ID가 items 에 포함되어 있지 않다면 hide 가능성이 없으므로 무조건 show 처리한다.
            if (!pageIdList.contains(hideIdInfo.id)) {
                Logger.v(TAG, "ID(${hideIdInfo.id}) is not include in 'pageIdList'.")
                return@s false
            }

            // NEVER_SHOW stays in force as long as its ID keeps appearing in the page list.
            val shouldHide = when (hideIdInfo.hideType) {
                "NEVER_SHOW" -> {
                    true
                }
                "HIDE_TODAY" -> {
                    val today = Calendar.getInstance(Locale.getDefault()).apply {
                        timeInMillis = System.currentTimeMillis()
                    }
                    val hideDay = Calendar.getInstance(Locale.getDefault()).apply {
                        timeInMillis = hideIdInfo.hideTimeMs
                    }
                    // True when the hide time falls on the same calendar year, month and day as
                    // now in the default time zone, which keeps the notice hidden for the rest of
                    // that day.
                    val isSameDay = today[Calendar.YEAR] == hideDay[Calendar.YEAR]
                            && today[Calendar.MONTH] == hideDay[Calendar.MONTH]
                            && today[Calendar.DAY_OF_MONTH] == hideDay[Calendar.DAY_OF_MONTH]
                    Logger.v(TAG, "ID(${hideIdInfo.id}) : " +
                            "Today(${today.timeInMillis}, ${today[Calendar.YEAR]}/${today[Calendar.MONTH]}/${today[Calendar.DAY_OF_MONTH]}) " +
                            "vs HideDay(${hideDay.timeInMillis}, ${hideDay[Calendar.YEAR]}/${hideDay[Calendar.MONTH]}/${hideDay[Calendar.DAY_OF_MONTH]}) : " +
                            "The day ${if (isSameDay) "'CHANGED'" else "'NOT' changed"}.")
                    isSameDay
                }
                else -> { // HIDE_24_HOURS (기본값)
                    // 1,000 × 60 × 60 × 24 = 86,400,000 ms; the L suffix makes the product a Long.
                    val ONE_DAY = 1_000 * 60 * 60 * 24L
                    // A stored time later than now gives a negative pastMs, which counts as within
                    // one day.
                    val pastMs = System.currentTimeMillis() - hideIdInfo.hideTimeMs
                    val isWithinOneDay = pastMs < ONE_DAY
                    Logger.v(TAG, "ID(${hideIdInfo.id}) : " +
                            "CurrentTime(${System.currentTimeMillis()}) - " +
                            "HideTime(${hideIdInfo.hideTimeMs}) = $pastMs " +
                            "${if (isWithinOneDay) "<" else ">="} OneDay($ONE_DAY)")
                    isWithinOneDay
                }
            }
            Logger.v(TAG, "ID(${hideIdInfo.id}, ${hideIdInfo.hideType}) : ${if (shouldHide) "HIDE" else "SHOW" }")
            return@s shouldHide
        })

        // The filtered list overwrites storage, so entries that expired or were missing from this
        // call's pages are removed permanently.
        saveHideIdList(activeHideIdList)

        // Pages with no active hide entry, in their original order.
        val items = imageNoticeInfo.pageList.filter { pageInfo ->
                                activeHideIdList.find { it.id == pageInfo.imageNoticeId } == null }

        if (items.isEmpty()) {
            Logger.v(TAG, "pageList.isEmpty()")

            releaseSession(sessionIndex, null)
            return
        }

        startImageNoticeActivity(activity, updatedConfiguration, sessionIndex, imageNoticeInfo.footerHeight, items)
    }

    //ImageNotice의 Close Callback Exception(e or null)
    @JvmStatic
    fun close(gbException: GamebaseException?) {
        // Only the newest session is closed, and its activity is finished before the entries are
        // removed.
        val sessionIndex = sessionCounter.get()
        activityMap.get()[sessionIndex]?.finish()
        releaseSession(sessionIndex, gbException)
    }

    /**
     * The default null exception reaches the close callback as success. Missing entries are
     * ignored, so a repeated call for the same index invokes nothing.
     */
    fun releaseSession(sessionIndex: Long, gbException: GamebaseException? = null) {
        closeCallbackMap.get().remove(sessionIndex)?.onCallback(gbException)
        eventCallbackMap.get().remove(sessionIndex)
        parentActivityMap.get().remove(sessionIndex)
        configurationMap.get().remove(sessionIndex)
        activityMap.get().remove(sessionIndex)
    }

    private fun startImageNoticeActivity(
        activity: Activity,
        configuration: ImageNoticeConfiguration,
        sessionIndex: Long,
        imageFooterHeight: Int,
        pageList: List<ImageNoticeInfo.PageInfo>
    ) {
        // Merges the page data with the auto-close flag the activity reads.
        val bundle = Bundle().apply {
            putAll(createPageBundle(sessionIndex, imageFooterHeight, pageList))
            putBoolean("autoCloseByCustomScheme", configuration.isAutoCloseByCustomScheme())
        }
        ActivityLauncher.startActivity(activity, ImageNoticeActivity::class.java, configuration.backgroundColor, bundle, 142)
    }

    fun createPageBundle(
        sessionIndex: Long,
        imageFooterHeight: Int,
        pageList: List<ImageNoticeInfo.PageInfo>) : Bundle {
        // first() throws on an empty list; show calls this only after checking that pages remain.
        val imageNoticeCurrentPageInfo = JsonUtil.toJson(pageList.first())

        // 나머지 페이지 정보는 JSON 배열 문자열로 함께 전달한다.
        val imageNoticeRestPageInfo = try {
            // Drops the first page. For 3 pages it keeps the last 2; for 1 page it keeps an empty
            // list, so the key holds "[]".
            pageList.takeLast(pageList.size - 1)
        } catch (e: Exception) {
            null
        }?.let {
            JSONArray().apply {
                it.forEach { pageInfo -> put(JsonUtil.toJson(pageInfo)) }
            }.toString()
        }

        return Bundle().apply {
            putString("imageNoticeCurrentPageInfo", imageNoticeCurrentPageInfo)
            // The key is written only when the rest list was built.
            imageNoticeRestPageInfo?.let {
                putString("imageNoticeRestPageInfo", it)
            }
            putLong("sessionIndex", sessionIndex)
            putInt("imageFooterHeight", imageFooterHeight)
        }
    }

    /**
     * Reverses the rest-page string from createPageBundle: a null or empty string gives an empty
     * list, and malformed JSON makes the JSONArray constructor throw. Each element is read as a
     * string and decoded through JsonUtil.
     */
    fun parseRestPageInfo(restPageInfoString: String?): List<ImageNoticeInfo.PageInfo> {
        if (restPageInfoString.isNullOrEmpty()) {
            return emptyList()
        }
        val jsonArray = JSONArray(restPageInfoString)
        val imageNoticeRestPageInfoList = mutableListOf<ImageNoticeInfo.PageInfo>()
        (0 until jsonArray.length()).forEach { index ->
            val jsonObject = jsonArray.getString(index)
            JsonUtil.fromJson(jsonObject, ImageNoticeInfo.PageInfo::class.java).let {
                imageNoticeRestPageInfoList += it
            }
        }
        return imageNoticeRestPageInfoList
    }

    /**
     * Reads a plain JSON array of longs; any failure returns an empty list and discards the IDs
     * already read.
     */
    private fun parseIdList(jsonArray: JSONArray): MutableList<Long> {
        return try {
            val list = mutableListOf<Long>()
            (0 until jsonArray.length()).forEach { idx ->
                list.add(jsonArray.getLong(idx))
            }
            list
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    private fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    private fun getHideIdList(): MutableList<HideIdInfo> {
        return try {
            val value = PreferencesUtil.getEncryptedString("gamebase.imagenotice.disable.id.list", "")
            return try {
                // Tries the object form first. A missing time becomes now and a missing type
                // becomes HIDE_24_HOURS, and show saves those filled-in values back.
                ValueObject.fromJson(value, HideInfoConverter::class.java).hideIdList
                    .map { hideIdInfo ->
                        HideIdInfo(hideIdInfo.id, hideIdInfo.hideTimeMs ?: currentTimeMillis(),
                            hideIdInfo.hideType ?: "HIDE_24_HOURS")
                    }
                    .toMutableList()
            } catch (e: Exception) {
                // Used when the object form fails: the value is treated as a bare array of IDs.
                parseIdList(JSONArray(value))
                    .map { HideIdInfo(it) }
                    .toMutableList()
            }
        } catch (e: Exception) {
            // Any failure, including reading the preference, returns an empty list, so nothing is
            // hidden.
            mutableListOf()
        }
    }

    private fun saveHideIdList(idList: List<HideIdInfo>) {
        // Stores the converter's toString output under the same key that getHideIdList reads.
        HideInfoConverter(idList.map {
            HideInfoConverter.InnerHideIdInfo(it.id, it.hideTimeMs, it.hideType)
        }).let {
            Logger.v(TAG, "putHideListToPreference() : $it")
            PreferencesUtil.putEncryptedString("gamebase.imagenotice.disable.id.list", it.toString())
        }
    }

    /**
     * Adds an ID only when it is not already stored.
     */
    fun addHideId(hideId: Long) {
        addHideIdToPreference(hideId)
    }

    private fun addHideIdToPreference(hideId: Long) {
        val hideInfoList = getHideIdList()
        // An existing entry keeps its original time and type and is not refreshed.
        hideInfoList.find { it.id == hideId }?.let {
            Logger.v(TAG, "addHideIdToPreference() canceled. The same id is already exist.")
        } ?: run {
            Logger.v(TAG, "addHideIdToPreference($hideId)")
            hideInfoList += HideIdInfo(hideId)
        }

        // Writes even when nothing was added.
        saveHideIdList(hideInfoList)
    }

    @JvmStatic
    fun updateGuidelines(
        activity: Activity, originImageWidth: Int,
        originImageHeight: Int, imageFooterHeight: Int
    ) {

        // The 200 dp minimum width is applied only in the height-limited branch below.
        var limitMin = dpToPixel(activity, 200)
        var footerHeightPixel = dpToPixel(activity, imageFooterHeight).roundToInt()

        var width: Float = originImageWidth.toFloat()
        var height: Float = originImageHeight.toFloat()
        // A zero or negative dimension falls back to a 4:3 shape.
        if (originImageWidth < 1 || originImageHeight < 1) {
            Logger.w(
                TAG, "imageInfo = ($width, $height).\n" +
                        "Resize image to 4:3."
            )
            width = 4.0f
            height = 3.0f
        }

        val info = DisplayMetrics().apply {
            activity.windowManager.defaultDisplay.getMetrics(this)
        }

        // Sizing uses the metrics size, while the padding fractions divide by the getSize result.
        var screenSize = Point(info.widthPixels, info.heightPixels)
        var displaySize = Point()
        activity.windowManager.defaultDisplay.getSize(displaySize)

        val defaultWidthRatio = 0.8f
        val defaultHeightRatio = 0.9f

        // Allows 80% of the width and 90% of the height, less the footer.
        var usableWidth = screenSize.x * defaultWidthRatio
        var usableHeight = screenSize.y * defaultHeightRatio - footerHeightPixel

        // 이미지 비율에 맞춰 표시 영역의 크기를 계산한다.
        var finalWidth: Float; var finalHeight: Float
        // Compares the aspect ratios by cross-multiplying. On a 1080×1920 screen with no footer,
        // usable is 864×1728; for an 800×600 image, 864·600 = 518,400 ≤ 1728·800, so the width is
        // 864 and the height 648.
        if (usableWidth * height <= usableHeight * width) {
            finalWidth = usableWidth
            finalHeight = finalWidth * height / width
        } else {
            finalHeight = usableHeight
            finalWidth = finalHeight * width / height

            // Only the width is raised and the height stays the same, so the image shape changes.
            if (finalWidth < limitMin) {
                Logger.w(
                    TAG,
                    "The calculated width($finalWidth) is smaller than limit(${limitMin}).\n" +
                            "To ensure a minimum area, the aspect ratio of the image will be different from what you want."
                )

                finalWidth = limitMin.toFloat()
            }
        }

        // This is the fraction of free space on each side. A width of 864 on 1080 gives (1 −
        // 0.8)/2 = 0.1, putting the guidelines at 0.1 and 0.9; a height of 648 on 1920 gives
        // 0.33125.
        val paddingX = (1.0f - finalWidth / displaySize.x) / 2f
        val paddingY = (1.0f - (finalHeight + footerHeightPixel) / displaySize.y) / 2f
        val guidelineTop = activity.findViewById<Guideline>(R.id.guideline_top)
        // Safe calls leave the layout unchanged when a guideline ID is absent from the current
        // view.
        guidelineTop?.setGuidelinePercent(paddingY)
        val guidelineBottom = activity.findViewById<Guideline>(R.id.guideline_bottom)
        guidelineBottom?.setGuidelinePercent(1.0f - paddingY)
        val guidelineLeft = activity.findViewById<Guideline>(R.id.guideline_left)
        guidelineLeft?.setGuidelinePercent(paddingX)
        val guidelineRight = activity.findViewById<Guideline>(R.id.guideline_right)
        guidelineRight?.setGuidelinePercent(1.0f - paddingX)
    }

    @JvmStatic
    fun dpToPixel(activity: Activity, dp: Int): Float {
        // Multiplies by the display density; at density 2.75, 200 dp becomes 550 px.
        val density = activity.applicationContext.resources.displayMetrics.density
        Logger.v(TAG, "density = " + density)

        return (dp * density)
    }

    fun isFinishing() = this.finishing

    fun setFinishing(value: Boolean) {
        this.finishing = value
    }

    /**
     * Returns the shared reference, not a copy, so changes made by callers are seen here.
     */
    fun getEventCallbackMap(): AtomicReference<MutableMap<Long, GamebaseDataCallback<String>>> {
        return eventCallbackMap
    }
}
