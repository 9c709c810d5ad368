/*
 * Turns the QuoteItems list into ViewPager pages, one layout_quote_item view per entry, showing
 * the cab's names, estimated fare and image. instantiateItem returns the page view itself, so
 * isViewFromObject matches by identity. destroyItem removes that same view from the container.
 * QuoteActivity reads entries back by page index through getCabId and getCurrentItem.
 */
package com.elsarix.gidicab_rider.views.GetQuote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.elsarix.gidicab_rider.MyApplication;
import com.elsarix.gidicab_rider.R;
import com.elsarix.gidicab_rider.other.CircleTransform;
import com.squareup.picasso.Picasso;

import java.text.MessageFormat;
import java.util.List;

/**
 * Pager adapter for holding cab information.
 */
public class QuotePagerAdapter extends PagerAdapter {
    private Context context;

    /**
     * The caller's list is stored by reference, so getCount follows its current size.
     */
    private List<QuoteItems> dataList;

    QuotePagerAdapter(Context context, List<QuoteItems> quoteItems) {
        this.dataList = quoteItems;
        this.context = context;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view is inflated without attaching, then added explicitly, because the pager adds
        // nothing itself.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_quote_item, container, false);
        setData((ViewGroup) view, position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    private void setData(ViewGroup viewGroup, int position) {
        QuoteItems quoteItems = dataList.get(position);

        TextView cabNameTextField = viewGroup.findViewById(R.id.cabNameTextField);
        TextView cabShortNameTextField = viewGroup.findViewById(R.id.cabShortNameTextField);
        TextView cabEstimatedTextField = viewGroup.findViewById(R.id.cabEstimatedFareTextField);

        ImageView cabImageView = viewGroup.findViewById(R.id.cabImageView);

        cabNameTextField.setTypeface(MyApplication.openSansSemiBold);
        cabShortNameTextField.setTypeface(MyApplication.openSansRegular);
        cabEstimatedTextField.setTypeface(MyApplication.openSansLight);

        cabNameTextField.setText(quoteItems.cabName);
        cabShortNameTextField.setText(quoteItems.cabShortName);
        // Label and fare go on two lines; for example, the estimated_fare string, then a line
        // break, then a totalFare such as "12.50".
        cabEstimatedTextField.setText(MessageFormat.format("{0}\n{1}", context.getString(R.string.estimated_fare), quoteItems.totalFare));

        // Picasso loads cabImageName asynchronously through CircleTransform and shows
        // car_front_icon if loading fails.
        Picasso.with(context)
                .load(quoteItems.cabImageName)
                .transform(new CircleTransform())
                .error(R.drawable.car_front_icon)
                .into(cabImageView);
    }

    /**
     * Indexes the list by pager position; a position outside the list makes List.get throw.
     */
    String getCabId(int position) {
        return dataList.get(position).cabId;
    }

    QuoteItems getCurrentItem(int position) {
        return dataList.get(position);
    }
}
