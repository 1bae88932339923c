/*
 * Lists all stations. Tapping one selects it, clears the metadata and opens MainActivity; if a
 * different station was selected and playing, playback is stopped first. When a station is already
 * selected as the screen is created, MainActivity opens on top right away.
 */
package br.com.selvevel.smartradio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

public class ListActivity extends AppCompatActivity {

    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the transition animation for entering this screen.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_list);
        listView = (ListView) findViewById(R.id.listView);
        // The list starts hidden with the progress bar showing, but continuarExecucao reverses
        // this at once.
        listView.setVisibility(View.INVISIBLE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        continuarExecucao();

        // Also fires on the multi-station start when the launcher's survey step has already
        // selected the first station.
        if (BaseApplication.emissoraSelecionada != null) startActivity(new Intent(this, MainActivity.class));
    }

    private void continuarExecucao() {
        listView.setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

        // The adapter gets an array copy of the station list, so list positions match
        // listaDeEmissoras indices.
        EmissoraAdapter listAdapter = new EmissoraAdapter(this, R.layout.item, BaseApplication.listaDeEmissoras.toArray(new Emissora[BaseApplication.listaDeEmissoras.size()]));
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlurryAgent.logEvent(BaseApplication.listaDeEmissoras.get(position).name);

                // Stops the service only when another station is selected and playing; tapping the
                // current station keeps it playing.
                if (BaseApplication.emissoraSelecionada != BaseApplication.listaDeEmissoras.get(position) && BaseApplication.emissoraSelecionada != null && MusicService.getState() == MusicService.State.Playing)
                    Utilities.iniciarServico(getApplicationContext(), new Intent(MusicService.actionStop));

                BaseApplication.emissoraSelecionada = BaseApplication.listaDeEmissoras.get(position);
                // Clears metadata so the previous station's details do not show for the new
                // selection.
                Metadados.emptyFields();

                Intent intent = new Intent(listView.getContext(), MainActivity.class);
                startActivity(intent);
            }
        });
    }
}
