/*
 * Forwards selected phone notifications to the watch. For each posted notification it reads six
 * on/off settings from the default shared preferences, matches the posting package against six
 * fixed package names, and for an enabled match builds a type label from a string resource and a
 * message text. The text is title plus body for the first and last packages checked, and the
 * ticker or body text for the rest. A match with text is sent through a new Protocol over the
 * Bluetooth agent.
 */
package com.solmefen.watchware.utils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.solmefen.watchware.R;
import com.solmefen.watchware.bluetooth.BluetoothAgent;
import com.solmefen.watchware.bluetooth.Protocol;

import java.util.Objects;

public class NotifyService extends NotificationListenerService{

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        // Get notification enable
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Each setting defaults to true, so a package is forwarded until its setting is turned
        // off.
        Boolean emailNotify = prefs.getBoolean("setting_notification_email", true);
        Boolean LineNotify = prefs.getBoolean("setting_notification_line", true);
        Boolean WeChatNotify = prefs.getBoolean("setting_notification_wechat", true);
        Boolean QQNotify = prefs.getBoolean("setting_notification_qq", true);
        Boolean FaceBookNotify = prefs.getBoolean("setting_notification_facebook", true);
        Boolean WeiBoNotify = prefs.getBoolean("setting_notification_weibo", true);

        String pkgName = sbn.getPackageName();
        String NotifyType = null;
        String NotifyText = null;
        // NotifyCheck marks an enabled match; NotifyText stays null when the notification carries
        // no usable text.
        Boolean NotifyCheck = false;

        Bundle extras = sbn.getNotification().extras;
        // Where the app sets no ticker text, the notification's text stands in for it.
        CharSequence ticker = sbn.getNotification().tickerText;
        if (ticker == null && extras != null)
            ticker = extras.getCharSequence("android.text");

        // IM
        if (pkgName.compareTo("com.tencent.mobileqq") == 0) {
            if (QQNotify) {
                NotifyCheck = true;
                NotifyType = getString(R.string.qq);

                // Builds "title\ntext": title "A" and text "hi" give "A\nhi", title alone gives
                // "A\n", and text alone gives "hi" because Objects.toString turns the missing
                // title into "" rather than "null".
                if (extras != null) {
                    String title = extras.getString("android.title");
                    if (title != null)
                        NotifyText = title+"\n";

                    CharSequence text = extras.getCharSequence("android.text");

                    if (text != null) {
                        NotifyText = Objects.toString(NotifyText, "") + text.toString();
                    }
                } else {
                    // Without extras only tickerText remains, since the android.text fallback
                    // above also needs extras.
                    NotifyText = Objects.toString(ticker, null);
                    Log.i("STATUS", "extras is null:" + NotifyText);
                }
            }
        }

        // The remaining checks use ticker as the whole text; each is a separate if, but a package
        // name equals at most one of the names, so at most one branch sets the type and text.
        if (pkgName.compareTo("com.facebook.katana") == 0) {
            if (FaceBookNotify) {
                NotifyCheck = true;
                NotifyType = getString(R.string.facebook);
                NotifyText = Objects.toString(ticker, null);
            }
        }

        if (pkgName.compareTo("com.sina.weibo") == 0) {
            if (WeiBoNotify) {
                NotifyCheck = true;
                NotifyType = getString(R.string.weibo);
                NotifyText = Objects.toString(ticker, null);
            }
        }

        if (pkgName.compareTo("com.tencent.mm") == 0) {
            if (WeChatNotify) {
                NotifyCheck = true;
                NotifyType = getString(R.string.wechat);
                NotifyText = Objects.toString(ticker, null);
            }
        }

        if (pkgName.compareTo("jp.naver.line.android") == 0) {
            if (LineNotify) {
                NotifyCheck = true;
                NotifyType = getString(R.string.line);
                NotifyText = Objects.toString(ticker, null);
            }
        }

        // Mail
        if (pkgName.compareTo("com.google.android.gm") == 0) {
            if (emailNotify) {
                NotifyCheck = true;
                NotifyType = getString(R.string.email);

                if (extras != null) {
                    String title = extras.getString("android.title");
                    if (title != null)
                        NotifyText = title+"\n";

                    CharSequence text = extras.getCharSequence("android.text");

                    if (text != null) {
                        NotifyText = Objects.toString(NotifyText, "") + text.toString();
                    }
                } else {
                    NotifyText = Objects.toString(ticker, null);
                    Log.i("STATUS", "extras is null:" + NotifyText);
                }
            }
        }

        // Sends at most one message per posted notification. Other packages, disabled apps and
        // notifications with no text send nothing.
        if (NotifyCheck && NotifyText != null){
            Log.i("STATUS", "Send Notify");

            // A new Protocol is built for each notification sent, passing this service as the
            // context and a null handler to the agent.
            Protocol p = new Protocol(BluetoothAgent.getInstance(this, null), this);
            p.notifyMessage("MW", NotifyType, NotifyText);
        }
    }

    /**
     * Removed notifications are ignored, so the watch is not told when one is cleared.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }
}
