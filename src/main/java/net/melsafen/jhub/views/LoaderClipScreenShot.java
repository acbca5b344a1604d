package net.melsafen.jhub.views;

import android.content.Context;
import android.util.AttributeSet;

import lib.core.http.HttpRequest;
import lib.core.http.RequestLoader;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.util.ServiceRequest;

public class LoaderClipScreenShot extends LoaderScreenShotThumb {
    private String path;

    public LoaderClipScreenShot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void load() {
        String xml = ServerUrls.getScreenShotUrl(path);
        ServiceRequest request = new ServiceRequest(xml, HttpRequest.Method.GET);
        if (loader != null)
            loader.cancel();
        loader = new RequestLoader(request, this);
        loader.start();
    }

    public void loadFrom(String path) {
        prepare(getContext());
        this.path = path;
        load();
    }

}
