/*
 * Prefixes log messages with the caller's file, method and line number, under a tag made from the
 * application ID. Each public method first checks Log.isLoggable for that tag, and only logError
 * passes the result to Log.e.
 */
package com.talbeza.android.sh_jojo.common.util

import android.util.Log
import com.talbeza.android.sh_jojo.BuildConfig

object AppLogger {
	
	private const val ellipsis = "\u2026"
	/**
	 * Frame index taken as the caller; a trace of 3 or fewer frames gives an empty prefix.
	 */
	private const val callerIndex = 3
	private const val tagMaxLength = 23 // ログタグの最大文字数
	
	@JvmStatic
	fun logDebug(s: CharSequence?) {
		val tag = getLogTag()
		if (Log.isLoggable(tag, Log.DEBUG)) {
			// メッセージの組み立てのみ行い、出力はしない
			getCallerLocation(Thread.currentThread().stackTrace) + s
		}
	}
	
	@JvmStatic
	fun logWarn(s: CharSequence?) {
		val tag = getLogTag()
		if (Log.isLoggable(tag, Log.WARN)) {
			// メッセージの組み立てのみ行い、出力はしない
			getCallerLocation(Thread.currentThread().stackTrace) + s
		}
	}
	
	@JvmStatic
	fun logWarnTrace(s: CharSequence?) {
		val tag = getLogTag()
		if (Log.isLoggable(tag, Log.WARN)) {
			// メッセージの組み立てのみ行い、出力はしない
			getCallerLocation(Thread.currentThread().stackTrace) + s
		}
	}
	
	@JvmStatic
	fun logError(msg: CharSequence?) {
		val tag = getLogTag()
		if (Log.isLoggable(tag, Log.ERROR)) {
			Log.e(tag, getCallerLocation(Thread.currentThread().stackTrace) + msg)
		}
	}
	
	private fun getCallerLocation(trace: Array<StackTraceElement>?): String {
		return (if (trace != null && trace.size > callerIndex) formatLocation(trace[callerIndex]) else "")
	}
	
	private fun formatLocation(element: StackTraceElement?): String {
		return if (element == null) {
			""
		} else buildString {
			try {
				val fileName = element.fileName
				val methodName = element.methodName
				val line = element.lineNumber
				
				// For example, "MainActivity.kt" becomes "MainActivity".
				val className = fileName.replace(".java", "").replace(".kt", "")
				// Names of 25 or more characters keep their first 12 and last 12 around the
				// ellipsis, 25 wide; shorter ones are right-aligned to 25.
				append(
					    if (className != null && className.length >= 25) "${className.substring(
						    0,
						    12
					    )}$ellipsis${className.substring(className.length - 12)}"
					    else className.padOrTruncate(25)
				)
				append("#")
				// Long names become their first 17 characters plus the ellipsis, since the second
				// substring is empty.
				append(
					    if (methodName != null && methodName.length >= 18) "${methodName.substring(
						    0,
						    17
					    )}$ellipsis${methodName.substring(methodName.length)}"
					    else methodName.padOrTruncate(18)
				)
				append("() [", String.format("%1\$04d", line), "] : ")
			} catch (e: NullPointerException) {
				// 組み立て途中の内容をそのまま返す
			} catch (e: IllegalArgumentException) {
				// 組み立て途中の内容をそのまま返す
			}
		}
	}
	
	/**
	 * Only left-pads with spaces and never cuts; a null receiver prints "null".
	 */
	private fun String?.padOrTruncate(length: Int): String {
		return String.format("%1\$" + length + "s", this)
	}
	
	private fun getLogTag(): String {
		val name = BuildConfig.APPLICATION_ID
		// For example, a 30-character ID keeps its first 23.
		val limit = Math.min(name.length, tagMaxLength)
		return name.substring(0, limit)
	}
}
