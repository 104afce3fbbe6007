/*
 * Fetches the available languages from the API and shows each one as a LanguageView row, sorted by
 * name, with a spinning progress image while the request runs. onCreate sets the screen texts,
 * empties the container, starts the spinner and subscribes to getLanguagePack, with results
 * delivered on the main thread and the subscription registered through addDisposable. On success
 * the rows are built, the current language is marked, the rows are sorted and the loading area is
 * hidden. On error the spinner is hidden but the loading text stays, now showing a failure
 * message.
 */
package com.galralor.restaurantapp;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galralor.restaurantapp.data.api.ApiHandler;
import com.galralor.restaurantapp.data.api.LanguageApiHandler;
import com.galralor.restaurantapp.data.api.model.LanguageModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LanguagesActivity extends BaseActivity {

    /**
     * Orders rows with String.compareTo, which is case-sensitive: "Zulu" sorts before "english",
     * because upper-case letters come first.
     */
    private Comparator <LanguageView> mLanguageComparator = (arg0, arg1) ->
            arg0.getName().compareTo(arg1.getName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_languages);

        setInitialStrings();

        // remove languages from container
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_language_container);
        // Clears the container before the request, so only rows added by handleLanguageResponse
        // are ever shown.
        layout.removeAllViews();

        ImageView imgView = (ImageView) findViewById(R.id.image_view_languages_progress_circle);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.progress_indeterminate_anim);
        // Repeats without end; only clearAnimation in either response handler stops it.
        animation.setRepeatCount(Animation.INFINITE);
        imgView.startAnimation(animation);

        // call Api to get languages
        LanguageApiHandler languageApi = new LanguageApiHandler();

        // setup Rx request
        addDisposable(languageApi.getLanguagePack(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> handleLanguageResponse(response),
                        error -> languageResponseError(error)
                ));
    }

    private void handleLanguageResponse(List<LanguageModel> response)
    {
        ArrayList <LanguageView> languages =  new ArrayList <LanguageView> ();

        ResourceMng resMng = ResourceMng.getInstance(this);

        for (int i = 0; i < response.size(); i++) {

            LanguageModel lang = response.get(i);

            // A row is marked selected only when its code matches the stored selected language
            // code exactly, including case.
            Boolean isSelected = resMng.getSelectedLanguageCode().contentEquals(lang.getLanguageCode());

            LanguageView languageView = new LanguageView(LanguagesActivity.this,
                                                         lang.getLanguageCode(),
                                                         lang.getName(),
                                                         lang.getLanguageUrl(),
                                                         isSelected);
            languages.add(languageView);
        }

        // Sorting happens on the views after they are built, so the API's order of languages does
        // not matter.
        Collections.sort(languages, mLanguageComparator);

        LinearLayout loadLayout = (LinearLayout) findViewById(R.id.layout_loading_languages);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_language_container);

        // remove all subviews
        layout.removeAllViews();

        for(LanguageView langView : languages) {

            layout.addView(langView);
        }

        ImageView imgView = (ImageView) findViewById(R.id.image_view_languages_progress_circle);
        imgView.clearAnimation();
        // The loading area is hidden only on success; the error path keeps it visible so its text
        // can show the failure.
        loadLayout.setVisibility(View.GONE);
    }

    private void languageResponseError(Throwable error)
    {
        ApiHandler.INSTANCE.handleCommonError(error, "LanguagesActivity", "getLanguagePack");

        TextView loadText = (TextView) findViewById(R.id.text_view_load_languages);
        loadText.setText(R.string.something_went_wrong);

        ImageView imgView = (ImageView) findViewById(R.id.image_view_languages_progress_circle);
        imgView.clearAnimation();
        // loadLayout is left visible here on purpose, because text_view_load_languages inside it
        // now carries the error message.
        imgView.setVisibility(View.GONE);
    }

    private void setInitialStrings() {

        TextView screenNameTitle = (TextView)findViewById(R.id.text_view_screen_title);
        TextView loadLanguagesText = (TextView)findViewById(R.id.text_view_load_languages);

        // Each text is looked up through mResMng with both the resource id and its key name.
        screenNameTitle.setText(mResMng.getString(R.string.screen_order_list_settings_item_languages,
                "screen_order_list_settings_item_languages"));
        loadLanguagesText.setText(mResMng.getString(R.string.screen_languages_loading_available,
                "screen_languages_loading_available"));
    }

    public void button_back_onClick(View view)
    {
        finish();

        // Called after finish so the closing transition slides the screen out to the right.
        overridePendingTransition(R.anim.screen_next_to_right, R.anim.screen_current_to_right);
    }
}
