/*
 * A search box made from an inflated layout holding an EditText and an ImageView button, which
 * reports queries through a SearchView.OnQueryTextListener. Tapping the button and pressing the
 * keyboard's search action both send the current text to onQueryTextSubmit; onQueryTextChange is
 * never called. The initial hint and query can come from XML styled attributes. When no style is
 * given, the default style attribute is used instead.
 */
package com.talbeza.android.sh_jojo.bookshelf.widget

import android.content.Context
import android.support.v7.widget.SearchView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.talbeza.android.sh_jojo.R

class PublusSearchView(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : LinearLayout(context, attributeSet, defStyleAttr) {

    var onQuerySubmitListener : SearchView.OnQueryTextListener? = null
    val editText : EditText
    val button : ImageView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.search_view, this)
        editText = view.findViewById(R.id.edit_query) as EditText
        button = view.findViewById(R.id.search_button) as ImageView

        context.theme.obtainStyledAttributes(attributeSet, R.styleable.PublusSearchView, defStyleAttr, 0).apply {
            try {
                // Entries 0 and 1 of the PublusSearchView styleable; an absent or blank value
                // leaves the layout's own hint or text untouched.
                val queryHint = getText(0)?.toString()
                val query = getText(1)?.toString()
                if (queryHint != null && !queryHint.isBlank()) {
                    editText.hint = queryHint
                }
                if (query != null && !query.isBlank()) {
                    editText.setText(query, TextView.BufferType.EDITABLE)
                }
            }
            finally {
                recycle()
            }
        }

        button.setOnClickListener {
            onQuerySubmitListener?.onQueryTextSubmit(editText.text.toString())
        }

        editText.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return@setOnEditorActionListener false
            }
            onQuerySubmitListener?.onQueryTextSubmit(textView.text.toString())
            true
        }
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, R.attr.PublusSearchViewStyle)


    fun setOnQueryTextListener(listener: SearchView.OnQueryTextListener) {
        this.onQuerySubmitListener = listener
    }

    /**
     * Always yields a string despite the nullable type, since the text is converted with toString;
     * setQuery(null) stores an empty query.
     */
    fun getQuery() : String? {
        return editText.text.toString()
    }

    fun setQuery(query: String?){
        editText.setText(query ?: "", TextView.BufferType.EDITABLE)
    }
}
