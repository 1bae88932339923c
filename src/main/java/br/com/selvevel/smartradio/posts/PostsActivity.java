/*
 * Shows a paged list of posts for one content id fetched from the API, with native ad slots mixed
 * in, and opens a detail screen for a tapped or deep-linked post. Each response adds parsed posts
 * to postsList, plus null slots with matching ad layouts in adsToShow, and one PostAdapter over
 * both lists is refreshed in place. Reaching the last row requests the next page using the offset
 * cut from the response's "next" link. A pending deep link in BaseApplication walks pages until
 * its post id matches. The menu toggles a notification subscription stored as a OneSignal tag and
 * a preference under one key.
 */
package br.com.selvevel.smartradio.posts;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.Utilities;
import br.com.selvevel.smartradio.api.APIServiceBuilder;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoOptions;
import com.google.gson.JsonObject;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostsActivity extends AppCompatActivity {

    //Lista de objetos
    List<LinearLayout> adsToShow;
    /**
     * Posts in row order, with a null entry for each ad slot; click and scroll handling index this
     * list by list position.
     */
    List<Post> postsList;

    //Views
    ListView mListView;
    TextView textView;

    //Dados do conteúdo
    String contentId;
    String contentTitle;
    /**
     * Count of entries after which an ad slot is inserted; it is read from the extras, so it is 0
     * when that extra is absent.
     */
    int adInterval;
    String nativeAdId;
    String podcastPreroll;
    String videoPreroll;
    boolean isSubscribed;

    //Utilitários de paginação
    String nextPageOffset;
    /**
     * True until the first response with a body arrives; onResume handles a deep link only after
     * that, leaving earlier ones to the response handler.
     */
    boolean shouldLoad = true;
    /**
     * Set when a response carries a "next" link and cleared as soon as that page is requested, so
     * each page is requested once.
     */
    boolean shouldLoadPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Usando mulitplas emissoras? Mudar style
        if (BaseApplication.multiplasEmissoras())
            getTheme().applyStyle(Utilities.getResourceIdWithPrefixAndType(this, "style", "style"), true);

        setContentView(R.layout.activity_posts);
        // Views and lists are set up before requestPosts, which writes to textView and postsList,
        // and the extras are read before the action bar and the request use contentTitle and
        // contentId.
        configureViews();
        getExtras();
        configureActionBar();
        requestPosts();
    }

    /*******************
     * Ciclo de Vida
     *******************/

    @Override
    protected void onResume() {
        super.onResume();
        // A deep link that arrives while this screen is already loaded: if it targets the same
        // content the post is looked up here, otherwise the screen closes.
        if (BaseApplication.hasPostDeeplink && !shouldLoad) {
            String deepLinkContentId = BaseApplication.postDeepLinkData.optString("content-id", "");
            // The id may come as "content-id" or "blog-id"; optString returns "" when the key is
            // missing, which triggers the fallback.
            if (deepLinkContentId.isEmpty())
                deepLinkContentId = BaseApplication.postDeepLinkData.optString("blog-id");
            if (contentId.equals(deepLinkContentId)) {
                openPostDetail(getPostWithId(BaseApplication.postDeepLinkData.optString("post-id")));
            } else {
                finish();
            }
        }
    }

    private void verifySubscription() {
        // Defaults to not subscribed when the key has never been stored.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        isSubscribed = sharedPref.getBoolean(getContentTag(), false);
    }

    private void configureViews() {
        mListView = (ListView) findViewById(R.id.post_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                // Ad rows hold null here, which openPostDetail ignores.
                openPostDetail(postsList.get(position));
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getLastVisiblePosition counts ad rows too, since postsList holds them; with 20
                // entries the request fires when row 19 is visible and the scroll state changes.
                if (shouldLoadNextPage(view)) {
                    requestPosts();
                    // Cleared right away so further scroll events don't request the same page
                    // while the call is in flight; the response sets it again only if another page
                    // exists.
                    shouldLoadPage = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // The list starts hidden behind the status text and is shown once posts arrive or a
        // deep-link search ends.
        mListView.setVisibility(View.INVISIBLE);
        textView = (TextView) findViewById(R.id.post_status);
        adsToShow = new ArrayList<>();
        postsList = new ArrayList<>();
    }

    private boolean shouldLoadNextPage(AbsListView view) {
        return postsList != null && view.getLastVisiblePosition() == postsList.size() - 1 && shouldLoadPage;
    }

    private void openPostDetail(Post selectedPost) {
        if (selectedPost == null) {
            return;
        }

        // Clearing the flag keeps onResume and later responses from reopening the same post when
        // the user comes back.
        BaseApplication.hasPostDeeplink = false;
        Intent i = new Intent(this, PostDetailActivity.class);
        i.putExtra("content-title", contentTitle);
        i.putExtra("id", selectedPost.getId());
        i.putExtra("title", selectedPost.getTitle());
        i.putExtra("content", selectedPost.getContent());
        i.putExtra("image", selectedPost.getUrlPicture());
        i.putExtra("pubDate", selectedPost.getPubDate());
        i.putExtra("author", selectedPost.getAuthor());
        i.putExtra("shareLink", selectedPost.getShareLink());
        i.putExtra("podcastUrl", selectedPost.getPodcastUrl());
        // The preroll values come from this screen's extras, not from the post.
        i.putExtra("podcastPreroll", podcastPreroll);
        i.putExtra("videoUrl", selectedPost.getVideoUrl());
        i.putExtra("videoPreroll", videoPreroll);
        i.putExtra("youtubeUrl", selectedPost.getYoutubeUrl());
        startActivity(i);
    }

    private void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the title is set
        // only when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(contentTitle);
        }
    }

    private void getExtras() {
        Bundle bundle = getIntent().getExtras();
        // Without extras every field keeps its default: null strings and an interval of 0.
        if (bundle != null) {
            contentId = bundle.getString("id");
            contentTitle = bundle.getString("title");
            adInterval = bundle.getInt("nativeAdInterval");
            nativeAdId = bundle.getString("nativeAdId");
            podcastPreroll = bundle.getString("podcastPreroll");
            videoPreroll = bundle.getString("videoPreroll");
        }
    }

    /*********************
     * Requisição de Posts
     *********************/

    private void requestPosts() {
        PostService service = APIServiceBuilder.createService(PostService.class);
        Call<JsonObject> postsCall;
        // A null offset means no page has loaded yet, so the first page is requested and the
        // loading text shown; later pages keep the visible list.
        if (nextPageOffset == null) {
            postsCall = service.getPosts(contentId, null);
            textView.setText("Carregando postagens...");
        } else {
            postsCall = service.getPosts(contentId, nextPageOffset);
        }

        postsCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null && response.body() != null) {
                    JsonObject linksObject = response.body().getAsJsonObject("links");
                    if (linksObject.has("next")) {
                        String next = linksObject.get("next").getAsString();
                        // Keeps what follows the last "=" of the "next" link as the page offset; a
                        // link without one is kept whole. For example, a link ending in
                        // "...offset=140" gives "140".
                        nextPageOffset = next.substring(next.lastIndexOf('=') + 1);
                        shouldLoadPage = true;
                    } else
                        nextPageOffset = "";
                    // The "data" array is turned back into a string so createPosts can parse it
                    // with org.json.
                    String postsString = response.body().getAsJsonArray("data").toString();
                    // createPosts appends to postsList, so for later pages populateListView only
                    // has to refresh the existing adapter.
                    createPosts(postsString);
                    populateListView();
                    shouldLoad = false;
                    // While a deep link is pending the list stays hidden. getPostWithId makes it
                    // visible once the post is found or the pages run out. With no posts the
                    // status text stays.
                    if (BaseApplication.hasPostDeeplink)
                        openPostDetail(getPostWithId(BaseApplication.postDeepLinkData.optString("post-id")));
                    else if (!postsList.isEmpty()) {
                        mListView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Retrofit gives a null body for an error status, so such a response leaves
                    // only the status text.
                    textView.setText("Nenhuma postagem disponível no momento");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network or conversion failure only logs and shows the error text;
                // shouldLoadPage stays false, so scrolling does not retry.
                t.printStackTrace();
                textView.setText("Erro ao carregar postagens");
            }
        });
    }

    /**
     * Looks up a post by id among the loaded posts and reveals the list when it is found. If it is
     * not found and more pages exist, it requests the next page and returns null. The response
     * then retries the lookup, so a deep link walks the pages until it matches or the pages run
     * out. Then the deep-link flag is cleared and the list is shown.
     */
    private Post getPostWithId(String id) {
        for (Post post : postsList) {
            // Ad slots in postsList are null.
            if (post != null && post.getId().equals(id)) {
                mListView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.INVISIBLE);
                return post;
            }
        }
        // An empty offset means the last page had no "next" link, so the search stops and the flag
        // is cleared.
        if (Utilities.isNullOrEmpty(nextPageOffset)) {
            BaseApplication.hasPostDeeplink = false;
            mListView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.INVISIBLE);
        } else {
            requestPosts();
        }
        return null;
    }

    private void createPosts(String postsString) {
        try {
            // Only this parse can throw JSONException; the opt getters below return null or "" for
            // missing keys, so a post may carry empty fields.
            JSONArray postsJsonArray = new JSONArray(postsString);
            for (int i = 0; i < postsJsonArray.length(); i++) {
                JSONObject postObj = postsJsonArray.optJSONObject(i);
                Post post = new Post();
                post.setId(postObj.optString("id"));
                JSONObject obj = postObj.optJSONObject("attributes");
                // Entries without an "attributes" object are skipped and never counted toward ad
                // slots.
                if (obj != null) {
                    post.setTitle(obj.optString("title"));
                    post.setContent(obj.optString("content"));
                    post.setUrlPicture(obj.optString("cover-image-url"));
                    post.setPubDate(obj.optString("pub-date"));
                    post.setAuthor(obj.optString("author"));
                    post.setShareLink(obj.optString("share-link"));
                    post.setPodcastUrl(obj.optString("audio-url"));
                    post.setVideoUrl(obj.optString("video-url"));
                    post.setYoutubeUrl(obj.optString("youtube-url"));

                    postsList.add(post);
                    // The size includes earlier ad slots, so with an interval of 5 the first slot
                    // follows 5 posts at index 5 (size 6), and the next comes when the size
                    // reaches 10, after four more posts.
                    if (!Utilities.isNullOrEmpty(nativeAdId) && postsList.size() % adInterval == 0) {
                        postsList.add(null);
                        loadNativeAdCell();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadNativeAdCell() {
        // Each ad gets its own wrapper layout, added to adsToShow in the same order as the null
        // slots, and starts loading at once, before its row is shown.
        LinearLayout layout = new LinearLayout(this);
        NativeExpressAdView nativeAdView = new NativeExpressAdView(PostsActivity.this);
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        nativeAdView.setVideoOptions(videoOptions);
        nativeAdView.setAdUnitId(nativeAdId);
        // FULL_WIDTH stretches to the container width; the height is 250 dp.
        nativeAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 250));
        layout.addView(nativeAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        nativeAdView.loadAd(adRequest);
        adsToShow.add(layout);
    }

    private void populateListView() {
        if (postsList != null && postsList.size() > 0) {
            PostAdapter adapter = (PostAdapter) mListView.getAdapter();
            // The adapter keeps the same list objects, so for later pages notifying it is enough
            // to show the appended posts and ads.
            if (adapter == null) {
                adapter = new PostAdapter(this, postsList, adsToShow, adInterval);
                mListView.setAdapter(adapter);
            } else
                adapter.notifyDataSetChanged();
        } else {
            textView.setText("Nenhuma postagem disponível no momento");
        }
    }

    /********************
     * Menu de Navegação
     ********************/

    private void showAlert(String message, String subMessage, String buttonText) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(message);
        alertDialogBuilder.setMessage(subMessage);
        // The same dialog serves both menu items; the positive button flips whichever state is
        // stored, and the negative button just closes it.
        alertDialogBuilder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                toggleSubscription();
            }
        });

        alertDialogBuilder.setNegativeButton("NÃO, OBRIGADO", null);

        alertDialogBuilder.create();

        alertDialogBuilder.show();
    }

    private void toggleSubscription() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = sharedPref.edit();

        // Subscribing sets a OneSignal tag named after the content; unsubscribing removes it
        // together with a "blog-" tag for the same id.
        if (!isSubscribed) {
            OneSignal.sendTag(getContentTag(), "1");
            editor.putBoolean(getContentTag(), true);
        } else {
            Collection<String> deleteKeys = new ArrayList<>();
            deleteKeys.add(getContentTag());
            deleteKeys.add("blog-" + contentId);
            OneSignal.deleteTags(deleteKeys);
            editor.putBoolean(getContentTag(), false);
        }
        // commit writes synchronously, so the menu rebuild requested next reads the new value in
        // verifySubscription.
        editor.commit();

        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The preference is read each time the menu is prepared, so the visible item follows the
        // stored state.
        verifySubscription();
        updateSubscriptionButton(menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.posts_activity, menu);
        return true;
    }

    private void updateSubscriptionButton(Menu menu) {
        // Exactly one of the two items is visible at a time.
        if (isSubscribed) {
            menu.findItem(R.id.unsubscribe).setVisible(true);
            menu.findItem(R.id.subscribe).setVisible(false);
        } else {
            menu.findItem(R.id.subscribe).setVisible(true);
            menu.findItem(R.id.unsubscribe).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up closes this screen rather than starting a parent activity.
                finish();
                return true;
            case R.id.subscribe:
                showAlert("Ativar notificações", "Receber notificações sobre novas postagens.", "ATIVAR");
                return true;
            case R.id.unsubscribe:
                showAlert("Desativar notificações", "Você não receberá mais notificações sobre cada nova postagem.", "DESATIVAR");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public String getContentTag() {
        // Key for both the preference and the OneSignal tag; with no "id" extra it becomes
        // "content-null".
        return "content-" + contentId;
    }
}
