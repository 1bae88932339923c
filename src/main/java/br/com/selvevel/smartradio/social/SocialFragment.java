/*
 * Lists the selected station's social-network links and launches the tapped one. The constructor
 * builds the entries from BaseApplication.emissoraSelecionada, adding an entry only for each
 * non-empty field, and again in onCreateView after onDestroyView emptied them. onCreateView shows
 * the entries through a LinkExternoAdapter, and a tap records
 * the position and calls executar on that entry. When a permission result with
 * REQUEST_READ_CONTACTS arrives, onRequestPermissionsResult repeats executar for the recorded
 * position.
 */
package br.com.selvevel.smartradio.social;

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

public class SocialFragment extends Fragment {
	ListView list;
	/**
	 * Remembers the last tapped row so onRequestPermissionsResult can rerun the same entry after
	 * the permission prompt.
	 */
	int selectedItem;
	public static final int REQUEST_READ_CONTACTS = 1;
	
	public List<LinkExterno> itens = new ArrayList<LinkExterno>();
	
	public SocialFragment() {
		super();
		
		popularLista();
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_social, container, false);
		// onDestroyView empties the entries, so a view built again fills them anew.
		if (itens.isEmpty())
			popularLista();

		// The adapter receives an array copy, so row positions match indexes into itens.
		LinkExternoAdapter adapter = new LinkExternoAdapter(getActivity(), itens.toArray(new LinkExterno[itens.size()]));

		list = (ListView) view.findViewById(R.id.list);
		
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedItem = position;
				itens.get(position).executar(getActivity());
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		itens.clear();
		super.onDestroyView();
	}

	/**
	 * The order of these checks is the order of the rows. Each check skips a null or empty field,
	 * so a station with no social fields gets an empty list.
	 */
	private void popularLista() {
		if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.facebookId)) {
			itens.add(new LinkExternoFacebook());
		}
		if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.whatsApp)) {
			itens.add(new LinkExternoWhatsApp());
		}
		
		if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.snapchatUsername))
			itens.add(new ExternalLinkSnapchat());
		
		if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.twitterUsername))
			itens.add(new LinkExternoTwitter());
		if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.instagramUsername))
			itens.add(new LinkExternoInstagram());
		if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.youtubeUsername))
			itens.add(new LinkExternoYoutube());
		if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.googlePlusId))
			itens.add(new LinkExternoGooglePlus());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		// Other request codes are ignored. The stored entry runs again without grantResults being
		// examined.
		switch (requestCode) {
			case REQUEST_READ_CONTACTS: {
				itens.get(selectedItem).executar(getActivity());

				break;
			}
		}
	}
}
