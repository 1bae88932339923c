/*
 * Social-menu entry whose intent opens the station's Google+ page.
 */
package br.com.selvevel.smartradio.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.LinkExterno;

import com.flurry.android.FlurryAgent;

public class LinkExternoGooglePlus extends LinkExterno {
    private static final String ANALYTICS_PERFIL_GOOGLEPLUS = "Perfil Google+";

	public LinkExternoGooglePlus() {
		texto = "Google+";
        imagem = "social_googleplus";
	}
	
	@Override
    public Intent getIntent(Context context) {
        // The analytics event is logged every time an intent is built.
        FlurryAgent.logEvent(ANALYTICS_PERFIL_GOOGLEPLUS);

		// googlePlusId is inserted into the URL path as it is.
		String url = String.format("https://plus.google.com/%s", BaseApplication.emissoraSelecionada.googlePlusId);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}
}
