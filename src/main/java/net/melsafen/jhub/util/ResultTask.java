package net.melsafen.jhub.util;

import android.os.AsyncTask;

import java.util.List;

import net.melsafen.jhub.json.SonSuccess;

/**
 * A null or 0 error code goes to onSuccess, anything else to onFailure. Non-empty warnings are
 * shown afterwards in both cases. The result must not be null.
 */
public abstract class ResultTask<Params, Progress, Result extends SonSuccess> extends AsyncTask<Params, Progress, Result> {

	abstract protected void showWarnings(List<String> warnings);

	@Override
	protected final void onPostExecute(Result result) {
		super.onPostExecute(result);

		if (result.getErrorCode() == null || result.getErrorCode() == 0) {
			onSuccess(result);
		} else {
			onFailure(result);
		}
		if (result.getWarnings() != null && result.getWarnings().size() != 0) {
			showWarnings(result.getWarnings());
		}
	}

	abstract protected void onSuccess(Result result);

	protected void onFailure(Result result) {
	}

}
