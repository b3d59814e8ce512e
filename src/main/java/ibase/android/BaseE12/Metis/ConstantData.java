/*
 * Holds the notification channel's identifier and its user-visible name as shared constants.
 */
package ibase.android.BaseE12.Metis;

public interface ConstantData {
    public static final String NOTIFICATION_CHANNEL_ID = "10011";
    static final String NOTIFICATION_CHANNEL_NAME = "Information Notification";
}
