// Stands in for com.google.android.libraries.places.api.model.AutocompletePrediction of the Places
// SDK (com.google.android.libraries.places:places): one prediction of the autocomplete web
// service, read from its JSON; a given style marks the parts of the text that matched the query.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AutocompletePrediction {
    /**
     * Only place id, primary and secondary text are kept; the SDK class also has getFullText and
     * place types.
     */
    private final String placeId;
    private final String primaryText, secondaryText;
    private final JSONArray primaryMatches, secondaryMatches;

    public AutocompletePrediction(JSONObject prediction) {
        JSONObject formatting = prediction.optJSONObject("structured_formatting");
        if (formatting == null) {
            formatting = new JSONObject();
        }
        placeId = prediction.optString("place_id");
        primaryText = formatting.optString("main_text", prediction.optString("description"));
        secondaryText = formatting.optString("secondary_text");
        primaryMatches = formatting.optJSONArray("main_text_matched_substrings");
        secondaryMatches = formatting.optJSONArray("secondary_text_matched_substrings");
    }

    public String getPlaceId() {
        return placeId;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return styled(primaryText, primaryMatches, matchStyle);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return styled(secondaryText, secondaryMatches, matchStyle);
    }

    private static SpannableString styled(String text, JSONArray matches, CharacterStyle style) {
        SpannableString styled = new SpannableString(text);
        if (style != null && matches != null) {
            for (int i = 0; i < matches.length(); i++) {
                JSONObject match = matches.optJSONObject(i);
                int start = Math.min(match.optInt("offset"), text.length());
                int end = Math.min(start + match.optInt("length"), text.length());
                styled.setSpan(CharacterStyle.wrap(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return styled;
    }
}
