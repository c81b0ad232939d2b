package com.jalvania.easymenuplanner.ui.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;

import com.jalvania.easymenuplanner.ui.MainActivity;

/**
 * List screen of MainActivity. Keeps the host and the sizes that help prompts use to place their
 * targets above the bars.
 */
public class BaseListFragment extends ListFragment {

    protected MainActivity host;
    protected DisplayMetrics displayMetrics;
    /** Height of the status bar. */
    protected int topInset;
    /** Height of the action bar. */
    protected int bottomInset;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (MainActivity) context;
        displayMetrics = getResources().getDisplayMetrics();
        int statusBar = getResources().getIdentifier("status_bar_height", "dimen", "android");
        topInset = statusBar > 0 ? getResources().getDimensionPixelSize(statusBar) : 0;
        TypedArray attributes = context.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.actionBarSize});
        bottomInset = attributes.getDimensionPixelSize(0, 0);
        attributes.recycle();
    }

    public ListAdapter getAdapter() {
        return getListAdapter();
    }
}
