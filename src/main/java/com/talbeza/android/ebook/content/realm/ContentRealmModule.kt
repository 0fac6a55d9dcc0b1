package com.talbeza.android.ebook.content.realm

import io.realm.annotations.RealmModule

/**
 * The schema of content.realm: ContentFileEntity, ContentRecord and CacheDataEntity, as io.realm.ContentRealmModuleMediator lists them.
 */
@RealmModule
class ContentRealmModule
