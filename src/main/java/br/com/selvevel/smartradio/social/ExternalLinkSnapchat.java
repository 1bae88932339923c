/*
 * Social-menu entry whose intent opens the station's Snapchat add page.
 */
package br.com.selvevel.smartradio.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.LinkExterno;

public class ExternalLinkSnapchat extends LinkExterno {
	public ExternalLinkSnapchat() {
		texto = "Snapchat";
        imagem = "social_snapchat";
	}
	
	@Override
	protected Intent getIntent(Context context) {
        // snapchatUsername is inserted into the URL path as it is.
        String url = String.format("https://www.snapchat.com/add/%s", BaseApplication.emissoraSelecionada.snapchatUsername);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}
}
