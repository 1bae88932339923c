/*
 * Builds and posts the ongoing playback notification for MusicService. The constructor creates, on
 * Android O and later, a silent low-importance channel. It then builds a notification titled with
 * the selected station that opens MainActivity, attaches a custom layout whose buttons send toggle
 * and stop actions to MusicService, and posts it. update rewrites that layout's subtitle and
 * play/pause icon and reposts under the same id; kill cancels it. MusicService action names must
 * be set before construction, or the button intents carry null actions.
 */
package br.com.selvevel.smartradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

public class MusicServiceNotification extends Notification {
    private Context mContext;
    private NotificationManager mNotificationManager;
    Notification mNotification;
    /**
     * Fixed id shared by notify, cancel and startForeground, so a new instance replaces the
     * previous notification.
     */
    int mNotificationId = 1;
    private String notificationChannelId = "audio_controller_01";

    public MusicServiceNotification(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        configurarNotificacao();
        notificar();
    }

    private void notificar() {
        mNotificationManager.notify(mNotificationId, mNotification);
    }

    private void configurarNotificacao() {
        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String nomeChannel = "Controle do Aúdio";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(
                    notificationChannelId, nomeChannel, importance);

            mChannel.setDescription("Controlar o áudio do aplicativo em background");
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(mChannel);

            builder = new Notification.Builder(mContext, notificationChannelId);
        }
        else{
            builder = new Notification.Builder(mContext);
        }

        // The station name is read only here and in adicionarContentView, so a different station
        // needs a new instance.
        builder.setContentIntent(criarIntentParaNotificacao())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(BaseApplication.emissoraSelecionada.name)
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setTicker("Conectando...")
                .setWhen(0);

        // contentView is assigned after build, so the custom layout replaces the builder's
        // standard one.
        mNotification = builder.build();
        adicionarContentView();
    }

    private void adicionarContentView() {
        RemoteViews notificationView = new RemoteViews(mContext.getPackageName(), R.layout.notification_contentview);

        // One Intent is reused. Each PendingIntent is made while it carries its own action, and
        // the differing actions keep the two requests from matching each other.
        Intent actionIntent = new Intent(mContext, MusicService.class);

        notificationView.setOnClickPendingIntent(R.id.notification_button_playpause,
                PendingIntent.getService(mContext, 0, actionIntent.setAction(MusicService.actionTogglePlayback), 0));
        notificationView.setOnClickPendingIntent(R.id.notification_button_close,
                PendingIntent.getService(mContext, 0, actionIntent.setAction(MusicService.actionStop), 0));

        notificationView.setInt(R.id.notification_thumbnail, "setImageResource",
                Utilities.getResourceIdWithPrefixAndType(mContext, "ic_notification_logo", "drawable"));
        notificationView.setTextViewText(R.id.title, BaseApplication.emissoraSelecionada.name);

        mNotification.contentView = notificationView;
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes any existing matching PendingIntent instead of reusing stale
     * data.
     */
    private PendingIntent criarIntentParaNotificacao() {
        PendingIntent pi = PendingIntent.getActivity(mContext, 0,
                new Intent(mContext, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        return (pi);
    }

    public void kill() {
        mNotificationManager.cancel(mNotificationId);
    }

    /**
     * Playing shows the pause icon, Stopped the play icon. setOnlyAlertOnce keeps each repost
     * silent.
     */
    protected void update(MusicService.State state, String artista) {
        mNotification.contentView.setTextViewText(R.id.subtitle, artista);

        if (state == MusicService.State.Playing)
            mNotification.contentView.setInt(R.id.notification_button_playpause, "setImageResource",
                    R.drawable.ic_notification_pause);
        else
            mNotification.contentView.setInt(R.id.notification_button_playpause, "setImageResource",
                    R.drawable.ic_notification_play);

        notificar();
    }
}
