/*
 * Social-menu entry whose intent opens the station's Instagram profile.
 */
package br.com.selvevel.smartradio.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.LinkExterno;

import com.flurry.android.FlurryAgent;

public class LinkExternoInstagram extends LinkExterno {
    private static final String ANALYTICS_PERFIL_INSTAGRAM = "Perfil Instagram";

	public LinkExternoInstagram() {
		texto = "Instagram";
        imagem = "social_instagram";
	}
	
	@Override
    public Intent getIntent(Context context) {
        // The analytics event is logged every time an intent is built.
        FlurryAgent.logEvent(ANALYTICS_PERFIL_INSTAGRAM);

		// instagramUsername is inserted into the URL path as it is.
		String url = String.format("https://instagram.com/%s", BaseApplication.emissoraSelecionada.instagramUsername);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}
}
