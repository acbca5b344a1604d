/*
 * Opens and closes the search bar of a TitleSearchFragment by working directly on the fragment's
 * views and visibility setters. showSearch brings the bar up with animation and the keyboard.
 * canHandleBack lets the host know whether a back press was used to close results or search.
 */
package net.melsafen.jhub.jstore.activity;

import android.view.View;
import android.widget.EditText;

import net.melsafen.jhub.jstore.fragment.TitleSearchFragment;
import net.melsafen.jhub.util.ViewUtils;

public class SearchBarController {

    private TitleSearchFragment fragment;


    public SearchBarController(TitleSearchFragment fragment) {
        this.fragment = fragment;
    }

    private void setViewVisibility(final View view, final int visibility, boolean animation) {
        if(animation){
            ViewUtils.setVisibilityAnimated(view, visibility);
        } else {
            view.setVisibility(visibility);
        }
    }

    public void showSearch(String title){
        fragment.setTheme(title);

        // Hiding the three views first means the animated calls below start from GONE.
        fragment.searchEdit.setVisibility(View.GONE);
        fragment.closeButton.setVisibility(View.GONE);
        fragment.searchButton.setVisibility(View.GONE);

        fragment.searchLayout.setVisibility(View.VISIBLE);

        fragment.setResultsVisible(false);
        fragment.setSearchVisible(true);

        setViewVisibility(fragment.searchButton, View.VISIBLE, true);
        setViewVisibility(fragment.closeButton, View.VISIBLE, true);
        setViewVisibility(fragment.searchEdit, View.VISIBLE, true);

        EditText searchEdit = fragment.searchEdit;
        // Selecting all existing text lets typing replace the previous query.
        searchEdit.setSelection(0, searchEdit.getText().length());
        fragment.searchEdit.requestFocus();

        ViewUtils.showKeyboard(fragment.searchEdit);
    }

    public boolean canHandleBack(){
        // Results are closed before the search bar, and each back press handles at most one of
        // them. A false result leaves the press to the caller.
        if(fragment.hideResults()){
            return true;
        }

        if(fragment.hideSearch()){
            return true;
        }

        return false;
    }

}
