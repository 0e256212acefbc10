/*
 * Constants for push registration: a registration server base URL that ends in "send_id=" for
 * appending, the sender id, a log tag, the app name, and the action and extra key for showing a
 * message.
 */
package com.dralara.photofunia;

/**
 * Constants used for GCM push registration.
 */
public final class CommonUtilities {

    /**
     * Base URL of the push registration server.
     */
    static final String SERVER_URL = "http://push.example/reg.php?send_id=";

    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMDemo";
    static final String APP_NAME = "PhotoFunia";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.gcm.test.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

}
