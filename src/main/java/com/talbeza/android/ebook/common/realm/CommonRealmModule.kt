package com.talbeza.android.ebook.common.realm

import io.realm.annotations.RealmModule

/**
 * The schema of common.realm: SyncTimestamps and ContentResource, as io.realm.CommonRealmModuleMediator lists them.
 */
@RealmModule
class CommonRealmModule
