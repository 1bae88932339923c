/*
 * Shows the preroll ad image full screen: the constructor starts loading the image, and the dialog
 * appears only once Picasso has loaded it, so a failed load never shows it. After the station's
 * minimum time it either closes itself or enables the close button. Closing can switch from
 * preroll audio to the live stream, and tapping the image reports the click and opens the ad URL.
 * Every dismissal marks the preroll as seen and, with a pending post deep link, tells the
 * listener.
 */
package br.com.selvevel.smartradio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import br.com.selvevel.smartradio.api.APIServiceBuilder;

import com.squareup.picasso.Picasso;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class PrerollDialog extends Dialog {

    private PrerollListener mListener;
    private ImageButton prerollCloseButton;
    private ImageView prerollImageView;
    private Context mContext;

    public interface PrerollListener {
        void onPrerollDismissed();
    }

    public PrerollDialog(Context context, PrerollListener listener) {
        // The black theme without a title bar lets the image fill the screen.
        super(context, android.R.style.Theme_Black_NoTitleBar);
        mContext = context;
        mListener = listener;
        setContentView(R.layout.preroll_dialog);

        configurarViews();

        downloadImage(context);
    }

    private void configurarViews() {
        prerollCloseButton = (ImageButton) findViewById(R.id.preroll_closebutton);
        prerollCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseApplication.emissoraSelecionada.shouldPlayAudioPreroll()) {
                    stopPrerollAudioAndPlayStreaming();
                }
                dismiss();
            }
        });
        // Stays disabled until the minimum display time has passed; handleMessage below enables it
        // when the dialog does not close itself.
        prerollCloseButton.setEnabled(false);

        prerollImageView = (ImageView) findViewById(R.id.preroll_imageview);
        prerollImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( !Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.prerollUrl) ) {
                    openUrl();
                }
            }
        });
    }

    /**
     * Opens the ad URL and dismisses only after the click report gets a response; a network
     * failure leaves the dialog open and opens nothing.
     */
    private void openUrl() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String userToken = sharedPreferences.getString("userToken", "");

        MonetizationService apiService = APIServiceBuilder.createService(MonetizationService.class);
        Call<ResponseBody> clickCall = apiService.getMonetizationUrl(BaseApplication.emissoraSelecionada.prerollId, userToken);
        clickCall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Utilities.getUriFromString(BaseApplication.emissoraSelecionada.prerollUrl)));
                dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Sends a toggle intent, marks the preroll as played, then sends play; the flag is set between
     * the two intents, so it is already true when the play intent goes out.
     */
    private void stopPrerollAudioAndPlayStreaming() {
        Intent monitorIntent = new Intent(MusicService.actionTogglePlayback);
        Utilities.iniciarServico(mContext, monitorIntent);
        BaseApplication.emissoraSelecionada.prerollPlayed = true;
        Intent monitorIntent2 = new Intent(MusicService.actionPlay);
        Utilities.iniciarServico(mContext, monitorIntent2);
    }

    private void downloadImage(Context context) {
        com.squareup.picasso.Callback picassoCallback = new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // Bound to the main looper, so the delayed dismiss or button change runs on the UI
                // thread.
                final Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message inputMessage) {
                        super.handleMessage(inputMessage);

                        if (BaseApplication.emissoraSelecionada.prerollCloseAutomatically)
                            dismiss();
                        else
                            prerollCloseButton.setEnabled(true);
                    }
                };

                show();
                // The station's minimum time is in seconds and is converted to milliseconds: 5
                // becomes 5000 ms.
                handler.sendMessageDelayed(new Message(), BaseApplication.emissoraSelecionada.prerollMinimumTime*1000);
            }

            @Override
            public void onError() {
            }
        };

        Picasso.with(context).load(BaseApplication.emissoraSelecionada.prerollImage).into(prerollImageView, picassoCallback);
    }

    @Override
    public void dismiss() {
        // Runs for every dismissal: the close button, the automatic close and the click-through.
        BaseApplication.emissoraSelecionada.prerollAppeared = true;

        if ( BaseApplication.hasPostDeeplink ) {
            mListener.onPrerollDismissed();
        }

        super.dismiss();
    }
}
