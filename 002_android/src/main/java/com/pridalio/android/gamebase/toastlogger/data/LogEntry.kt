/*
 * Builds and holds one log record as a string-keyed map (logType, logLevel, body, createTime,
 * transactionID) plus an optional separate map of user fields. Entries come either from Builder,
 * whose defaults let build() pass with no setters called, or by copying a com.cynovio logger
 * entry. The typed getters read back from the map by casting, and toString renders both maps as
 * indented JSON.
 */
package com.pridalio.android.gamebase.toastlogger.data

import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.ValidationUtil
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.UUID

class LogEntry {
    /**
     * getAllData returns this live map, so any caller writing to it changes what the typed getters
     * return; a wrong type under one of these keys makes that getter throw.
     */
    private val mData: MutableMap<String, Any?> = HashMap()
    private var mUserField: MutableMap<String, Any>? = null

    private constructor(builder: LogEntry.Builder) {
        mData["logType"] = builder.mLogType
        mData["logLevel"] = builder.mLogLevel
        mData["body"] = builder.mLogMessage
        // Both constructors stamp the time the entry is constructed, not the time the builder was
        // filled.
        mData["createTime"] = System.currentTimeMillis()
        mData["transactionID"] = builder.mTransactionId
        // The builder's map reference is stored as is, so setUserField calls on the same builder
        // after build() also change this entry.
        mUserField = builder.mUserField
    }

    constructor(log: com.cynovio.android.logger.LogEntry) {
        mData["logType"] = log.logType
        // The level is converted with toGbLogLevel because the logLevel getter casts to this
        // module's LogLevel type.
        mData["logLevel"] = log.logLevel.toGbLogLevel()
        mData["body"] = log.logMessage
        mData["createTime"] = System.currentTimeMillis()
        mData["transactionID"] = log.transactionId
        mUserField = log.userFields
    }

    /**
     * Each getter casts the stored value; if it is null or of another type, the cast throws.
     */
    val logType: String
        get() = mData["logType"] as String

    val logLevel: LogLevel
        get() = mData["logLevel"] as LogLevel

    val logMessage: String
        get() = mData["body"] as String

    val createTime: Long
        get() = mData["createTime"] as Long

    val transactionId: String
        get() = mData["transactionID"] as String

    internal fun getAllData(): MutableMap<String, Any?> {
        return mData
    }

    fun getUserFields(): MutableMap<String, Any>? {
        return mUserField
    }

    /**
     * A null or empty map is ignored; otherwise the fields are merged, and keys that already exist
     * are overwritten.
     */
    fun setUserFields(fields: Map<String, Any>?) {
        if (fields?.isNotEmpty() == true) {
            if (mUserField == null) {
                mUserField = HashMap()
            }
            mUserField!!.putAll(fields)
        }
    }

    internal fun getData(key: String): Any? {
        return mData[key]
    }

    /**
     * Returns null when no field map exists yet or when the key is null.
     */
    fun getUserField(key: String?): Any? {
        return mUserField?.let {
            key?.let { key ->
                it[key]
            }
        }
    }

    /**
     * A null key or null value is silently dropped, so the map only ever holds non-null values.
     */
    fun setUserField(key: String?, value: Any?) {
        if (key != null && value != null) {
            if (mUserField == null) {
                mUserField = HashMap()
            }
            mUserField!!.put(key, value)
        }
    }

    override fun toString(): String {
        var userFields: JSONObject? = null
        try {
            mUserField?.let {
                userFields = JsonUtil.toJSONObject(it)
            }

            // logLevel is replaced by its enum name, and putOpt skips a null userFields, so that
            // key is absent when no fields were set; output is indented by 2 spaces.
            return JSONObject(mData)
                    .putOpt("logLevel", logLevel.name)
                    .putOpt("userFields", userFields)
                    .toString(2)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Reached only when JSON building throws, falling back to the default Object string.
        return super.toString()
    }

    class Builder {
        var mLogType: String? = "NORMAL"
        var mLogLevel: LogLevel? = com.cynovio.android.logger.LogLevel.NONE.toGbLogLevel()
        var mLogMessage: String? = ""
        var mUserField: MutableMap<String, Any>? = null
        /**
         * Each builder creates its own random id once, so every entry built from the same builder
         * shares that transaction id.
         */
        var mTransactionId: String? = UUID.randomUUID().toString()

        /**
         * A null or empty type keeps the current value instead of clearing it.
         */
        fun setLogType(type: String?): LogEntry.Builder {
            if (type != null && type.isNotEmpty()) {
                mLogType = type
            }
            return this
        }

        fun setLogLevel(level: LogLevel?): LogEntry.Builder {
            if (level != null) {
                mLogLevel = level
            }
            return this
        }

        fun setLogMessage(message: String?): LogEntry.Builder {
            if (message != null) {
                mLogMessage = message
            }
            return this
        }

        fun setUserField(key: String?, value: Any?): LogEntry.Builder {
            if (key != null && value != null) {
                if (mUserField == null) {
                    mUserField = HashMap()
                }
                mUserField!!.put(key, value)
            }
            return this
        }

        fun setUserFields(fields: Map<String, Any>?): LogEntry.Builder {
            if (fields?.isNotEmpty() == true) {
                if (mUserField == null) {
                    mUserField = HashMap()
                }
                mUserField!!.putAll(fields)
            }
            return this
        }

        fun setTransactionId(transactionId: String?): LogEntry.Builder {
            if (transactionId != null && transactionId.isNotEmpty()) {
                mTransactionId = transactionId
            }
            return this
        }

        /**
         * The setters never store null or empty values, so these checks can only fail when the
         * public fields were assigned directly.
         */
        fun build() : LogEntry {
            ValidationUtil.checkNotNullOrEmpty(mLogType, "Log type cannot be null or empty.")
            ValidationUtil.checkNotNull(mLogLevel, "Log level cannot be null.")
            ValidationUtil.checkNotNull(mLogMessage, "Log message cannot be null.")
            ValidationUtil.checkNotNullOrEmpty(mTransactionId, "Log transaction id cannot be null or empty.")
            return LogEntry(this)
        }
    }

    companion object {
        fun newBuilder(): LogEntry.Builder {
            return LogEntry.Builder()
        }
    }
}
