package com.elsarix.gidicab_rider.views.Core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.elsarix.gidicab_rider.other.PreferenceManager;

/**
 * Base of the fragments: context and preferenceManager are set in onAttach; progress uses the
 * overlay of the hosting CoreActivity.
 */
public class CoreFragment extends Fragment {

    protected Context context;
    protected PreferenceManager preferenceManager;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        preferenceManager = new PreferenceManager(context);
    }

    protected void showProgress() {
        if (getActivity() instanceof CoreActivity) {
            ((CoreActivity) getActivity()).showProgressD();
        }
    }

    protected void hideProgress() {
        if (getActivity() instanceof CoreActivity) {
            ((CoreActivity) getActivity()).hideProgressD();
        }
    }
}
