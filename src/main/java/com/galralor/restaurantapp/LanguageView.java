/*
 * A row in a language list that shows a language name and a check mark when it is the current
 * language. Tapping the row downloads that language from its URL and stores the result and the
 * selection through ResourceMng. It then closes the hosting activity and starts MainActivity in a
 * fresh task. The pending download is held as a Disposable and cancelled when the row leaves the
 * window.
 */
package com.galralor.restaurantapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galralor.restaurantapp.data.api.ApiHandler;
import com.galralor.restaurantapp.data.api.LanguageApiHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class LanguageView extends LinearLayout {
    private String name;
    private String code;
    /**
     * Holds the download started by the last tap, so onDetachedFromWindow can cancel it.
     */
    private Disposable disposable;

    public LanguageView(Context context, String languageCode, String languageName, String languageUrl, Boolean isSelected)
    {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.language_view, this);

        code = languageCode;
        name = languageName;

        TextView textViewName = findViewById(R.id.text_view_name);
        textViewName.setText(languageName);

        ImageView progressImageView = findViewById(R.id.image_view_progress);
        ImageView checkedImageView = findViewById(R.id.image_view_checked);

        progressImageView.setVisibility(GONE);

        if (isSelected) {
            checkedImageView.setVisibility(VISIBLE);
        }
        else {
            checkedImageView.setVisibility(GONE);
        }

        // A spinner replaces the check mark while the download runs; on error the row shows as
        // before.
        setOnClickListener(view -> {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.progress_indeterminate_anim);
            animation.setRepeatCount(Animation.INFINITE);
            progressImageView.startAnimation(animation);

            progressImageView.setVisibility(VISIBLE);
            checkedImageView.setVisibility(GONE);

            // The language is requested from languageUrl, and the response is stored under this
            // row's code.
            disposable = new LanguageApiHandler()
                    .getSpecificLanguage(context, languageUrl)
                    .map(responseBody -> {
                        ResourceMng mng = ResourceMng.getInstance(context);
                        mng.saveSelectedLanguage(code);
                        // Saving happens inside map, before the switch to the main thread, so the
                        // stored language is in place before anything restarts;
                        // responseBody.string() reads the whole body.
                        mng.saveLanguage(code, responseBody.string());
                        return true;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aBoolean -> {
                        // The cast requires the row to have been created with an Activity context.
                        // NEW_TASK combined with CLEAR_TASK removes the task's existing screens,
                        // so MainActivity starts afresh after the new language is saved.
                        progressImageView.clearAnimation();
                        ((Activity) context).finish();

                        Intent intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }, throwable -> {
                        ApiHandler.INSTANCE.handleCommonError(throwable, "LanguageView", "getSpecificLanguage");
                        progressImageView.clearAnimation();
                        progressImageView.setVisibility(GONE);
                        // Restores the check mark to its state before the tap, using the
                        // isSelected value captured at construction.
                        checkedImageView.setVisibility(isSelected ? VISIBLE : GONE);
                    });
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposing stops the pending callbacks, so they never touch the detached row or finish
        // its activity.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        super.onDetachedFromWindow();
    }

    public String getName()
    {
        return name;
    }
}
