/*
 * Loads a clip screenshot into this thumbnail view. It builds a GET request for
 * ServerUrls.getScreenShotUrl(path) and runs a ResourceLoader with this view as its target.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.util.AttributeSet;

import app.download.http.Request;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.resource.ResourceLoader;

public class LoaderClipScreenShot extends LoaderScreenShotThumb {
    private String path;

    public LoaderClipScreenShot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any load still running is cancelled first, so that only the latest path fills the view.
     */
    private void load() {
        String xml = ServerUrls.getScreenShotUrl(path);
        Request request = new Request(xml, Request.HttpMethod.GET);
        if (task != null)
            task.cancel();
        task = new ResourceLoader(request, this);
        task.start();
    }

    /**
     * path has to be stored before load(), because load reads it to build the URL.
     */
    public void loadFrom(String path) {
        initView(getContext());
        this.path = path;
        load();
    }

}
