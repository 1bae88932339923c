/*
 * Website entry of the contact menu. getIntent logs an analytics event and returns an ACTION_VIEW
 * intent for the selected station's website, converted to a Uri by Utilities.getUriFromString.
 */
package br.com.selvevel.smartradio.contato;

import android.content.Context;
import android.content.Intent;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.LinkExterno;
import br.com.selvevel.smartradio.Utilities;

import com.flurry.android.FlurryAgent;

public class LinkExternoWebsite extends LinkExterno {
    private static final String ANALYTICS_CONTATO_WEBSITE = "Website Emissora";

    public LinkExternoWebsite() {
        texto = "Acesse nosso site";
        imagem = "contato_website";
    }

    @Override
    public Intent getIntent(Context context) {
        FlurryAgent.logEvent(ANALYTICS_CONTATO_WEBSITE);
        // The URL is read when getIntent runs, so it follows whichever station is selected at that
        // time.
        return new Intent(Intent.ACTION_VIEW, Utilities.getUriFromString(BaseApplication.emissoraSelecionada.website));
    }
}
