/*
 * Lists the selectable languages in a RecyclerView and forwards the tapped LanguageItem to a
 * LanguageClickListener. The constructor fills the list with two fixed entries, English and
 * French, each with its code and icon. It keeps the given language string to decide which row
 * shows a tick. Rows are bound with Picasso loading the icon resource; the adapter changes no
 * language itself and leaves that to the listener.
 */
package com.elsarix.gidicab_rider.other.MultiLanguage;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.gidicab_rider.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {


    Context context;
    public List<LanguageItem> dataList;
    String language;
    LanguageClickListener listener;

    public LanguageAdapter(Context context, String language) {

        this.context = context;
        dataList=new ArrayList<>();
        this.language=language;
        addItem(new LanguageItem(context.getString(R.string.english), "en", R.drawable.ic_english));
        addItem(new LanguageItem(context.getString(R.string.french), "fr", R.drawable.ic_french));

    }

    @Override
    public LanguageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_layout, parent, false);
        return new ViewHolder(view);


    }
    /**
     * Optional; taps are ignored while no listener is set.
     */
    public void setListener(LanguageClickListener listener){
        this.listener=listener;
    }

    public void addItem(LanguageItem item){
        dataList.add(item);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(dataList.get(position));
    }


    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView langTV;
        ImageView iconIV;
        ImageView tickIV;

        public ViewHolder(View itemView) {
            super(itemView);
            langTV=itemView.findViewById(R.id.languageTv);
            iconIV= itemView.findViewById(R.id.icon);
            tickIV= itemView.findViewById(R.id.tick);
            langTV.setTypeface(Typeface.SERIF);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is read at tap time, so it points at the row's current index in
                    // dataList.
                    int position=getAdapterPosition();
                    LanguageItem item =dataList.get(position);


                    if(listener!=null){
                        listener.onLanguageClickListener(item);
                    }

                }
            });


        }

        public void setData(LanguageItem item){

            langTV.setText(item.languageName);
            Picasso.with(context).load(item.icon).into(iconIV);

            // The match is against the display name, not the code, so language must hold the
            // localized name (the text of R.string.english, say) rather than "en".
            if(language.equals(item.languageName)){
                tickIV.setVisibility(View.VISIBLE);
            }

        }
    }
}
