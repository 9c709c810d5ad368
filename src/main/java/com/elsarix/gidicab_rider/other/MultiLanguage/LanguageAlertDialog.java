/*
 * Wraps a dialog that shows a given LanguageAdapter's list; the dialog is built afresh on every
 * show, and dismiss closes the one most recently shown.
 */
package com.elsarix.gidicab_rider.other.MultiLanguage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.R;

public class LanguageAlertDialog {
    Context context;
    AlertDialog.Builder alertBuilder ;
    AlertDialog dialog;
    private LanguageAdapter languageAdapter;


    public LanguageAlertDialog(Context context, LanguageAdapter languageAdapter) {
        this.context = context;
        this.languageAdapter = languageAdapter;
    }

    public void show() {

        alertBuilder=new AlertDialog.Builder(context);
        LayoutInflater layoutInflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.change_language, null);
        alertBuilder.setView(view);
        dialog=alertBuilder.create();

        RecyclerView rv= view.findViewById(R.id.languageRv);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(languageAdapter);
        // The transparent window background is set after show, so only the inflated layout's own
        // drawing is visible.
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

    }
    /**
     * show must be called first; until then dialog is null.
     */
    public void dismiss(){
        dialog.dismiss();
    }
}
