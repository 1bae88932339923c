/*
 * Robolectric tests drive the news section of station 0 after TestSupport.freshApp. The first test
 * waits for the section's list to fill and checks the rows. It then opens a row's DetailActivity
 * from the intent the click starts and inspects the HTML handed to its WebView and the share
 * chooser its menu launches. A second test covers rows lacking content or date and the date labels
 * of Utilities.formatDate. A third seeds cached station preferences to check the messages for a
 * feed that yields nothing and for no network. The helpers keep no state and read views afresh
 * from what they are given.
 */
package br.com.selvevel.smartradio.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.selvevel.smartradio.MainActivity;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.TestSupport;
import br.com.selvevel.smartradio.Utilities;
import br.com.selvevel.smartradio.stub.StubServer;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The news section of a station, read from its RSS feed on the stub server, and DetailActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @Test
    public void newsListOpensTheDetailWhichSharesTheItem() {
        MainActivity main = TestSupport.openStation(0);
        ListView list = newsList(main);

        // The stub feed for station 0 gives three items; row 0 carries a title, a formatted date
        // and a cover image.
        assertEquals(3, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("Festival de Verão anuncia atrações", text(row, R.id.textView));
        assertEquals("05 DE JANEIRO | 10:15", text(row, R.id.textview_pubdate));
        final ImageView cover = (ImageView) row.findViewById(R.id.imageViewCover);
        // The cover loads asynchronously, so the condition is re-checked until the ImageView holds
        // a drawable instead of being asserted at once.
        TestSupport.waitUntil("the cover from the description's src", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Picasso hands its results on in batches after a short delay, which the paused
                // test clock only lets through as it advances.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return cover.getDrawable() != null;
            }
        });

        // The click starts DetailActivity with the item's link as the link extra; the recorded
        // intent is then launched by hand.
        shadowOf(list).performItemClick(0);
        Intent intent = TestSupport.nextStarted(main);
        assertEquals("http://radiosol.example/noticias/festival-de-verao", intent.getStringExtra("link"));
        DetailActivity detail = TestSupport.launch(intent);
        assertEquals("Rádio Sol FM", detail.getSupportActionBar().getTitle());
        // A RoboMenu filled by onCreateOptionsMenu lets the test look items up; the profile item
        // is not part of the detail's menu.
        RoboMenu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.profile));
        // body returns the data last passed to loadDataWithBaseURL, so these checks see the HTML
        // the detail builds around the title and content.
        String html = body(detail);
        assertTrue(html, html.contains("Festival de Verão anuncia atrações</font>"));
        assertTrue(html, html.contains("O festival terá <b>três dias</b> de shows na praia, com entrada gratuita."));

        shadowOf(detail).clickMenuItem(R.id.share);
        Intent chooser = TestSupport.nextStarted(detail);
        // The share goes through a chooser, so the ACTION_SEND intent is its EXTRA_INTENT; the
        // text is the quoted title, a blank line, the link, a blank line and a signature naming
        // the station.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("\"Festival de Verão anuncia atrações\"\n\nhttp://radiosol.example/noticias/festival-de-verao"
                + "\n\nCompartilhada via Rádio Sol FM Android", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Festival de Verão anuncia atrações", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // The home item finishes the detail instead of starting another screen.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void itemsWithoutContentOrDateAndTheDateRules() {
        MainActivity main = TestSupport.openStation(0);
        ListView list = newsList(main);

        // Row 1 has a date; row 2 has none and shows an empty label.
        assertEquals("04 DE JANEIRO | 07:40", text(row(list, 1), R.id.textview_pubdate));
        assertEquals("", text(row(list, 2), R.id.textview_pubdate));

        // Item 1 has no content, so no conteudo extra is sent, and the detail body is built from
        // the description, which here starts with an img tag.
        shadowOf(list).performItemClick(1);
        Intent intent = TestSupport.nextStarted(main);
        assertNull(intent.getStringExtra("conteudo"));
        String html = body(TestSupport.launch(intent));
        assertTrue(html, html.contains("<img src=\"http://localhost/files/post.png\"> Motoristas enfrentam lentidão por causa da chuva."));

        // Today and yesterday become HOJE and ONTEM; other dates take the form "dd DE MONTH |
        // HH:mm" with the Portuguese month in capitals, so 5 March 2020 at 09:07 gives "05 DE
        // MARÇO | 09:07".
        Calendar now = Calendar.getInstance();
        assertEquals("HOJE", Utilities.formatDate(now));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertEquals("ONTEM", Utilities.formatDate(yesterday));
        // The last day of the current month is today or later, so it must never come out as ONTEM.
        Calendar endOfMonth = Calendar.getInstance();
        endOfMonth.set(Calendar.DATE, endOfMonth.getActualMaximum(Calendar.DATE));
        assertFalse("ONTEM".equals(Utilities.formatDate(endOfMonth)));
        assertEquals("05 DE MARÇO | 09:07", Utilities.formatDate(new GregorianCalendar(2020, Calendar.MARCH, 5, 9, 7)));
        assertEquals("21 DE DEZEMBRO | 23:59", Utilities.formatDate(new GregorianCalendar(2020, Calendar.DECEMBER, 21, 23, 59)));
    }

    @Test
    public void unreadableFeedAndOffline() {
        // The radio-sol news URL cached as naming no feed, and the start made from that cache.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("1", "{\"slug\":\"radio-sol\",\"name\":\"Rádio Sol FM\",\"news-url\":\"http://localhost/rss/nenhuma.xml\"}")
                .putString("2", "{\"slug\":\"radio-lua\",\"name\":\"Rádio Lua AM\"}")
                .putLong("lastSuccessfulRequestDate", System.currentTimeMillis()).commit();
        // With the stub marked down, the station data comes from the cache just written, yet the
        // request log below still shows the news URL being requested.
        StubServer.down = true;
        MainActivity main = TestSupport.openStation(0);
        final Fragment news = newsFragment(main);
        // A feed that yields nothing ends in the "Nenhuma notícia" text rather than an empty list.
        TestSupport.waitUntil("the unreadable feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Nenhuma notícia".equals(text(news.getView(), R.id.text));
            }
        });
        assertTrue(StubServer.requests.contains("GET /rss/nenhuma.xml"));

        // Clearing the active network makes the relaunched activity show the connection message,
        // and the cleared request log proves no feed was asked for.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        StubServer.requests.clear();
        Fragment offline = newsFragment(TestSupport.<MainActivity>launch(main.getIntent()));
        // settle lets pending work run before the test asserts that nothing was requested.
        TestSupport.settle(300);
        assertEquals("Verifique sua conexão com a Internet", text(offline.getView(), R.id.text));
        assertFalse(StubServer.requests.contains("GET /rss/nenhuma.xml"));
    }

    /**
     * Finds the news section by type among the fragments of main and throws AssertionError, not
     * null, so a missing section fails plainly.
     */
    private static Fragment newsFragment(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ListViewFragment) {
                return fragment;
            }
        }
        throw new AssertionError("no news section");
    }

    /**
     * The feed loads asynchronously and the adapter is unset or empty until then, so the list is
     * returned only once it has at least one row.
     */
    private static ListView newsList(MainActivity main) {
        final ListView list = (ListView) newsFragment(main).getView().findViewById(R.id.list);
        TestSupport.waitUntil("the news list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        return list;
    }

    /**
     * Builds a new row from the adapter with no convertView, so it works even for rows not laid
     * out on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The WebView shadow records the last loadDataWithBaseURL call; its data is the HTML the
     * detail rendered.
     */
    private static String body(DetailActivity detail) {
        return shadowOf((WebView) detail.findViewById(R.id.conteudo)).getLastLoadDataWithBaseURL().data;
    }
}
