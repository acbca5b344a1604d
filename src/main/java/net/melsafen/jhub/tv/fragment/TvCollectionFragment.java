/*
 * Shows a paged TV list of the products in one collection. readIntentParams takes the collection
 * id and theme from the id and type query parameters of a "tvcollection" deep link, or else from
 * extras already on the intent. loadItems starts a task that fetches one page, plus the collection
 * metadata once, to name the list. onSuccess advances the adapter's page, flags the end of the
 * data and appends the items.
 */
package net.melsafen.jhub.tv.fragment;

import android.net.Uri;
import android.nfc.FormatException;

import java.util.List;

import net.melsafen.jhub.json.SonProducts;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;

public class TvCollectionFragment extends TvListFragment {

  /**
   * Becomes 0 when the PARAM_COLLECTION_ID extra is absent.
   */
  private Long collectionId;
  /**
   * Fetched on the first load only and reused for later pages.
   */
  private SonProducts collectionProducts;

  @Override
  public void readIntentParams() {

    final Uri data = ViewUtils.normalizeUri(getActivity().getIntent().getData());
    if (data != null) {
      String tvCollectionId = null;
      String theme = null;

      // Any other host leaves both values null and leads to finishWithError.
      boolean collectionIntent = data.getHost().equals("tvcollection");
      if (collectionIntent) {
        tvCollectionId = data.getQueryParameter("id");
        theme = data.getQueryParameter("type");
      }

      if (tvCollectionId != null && theme != null) {
        try {

          // The theme is uppercased before the check. An invalid theme throws only to reach the
          // catch, and a non-numeric id also lands there through Long.valueOf.
          if (!ViewUtils.isValidTheme(theme.toUpperCase()))
            throw new FormatException();

          getActivity().getIntent().putExtra("PARAM_THEME", theme.toUpperCase());
          getActivity().getIntent().putExtra("PARAM_COLLECTION_ID", Long.valueOf(tvCollectionId));
        } catch (Exception e) {
          finishWithError();
          // Returning skips reading the extras, so the fields keep their previous values.
          return;
        }
      } else {
        finishWithError();
        return;
      }
    }

    // The local theme above is scoped to the if block, so this assigns the field.
    theme = getActivity().getIntent().getStringExtra("PARAM_THEME");
    collectionId = getActivity().getIntent().getLongExtra("PARAM_COLLECTION_ID", 0L);
  }

  @Override
  public void loadItems() {
    if (loadTask != null) {
      loadTask.cancel(true);
    }

    loadTask = new CollectionLoadTask();
    loadTask.execute();
  }

  @Override
  public void handleDeepLink() {
    final Uri data = ViewUtils.normalizeUri(getActivity().getIntent().getData());
    if (data != null) {
      getActivity().getIntent().putExtra("PARAM_THEME", "GLOBAL");
      if (ViewUtils.isValidTheme(data.getQueryParameter("type"))) {
        getActivity().getIntent().putExtra("PARAM_THEME", ViewUtils.isValidTheme(data.getQueryParameter("type")));
      } else {
        finishWithError();
      }

    }
  }

  private class CollectionLoadTask extends ResultTask<Void, Void, SonProducts> {

    @Override
    protected SonProducts doInBackground(Void... params) {
      if (collectionProducts == null) {
        collectionProducts = JHubServiceClient.parsePublicKey().getProducts((Long) null, collectionId, getTheme());
      }
      SonProducts list = JHubServiceClient.parsePublicKey().listProducts(collectionId, getTheme(), adapter.getPageSize(), adapter.getPageIndex());

      // Each entry whose id equals collectionId sets the list name, so the last match wins; with
      // no match the name is left unchanged.
      for (int i = 0; i < collectionProducts.getContentCollections().size(); i++) {
        if (collectionProducts.getContentCollections().get(i).getId().equals(collectionId)) {
          list.getSonList().setListName(collectionProducts.getContentCollections().get(i).getTitle());
        }
      }

      return list;
    }

    @Override
    protected void showWarnings(List<String> warnings) {

    }

    @Override
    protected void onFailure(SonProducts result) {
      if (!isActivityAlive())
        return;

      loading = false;
    }

    @Override
    protected void onSuccess(final SonProducts result) {
      if (!isActivityAlive())
        return;

      // The page advances before the result is checked, so the next load asks for the following
      // index.
      adapter.nextPage();

      // A null item list or a short page ends paging; with a page size of 20, a page of 12 items
      // sets noMoreItems.
      if (result.getSonList().getItems() == null || result.getSonList().getItems().size() < adapter.getPageSize()) {
        noMoreItems = true;
      }
      appendItems(result.getSonList());

      // The title is set only while it is empty, so later pages do not overwrite it.
      if (getTitle().length() == 0) {

        if (result.getSonList().getListName() != null)
          setTitle(result.getSonList().getListName());

      }
    }
  }

}
