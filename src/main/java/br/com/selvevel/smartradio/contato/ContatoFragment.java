/*
 * Builds the selected station's contact menu. popularLista adds one LinkExterno for each non-empty
 * contact field of BaseApplication.emissoraSelecionada, in a fixed order: telephone, website,
 * song-request e-mail, song-request URL, contact e-mail. onCreateView hands an array copy of itens
 * to LinkExternoAdapter, and a tap calls executar on the item at the same position. onDestroyView
 * clears itens, so the next onCreateView fills it again from whichever station is selected then.
 */
package br.com.selvevel.smartradio.contato;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.LinkExterno;
import br.com.selvevel.smartradio.LinkExternoAdapter;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ContatoFragment extends Fragment {
    ListView list;
    public List<LinkExterno> itens = new ArrayList<>();

    /**
     * The list is filled at construction, and again when a view is built after onDestroyView.
     */
    public ContatoFragment() {
        popularLista();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_social, container, false);
        // onDestroyView empties the list, so a view built again fills it anew.
        if (itens.isEmpty())
            popularLista();

        // The adapter gets an array copy of itens. Taps still index itens itself, so both must
        // hold the same entries in the same order while the view is shown.
        LinkExternoAdapter adapter = new
                LinkExternoAdapter(getActivity(), itens.toArray(new LinkExterno[itens.size()]));

        list = (ListView) rootView.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position comes from the adapter's array, which was built from itens in list
                // order, so it points at the same entry.
                itens.get(position).executar(getActivity());
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // onCreateView fills itens again when the view is restored.
        itens.clear();
        super.onDestroyView();
    }

    private void popularLista() {
        // Each field is checked on its own, so a station with only a website yields a one-row
        // list. With no fields set, the list stays empty and shows no rows.
        if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.telephone)) {
            itens.add(new LinkExternoTelefone());
        }

        if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.website)) {
            itens.add(new LinkExternoWebsite());
        }

        if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.songRequestEmail)) {
            itens.add(new LinkExternoPedidoMusicalEmail());
        }

        if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.songRequestUrl)) {
            itens.add(new LinkExternoPedidoMusicalWeb());
        }

        if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.contactEmail)) {
            itens.add(new LinkExternoEmail());
        }
    }
}
