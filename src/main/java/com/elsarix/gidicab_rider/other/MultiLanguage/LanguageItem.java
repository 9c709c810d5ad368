/*
 * Holds one language choice: the display name, which is shown and matched for the tick, its code,
 * and its icon drawable resource.
 */
package com.elsarix.gidicab_rider.other.MultiLanguage;

public class LanguageItem {
    public String languageName;
    public String languageCode;
    int icon;


    public LanguageItem( String languageName, String languageCode,int icon) {

        this.languageName = languageName;
        this.languageCode = languageCode;
        this.icon = icon;
    }
}
