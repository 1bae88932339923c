/*
 * Song-request entry for stations that take requests by e-mail. getIntent logs an analytics event,
 * then returns an e-mail intent to songRequestEmail with a fixed subject and a body that asks
 * which song to play.
 */
package br.com.selvevel.smartradio.contato;

import android.content.Context;
import android.content.Intent;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.LinkExterno;
import br.com.selvevel.smartradio.Utilities;

import com.flurry.android.FlurryAgent;

public class LinkExternoPedidoMusicalEmail extends LinkExterno {
    /**
     * Same event name as LinkExternoPedidoMusicalWeb, so analytics counts both song-request paths
     * as one event.
     */
    private static final String ANALYTICS_CONTATO_PEDIDO_MUSICAL = "Contato Pedido Musical";

    public LinkExternoPedidoMusicalEmail() {
        texto = "Peça sua música";
        imagem = "contato_pedido_musical";
    }

    @Override
    public Intent getIntent(Context context) {
        FlurryAgent.logEvent(ANALYTICS_CONTATO_PEDIDO_MUSICAL);
        return Utilities.getEmailIntent(BaseApplication.emissoraSelecionada.songRequestEmail, "Pedido Musical via Aplicativo", "Qual música você gostaria de ouvir?\n\n");
    }
}
