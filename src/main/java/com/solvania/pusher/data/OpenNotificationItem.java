package com.solvania.pusher.data;

/**
 * This class is value object for incoming opened-notification type notification.
 * It is cached into local database for future use support.
 *
 */
public final class OpenNotificationItem {

    /**
     * -1 marks an item not read from the database; remove() rejects negative ids.
     */
    public long id = -1;
    public String content;
    public long createdAt;
}
