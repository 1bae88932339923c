/*
 * Social-menu entry whose intent opens the station's YouTube page.
 */
package br.com.selvevel.smartradio.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.LinkExterno;

import com.flurry.android.FlurryAgent;

public class LinkExternoYoutube extends LinkExterno {
    private static final String ANALYTICS_PERFIL_YOUTUBE = "Canal Youtube";

	public LinkExternoYoutube() {
		texto = "YouTube";
        imagem = "social_youtube";
	}
	
	@Override
	public Intent getIntent(Context context) {
        // The analytics event is logged every time an intent is built.
        FlurryAgent.logEvent(ANALYTICS_PERFIL_YOUTUBE);

		// youtubeUsername is inserted into the URL path as it is.
		String url = String.format("https://youtube.com/%s", BaseApplication.emissoraSelecionada.youtubeUsername);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}
}
