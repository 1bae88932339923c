/*
 * Runs an about screen that shows the installed app version and offers three contact actions.
 * onCreate logs a screen event, inflates the layout and then calls conectarViews, which needs the
 * views inflated first. The activity is the one click listener for all three views. onClick tags a
 * shared Flurry event with a "Meio" value, then opens a website, a dialer or an email chooser.
 */
package br.com.selvevel.smartradio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class SobreActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * One event name is shared by all three contact taps, and the "Meio" parameter tells them
     * apart.
     */
    private final static String ANALYTICS_CONTATO = "Contato Cadena";
    private final static String ANALYTICS_SOBRE = "SobreActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // This is logged on every onCreate, so a recreation such as a rotation records another
        // event.
        FlurryAgent.logEvent(ANALYTICS_SOBRE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sobre);

        this.conectarViews();
    }

    public void onClick(View v) {

        Map<String, String> meio = new HashMap<>();

        // Only the three ids wired in conectarViews can reach a case here.
        switch (v.getId()) {
            case R.id.site_cadena:
                meio.put("Meio", "Website");
                FlurryAgent.logEvent(ANALYTICS_CONTATO, meio);
                this.abrirWebsiteCadena();
                break;
            case R.id.telefone_cadena:
                meio.put("Meio", "Telefone");
                FlurryAgent.logEvent(ANALYTICS_CONTATO, meio);
                this.ligarCadena();
                break;
            case R.id.indique:
                meio.put("Meio", "Indique");
                FlurryAgent.logEvent(ANALYTICS_CONTATO, meio);
                this.construirEmail();
            // The indique case has no break, so it falls into default, which only breaks.
            default:
                break;
        }
    }

    private void ligarCadena() {
        // The number goes through Utilities, which builds the dial intent; with no app to dial,
        // a toast says so.
        Intent intent = Utilities.getLigarTelefoneIntent("09955500100");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(SobreActivity.this, "Nenhum aplicativo para fazer ligações.", Toast.LENGTH_SHORT).show();
        }
    }

    private void abrirWebsiteCadena() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://radiosoft.example"));
        startActivity(i);
    }

    private void construirEmail(){

        String extra = "A Radiosoft fornece soluções completas em software para emissoras de rádio. Desde aplicativos móveis para iPhone, iPad e Android a sistemas de automação e gerenciamento.\n\n"
                + "Radiosoft Ltda\nwww.radiosoft.example\ncontato@radiosoft.example\n(99) 5550-0100\n";

        Intent emailIntent = Utilities.getEmailIntent(null, "Você conhece a Radiosoft?", extra);

        try {
            // The chooser makes the system list the apps that can send the message; when none can,
            // the catch shows a toast instead.
            startActivity(Intent.createChooser(emailIntent, "Indique a Radiosoft"));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(SobreActivity.this, "Nenhuma conta de e-mail configurada.", Toast.LENGTH_SHORT).show();
        }

    }

    private void conectarViews() {

        this.findViewById(R.id.site_cadena).setOnClickListener(this);
        this.findViewById(R.id.telefone_cadena).setOnClickListener(this);
        this.findViewById(R.id.indique).setOnClickListener(this);

        try {
            // Flags 0 are enough to read versionName. NameNotFoundException is checked, so the
            // catch is required, and when it fires the label keeps the layout's own text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            ((TextView)findViewById(R.id.app_version)).setText("Versão " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

}
