/*
 * Social-menu entry whose intent opens the station's Twitter profile.
 */
package br.com.selvevel.smartradio.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.LinkExterno;

import com.flurry.android.FlurryAgent;

public class LinkExternoTwitter extends LinkExterno {
    private static final String ANALYTICS_PERFIL_TWITTER = "Perfil Twitter";

	public LinkExternoTwitter() {
		texto = "Twitter";
        imagem = "social_twitter";
	}
	
	@Override
    public Intent getIntent(Context context) {
        // The analytics event is logged every time an intent is built.
        FlurryAgent.logEvent(ANALYTICS_PERFIL_TWITTER);

		// twitterUsername is inserted into the URL path as it is.
		String url = String.format("https://twitter.com/%s", BaseApplication.emissoraSelecionada.twitterUsername);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}
}
