/*
 * Phone entry of the contact menu. getIntent logs an analytics event, then asks Utilities for a
 * call intent built from the selected station's telephone number.
 */
package br.com.selvevel.smartradio.contato;

import android.content.Context;
import android.content.Intent;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.LinkExterno;
import br.com.selvevel.smartradio.Utilities;

import com.flurry.android.FlurryAgent;

public class LinkExternoTelefone extends LinkExterno {
    private static final String ANALYTICS_CONTATO_TELEFONE = "Contato Telefone";

    public LinkExternoTelefone() {
        this.texto = "Ligue para nós";
        this.imagem = "contato_telefone";
    }

    @Override
    public Intent getIntent(Context context) {
        // The event is logged before the intent is built, so it is recorded even if building or
        // starting the intent fails afterwards.
        FlurryAgent.logEvent(ANALYTICS_CONTATO_TELEFONE);
        return Utilities.getLigarTelefoneIntent(BaseApplication.emissoraSelecionada.telephone);
    }
}
