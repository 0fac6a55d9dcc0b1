package com.talbeza.android.ebook.common

/**
 * Base of the errors the e-book library reports through its promises.
 */
open class EbookException(message: String?, cause: Throwable?) : Exception(message, cause) {
    constructor(message: String?) : this(message, null)
    constructor(cause: Throwable?) : this(cause?.toString(), cause)
}

typealias BaseException = EbookException

/** 401/403: the session is no longer valid and the user is logged out. */
class AuthException(message: String?) : EbookException(message)

/** 426: the client version is no longer accepted. */
class RateLimitException(message: String?) : EbookException(message)

/** 503: the server is under maintenance; the message is the maintenance page's text. */
class ServiceUnavailableException(val maintenanceMessage: String?) : EbookException(maintenanceMessage)

class ServerErrorException(message: String?) : EbookException(message)

class NetworkException : EbookException {
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
}

class UnknownException : EbookException {
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
}

open class DatabaseException(cause: Throwable?) : EbookException(cause)

class StorageException(cause: Throwable?) : DatabaseException(cause)

class ContentException(message: String?) : EbookException(message)

class CopyException(cause: Throwable?) : EbookException(cause)

class DownloadException(cause: Throwable?) : EbookException(cause)

class ForbiddenException(cause: Throwable?) : EbookException(cause)

class NotFoundException(cause: Throwable?) : EbookException(cause)

class StorageFullException(cause: Throwable?) : EbookException(cause)

typealias ForceLogoutException = AuthException

typealias LoginRequiredException = AuthException

typealias StorageLimitException = StorageFullException

class FontNotFoundException(message: String?) : EbookException(message)

class ContentNotPurchasedException(message: String?) : EbookException(message)
