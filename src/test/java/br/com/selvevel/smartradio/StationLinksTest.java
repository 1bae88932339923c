/*
 * Exercises the station list and each station's social, contact and about screens, starting the
 * app from LauncherActivity against the stub server and following the Intent each tap starts.
 * Every test begins from TestSupport.freshApp in setUp. The helpers section, tap, texts and icon
 * read a section's ListView through its adapter and click its rows, and nextService drains the
 * application's queue of started services. Started activities and services are recorded in queues
 * that each read empties, so every tap is followed at once by reading the Intent it produced, and
 * the next read never picks up a leftover one.
 */
package br.com.selvevel.smartradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.selvevel.smartradio.contato.ContatoFragment;
import br.com.selvevel.smartradio.social.SocialFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Station list, social links, contact links and about, from LauncherActivity against
 * the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class StationLinksTest {

    /**
     * The Robolectric application, read again in each setUp; nextService reads its queue of
     * started services, and the social test installs a package through its package manager.
     */
    private Application app;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pickingAnotherStationWhileOnePlaysStopsItAndOpensTheOther() {
        // startApp runs the launcher to its first screen, here the station list; populateItems
        // makes the ListView build its rows so that item clicks can land.
        ListActivity list = TestSupport.launch(TestSupport.startApp());
        ListView stations = (ListView) list.findViewById(R.id.listView);
        shadowOf(stations).populateItems();
        assertEquals(Arrays.asList("Rádio Sol FM", "Rádio Lua AM"), texts(stations));
        assertEquals(R.drawable.logo_2, icon(stations, 1));

        // Robolectric only records startService calls, so the play request is taken from the
        // recorded services and run through a ServiceController; start ids 1 here and 2 later keep
        // the two commands apart.
        shadowOf(stations).performItemClick(0);
        TestSupport.launch(TestSupport.nextStarted(list));
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, nextService(MusicService.actionPlay))
                .create().startCommand(0, 1);
        assertEquals(MusicService.State.Playing, MusicService.getState());
        // Waits for the playing service to fill the on-air program field, so the later check that
        // a station switch empties it means something.
        TestSupport.waitUntil("the on-air metadata", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Metadados.programa.isEmpty();
            }
        });

        // The same station again keeps it playing.
        shadowOf(stations).performItemClick(0);
        // Re-picking the playing station still starts its main screen, drained here without
        // launching, but queues no stop request.
        TestSupport.nextStarted(list);
        assertNull(nextService(MusicService.actionStop));

        // Picking the other station empties the metadata at once and queues a stop request;
        // delivering it to the same controller leaves the service Stopped, and the selection moves
        // to the second list entry.
        shadowOf(stations).performItemClick(1);
        assertEquals("", Metadados.programa);
        service.withIntent(nextService(MusicService.actionStop)).startCommand(0, 2);
        assertEquals(MusicService.State.Stopped, MusicService.getState());
        assertSame(BaseApplication.listaDeEmissoras.get(1), BaseApplication.emissoraSelecionada);

        // The new main screen takes its title, primary theme color, logo and background from the
        // selected station; the resource checks use Robolectric's record of which resource a
        // drawable was created from.
        MainActivity lua = TestSupport.launch(TestSupport.nextStarted(list));
        assertEquals("Rádio Lua AM", lua.getSupportActionBar().getTitle());
        TypedValue primary = new TypedValue();
        lua.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(0xFF1976D2, primary.data);
        assertEquals(R.drawable.logo_2, shadowOf(((ImageView) lua.findViewById(R.id.logo)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.fundo_2, shadowOf(lua.findViewById(R.id.masterLayout).getBackground()).getCreatedFromResId());
    }

    @Test
    public void socialRowsOpenTheirPagesAndTheFacebookApp() {
        MainActivity main = TestSupport.openStation(0);
        ListView social = section(main, SocialFragment.class);
        assertEquals(Arrays.asList("Facebook", "WhatsApp", "Snapchat", "Twitter", "Instagram", "YouTube", "Google+"), texts(social));
        assertEquals(R.drawable.social_facebook, icon(social, 0));
        assertEquals(R.drawable.social_googleplus, icon(social, 6));

        // Without com.facebook.katana installed, rows open web pages through ACTION_VIEW Intents.
        assertEquals("https://twitter.com/radiosolfm", tap(main, social, 3).getDataString());
        Intent web = tap(main, social, 0);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://facebook.com/radiosolfm", web.getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/100200300", tap(main, social, 0).getDataString());
    }

    @Test
    public void contactRowsDialBrowseAndWrite() {
        MainActivity main = TestSupport.openStation(0);
        ListView contact = section(main, ContatoFragment.class);
        // The label "Peça sua música" shows twice; position 2 is the one checked here and opens an
        // ACTION_SEND Intent with the request address and subject.
        assertEquals(Arrays.asList("Ligue para nós", "Acesse nosso site", "Peça sua música", "Peça sua música", "Envie um e-mail"), texts(contact));
        assertEquals(R.drawable.contato_telefone, icon(contact, 0));

        // Dial rows use ACTION_DIAL with a tel: URI, which opens the dialer without placing the
        // call.
        Intent dial = tap(main, contact, 0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1155550100", dial.getDataString());
        assertEquals("http://radiosol.example", tap(main, contact, 1).getDataString());
        Intent request = tap(main, contact, 2);
        assertEquals(Intent.ACTION_SEND, request.getAction());
        assertArrayEquals(new String[] {"pedidos@radiosol.example"}, request.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Pedido Musical via Aplicativo", request.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aboutOpensTheSitePhoneAndReferralMail() {
        MainActivity main = TestSupport.openStation(0);
        // The about menu item starts SobreActivity; its version text is checked, then its three
        // clickable rows are tapped and their Intents read back in order.
        shadowOf(main).clickMenuItem(R.id.menu_sobre);
        SobreActivity sobre = TestSupport.launch(TestSupport.nextStarted(main));
        assertEquals("Versão 1.0", ((TextView) sobre.findViewById(R.id.app_version)).getText().toString());

        TestSupport.click(sobre.findViewById(R.id.site_cadena));
        assertEquals("http://radiosoft.example", TestSupport.nextStarted(sobre).getDataString());
        TestSupport.click(sobre.findViewById(R.id.telefone_cadena));
        Intent dial = TestSupport.nextStarted(sobre);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09955500100", dial.getDataString());
        TestSupport.click(sobre.findViewById(R.id.indique));
        // The referral mail is wrapped in a chooser; the inner Intent is read from EXTRA_INTENT
        // and carries the mail MIME type and subject.
        Intent chooser = TestSupport.nextStarted(sobre);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Você conhece a Radiosoft?", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // No app to take the e-mail.
        shadowOf(app).checkActivities(true);
        TestSupport.click(sobre.findViewById(R.id.indique));
        assertEquals("Nenhuma conta de e-mail configurada.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stationWithFewFieldsShowsOnlyThoseRows() {
        // The second station has only some fields set, so the adapters show just those rows and
        // positions shift: Instagram is social row 1 and e-mail is contact row 1.
        MainActivity main = TestSupport.openStation(1);
        assertEquals(Arrays.asList("Facebook", "Instagram"), texts(section(main, SocialFragment.class)));
        assertEquals("https://instagram.com/radioluaam", tap(main, section(main, SocialFragment.class), 1).getDataString());
        ListView contact = section(main, ContatoFragment.class);
        assertEquals(Arrays.asList("Ligue para nós", "Envie um e-mail"), texts(contact));
        Intent mail = tap(main, contact, 1);
        assertArrayEquals(new String[] {"contato@radiolua.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The general contact row uses a different subject from the music request row.
        assertEquals("Contato via Aplicativo", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Views built again (the sections detached and attached, as back from the back stack) keep their rows.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Detaching destroys each section's view and attaching builds it again; commitNow
            // applies each step at once, so the rows below are read from the rebuilt lists.
            if (fragment instanceof SocialFragment || fragment instanceof ContatoFragment) {
                main.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
                main.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
            }
        }
        assertEquals(Arrays.asList("Facebook", "Instagram"), texts(section(main, SocialFragment.class)));
        assertEquals(Arrays.asList("Ligue para nós", "Envie um e-mail"), texts(section(main, ContatoFragment.class)));
    }

    /** Drains the started services up to the first one with the action; null when none. */
    private Intent nextService(String action) {
        Intent intent;
        // Each call removes the head of the queue, so Intents with other actions ahead of the
        // match are dropped for good, and a later call starts after the returned one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Returns the list with id R.id.list of the first fragment of the type held by the main
     * screen's support fragment manager, populated; throws AssertionError when no fragment
     * matches, so a missing section fails the test.
     */
    private static ListView section(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                ListView list = (ListView) fragment.getView().findViewById(R.id.list);
                shadowOf(list).populateItems();
                return list;
            }
        }
        throw new AssertionError("no section " + type.getSimpleName());
    }

    /**
     * Clicks the row and returns the next activity Intent the main screen starts, waiting up to
     * TestSupport's 15 s limit; a leftover Intent in that queue would be returned instead.
     */
    private static Intent tap(MainActivity main, ListView list, int position) {
        shadowOf(list).performItemClick(position);
        return TestSupport.nextStarted(main);
    }

    /**
     * Builds each row fresh from the adapter with a null convertView instead of reading the
     * ListView's children, so every row is read whatever is laid out; each row must hold a
     * TextView with id txt.
     */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.txt)).getText().toString());
        }
        return texts;
    }

    /**
     * Returns the resource id Robolectric recorded for the row's img drawable, building the row
     * the same way as texts.
     */
    private static int icon(ListView list, int position) {
        ImageView img = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.img);
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }
}
