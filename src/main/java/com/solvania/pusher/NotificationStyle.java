package com.solvania.pusher;

/**
 * The icons and Notification defaults one notification is shown with.
 */
final class NotificationStyle {
    final int smallIconRes;
    final int largeIconRes;
    final int defaults;

    NotificationStyle(int smallIconRes, int largeIconRes, int defaults) {
        this.smallIconRes = smallIconRes;
        this.largeIconRes = largeIconRes;
        this.defaults = defaults;
    }
}
