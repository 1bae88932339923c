/*
 * Social-menu entry whose intent opens a wa.me chat link for the station.
 */
package br.com.selvevel.smartradio.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.LinkExterno;

import com.flurry.android.FlurryAgent;

public class LinkExternoWhatsApp extends LinkExterno {
	private static final String ANALYTICS_SOCIAL_WHATSAPP = "Social - WhatsApp";
	
	public LinkExternoWhatsApp() {
		texto = "WhatsApp";
        imagem = "social_whatsapp";
	}

	@Override
	public Intent getIntent(Context context) {
	    // The analytics event is logged every time an intent is built.
	    FlurryAgent.logEvent(ANALYTICS_SOCIAL_WHATSAPP);

        // The whatsApp value is inserted into the URL path as it is.
        String url = String.format("https://wa.me/%s", BaseApplication.emissoraSelecionada.whatsApp);
	    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}
}
