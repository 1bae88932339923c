/*
 * Song-request entry for stations that take requests on a web page. getIntent logs an analytics
 * event and returns an ACTION_VIEW intent for the selected station's songRequestUrl.
 */
package br.com.selvevel.smartradio.contato;

import android.content.Context;
import android.content.Intent;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.LinkExterno;
import br.com.selvevel.smartradio.Utilities;

import com.flurry.android.FlurryAgent;

public class LinkExternoPedidoMusicalWeb extends LinkExterno {
    /**
     * Shares its event name with LinkExternoPedidoMusicalEmail, so analytics can't tell the two
     * song-request entries apart.
     */
    private static final String ANALYTICS_CONTATO_PEDIDO_MUSICAL = "Contato Pedido Musical";

    public LinkExternoPedidoMusicalWeb() {
        texto = "Peça sua música";
        imagem = "contato_pedido_musical";
    }

    @Override
    public Intent getIntent(Context context) {
        FlurryAgent.logEvent(ANALYTICS_CONTATO_PEDIDO_MUSICAL);
        return new Intent(Intent.ACTION_VIEW, Utilities.getUriFromString(BaseApplication.emissoraSelecionada.songRequestUrl));
    }
}
