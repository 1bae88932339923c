package br.com.selvevel.smartradio.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.LinkExterno;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class LinkExternoFacebook extends LinkExterno {
    private static final String ANALYTICS_PERFIL_FACEBOOK = "Perfil Facebook";

	public LinkExternoFacebook() {
		texto = "Facebook";
        imagem = "social_facebook";
	}
	
	@Override
	public Intent getIntent(Context context) {
        Map<String, String> params = new HashMap<String, String>();

        String fbAppPathId = String.format("fb://page/%s", BaseApplication.emissoraSelecionada.facebookId);
        String fbAppPathUsername = String.format("https://facebook.com/%s", BaseApplication.emissoraSelecionada.facebookUsername);

        Intent socialIntent;
		try {
		    // getPackageInfo throws when the package is absent. Any exception, not only that one,
		    // selects the web URL.
		    context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            socialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbAppPathId));
            params.put("Meio", "app");
		} catch (Exception e) {
            socialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbAppPathUsername));
            params.put("Meio", "web");
		}

        FlurryAgent.logEvent(ANALYTICS_PERFIL_FACEBOOK, params);

        return socialIntent;
	}
}
