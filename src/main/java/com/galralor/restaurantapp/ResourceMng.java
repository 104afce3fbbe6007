/*
 * Resolves UI strings. A lazily created singleton keeps a key-to-text map parsed from the JSON
 * stored for the selected language code, and getString prefers that map over the bundled Android
 * string. Saving a language, or choosing a different one, parses the map again at once, so later
 * lookups use the new text.
 */
package com.galralor.restaurantapp;

import android.content.Context;

import com.galralor.restaurantapp.data.local.LanguagePreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;

/**
 * Class for retrieving all the string resources...
 */


public class ResourceMng {

    private static ResourceMng mInstance = null;

    private Map<String, String> mLanguageMap;

    private Context mContext;

    /**
     * The first caller's context only supplies the application context, which is kept for the life
     * of the process.
     */
    public static ResourceMng getInstance(Context context){
        if (mInstance == null){
            mInstance = new ResourceMng(context);
        }
        return mInstance;
    }

    public ResourceMng(Context context){

        mContext = context.getApplicationContext();
        mLanguageMap = getSelectedLanguage();
    }

    public void saveSelectedLanguage(String languageKey){
        LanguagePreferenceUtils.Companion.instance(mContext).saveLanguageCode(languageKey);
        mLanguageMap = getSelectedLanguage();
    }

    public String getSelectedLanguageCode(){
        return LanguagePreferenceUtils.Companion.instance(mContext).getLanguageCode();
    }

    public void saveLanguage(String languageKey, String jsonFormatLanguage){
        LanguagePreferenceUtils.Companion.instance(mContext).saveLanguageForCode(languageKey, jsonFormatLanguage);

        mLanguageMap = getSelectedLanguage();
    }

    /**
     * Returns null when the stored JSON is empty, which makes getString use the bundled resources
     * alone.
     */
    private Map<String, String> getSelectedLanguage(){
        String storedLanguageCode = getSelectedLanguageCode();
        String jsonLanguage = LanguagePreferenceUtils.Companion.instance(mContext).getLanguageForCode(storedLanguageCode);

        if (!jsonLanguage.equals("")){
            Gson gson = new Gson();
            Type stringStringMap = new TypeToken<Map<String, String>>(){}.getType();
            return gson.fromJson(jsonLanguage, stringStringMap);
        }

        return null;

    }

    public String getString(int resId, String nameStr){


        String languageRes = mContext.getResources().getString(resId);

        if (mLanguageMap != null){
            // Map keys are upper case, so "screen_reject_note" is looked up as
            // "SCREEN_REJECT_NOTE"; a missing key keeps the bundled text.
            nameStr = nameStr.toUpperCase(Locale.US);

            if (mLanguageMap.containsKey(nameStr))
                languageRes = mLanguageMap.get(nameStr);
        }

        return languageRes;

    }
}
