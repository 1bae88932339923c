/*
 * Downloads the station's content sections from the API, lists them, and opens PostsActivity for
 * the section that is tapped or named by a post deep link. onCreateView wires the views and starts
 * downloadContents. Its callback parses the data array into the static contentsList, fills the
 * list and clears shouldLoad. A pending deep link is opened right after the download unless the
 * station shows an image preroll; in that case onResume opens it instead. Because contentsList is
 * static, getContentWithId serves other classes and every instance sees the last download.
 */
package br.com.selvevel.smartradio.contents;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.MainActivity;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.api.APIServiceBuilder;
import br.com.selvevel.smartradio.posts.PostsActivity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContentsFragment extends Fragment {
    ListView mListView;
    /**
     * Replaced by each successful download and null until the first one. getContentWithId and
     * populateListView both check for null.
     */
    static List<Content> contentsList;
    TextView textView;
    /**
     * Stays true until a download returns a body. onResume acts on a deep link only after that, so
     * it doesn't look up ids before contentsList has been filled.
     */
    boolean shouldLoad = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contents, container, false);
        configureViews(view);

        downloadContents();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the deep-linked content on each resume for as long as
        // BaseApplication.hasPostDeeplink stays true.
        if (BaseApplication.hasPostDeeplink && !shouldLoad) {
            // A non-empty content-id wins. Otherwise blog-id is used, e.g. content-id "" with
            // blog-id "7" looks up "7". If both keys are missing, "" matches nothing and
            // openContent receives null.
            String contentId = BaseApplication.postDeepLinkData.optString("content-id", "");
            String blogId = BaseApplication.postDeepLinkData.optString("blog-id");
            Content content = getContentWithId(!contentId.isEmpty() ? contentId : blogId);
            openContent(content);
        }
    }

    private void configureViews(View view) {
        mListView = (ListView) view.findViewById(R.id.content_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // position indexes contentsList directly. This matches the rows because
                // populateListView built the adapter from the same list, in order.
                Content content = contentsList.get(position);
                openContent(content);
            }
        });

        textView = (TextView) view.findViewById(R.id.content_status);
    }

    private static void openContent(Content content) {
        // A null content, as getContentWithId returns for an unmatched id, is ignored.
        if (content == null) return;

        // The intent starts from the static MainActivity.instance, and the section's ad and
        // preroll settings travel to PostsActivity as extras.
        Intent intent = new Intent(MainActivity.instance, PostsActivity.class);
        intent.putExtra("id", content.getId());
        intent.putExtra("title", content.getName());
        intent.putExtra("nativeAdId", content.getNativeAdId());
        intent.putExtra("nativeAdInterval", content.getNativeAdInterval());
        intent.putExtra("podcastPreroll", content.getPodcastPreroll());
        intent.putExtra("videoPreroll", content.getVideoPreroll());
        MainActivity.instance.startActivity(intent);
    }

    private void downloadContents() {
        ContentService retrofitInterface = APIServiceBuilder.createService(ContentService.class);
        Call<JsonObject> call = retrofitInterface.getContents();

        // The message names the station's tab, e.g. "Carregando Blog..." when contentsTabName is
        // "Blog".
        textView.setText(String.format("Carregando %s...", BaseApplication.emissoraSelecionada.contentsTabName));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Retrofit gives a null body for an error HTTP status, so that case shows the
                // empty message instead of parsing.
                if (response != null && response.body() != null) {
                    String dataString = response.body().getAsJsonArray("data").toString();
                    createContents(dataString);
                    populateListView();

                    shouldLoad = false;
                    // With an image preroll, the deep link is not opened here. onResume opens it
                    // on the next resume, because shouldLoad is now false.
                    if (BaseApplication.hasPostDeeplink && !BaseApplication.emissoraSelecionada.shouldShowImagePreroll()) {
                        String contentId = BaseApplication.postDeepLinkData.optString("content-id", "");
                        String blogId = BaseApplication.postDeepLinkData.optString("blog-id");
                        Content content = getContentWithId(!contentId.isEmpty() ? contentId : blogId);
                        openContent(content);
                    }
                } else {
                    textView.setText("Nenhum conteúdo disponível no momento");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network errors and unconvertible responses arrive here. shouldLoad stays true,
                // so onResume won't act on a deep link.
                t.printStackTrace();

                textView.setText(String.format("Erro ao carregar %s", BaseApplication.emissoraSelecionada.contentsTabName));
            }
         });
    }

    private void createContents(String responseString) {
        // The list is replaced before parsing. An unparsable array therefore leaves it empty, and
        // populateListView shows the empty message.
        contentsList = new ArrayList<>();
        try {
            JSONArray contentsJsonArray = new JSONArray(responseString);
            for (int i = 0; i < contentsJsonArray.length(); i++) {
                JSONObject contentJsonObject = contentsJsonArray.optJSONObject(i);
                Content content = new Content();
                // The id comes from the resource object itself and the rest from its attributes. A
                // missing attributes object still adds a Content with only its id set.
                content.setId(contentJsonObject.optString("id"));
                JSONObject contentJsonAttributes = contentJsonObject.optJSONObject("attributes");
                if (contentJsonAttributes != null) {
                    content.setName(contentJsonAttributes.optString("name"));
                    content.setDescription(contentJsonAttributes.optString("description"));
                    content.setUrlPicture(contentJsonAttributes.optString("picture-url"));
                    content.setPodcastPreroll(contentJsonAttributes.optString("audio-preroll"));
                    content.setVideoPreroll(contentJsonAttributes.optString("video-preroll"));
                    content.setNativeAdId(contentJsonAttributes.optString("nativead-android"));
                    // A missing interval becomes 0. The other attributes become empty strings when
                    // missing, because optString is used.
                    content.setNativeAdInterval(contentJsonAttributes.optInt("nativead-interval", 0));
                }
                contentsList.add(content);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void populateListView() {
        if (contentsList != null && contentsList.size() > 0) {
            ContentsAdapter adapter = new ContentsAdapter(MainActivity.instance, contentsList.toArray(new Content[contentsList.size()]));
            mListView.setAdapter(adapter);
            textView.setText("");
        } else {
            textView.setText("Nenhum conteúdo disponível no momento");
        }
    }

    /**
     * Linear search over the last downloaded list. Returns the first match, or null when nothing
     * matches or no download has completed yet.
     */
    public static Content getContentWithId(String contentId) {
        if (contentsList != null) {
            for (Content content : contentsList) {
                // The content's id is the receiver of equals, so contentId may be null, but a
                // content with a null id would throw.
                if (content.getId().equals(contentId)) {
                    return content;
                }
            }
        }

        return null;
    }
}
