/*
 * A progress value for one content file, with a flag for metafiles.
 */
package com.talbeza.android.ebook.content

import com.talbeza.android.ebook.content.body.ContentFile

data class Progress(val file: ContentFile, val value: Float, val isMetafile: Boolean)
