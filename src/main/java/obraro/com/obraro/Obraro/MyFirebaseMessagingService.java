/*
 * Receives Firebase Cloud Messaging tokens and data messages. Tokens, whether pushed through
 * onNewToken or fetched with MyGetToken, are stored in
 * SingletonObraro.currentDeviceNotificationID. Each message can set or clear the launcher badge.
 * If SingletonObraro reports the app alive, the message text is shown as a dialog on the live
 * activity; otherwise it becomes a system notification that opens SplashActivity. A message with
 * an imageUrl goes to the sendNotification task, which downloads the picture off the main thread
 * and posts the notification when done.
 */
package obraro.com.obraro.Obraro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import obraro.com.obraro.R;
import obraro.com.obraro.Singleton.SingletonObraro;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    /** The one channel of the app's notifications (API 26 and above). */
    private static final String CANAL_AVISOS = "avisos";

    /**
     * Firebase calls this when the registration token changes, and the new token replaces the
     * stored one straight away.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Utils.Escriure("Refreshed token: " + token);

        storeRegistrationId(token);
    }

    /**
     * Requests the current token asynchronously and returns before it arrives, so the returned
     * empty string is not the token. Callers read SingletonObraro.currentDeviceNotificationID
     * after the completion listener has run. A failed task logs the exception and leaves the
     * stored value unchanged.
     */
    public static  String MyGetToken(Context c, String p_sSenderId, String notificationId)
    {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful())
                        {
                            Utils.Escriure("Fetching FCM registration token failed: " + task.getException());
                            return;
                        }

                        String token = task.getResult();

                        Utils.Escriure("MyGetToken. " + token);

                         storeRegistrationId(token);
                    }
                });

        return "";
    }

    /**
     * The single place where the token is written; both token paths go through it.
     */
    private static void storeRegistrationId(String currentDeviceNotificationID)
    {
        SingletonObraro.getInstance().currentDeviceNotificationID = currentDeviceNotificationID;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Only the data payload is read, through the keys message, badge and imageUrl, and any of
        // them may be null.
        final Map<String, String> data = remoteMessage.getData();
        final String message = data.get("message");
        String badge = data.get("badge");
        final String imageURLF = data.get("imageUrl");

        // A missing badge key leaves the badge alone. An empty value counts as 0 and clears it, a
        // positive number such as "3" shows 3 on the launcher icon, and a non-numeric value makes
        // parseInt throw NumberFormatException.
        if(badge != null) {
            int Dbadge = 0;
            if (badge.length() > 0)
                Dbadge = Integer.parseInt(badge);
            if (Dbadge > 0)
                ShortcutBadger.applyCount(ObraroAplication.getAppContext(), Dbadge);
            else
                ShortcutBadger.removeCount(ObraroAplication.getAppContext());
        }

        Utils.Escriure("ON_RECIVE... YES: message" + message);

        // While the app is alive no system notification is posted. If no activity is registered as
        // alive, the message is only logged.
        if(SingletonObraro.getInstance().isAppAlive)
        {
            if(SingletonObraro.getInstance().activityAlive != null)
            {
                // The dialog must be built on the UI thread, but onMessageReceived runs on a
                // background thread of the messaging service.
                SingletonObraro.getInstance().activityAlive.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        Utils.mostrarOneButton(SingletonObraro.getInstance().activityAlive, "", message);
                    }
                });
            }
        }
        else
        {
            if (imageURLF != null && imageURLF.length() > 0) {
                // The image download task must be started from the main thread
                Handler handler = new Handler(getMainLooper());
                // The service itself is passed as the Context used to build the notification and
                // its intent.
                final MyFirebaseMessagingService ctxF = this;
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        new sendNotification(ctxF).execute(message,imageURLF);
                    }
                });

            } else {


                Random rand = new Random();
                // nextInt(8999) gives 0 to 8998, so ids run from 1000 (draw 0) to 9998 (draw
                // 8998). The id is both the notification id and the PendingIntent request code, so
                // a new message does not replace an earlier one unless the same number is drawn.
                int id = rand.nextInt(9999 - 1000) + 1000;

                Intent intent = new Intent(this, SplashActivity.class);

                // Tapping the notification launches SplashActivity. FLAG_IMMUTABLE lets the system
                // fire the intent without altering it.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_IMMUTABLE);

                String sid = CANAL_AVISOS;


                // From API 26 a notification must name a channel, and the channel is created (once)
                // right before notify.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    Notification notification = new Notification.Builder(this)
                        .setContentTitle("FuelApp")
                        .setContentText(message)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                        .setStyle(new Notification.BigTextStyle().bigText(message))


                        .setPriority(Notification.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setContentIntent(resultPendingIntent)
                        .build();

                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    manager.notify(id, notification);
                }
                else
                {
                    Notification notification = new Notification.Builder(this, sid)
                            .setContentTitle("FuelApp")
                            .setContentText(message)
                            .setSmallIcon(R.drawable.logo_white)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                            .setStyle(new Notification.BigTextStyle().bigText(message))


                            .setPriority(Notification.PRIORITY_MAX)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setContentIntent(resultPendingIntent)
                            .build();

                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    // From API 26 the channel importance governs sound and interruption, and the
                    // builder's setPriority is not used.
                    manager.createNotificationChannel(new NotificationChannel(sid, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT));

                    manager.notify(id, notification);
                }
            }
        }
    }

    /**
     * Downloads the image named in a message and then posts the notification. It takes the message
     * text and the image URL as its two parameters, in that order.
     */
    private class sendNotification extends AsyncTask<String, Void, Bitmap>
    {
        Context ctx;
        String message;

        public sendNotification(Context ctx)
        {
            this.ctx = ctx;
        }


        @Override
        protected Bitmap doInBackground(String... params) {

            // The message is kept in a field because onPostExecute receives only the bitmap.
            message = params[0];
            URL url = null;
            try
            {
                url = new URL(params[1]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    // decodeStream returns null when the bytes are not an image. Connection
                    // failures are caught below, and both cases reach onPostExecute with a null
                    // bitmap.
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    return myBitmap;
                } finally {
                    // The connection is released after the stream is closed, on success and on
                    // failure alike.
                    connection.disconnect();
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            super.onPostExecute(bitmap);

            try
            {
                Random rand = new Random();
                int id = rand.nextInt(9999 - 1000) + 1000;
                String sid = CANAL_AVISOS;

                Intent intent = new Intent(ctx, SplashActivity.class);


                PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx, id, intent, PendingIntent.FLAG_IMMUTABLE);


                // Below API 26 the bitmap is not used, and the notification shows the message in
                // BigTextStyle, as onMessageReceived does.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    Notification notification = new Notification.Builder(ctx)
                        .setContentTitle("FuelApp")
                        .setContentText(message)
                        .setSmallIcon(R.drawable.logo_white)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher))
                        .setStyle(new Notification.BigTextStyle().bigText(message))


                        .setPriority(Notification.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setContentIntent(resultPendingIntent)
                        .build();

                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    manager.notify(id, notification);
                }
                else
                {
                    Notification notification = new Notification.Builder(ctx, sid)
                            .setContentTitle("FuelApp")
                            .setContentText(message)
                            .setSmallIcon(R.drawable.logo_white)
                            .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher))
                            .setStyle(new Notification.BigPictureStyle().bigPicture(bitmap))
                                .setPriority(Notification.PRIORITY_MAX)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setContentIntent(resultPendingIntent)
                            .build();

                    NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        manager.createNotificationChannel(new NotificationChannel(sid, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT));
                    }

                    manager.notify(id, notification);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
