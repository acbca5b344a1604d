/*
 * Loads a dashboard screen in the background and fills the fragment's rows from it. startLoading
 * cancels any running LoadScreenTask and starts a new one. The task fetches a category list and
 * the complex screen off the main thread, and on success passes both to setupRows. Either outcome
 * clears the inherited loading flag and, while the activity is alive, starts the entrance
 * transition prepared in onPreExecute.
 */
package net.melsafen.jhub.tv.fragment;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonCategoryList;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.ResultTask;

public abstract class ComplexScreenFragment extends TvDashboardFragment {
  
  @Override
  protected void setupHeader() {
    super.setupHeader();
    
    setBadgeDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_banner));
    setTitle(getString(R.string.app_name));
  }
  
  @Override
  protected void startLoading() {
    if (loadTask != null)
      loadTask.cancel(true);
    loadTask = new LoadScreenTask();
    loadTask.execute();
  }
  
  @Override
  protected void onEmptyLoad() {
  }
  
  private class LoadScreenTask extends ResultTask<Object, Void, SonComplexScreen> {
    
    /**
     * Written by doInBackground and read by onSuccess, so it carries the category list from the
     * background step to setupRows.
     */
    private SonCategoryList category;
    
    @Override
    protected void showWarnings(List<String> warnings) {
    }
    
    @Override
    protected void onFailure(SonComplexScreen result) {
      loading = false;
      if (!isActivityAlive())
        return;
      
      startEntranceTransition();
    }
    
    @Override
    protected void onSuccess(SonComplexScreen result) {
      loading = false;
      if (!isActivityAlive())
        return;
      
      setupRows(result, category);
      
      startEntranceTransition();
    }
    
    @Override
    protected void onPreExecute() {
      prepareEntranceTransition();
    }
    
    @Override
    protected SonComplexScreen doInBackground(Object... params) {
      category = JHubServiceClient.parsePublicKey().listCategories(getTheme());
      
      return JHubServiceClient.parsePublicKey().getComplexScreen(null, 0, getContentKey());
    }
  }
  
}
