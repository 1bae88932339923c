/*
 * A labelled link with an image name; executar starts whatever Intent the subclass builds for the
 * given context.
 */
package br.com.selvevel.smartradio;

import android.content.Context;
import android.content.Intent;

public abstract class LinkExterno {

    public String texto;
    public String imagem;

    public void executar(Context contexto) {
        contexto.startActivity(getIntent(contexto));
    }

    protected abstract Intent getIntent(Context contexto);
}
