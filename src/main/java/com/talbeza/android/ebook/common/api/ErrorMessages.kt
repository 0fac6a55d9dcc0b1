package com.talbeza.android.ebook.common.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.TextNode
import org.jsoup.parser.Parser
import org.jsoup.safety.Whitelist
import retrofit2.Response
import java.io.IOException

object ErrorMessages {

    /**
     * クライアントが非対応バージョンである旨のステータスコード(Upgrade Required)
     */
    val upgradeRequiredCode = 426

    /**
     * リクエストを処理できない場合のステータスコード(Unprocessable Entity)
     */
    val unprocessableCode = 422

    /**
     * failure なレスポンスから詳細エラーメッセージを取り出す(エラーコードごとに分岐する特別処理用)
     */
    fun <T> parseErrorMessage(response: Response<T>, errorResponseAdapter: JsonAdapter<ErrorResponse>): String? {
        // Callers must pass only failed responses. A 2xx response throws IllegalStateException.
        if (response.isSuccessful) {
            throw IllegalStateException("This is a successful response.")
        } else {
            return when (response.code()) {
                // 503 の場合はエラーボディの HTML から本文を取り出す
                503 -> {
                    // The error body is consumed here and cannot be read again by the caller.
                    val errorHtml = response.errorBody()!!.string()
                    val doc = Jsoup.parse(errorHtml)
                    if (doc != null) {
                        val outputSettings = Document.OutputSettings()
                        outputSettings.prettyPrint(false)
                        // XML syntax writes br as "<br />", so the XML parser below does not take
                        // the text after it for the br's content.
                        outputSettings.syntax(Document.OutputSettings.Syntax.xml)
                        doc.outputSettings(outputSettings)
                        val newLine = System.getProperty("line.separator")
                        // Matches the two-backslash-n marker written for each br, plus any
                        // whitespace after it.
                        val reg = """\\\\n\s*""".toRegex()
                        val reg2 = """\s+<""".toRegex()
                        // section 内の p 要素ごとにテキストを取り出し、改行で連結する
                        val paragraphs = doc.getElementsByTag("section").firstOrNull()?.getElementsByTag("p")
                        // Only the first section element is used. If there is no section, or no p
                        // inside it, the result is null.
                        if (paragraphs != null && !paragraphs.isEmpty()) {
                            Parser.unescapeEntities(paragraphs.joinToString(separator = newLine) { pElem ->
                                // p 要素の HTML を行ごとに trim して連結する
                                val lineText = pElem.html().lines().map { it.trim() }.joinToString("")
                                // Each p is parsed again on its own so its br elements can be
                                // replaced. Example: "Down<br>\n  Back soon" becomes "Down<br>Back
                                // soon", then "Down\nBack soon".
                                val lineElem = Parser.xmlParser().parseInput(lineText, "")
                                // br を「\\n」という文字列に置き換える
                                lineElem.select("br").forEach { e -> e.replaceWith(TextNode("\\\\n", "")) }
                                // 「\\n」を改行に戻し、タグ直前の空白を詰める
                                val textWithReducedNewLine = lineElem.html().replace(reg, "\n")
                                // Removes whitespace left before tags so it does not survive in
                                // the cleaned text.
                                val reducedNewLine = textWithReducedNewLine.replace(reg2, "<")
                                // タグを取り除いてテキストだけにする
                                Jsoup.clean(reducedNewLine, "", Whitelist(), Document.OutputSettings().prettyPrint(false)).trim()
                            }, false)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
                else -> {
                    // ErrorResponse に変換して error_description を取り出す
                    parseErrorBody(response, errorResponseAdapter)
                }
            }
        }
    }

    /**
     * failure なレスポンスから詳細メッセージを取り出す
     */
    private fun <T> parseErrorBody(response: Response<T>, errorResponseAdapter: JsonAdapter<ErrorResponse>): String? {
        // A body that is not valid JSON, or not of the expected shape, falls back to the HTTP reason phrase. A valid body without
        // error_description returns null.
        return try {
            val errorResponse = errorResponseAdapter.fromJson(response.errorBody()!!.string())
            errorResponse?.errorDescription
        } catch (exception: IOException) {
            response.message()
        } catch (exception: JsonDataException) {
            response.message()
        }
    }
}
