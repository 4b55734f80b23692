// Stand-in for com.giphy.sdk.ui.views.GiphyDialogFragment (GIPHY UI SDK 1.1.x, not served by any registry): a dialog listing
// the trending GIFs of the local list (GifsQuery over the stand-in GPHApiClient), page by page with a "More" button; a tap
// hands the chosen Media to the gifSelectionListener and closes; closing without a choice calls onDismissed().
package com.giphy.sdk.ui.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.ui.pagination.GifsQuery;

import java.util.Collections;
import java.util.List;

public class GiphyDialogFragment extends DialogFragment {
    public interface GifSelectionListener {
        void onGifSelected(Media media);

        void onDismissed();
    }

    private GifSelectionListener gifSelectionListener;
    private boolean selected;
    private final GifsQuery query = GifsQuery.factory.trending(MediaType.gif, RatingType.pg13);

    public static GiphyDialogFragment newInstance() {
        return new GiphyDialogFragment();
    }

    public GifSelectionListener getGifSelectionListener() {
        return gifSelectionListener;
    }

    public void setGifSelectionListener(GifSelectionListener gifSelectionListener) {
        this.gifSelectionListener = gifSelectionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding, padding, padding);
        Button more = new Button(context);
        more.setText("More");
        more.setOnClickListener(v -> loadPage(list, more));
        list.addView(more);
        loadPage(list, more);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        return scroll;
    }

    /** Adds the next page above the "More" button (the last child), which goes when a page comes back empty. */
    private void loadPage(LinearLayout list, Button more) {
        query.queryGifs(list.getChildCount() - 1, (result, error) -> {
            List<Media> page = result != null ? result.getData() : Collections.emptyList();
            for (Media media : page) {
                GPHMediaView view = new GPHMediaView(list.getContext());
                view.setMediaWithId(media.getId());
                view.setOnClickListener(v -> {
                    selected = true;
                    if (gifSelectionListener != null) gifSelectionListener.onGifSelected(media);
                    dismiss();
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = list.getPaddingTop();
                list.addView(view, list.getChildCount() - 1, params);
            }
            if (page.isEmpty()) more.setVisibility(View.GONE);
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!selected && gifSelectionListener != null) gifSelectionListener.onDismissed();
    }
}
