/*
 * Builds and posts one notification from a PushResponse. It picks an expanded RemoteViews layout
 * from the push's app_name and title, and a tap intent that is either the caller's intent or one
 * that opens ProfileActivity with extras. All state is static: showNotification stores the context
 * and the NotificationManager, and cancelNotification reuses that manager, so it does nothing
 * until a notification has been shown once. Every notification uses the same id, so posting a new
 * one first removes the previous one, and at most one from this class is visible.
 */
package torvito.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import torvito.activity.ProfileActivity;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.PushResponse;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moolocker.R;

public class CustomNotification {

    private static NotificationManager notificationManager;

    /**
     * Fixed id shared by showNotification and cancelNotification; it never changes, so each new
     * notification takes the place of the last.
     */
    private static int notificationId = 1;

    private static Context appContext;

    /**
     * A null context skips everything. pushResponse.title is read on every path, contentText
     * appears in both the collapsed and the expanded view, and a null requestedIntent makes the
     * method build a ProfileActivity intent instead.
     */
    public static void showNotification(Context context, PushResponse pushResponse, Intent requestedIntent) {
        appContext = context;
        if (context != null) {
            Notification notification;
            Notification.Builder builder = new Notification.Builder(context);

            long when = System.currentTimeMillis();

            // Below API 16 the older getNotification call is used; from API 21 the accent color is
            // also set from R.color.primary, resolved through appContext, which is assigned at the
            // top of the method.
            if (Build.VERSION.SDK_INT < 16) {
                builder.setContentTitle(pushResponse.title);
                builder.setContentText(pushResponse.contentText);
                builder.setSmallIcon(R.drawable.ic_moo);
                builder.setWhen(when);
                notification = builder.getNotification();
            } else {
                builder.setContentTitle(pushResponse.title);
                builder.setContentText(pushResponse.contentText);
                builder.setSmallIcon(R.drawable.ic_moo);
                builder.setWhen(when);
                if (Build.VERSION.SDK_INT > 20) {
                    builder.setColor(ContextCompat.getColor(appContext, R.color.primary));
                }
                notification = builder.build();
            }

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            RemoteViews remoteViews;
            // Three layouts are possible. The rate layout is used when there is no app_name, the
            // title matches the redeem title and the package is com.moolocker. The referral layout
            // is used when app_name is set and not "local", new_share is null, the title matches
            // the torvito title and a cached profile exists. Every other case gets the plain
            // layout.
            if (pushResponse.app_name == null) {
                if (pushResponse.title.equalsIgnoreCase(ResourcesUtil.getString(R.string.notification_redeem_title)) && Utils.getPackageName().equalsIgnoreCase("com.moolocker")) {


                    remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_button_rate);
                    // The rate button opens the store listing of the running package through a
                    // market: URI.
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Utils.getPackageName()));
                    PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, rateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.share_button, pendingIntent);


                } else {
                    remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_custom_notification);

                }
            } else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_custom_notification);
                if (!pushResponse.app_name.equalsIgnoreCase("local") && pushResponse.new_share == null) {
                    if (pushResponse.title.equalsIgnoreCase(ResourcesUtil.getString(R.string.notification_torvito_title))) {
                        // Without a cached profile the plain layout assigned above stays in use
                        // and no share button is wired.
                        ProfileResponse profileResponse = ProfileBackend.getCachedProfile();

                        if (profileResponse != null) {

                            remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_button_referral);

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            sendIntent.setType("text/plain");
                            String subject = context.getResources().getString(R.string.share_subject);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            // The share_message string is formatted with the invite code first and
                            // the invite URL second, so its placeholders must take them in that
                            // order.
                            String shareMessage = String.format(ResourcesUtil.getString(R.string.share_message), profileResponse.profile.invite_code, profileResponse.profile.invite_url);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            remoteViews.setOnClickPendingIntent(R.id.share_button, pendingIntent);
                        }
                    }
                }

            }
            // Image, title and text are set after the layout choice, so each of the three layouts
            // must contain views with the ids image, title and text.
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_moolocker);

            remoteViews.setImageViewBitmap(R.id.image, bm);
            remoteViews.setTextViewText(R.id.title, pushResponse.title);
            remoteViews.setTextViewText(R.id.text, pushResponse.contentText);

            // Only the expanded view is custom; the collapsed view shows the builder's title, text
            // and icon.
            notification.bigContentView = remoteViews;

            Intent profileIntent = requestedIntent;
            int pendingIntentFlag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
            // A caller-supplied intent is used unchanged, with the one-shot and update-current
            // flags.
            if (profileIntent == null) {
                profileIntent = new Intent(context, ProfileActivity.class);
                // A set app_name asks ProfileActivity for the history view; otherwise a redeem,
                // refund or reject title asks for the redeem view.
                if (pushResponse.app_name != null) {
                    profileIntent.putExtra("profile.history", true);
                } else if (pushResponse.title.equalsIgnoreCase(ResourcesUtil.getString(R.string.notification_redeem_title)) || pushResponse.title.equalsIgnoreCase(ResourcesUtil.getString(R.string.notification_refund_title)) || pushResponse.title.equalsIgnoreCase(ResourcesUtil.getString(R.string.notification_reject_title))) {
                    profileIntent.putExtra("profile.redeem", true);
                }
                if (pushResponse.page != null && !pushResponse.page.isEmpty()) {
                    profileIntent.putExtra("profile.viewpager.page", pushResponse.page);
                    pendingIntentFlag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
                }

                // When a link is present the one-shot flag is dropped, so the pending intent can
                // fire more than once; this also replaces the flag chosen for a page.
                if (pushResponse.link != null && !pushResponse.link.isEmpty()) {
                    profileIntent.putExtra("other_url", pushResponse.link);
                    pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
                }
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means a matching earlier pending intent is
            // reused, with its extras replaced by these.
            notification.contentIntent = PendingIntent.getActivity(context, 0, profileIntent, pendingIntentFlag);

            // Assigning rather than OR-ing leaves auto-cancel as the only flag, so the
            // notification is removed once tapped.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;

            notification.priority = Notification.PRIORITY_MAX;

            // Removes the previous notification under the same id before the new one is posted.
            cancelNotification();

            notificationManager.notify(notificationId, notification);
        }
    }

    public static void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }
}
