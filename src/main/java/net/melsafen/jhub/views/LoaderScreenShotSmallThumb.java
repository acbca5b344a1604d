/*
 * Shows one thumbnail image in a layout, keyed by type, group, item id, variant id and index. load
 * stores the key and rebuilds a hidden ImageView, then loadThumb decodes the matching file from
 * the app cache directory or downloads it through ResourceLoader; onEvent decodes the downloaded
 * bytes and writes them under the same file name. Both paths send message 0 to the handler, which
 * sets the bitmap, sizes the view from thumbWidth and thumbHeight when maxHeight is set, and shows
 * it. setMaxHeight must be called before load for the size to apply.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.resource.ResourceLoader;
import app.download.http.DownloadEvent;
import app.download.http.DownloadListener;
import app.download.http.Request;
import app.download.logging.LoggerFactory;

public class LoaderScreenShotSmallThumb extends LinearLayout implements DownloadListener {

  private Context context;

  private ImageView imageView;

  private int index;
  private String itemGroup;
  private String itemType;
  private Long itemId;
  private Long variantId;

  /**
   * Written by the decode methods and read by the handler when it shows the image.
   */
  private Bitmap bitmap;
  private boolean loaded;

  /**
   * In dp; the handler multiplies them by display density.
   */
  private int thumbWidth;
  private int thumbHeight;

  private ResourceLoader loadTask;

  private LoggerFactory.Logger logger = LoggerFactory.getInstance()
      .getLogger("LoaderScreenImageView");

  private void loadThumb() {

    File cacheFile;
    File dirThumbs = JHubApp.me.getCacheDir();
    // Example: type "app", group "g", item 5, variant 0 and index 2 give "appg5_0_2.jpg";
    // writeCache builds the same name.
    cacheFile = new File(dirThumbs.getAbsolutePath() + "/" + itemType
        + itemGroup + itemId + "_" + variantId + "_" + index + ".jpg");

    try {
      // A reused view cancels its previous request, and onEvent ignores CANCEL results.
      if (loadTask != null)
        loadTask.cancel();

      if (cacheFile.exists()) {
        decodeCacheFile(cacheFile);
        if (bitmap != null) {
          // set image view's bitmap
          handler.sendEmptyMessage(0);
        } else {
          // An undecodable cache file is deleted so the next load downloads it again.
          cacheFile.delete();
          handler.sendEmptyMessage(1);
        }
      } else {

        String url = ServerUrls.shareCardUrl(itemGroup, itemType, itemId, index,
            variantId);
        Request task = new Request(url, Request.HttpMethod.GET);
        // This view is the listener, so the loader's results arrive through onEvent.
        loadTask = new ResourceLoader(task, this);
        loadTask.start();

      }
    } catch (Throwable t) {
      logger.error("Unable to load thumb screen file in any way", t);
    }

  }

  /**
   * Each call makes a new ImageView and drops the old one, clearing the bitmap so no earlier image
   * shows until the new one loads.
   */
  private void resetView(Context context) {
    this.context = context;

    imageView = new ImageView(this.context);
    imageView.setLayoutParams(
        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT));

    setGravity(Gravity.CENTER);

    removeAllViews();
    addView(imageView);
    bitmap = null;
    imageView.setVisibility(View.GONE);
    invalidate();
  }

  private void decodeCacheFile(File imgFile) {

    try {
      // prepare bitmap without resize
      BitmapFactory.Options opts = new BitmapFactory.Options();
      // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha.
      opts.inPreferredConfig = Bitmap.Config.RGB_565;

      bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);
      if (maxHeight != -1 && bitmap != null) {
        thumbHeight = maxHeight;
        // Keeps the aspect ratio: maxHeight 100 and a 320x240 image give width 100*320/240 = 133,
        // rounded down.
        thumbWidth = (int) ((thumbHeight * bitmap.getWidth())
            / bitmap.getHeight());
      }
    } catch (Throwable t) {
      logger.error("failed creating drawable from cache stream.", t);
    }

  }

  /**
   * Called only after the bytes decoded, so the cache holds only data that decoded successfully.
   */
  private void writeCache(byte[] data) {
    File dirThumbs = JHubApp.me.getCacheDir();

    try {
      FileOutputStream fos = new FileOutputStream(
          dirThumbs.getAbsolutePath() + "/" + itemType + itemGroup
              + itemId + "_" + variantId + "_" + index + ".jpg");
      fos.write(data);
      fos.flush();
      fos.close();
    } catch (Exception e) {
      logger.error("Unable to write screen file into the cache", e);
    }

  }

  private void decodeBytes(byte[] bytes) {
    try {
      // prepare bitmap
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inPreferredConfig = Bitmap.Config.RGB_565;

      bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
      if (maxHeight != -1 && bitmap != null) {
        thumbHeight = maxHeight;
        thumbWidth = (int) ((thumbHeight * bitmap.getWidth())
            / bitmap.getHeight());
      }
    } catch (Throwable t) {
      logger.error("failed creating drawable from cache stream.", t);
    }
  }

  /**
   * Bound to the looper of the thread that builds the view, so the ImageView is touched on that
   * thread whatever thread sent the message; messages other than 0, such as the 1 sent on failure,
   * leave the image hidden.
   */
  private final Handler handler = new Handler(new Handler.Callback() {

    @Override
    public boolean handleMessage(Message msg) {
      if (msg.what == 0) {
        imageView.setImageBitmap(bitmap);
        if (maxHeight != -1) {
          // dp to pixels: thumbHeight 100 at density 2.0 gives 200 pixels.
          imageView.getLayoutParams().height = (int) (thumbHeight * getResources()
              .getDisplayMetrics().density);
          imageView.getLayoutParams().width = (int) (thumbWidth * getResources()
              .getDisplayMetrics().density);

          imageView.requestLayout();
        }

        imageView.setVisibility(View.VISIBLE);
        loaded = true;
      }

      return true;
    }
  });

  /**
   * Only the layout-inflation constructor exists; no child view is made until load.
   */
  public LoaderScreenShotSmallThumb(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * A null variantId is stored as 0, so it appears as 0 in the cache file name.
   */
  public void load(String group, Long itemId, Long variantId, int index,
      String catName) {
    this.index = index;
    this.itemId = itemId;
    if (variantId != null)
      this.variantId = variantId;
    else
      this.variantId = 0L;

    this.itemType = catName;
    this.itemGroup = group;

    resetView(getContext());
    loadThumb();
  }

  @Override
  public void onEvent(Request result,
                           DownloadEvent status) {
    // START and CANCEL carry no image, so they are ignored.
    if (status.equals(DownloadEvent.START)
        || status.equals(DownloadEvent.CANCEL))
      return;
    else if (status.equals(DownloadEvent.COMPLETE)) {
      if (result.getOutputBytes() != null)
        decodeBytes(result.getOutputBytes());
      if (bitmap != null) {
        handler.sendEmptyMessage(0);
        writeCache(result.getOutputBytes());
      } else {
        handler.sendEmptyMessage(1);
      }

    } else if (status.equals(DownloadEvent.FAIL)
            || status.equals(DownloadEvent.MISMATCH)) {
      handler.sendEmptyMessage(1);
    }

  }

  public int getIndex() {
    return index;
  }

  /**
   * -1 means no fixed size: the ImageView keeps MATCH_PARENT layout parameters.
   */
  private int maxHeight = -1;

  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
  }

}
