/*
 * Callback that receives the LanguageItem the user tapped in the language list.
 */
package com.elsarix.gidicab_rider.other.MultiLanguage;

public interface LanguageClickListener {
    public void onLanguageClickListener(LanguageItem languageItem);
}
