package com.talbeza.android.sh_jojo.common.util

import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

object UrlBuilder {
	
	// クエリーをMapとして読み込む
	private fun parseQuery(url: URL): Map<String, String> {
		// Pairs without exactly one '=' are dropped, a repeated key keeps its last value, and
		// values stay percent-encoded.
		return url.query?.split("&")?.map { it.split("=") }?.filter { it.size == 2 }
			       ?.map { it[0] to it[1] }?.toMap() ?: mapOf()
	}
	
	// URLにクエリーを追加する
	@Throws(MalformedURLException::class)
	private fun appendQuery(url: URL, param: Map<String, String>): URL {
		var query = ""
		try {
			// 追記するクエリーのエンコード
			val encodedParam =
				param.map { urlEncode(it.key) to urlEncode(it.value) }.toMap(mutableMapOf())
			// 既存のクエリーに追記するクエリーを上書き
			val allParam = HashMap(parseQuery(url)).apply { putAll(encodedParam) }
			query = allParam.map { "${it.key}=${it.value}" }.joinToString(separator = "&")
			if (query.isNotBlank()) query = "?$query"
		} catch (e: UnsupportedEncodingException) {
			// Rethrown so callers handle only MalformedURLException.
			throw MalformedURLException(e.message)
		}
		
		val path = mutableListOf<String>()
		if (query.isNotBlank()) path.add(url.path + query)
		val ref = url.ref
		if (ref != null) path.add("#$ref")
		// Resolving "path?query" against the URL keeps the path (a bare "?query" would drop its last
		// segment) but drops the fragment, so "#ref" is resolved after it.
		return path.fold(url) { u, p -> URL(u, p) }
	}
	
	// URLにクエリーを追加する
	@JvmStatic
	@Throws(MalformedURLException::class)
	fun appendParam(url: URL, key: String, value: String): URL {
		return appendQuery(url, mapOf(key to value))
	}
	
	@Throws(UnsupportedEncodingException::class)
	private fun urlEncode(s: String): String {
		return URLEncoder.encode(s, "UTF-8")
	}
}
