/*
 * Shows one news item passed in by intent extras. onCreate applies the per-station theme when
 * several stations exist, sets up the action bar, inflates the layout, reads the extras into the
 * fields and renders them as HTML in a WebView. configurarPropriedades fills the fields that
 * configurarViews reads, so those two calls must keep their order. The options menu shares the
 * title and link, or goes back when the up arrow is pressed.
 */
package br.com.selvevel.smartradio.news;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.Utilities;

public class DetailActivity extends AppCompatActivity {
    String mTitulo;
    String mConteudo;
    String mDescricao;
    String mLink;

    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is applied before setContentView so that the views inflated afterwards pick it
        // up.
        if (BaseApplication.multiplasEmissoras())
            getTheme().applyStyle(Utilities.getResourceIdWithPrefixAndType(this, "style", "style"), true);

        configurarActionBar();

        setContentView(R.layout.news_detail_activity);
        // The extras must be copied into the fields before configurarViews builds the HTML from
        // them.
        configurarPropriedades();
        configurarViews();

    }

    private void configurarPropriedades() {
        Bundle b = this.getIntent().getExtras();

        mTitulo = b.getString("titulo");
        mConteudo = b.getString("conteudo");
        mDescricao = b.getString("descricao");
        mLink = b.getString("link");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection simplifiableIfStatement
        if (id == R.id.share) {
            // The message is the quoted title, a blank line, the link, another blank line, and
            // then a credit line naming the selected station.
            String mensagem = "\"" + mTitulo + "\"" + "\n\n" + mLink + String.format("\n\nCompartilhada via %s Android", BaseApplication.emissoraSelecionada.name);

            Intent shareIntent = Utilities.getIntentCompartilhamento(mensagem, mTitulo);
            startActivity(Intent.createChooser(shareIntent, "Compartilhar usando"));
        }
        // The up arrow enabled in configurarActionBar arrives here as android.R.id.home and
        // behaves like the back button.
        if (id == android.R.id.home) {
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity, menu);

        // The detail screen reuses the main menu but drops the "sobre" and profile entries.
        menu.removeItem(R.id.menu_sobre);
        menu.removeItem(R.id.profile);
        return super.onCreateOptionsMenu(menu);
    }

    private void configurarViews() {

        mWebView = (WebView) findViewById(R.id.conteudo);

        // Título da notícia
        String fText = "<font size=\"5\">" + mTitulo + "</font><br>" ;

        // Usa o conteúdo; se for null, usa a descrição
        String sText = (mConteudo != null) ? mConteudo : mDescricao;
        String finalText = "<font color=\"black\">" + fText + sText + "</font>";

        // The base URL and history URL are both null, and the HTML string is loaded as UTF-8 text.
        mWebView.loadDataWithBaseURL(null, finalText, "text/html", "utf-8", null);
        // The background is transparent so the activity's background shows behind the text.
        mWebView.setBackgroundColor(Color.TRANSPARENT);

    }

    private void configurarActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(BaseApplication.emissoraSelecionada.name);
        actionBar.setLogo(Utilities.getResourceIdWithPrefixAndType(this, "ic_launcher", "drawable"));
    }

}
