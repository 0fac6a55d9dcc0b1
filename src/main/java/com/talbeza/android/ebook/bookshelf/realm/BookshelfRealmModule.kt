package com.talbeza.android.ebook.bookshelf.realm

import io.realm.annotations.RealmModule

/**
 * The schema of bookshelf.realm: SeriesRecord, BookshelfItemRealm and ThumbnailCacheRecord, as io.realm.BookshelfRealmModuleMediator lists them.
 */
@RealmModule
class BookshelfRealmModule
