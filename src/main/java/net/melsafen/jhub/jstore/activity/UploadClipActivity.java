/*
 * Drives a screen where a signed-in user picks a video from device storage, or receives one
 * through the "uri" intent extra, previews it, uploads the file and then publishes it as content
 * with metadata and a chosen cover frame. The screen moves between four states set by setState:
 * empty (video grid), uploading (player and send button), ready (form and frame strip) and error
 * (notice panel). Background work runs through ResultTask subclasses stored in currentTask.
 * LoadDataTask fills the form and grid, VideoUploadTask sends the file and fetches frames,
 * CreateCollectionTask adds a collection, and UploadClipTask creates and submits the content.
 * UploadClipTask depends on the videoUri, videoInfo and uploadedFileId that a successful upload
 * leaves behind.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;
import common.core.upload.UploadFile;
import common.core.upload.UploadItem;
import common.core.upload.UploadProgressListener;
import common.core.upload.UploadState;

import net.melsafen.jhub.AppConfig;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.ReqMovieQuality;
import net.melsafen.jhub.json.SonCategory;
import net.melsafen.jhub.json.SonCategoryList;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonContentCollection;
import net.melsafen.jhub.json.SonContentCollectionList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonVideo;
import net.melsafen.jhub.jstore.player.PlaybackErrorMessageProvider;
import net.melsafen.jhub.jstore.player.ui.PlayerView;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.ui.form.FormBinder;
import net.melsafen.jhub.ui.holder.AccountViewHolder;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.PermissionHelper;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ActivityTracker;
import net.melsafen.jhub.util.UriUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.LoaderClipScreenShot;
import net.melsafen.jhub.views.OptionsDialog;
import net.melsafen.jhub.views.Toaster;
import net.melsafen.ui.SpinnerItem;

/**
 * Implements TextCallback so that onTextReceived starts the permission check and the data load. It
 * implements View.OnClickListener for the add-tag button, and UploadProgressListener so the file
 * upload reports into the horizontal progress bar.
 */
@ScreenName("UploadClip")
public class UploadClipActivity extends TaskRootActivity implements TextCallback, View.OnClickListener, UploadProgressListener {
    /**
     * Supplies the theme id passed to the category, collection and collection-creation calls, and
     * the colour used for a selected frame. It is created before super.onCreate in onCreate.
     */
    private ActivityThemeHelper sessionHelper;
    /**
     * Provides the auth token for every server call made by the tasks. startSessionOrFinish starts
     * its fetch, and onActivityResult forwards each activity result to it.
     */
    private AuthTokenFetcher userHelper;
    /**
     * Told about pause and resume in onPause and onResume. It is set to null in onDestroy.
     */
    protected ActivityTracker screenTracker;

    /**
     * One cell's data in the video grid: a file path from the media query, and a thumbnail that
     * stays null until a ThumbnailTask stores one.
     */
    private class VideoItem {
        private String path;
        private Bitmap bitmap;

        public VideoItem(String path, Bitmap bitmap) {
            this.path = path;
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public String getPath() {
            return path;
        }
    }

    private LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("UploadClipActivity");

    private PlayerView playerView;
    private ExoPlayer player;
    private NestedScrollView formScroller;
    /**
     * The video being previewed and uploaded. Only preparePlayer sets it, and uploadClip and
     * UploadClipTask turn its string form back into a File and a file extension.
     */
    private Uri videoUri;
    private Button orderButton;
    /**
     * The server's record of the uploaded video, set by VideoUploadTask. Its frames fill the
     * preview strip and supply the cover frame, and its valid formats drive the quality list in
     * UploadClipTask.
     */
    private SonVideo videoInfo;
    /**
     * Form data from LoadDataTask. addCollection rewrites its collection list so that later
     * spinner rebuilds include newly created collections.
     */
    private UploadFormData categoryData;
    /**
     * Id returned by the file upload, taken from the error detail of the upload result.
     * UploadClipTask passes it when submitting the video.
     */
    private String uploadedFileId;
    /**
     * Commerce status fetched in LoadDataTask. A null value or a non-zero error code makes the
     * amount field open a dialog instead of accepting typing once the ready state is entered.
     */
    private SonSuccess commerceStatus;
    /**
     * Pool that decodes thumbnails. startThumbnailLoading assigns a new five-thread pool each time
     * it runs.
     */
    private ExecutorService executor;
    private View orderLayout;
    /**
     * The most recent background task. loadData, uploadClip and submitUpload cancel it before
     * starting a new one, and onDestroy cancels it.
     */
    private ResultTask<Void, Void, ? extends SonSuccess> currentTask;
    /**
     * Screen state codes compared in setState, onBackPressed, onActivityResult and the folder
     * dialog: error is -1, empty is 0, uploading is 1 and ready is 2.
     */
    private int stateError = -1;
    private int stateEmpty = 0;
    private int stateUploading = 1;
    private int stateReady = 2;
    /**
     * Starts at the empty state. setState records every change, so back handling and permission
     * results can branch on the current screen.
     */
    private int currentState = stateEmpty;
    /**
     * Set to true in VideoUploadTask.onPreExecute. It is set to false on upload failure, on
     * entering the uploading state and just before a new upload task starts. onBackPressed asks
     * for confirmation in the uploading state only while it is true.
     */
    private Boolean isUploading = false;
    /**
     * Tags entered by the user, newest first. submitUpload joins them with spaces, and the submit
     * check requires at least one.
     */
    private List<String> tags = new ArrayList<>();
    /**
     * Video paths keyed by the name of their parent folder. Each list keeps the media query's
     * order, newest modified first. queryVideos rebuilds the map.
     */
    private HashMap<String, List<String>> folderMap = new HashMap<>();

    /**
     * Grid cell for one video. Tapping it scrolls the form to the top, switches to the uploading
     * state and starts playing that path.
     */
    private class VideoHolder extends AccountViewHolder {
        ImageView thumbnail;
        VideoItem videoItem;

        VideoHolder(View v) {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.imgVideo);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    formScroller.scrollTo(0, 0);
                    setState(stateUploading);
                    // The stored path is parsed into a Uri with no scheme. Later, uploadClip and
                    // UploadClipTask get the same plain path back from String.valueOf(videoUri).
                    preparePlayer(Uri.parse(videoItem.getPath()));
                }
            });
        }

        /**
         * A null bitmap clears the image, so a recycled cell never keeps the previous video's
         * thumbnail while its own is still loading.
         */
        private void updateImage() {
            thumbnail.setImageBitmap(videoItem.getBitmap() != null ? videoItem.getBitmap() : null);
        }

        public void bind(VideoItem videoItem) {
            this.videoItem = videoItem;
            updateImage();
        }
    }

    /**
     * Owns the grid's list. setItems swaps the list without notifying the RecyclerView, so each
     * caller follows it with notifyDataSetChanged, either directly or through
     * LoadDataTask.onSuccess.
     */
    private class VideoAdapter extends RecyclerView.Adapter<VideoHolder> {

        private List<VideoItem> items;

        VideoAdapter(List<VideoItem> items) {
            this.items = items;
        }

        private VideoItem getItem(int position) {
            return items.get(position);
        }

        public void setItems(List<VideoItem> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(VideoHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates against the parent to get its layout params without attaching, because
            // RecyclerView attaches the view itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_upload_clip, parent, false);
            return new VideoHolder(v);
        }

        public List<VideoItem> getItems() {
            return items;
        }
    }

    /**
     * One candidate cover frame from the uploaded video, together with whether it is the chosen
     * one.
     */
    private class FrameItem {
        private String framePath;
        private boolean selected;

        public FrameItem(int position, String path, boolean selected) {
            this.framePath = path;
            this.selected = selected;
        }

        public String getFramePath() {
            return framePath;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    /**
     * Cell in the horizontal frame strip. A click on its card clears the old choice through the
     * adapter and marks this frame.
     */
    private class PreviewHolder extends AccountViewHolder implements View.OnClickListener {
        private LoaderClipScreenShot screenShot;
        private FrameItem frameItem;
        private AppCompatImageView selectIcon;
        FrameLayout frameLayout;

        PreviewHolder(View v) {
            super(v);
            screenShot = (LoaderClipScreenShot) rootView.findViewById(R.id.loaderImageView);
            frameLayout = (FrameLayout) rootView.findViewById(R.id.frame);
            selectIcon = (AppCompatImageView) rootView.findViewById(R.id.imgSelect);
            rootView.findViewById(R.id.cardSelector).setOnClickListener(this);
        }

        /**
         * A selected frame gets a background in the theme's text colour and a visible tick icon.
         * Any other frame gets a transparent background, and its icon is removed from the layout.
         */
        public void updateSelection() {
            if (frameItem.isSelected()) {
                frameLayout.setBackgroundColor(ViewUtils.textColor(
                        UploadClipActivity.this,
                        sessionHelper.getTheme()));
                selectIcon.setVisibility(View.VISIBLE);
            } else {
                frameLayout.setBackgroundColor(0x00000000);
                selectIcon.setVisibility(View.GONE);
            }
        }

        public void bind(FrameItem frameItem) {
            this.frameItem = frameItem;
            updateSelection();
            // The height cap is set before the image loads. The layout params then let the view
            // wrap the loaded content.
            screenShot.setMaxHeight(100);
            screenShot.loadFrom(frameItem.getFramePath());
            screenShot.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        /**
         * resetSelection first clears every selected flag and redraws the previously chosen cell.
         * After marking this frame, exactly one frame is selected.
         */
        @Override
        public void onClick(View view) {
            getPreviewAdapter().resetSelection();
            frameItem.setSelected(true);
            updateSelection();
        }
    }

    /**
     * Feeds the frame strip. setupPreviewRecycler creates a new empty instance on every move to
     * the ready state.
     */
    private class PreviewAdapter extends RecyclerView.Adapter<PreviewHolder> {

        private List<FrameItem> items;

        PreviewAdapter(List<FrameItem> items) {
            this.items = items;
        }

        /**
         * Preselects the first frame, so findSelectedIndex points at a real frame even if the user
         * never taps one. An empty list is stored unchanged.
         */
        public void setItems(List<FrameItem> items) {
            if (items.size() > 0)
                items.get(0).setSelected(true);
            this.items = items;
        }

        @Override
        public void onBindViewHolder(PreviewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so layout params declared on the row's root in XML are not
            // applied.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_upload_clip_preview, null);
            return new PreviewHolder(v);
        }

        /**
         * Returns the last selected index, or 0 when none is selected. For example, selections
         * [false, true, false] give 1 and all false gives 0. submitUpload uses this index to pick
         * the cover frame.
         */
        public int findSelectedIndex() {
            int selected = 0;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isSelected())
                    selected = i;
            }

            return selected;
        }

        /**
         * Clears every selection and refreshes the last index that had been selected. When nothing
         * was selected, position 0 is refreshed instead.
         */
        public void resetSelection() {
            int selected = 0;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isSelected()) {
                    items.get(i).setSelected(false);
                    selected = i;
                }
            }

            showPreviewAt(selected);
        }
    }

    /**
     * Bundles the category and collection lists from LoadDataTask. The error fields inherited from
     * SonSuccess carry the error of the first failing list, with categories checked before
     * collections.
     */
    private class UploadFormData extends SonSuccess {
        private SonCategoryList categoryList;
        private SonContentCollectionList collectionList;

        public SonCategoryList getCategoryList() {
            return categoryList;
        }

        public void setCategoryList(SonCategoryList categoryList) {
            this.categoryList = categoryList;
        }

        public void setCollectionList(SonContentCollectionList collectionList) {
            this.collectionList = collectionList;
        }

        public SonContentCollectionList getCollectionList() {
            return collectionList;
        }
    }

    /**
     * Loads the form lists and the commerce status from the server and, when no usable incoming
     * video exists, scans the device for videos to fill the grid.
     */
    private class LoadDataTask extends ResultTask<Void, Void, UploadFormData> {
        @Override
        protected UploadFormData doInBackground(Void... voids) {
            // The three server calls run one after another on the background thread. The commerce
            // status goes straight into its field and is not part of the returned data.
            SonCategoryList categoryList = JHubServiceClient.parsePublicKey().listCategories(sessionHelper.getTheme());
            SonContentCollectionList collectionList = JHubServiceClient.parsePublicKey().getCollections(userHelper.getAuthToken(), sessionHelper.getTheme());
            commerceStatus = JHubServiceClient.parsePublicKey().getCommerceStatus(userHelper.getAuthToken());
            UploadFormData formData = new UploadFormData();
            // A null error code counts as success and only a non-zero code marks failure. When
            // both lists fail, only the category error is reported.
            if (categoryList.getErrorCode() != null && categoryList.getErrorCode() != 0) {
                formData.setErrorCode(categoryList.getErrorCode());
                formData.setErrorDetail(categoryList.getErrorDetail());
            } else if (collectionList.getErrorCode() != null && collectionList.getErrorCode() != 0) {
                formData.setErrorCode(collectionList.getErrorCode());
                formData.setErrorDetail(collectionList.getErrorDetail());
            }

            // Both lists are attached even when one failed, so the result object always carries
            // whatever the server returned.
            formData.setCategoryList(categoryList);
            formData.setCollectionList(collectionList);

            // With a valid incoming uri the device scan is skipped. videos then stays empty, so
            // the branch below hides the folder button and sets the error state, and
            // loadIncomingVideo in onSuccess later switches to the uploading state.
            List<String> videos = new ArrayList<>();
            if (!hasValidVideoUri()) {
                queryVideos();
                // A null folder merges the paths of every folder into one list.
                videos = getVideosInFolder(null);
            }
            if (videos.size() > 0) {
                List<VideoItem> videoItems = new ArrayList<>();
                for (String path : videos) {
                    videoItems.add(new VideoItem(path, null));
                }
                // The grid's list is replaced here, on the background thread. onSuccess later
                // calls notifyDataSetChanged so the new items appear.
                getVideoAdapter().setItems(videoItems);
            } else {
                // View changes must happen on the UI thread, so hiding the folder button and
                // showing the error state are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        orderLayout.setVisibility(View.GONE);
                        setState(stateError);
                    }
                });
            }

            return formData;
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected void showWarnings(List<String> errorMessages) {
        }

        /**
         * The isFinishing check skips all view work once the activity is closing. The other tasks'
         * callbacks use the same guard.
         */
        @Override
        protected void onFailure(UploadFormData errorObject) {
            if (isFinishing()) return;
            setProgressVisible(false);
            showLoadError(errorObject);
        }

        /**
         * The grid is refreshed before thumbnails start, because startThumbnailLoading reads the
         * adapter's current list. The form is filled before an incoming video moves the screen to
         * the uploading state.
         */
        @Override
        protected void onSuccess(UploadFormData successData) {
            if (isFinishing()) return;
            getVideoAdapter().notifyDataSetChanged();
            setProgressVisible(false);
            categoryData = successData;
            populateForm();
            startThumbnailLoading();

            if (hasValidVideoUri())
                loadIncomingVideo();
        }
    }

    /**
     * Uploads the selected file while reporting progress to this activity, then fetches the
     * server's record of the video, including its frames.
     */
    private class VideoUploadTask extends ResultTask<Void, Void, SonVideo> {
        private UploadFile uploadData;

        public VideoUploadTask(UploadFile uploadData) {
            this.uploadData = uploadData;
        }

        @Override
        protected SonVideo doInBackground(Void... voids) {
            // Passing the activity as the listener routes upload progress into onProgress.
            SonSuccess upload = JHubServiceClient.parsePublicKey().uploadFile(userHelper.getAuthToken(), uploadData, UploadClipActivity.this);
            // A failed upload is copied into a SonVideo so the task's result type stays the same
            // and onFailure can show the error.
            if (upload.getErrorCode() != null && upload.getErrorCode() != 0) {
                SonVideo video = new SonVideo();
                video.setErrorCode(upload.getErrorCode());
                video.setErrorDetail(upload.getErrorDetail());
                return video;
            }

            // on success the error detail carries the id of the uploaded file
            uploadedFileId = upload.getErrorDetail();
            SonVideo video = JHubServiceClient.parsePublicKey().getVideo(userHelper.getAuthToken(), uploadedFileId);
            return video;
        }

        /**
         * setSendEnabled(false) also pauses playback and locks the player controls. The window is
         * kept awake while the upload runs.
         */
        @Override
        protected void onPreExecute() {
            setSendEnabled(false);
            setKeepScreenOn(true);
            isUploading = true;
        }

        @Override
        protected void showWarnings(List<String> errorMessages) {
        }

        /**
         * Re-enables the send button and shows a retry strip whose click runs uploadClip again.
         */
        @Override
        protected void onFailure(SonVideo errorObject) {
            if (isFinishing()) return;
            isUploading = false;
            setSendEnabled(true);
            showUploadError(errorObject);
        }

        /**
         * Setting the ready state first installs a new, empty preview adapter. The frames are
         * therefore placed into that new adapter afterwards, not into the old one.
         */
        @Override
        protected void onSuccess(SonVideo successData) {
            if (isFinishing()) return;
            DialogHelper.notifyCompleted(UploadClipActivity.this);
            videoInfo = successData;
            setState(stateReady);

            List<FrameItem> frames = new ArrayList<>();
            // Each frame path becomes an unselected item, and setItems then marks the first one as
            // selected.
            for (int i = 0; i < successData.getFrames().size(); i++) {
                frames.add(new FrameItem(i, successData.getFrames().get(i), false));
            }
            getPreviewAdapter().setItems(frames);
            getPreviewAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Creates a collection with the given title under the current theme and, on success, adds it
     * to the collection spinner.
     */
    private class CreateCollectionTask extends ResultTask<Void, Void, SonContentCollection> {
        private String collectionTitle;

        public CreateCollectionTask(String title) {
            this.collectionTitle = title;
        }

        @Override
        protected SonContentCollection doInBackground(Void... voids) {
            return JHubServiceClient.parsePublicKey().createCollection(userHelper.getAuthToken(), sessionHelper.getTheme(), collectionTitle);
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected void showWarnings(List<String> errorMessages) {
        }

        /**
         * The retry strip's click reads the collection title again from the text field, through
         * showErrorRetry.
         */
        @Override
        protected void onFailure(SonContentCollection errorObject) {
            if (isFinishing()) return;
            setProgressVisible(false);
            showErrorRetry(errorObject);
        }

        /**
         * The new entry takes the id and title the server gave the collection. Both spinners are
         * rebuilt and reset to id 0.
         */
        private void addCollection(SonContentCollection collection) {
            FormBinder formView = new FormBinder(formScroller);
            SpinnerItem[] currentItems = buildCollectionItems(categoryData);

            if (currentItems == null)
                return;

            // Copying to length + 1 leaves an empty last slot for the new collection. For example,
            // three collections give a four-item array with the new one at index 3.
            SpinnerItem[] newItems = Arrays.copyOf(currentItems, currentItems.length + 1);
            SpinnerItem newItem = new SpinnerItem();
            newItem.setId(collection.getId());
            newItem.setTitle(collection.getTitle());
            newItems[newItems.length - 1] = newItem;
            formView.setCollectionList(newItems);
            formView.setCollectionId(0L);
            formView.setSubjectList(buildCategoryItems(categoryData));
            formView.setSubjectId(0L);
            formView.populateToView();

            // categoryData gets the extended list, so a later rebuild, such as adding another
            // collection, still includes this one.
            List<SonContentCollection> items = new ArrayList<>();
            for (SpinnerItem item : newItems) {
                items.add(new SonContentCollection(item.getId(), item.getTitle()));
            }
            categoryData.getCollectionList().setCollections(items);

            ((EditText) findViewById(R.id.txtCollection)).setText("");
        }


        /**
         * After the list is updated, the overlay is hidden and the picker row replaces the entry
         * row.
         */
        @Override
        protected void onSuccess(SonContentCollection successData) {
            if (isFinishing()) return;
            addCollection(successData);
            setProgressVisible(false);
            setCollectionAddVisible(false);
        }
    }

    /**
     * Creates the content record from the form values, then submits the uploaded video to it with
     * a quality list derived from the video's valid formats.
     */
    private class UploadClipTask extends ResultTask<Void, Void, SonSuccess> {
        private Long subjectId, collectionId, amount;
        private String frame, commentBig, tags, commentSmall, title;

        public UploadClipTask(Long subjectId, Long collectionId, String frame, String commentBig, String tags, String commentSmall, String title, String amount) {
            this.subjectId = subjectId;
            this.collectionId = collectionId;
            this.frame = frame;
            this.commentBig = commentBig;
            this.tags = tags;
            this.commentSmall = commentSmall;
            this.title = title;
            // A blank or non-numeric amount leaves amount null. Otherwise the entered value is
            // multiplied by ten, so "25" becomes 250.
            try {
                this.amount = Long.valueOf(amount) * 10;
            } catch (Exception ignored) {
            }
        }


        @Override
        protected SonSuccess doInBackground(Void... voids) {
            // A non-zero error code from content creation ends the task there, and that result is
            // returned as the failure.
            SonContent createContentJson = JHubServiceClient.parsePublicKey().createContent(userHelper.getAuthToken(), title, amount, commentSmall, commentBig, tags, subjectId, collectionId, frame);
            if (createContentJson.getErrorCode() != null && createContentJson.getErrorCode() != 0)
                return createContentJson;

            List<ReqMovieQuality> qualityList = new ArrayList<>();
            // Formats with no entry in buildQualityMap are skipped. For example, formats [0, 2, 9]
            // yield two qualities, one for 0 and one for 2.
            for (Integer format : videoInfo.getValidVFormats()) {
                ReqMovieQuality item = buildQualityMap().get(format);
                if (item != null)
                    qualityList.add(item);
            }

            // The extension comes from the last path segment of videoUri's string form, so a path
            // ending in "clip.mp4" sends "mp4".
            return JHubServiceClient.parsePublicKey().submitVideo(userHelper.getAuthToken(),
                    createContentJson.getId(),
                    uploadedFileId,
                    MimeTypeMap.getFileExtensionFromUrl(new File(String.valueOf(videoUri)).getName()),
                    qualityList);
        }

        @Override
        protected void showWarnings(List<String> errorMessages) {
        }

        @Override
        protected void onFailure(SonSuccess sonSuccess) {
            if (isFinishing()) return;
            setProgressVisible(false);
            showSubmitError(sonSuccess);
        }

        /**
         * Records an event, shows a toast and opens the producer screen with the chosen collection
         * id and theme, then closes this screen.
         */
        @Override
        protected void onSuccess(SonSuccess successData) {
            if (isFinishing()) return;
            EventTracker.trackEvent(UploadClipActivity.this, "upload_video");
            setProgressVisible(false);
            Toaster.makeText(
                    UploadClipActivity.this,
                    getString(R.string.upload_clip_finish),
                    Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(UploadClipActivity.this, ProducerSlidingTabsActivity.class);
            intent.putExtra("PARAM_COLLECTION_ID", collectionId);
            intent.putExtra("PARAM_CONTENT_TYPE", sessionHelper.getTheme());
            // CLEAR_TOP with SINGLE_TOP returns to an existing ProducerSlidingTabsActivity in the task,
            // removing the screens above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

    }

    /**
     * An empty string fails. Otherwise the length must lie between min and max inclusive, so with
     * limits 1 to 50 a 50-character title passes and a 51-character one fails.
     */
    private Boolean isLengthValid(String str, int min, int max) {
        if (str.matches("")) return false;

        if (str.length() < min || str.length() > max)
            return false;

        return true;
    }

    // maps a video format index to the quality requested for it
    private Map<Integer, ReqMovieQuality> buildQualityMap() {
        // Only indexes 0 to 7 have entries. Any other format index finds none and is dropped by
        // UploadClipTask.
        Map<Integer, ReqMovieQuality> result = new HashMap<>();

        result.put(0, new ReqMovieQuality(0, 1, 2));
        result.put(1, new ReqMovieQuality(1, 2, 2));
        result.put(2, new ReqMovieQuality(2, 3, 2));
        result.put(3, new ReqMovieQuality(3, 3, 2));
        result.put(4, new ReqMovieQuality(4, 3, 2));
        result.put(5, new ReqMovieQuality(5, 4, 2));
        result.put(6, new ReqMovieQuality(6, 4, 2));
        result.put(7, new ReqMovieQuality(7, 5, 2));

        return result;
    }

    private AutofitGridRecyclerView getVideoRecycler() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
    }

    private AutofitGridRecyclerView getPreviewRecycler() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_preview);
    }

    /**
     * Casts whatever adapter the grid holds. setupViews installs a VideoAdapter during onCreate,
     * before any caller can run.
     */
    private VideoAdapter getVideoAdapter() {
        return ((VideoAdapter) getVideoRecycler().getAdapter());
    }

    /**
     * Returns the adapter set by the latest setupPreviewRecycler call, which changes on every move
     * to the ready state.
     */
    private PreviewAdapter getPreviewAdapter() {
        return ((PreviewAdapter) getPreviewRecycler().getAdapter());
    }

    /**
     * A named folder returns the map's own list. A null folder merges every folder into a new list
     * in HashMap iteration order. An unknown folder gives an empty list.
     */
    private List<String> getVideosInFolder(String folder) {
        List<String> result = new ArrayList<>();
        if (folder != null) {
            result = folderMap.get(folder);
        } else {
            for (String key : folderMap.keySet()) {
                List<String> items = folderMap.get(key);
                if (items != null)
                    result.addAll(items);
            }
        }

        return result == null ? new ArrayList<String>() : result;
    }

    /**
     * Puts the all-media label at index 0, so choosing index 0 in the folder dialog means no
     * filter. Folder names follow in HashMap order.
     */
    private List<String> getFolderNames() {
        List<String> result = new ArrayList<>(folderMap.keySet());
        result.add(0, getString(R.string.select_all_media));
        return result;
    }

    /**
     * Rebuilds folderMap from videos on external storage, newest modified first, filing each DATA
     * path under its parent directory's name. Folders with the same name under different parents
     * share one key.
     */
    private void queryVideos() {
        folderMap = new HashMap<>();
        Cursor cursor;
        String[] columns = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.DISPLAY_NAME};
        final String orderBy = MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC";
        cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, orderBy);

        try {
            // If the query returns no cursor or no rows, the first read throws. The exception is
            // logged and folderMap stays empty, which later leads to the error state.
            cursor.moveToFirst();
            do {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String folder = new File(path).getParentFile().getName();
                List<String> items = folderMap.get(folder);
                if (items == null) items = new ArrayList<>();
                items.add(path);
                folderMap.put(folder, items);
            } while (cursor.moveToNext());
            cursor.close();
        } catch (Exception e) {
            logger.error("unable to get media", e);
        }
    }

    /**
     * Lays out the strip horizontally in reverse order with a new empty adapter. Nested scrolling
     * is off so the strip does not drive the enclosing scroll view, and six off-screen cells are
     * kept for reuse.
     */
    private void setupPreviewRecycler() {
        final AutofitGridRecyclerView recyclerView = getPreviewRecycler();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true));
        recyclerView.setAdapter(new PreviewAdapter(new ArrayList<FrameItem>()));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setItemViewCacheSize(6);
    }

    /**
     * Binds the scroll view, player view, video grid, back and tag buttons and the folder filter.
     * onCreate calls it before any task starts, so the getters that cast adapters find them
     * installed.
     */
    private void setupViews() {
        formScroller = findViewById(R.id.form_scroller);
        playerView = findViewById(R.id.player_view);
        playerView.setUseController(true);
        playerView.requestFocus();
        playerView.setErrorMessageProvider(new PlaybackErrorMessageProvider());

        AutofitGridRecyclerView videoRecycler = getVideoRecycler();
        videoRecycler.setFocusable(false);
        videoRecycler.setHasFixedSize(true);
        videoRecycler.setAdapter(new VideoAdapter(new ArrayList<VideoItem>()));

        findViewById(R.id.addTags).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UploadClipActivity.this.onBackPressed();
            }
        });

        orderLayout = findViewById(R.id.linear_order);
        orderButton = (Button) findViewById(R.id.order_btn);
        orderButton.setText(getString(R.string.select_all_media));
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same folder list serves as both the labels and the values in the dialog.
                new OptionsDialog(UploadClipActivity.this,
                        getString(R.string.filter_by_folder),
                        getFolderNames(),
                        getFolderNames(),
                        new OptionsDialog.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int index, String value) {
                                // Index 0 is the all-media entry and maps to a null filter, which
                                // getVideosInFolder treats as every folder.
                                String filter = index == 0 ? null : value;
                                List<String> items = getVideosInFolder(filter);
                                // A non-empty result turns an earlier error state back into the
                                // grid, replaces the list and restarts thumbnail loading. An empty
                                // result shows the error state. Either way the button shows the
                                // chosen label.
                                if (items.size() > 0) {
                                    if (currentState == stateError)
                                        setState(stateEmpty);
                                    List<VideoItem> videoItems = new ArrayList<>();
                                    for (String path : items) {
                                        videoItems.add(new VideoItem(path, null));
                                    }
                                    getVideoAdapter().setItems(videoItems);
                                    getVideoAdapter().notifyDataSetChanged();
                                    startThumbnailLoading();
                                } else
                                    setState(stateError);

                                orderButton.setText(value);
                            }
                        }).show();
            }
        });
    }

    /**
     * Copies categories in server order into spinner items holding an id and a title. An empty
     * category list gives an empty array.
     */
    private SpinnerItem[] buildCategoryItems(UploadFormData categoryData) {
        SpinnerItem[] items = new SpinnerItem[categoryData.getCategoryList().getCategories().size()];
        int index = 0;
        for (SonCategory category : categoryData.getCategoryList().getCategories()) {
            items[index] = new SpinnerItem();
            items[index].setId(category.getId());
            items[index].setTitle(category.getTitle());
            index++;
        }
        return items;
    }

    /**
     * Same as buildCategoryItems, but for collections. addCollection extends this array by one for
     * a newly created collection.
     */
    private SpinnerItem[] buildCollectionItems(UploadFormData categoryData) {
        SpinnerItem[] items = new SpinnerItem[categoryData.getCollectionList().getCollections().size()];
        int index = 0;
        for (SonContentCollection collection : categoryData.getCollectionList().getCollections()) {
            items[index] = new SpinnerItem();
            items[index].setId(collection.getId());
            items[index].setTitle(collection.getTitle());
            index++;
        }
        return items;
    }

    /**
     * A cell currently on screen is updated directly. Otherwise notifyItemChanged makes the
     * adapter rebind that position when it is next shown.
     */
    private void showPreviewAt(int position) {
        PreviewHolder holder = (PreviewHolder) getPreviewRecycler().findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.updateSelection();
        } else {
            getPreviewAdapter().notifyItemChanged(position);
        }
    }

    /**
     * Releases any earlier player before building a new one, so one player exists at a time. It
     * also records the uri as the video that uploadClip will send.
     */
    private void preparePlayer(Uri uri) {
        releasePlayer();
        videoUri = uri;
        DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(this);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        // Minimum and maximum buffer are both 50 seconds. Playback starts once 1 second is
        // buffered, and resumes after 2 seconds following a rebuffer.
        builder.setBufferDurationsMs(50000, 50000, 1000, 2000);
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this);
        playerBuilder.setTrackSelector(trackSelector);
        playerBuilder.setBandwidthMeter(bandwidthMeter);
        playerBuilder.setLoadControl(builder.build());
        player = playerBuilder.build();
        // The default data source reads local files and content uris itself. The HTTP factory
        // supplies the app-named user agent for network uris.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, getString(R.string.app_name))));
        // ProgressiveMediaSource plays the uri as a single file.
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        player.setMediaSource(videoSource, false);
        AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
        attributesBuilder.setUsage(1);
        attributesBuilder.setContentType(3);
        AudioAttributes attributes = attributesBuilder.build();
        // Passing true lets the player manage audio focus itself.
        player.setAudioAttributes(attributes, true);
        player.setPlayWhenReady(true);
        // The view is attached before prepare, so the first frame renders into it as soon as it is
        // ready.
        playerView.setPlayer(player);
        player.prepare();
        resumePlayer();
    }

    /**
     * Stops playback but keeps the player and its buffered data. A later resumePlayer continues
     * from the same position.
     */
    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    private void resumePlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }

    /**
     * Sets the field to null after release, so pausePlayer, resumePlayer and setState skip a
     * player that is gone.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Submits one ThumbnailTask per grid item, identified by its index, to a new five-thread pool.
     * A null list starts nothing.
     */
    private void startThumbnailLoading() {
        List<VideoItem> items = getVideoAdapter().getItems();
        if (items != null) {
            executor = Executors.newFixedThreadPool(5);
            for (int i = 0; i < items.size(); i++) {
                executor.submit(new ThumbnailTask(i, items.get(i).getPath()));
            }
        }
    }

    /**
     * Decodes a mini-kind thumbnail off the UI thread, stores it on the item at its index, then
     * asks the adapter on the UI thread to rebind that position. If decoding yields null, the cell
     * stays blank.
     */
    private class ThumbnailTask implements Runnable {
        private int index;
        private String path;

        public ThumbnailTask(int index, String path) {
            this.index = index;
            this.path = path;
        }

        @Override
        public void run() {
            Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            getVideoAdapter().getItem(index).setBitmap(bmp);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getVideoAdapter().notifyItemChanged(index);
                }
            });
        }
    }

    /**
     * Resolves a uri to a file path through UriUtils. Any exception is logged and turns into null,
     * which hasValidVideoUri treats as no usable video.
     */
    public String getVideoPath(Uri uri) {
        String result = null;
        try {
            result = UriUtils.getPath(this, uri);
        } catch (Exception ex) {
            logger.error(uri.toString(), ex);
        }

        return result;

    }

    /**
     * Inside this method the parameter currentState hides the activity's screen-state field. Each
     * handled upload state becomes a runnable posted to the UI thread, and any other state is
     * ignored.
     */
    @Override
    public void onProgress(final UploadItem currentItem, final UploadState currentState) {
        Runnable r = null;

        // At the start the bar switches from indeterminate to a determinate range of 0 to 100,
        // beginning at 0.
        if (UploadState.STARTED.equals(currentState)) {
            r = new Runnable() {
                @Override
                public void run() {
                    ProgressBar prgsBar = (ProgressBar) findViewById(R.id.progress_horizontal);
                    prgsBar.setIndeterminate(false);
                    prgsBar.setMax(100);
                    prgsBar.setProgress(0);
                }
            };
        } else if (UploadState.PROGRESS.equals(currentState)) {
            r = new Runnable() {
                @Override
                public void run() {
                    ProgressBar prgsBar = (ProgressBar) findViewById(R.id.progress_horizontal);
                    // The percentage is read from the state object when the runnable runs, not
                    // when onProgress was called.
                    prgsBar.setProgress(currentState.progress);
                }
            };
        } else if (UploadState.PROCESSING.equals(currentState)) {
            // In the processing phase the bar goes back to indeterminate, since no percentage is
            // reported.
            r = new Runnable() {
                @Override
                public void run() {
                    ProgressBar prgsBar = (ProgressBar) findViewById(R.id.progress_horizontal);
                    prgsBar.setIndeterminate(true);
                }
            };
        }

        if (r == null) return;
        runOnUiThread(r);
    }

    /**
     * Handles request 1246 for storage. If granted, data loads. If denied while no rationale would
     * be shown, the settings dialog opens and cancelling it closes the screen. Any other outcome,
     * including an empty result array, finishes the activity.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1246:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadData();
                } else {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (!showRationale) {
                            PermissionHelper.showPermissionSettingsDialog(this, getString(R.string.storage_permission), 1246, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    UploadClipActivity.this.finish();
                                }
                            });

                            return;
                        }
                    }

                    finish();
                }
        }
    }

    /**
     * Loads data directly when storage permission is held. Otherwise it requests the permission
     * with code 1246, so the answer arrives in onRequestPermissionsResult.
     */
    @Override
    public void onTextReceived(String s) {
        if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionHelper.requestPermissionOrExplain(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.storage_permission),
                    1246);
        } else {
            loadData();
        }
    }

    /**
     * Shows or hides the full-screen overlay used by the load, collection-creation and submit
     * tasks.
     */
    private void setProgressVisible(boolean isVisible) {
        if (isVisible)
            findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
    }

    /**
     * While sending, the send button is swapped for a small progress bar, and swapped back
     * afterwards.
     */
    private void setSendProgress(boolean isVisible) {
        if (isVisible) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSendServer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            findViewById(R.id.btnSendServer).setVisibility(View.VISIBLE);
        }
    }

    public void setKeepScreenOn(boolean enable) {
        if (enable) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Disabling also pauses playback, locks the player controls and greys the button. Enabling
     * restores the controls and the active style, with white text when AppConfig.variant equals 2
     * and the primary colour otherwise.
     */
    private void setSendEnabled(boolean isEnabled) {
        Button btnSend = (Button) findViewById(R.id.btnSendServer);

        btnSend.setEnabled(isEnabled);
        setSendProgress(!isEnabled);
        if (isEnabled) {
            playerView.setControllerEnabled(true);
            btnSend.setBackgroundResource(R.drawable.global_bg_btn);
            btnSend.setTextColor(ContextCompat.getColor(this, AppConfig.variant.longValue() == 2L ? R.color.white : R.color.global_first_color));
        } else {
            pausePlayer();
            playerView.setControllerEnabled(false);
            playerView.hideController();
            btnSend.setBackgroundResource(R.drawable.btn_diactive);
            btnSend.setTextColor(ContextCompat.getColor(this, R.color.gray_500));
        }
    }

    /**
     * Shows either the collection picker row or the new-collection entry row, never both at once.
     */
    private void setCollectionAddVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.layoutCollection).setVisibility(View.GONE);
            findViewById(R.id.layoutCollectionAdd).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutCollection).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutCollectionAdd).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds every tag chip from scratch. Empty strings are removed as they are found, and the
     * index steps back so the next entry is not skipped; for example, ["a", "", "b"] ends as ["a",
     * "b"] with two chips.
     */
    private void refreshTagViews() {
        LinearLayout linTags = (LinearLayout) findViewById(R.id.layoutTagsList);
        linTags.removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            final String tag = tags.get(i);
            if (tag.isEmpty()) {
                tags.remove(tag);
                i--;
                continue;
            }
            View tagView = getLayoutInflater().inflate(R.layout.insert_review_pros_wrap, linTags, false);
            ((TextView) tagView.findViewById(R.id.prosText)).setText(tag);
            ((ImageButton) tagView.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the first entry equal to this text, so with duplicate tags each
                    // click removes one copy, and the chips are then redrawn.
                    tags.remove(tag);
                    refreshTagViews();
                }
            });

            linTags.addView(tagView);
        }
    }

    /**
     * Every result goes to userHelper first. For 9800, a cancelled result finishes the screen and
     * anything else returns. For 1246, if permission is now held in the empty state, data loads
     * unless the grid already has items; otherwise the screen finishes. Other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        userHelper.onSignInResult(requestCode, resultCode);
        switch (requestCode) {
            case 9800:
                if (resultCode != Activity.RESULT_CANCELED) return;
                break;
            case 1246:
                if (PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && currentState == stateEmpty) {
                    if (!(getVideoAdapter().getItems() == null || getVideoAdapter().getItems().size() == 0))
                        return;

                    loadData();
                    return;
                }
                break;
            default:
                return;
        }
        finish();
    }

    /**
     * Fills both spinners from categoryData and selects id 0 in each. It must run after
     * LoadDataTask has stored categoryData, or the builders have nothing to read.
     */
    private void populateForm() {
        FormBinder formView = new FormBinder(formScroller);
        formView.setSubjectList(buildCategoryItems(categoryData));
        formView.setCollectionList(buildCollectionItems(categoryData));
        formView.setSubjectId(0L);
        formView.setCollectionId(0L);
        formView.populateToView();
    }

    /**
     * Cancels any running task and starts UploadClipTask with the form's current values.
     */
    private void submitUpload() {
        showRetryStrip(false, null);
        if (currentTask != null)
            currentTask.cancel(true);

        // Each tag is prefixed with a space, so tags ["b", "a"] become " b a" with a leading
        // space.
        String tempTags = "";
        for (String tag : tags) {
            tempTags = tempTags.concat(" ").concat(tag);
        }

        FormBinder formView = new FormBinder(formScroller);
        formView.populateToBean();

        // The cover frame is the server frame at the selected preview index, which is 0 when
        // nothing is marked. videoInfo must hold frames from a successful upload.
        currentTask = new UploadClipTask(
                formView.getSubjectId(),
                formView.getCollectionId(),
                videoInfo.getFrames().get(getPreviewAdapter().findSelectedIndex()),
                ((EditText) findViewById(R.id.commentBig)).getText().toString(),
                tempTags,
                ((EditText) findViewById(R.id.commentSmall)).getText().toString(),
                ((EditText) findViewById(R.id.title)).getText().toString(),
                ((EditText) findViewById(R.id.amount)).getText().toString());
        currentTask.execute();
    }

    /**
     * Describes the file for the upload: its name, a content type guessed from its extension, its
     * byte length and an open stream under the field name "file". It then starts VideoUploadTask.
     */
    private void uploadClip() {
        showRetryStrip(false, null);
        if (currentTask != null)
            currentTask.cancel(true);

        try {
            UploadFile uploadData = new UploadFile();
            // videoUri holds a plain path, so its string form names the file directly.
            File selectedFile = new File(String.valueOf(videoUri));

            uploadData.fileName = selectedFile.getName();
            // The guess is based on the name's extension only, and can be null for an extension
            // the platform does not recognise.
            uploadData.contentType = URLConnection.guessContentTypeFromName(selectedFile
                    .getName());
            uploadData.length = selectedFile.length();
            uploadData.fieldName = "file";
            // Opening the stream is the step that throws for a missing file, so in that case a
            // toast is shown and no task starts.
            uploadData.inputStream = new FileInputStream(selectedFile);
            isUploading = false;
            currentTask = new VideoUploadTask(uploadData);
            currentTask.execute();
        } catch (FileNotFoundException ex) {
            Toaster.makeText(this, getString(R.string.error_upload_clip), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every call hides the retry strip first and records the new state at the end. Each branch
     * sets the visibility of the grid, folder button, form, player, send bar and error notice for
     * one state. An unrecognised value changes no views but is still recorded.
     */
    private void setState(Integer currentState) {
        showRetryStrip(false, null);
        if (currentState == stateEmpty) {
            orderLayout.setVisibility(View.VISIBLE);
            getVideoRecycler().setVisibility(View.VISIBLE);
            findViewById(R.id.form_scroller).setVisibility(View.GONE);
            findViewById(R.id.player_view).setVisibility(View.GONE);
            findViewById(R.id.sendServerLayout).setVisibility(View.GONE);
            findViewById(R.id.notificationLayout).setVisibility(View.GONE);
            // Returning to the grid pauses the player rather than releasing it. preparePlayer
            // releases it when the next video is chosen.
            if (player != null) player.setPlayWhenReady(false);
        } else if (currentState == stateUploading) {
            isUploading = false;
            orderLayout.setVisibility(View.GONE);
            getVideoRecycler().setVisibility(View.GONE);
            findViewById(R.id.form_scroller).setVisibility(View.GONE);
            findViewById(R.id.player_view).setVisibility(View.VISIBLE);
            findViewById(R.id.sendServerLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.notificationLayout).setVisibility(View.GONE);
            // Enabling send resets the button and player controls left over from an earlier upload
            // attempt.
            setSendEnabled(true);
        } else if (currentState == stateReady) {
            orderLayout.setVisibility(View.GONE);
            getVideoRecycler().setVisibility(View.GONE);
            EditText etCommerce = (EditText) findViewById(R.id.amount);

            // Without a usable commerce status the amount field cannot take typing. Tapping it
            // opens a dialog, and dismissing that dialog opens a web page through ACTION_VIEW.
            if (commerceStatus == null || (commerceStatus.getErrorCode() != null && commerceStatus.getErrorCode() != 0)) {
                etCommerce.setFocusable(false);
                etCommerce.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogHelper.showAskDialog(UploadClipActivity.this, getString(R.string.cost),
                                getString(R.string.submit_amount_hint), getString(R.string.continue_),
                                getString(R.string.cancel), true, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://seller.example/my-profile/commercialize"));
                                        startActivity(intent);
                                    }
                                }, null);
                    }
                });
            }

            findViewById(R.id.form_scroller).setVisibility(View.VISIBLE);
            findViewById(R.id.sendServerLayout).setVisibility(View.GONE);
            findViewById(R.id.sendServerLayout).setVisibility(View.GONE);
            findViewById(R.id.notificationLayout).setVisibility(View.GONE);
            // Installs a new, empty frame adapter. VideoUploadTask.onSuccess fills it right after
            // this call.
            setupPreviewRecycler();
            setKeepScreenOn(false);
            playerView.setControllerEnabled(true);
        } else if (currentState == stateError) {
            // The player view and folder button keep whatever visibility they had before.
            getVideoRecycler().setVisibility(View.GONE);
            findViewById(R.id.form_scroller).setVisibility(View.GONE);
            findViewById(R.id.sendServerLayout).setVisibility(View.GONE);
            findViewById(R.id.sendServerLayout).setVisibility(View.GONE);
            findViewById(R.id.notificationLayout).setVisibility(View.VISIBLE);
        }
        this.currentState = currentState;
    }

    /**
     * Shows the strip with the upload error and makes its click start the file upload again.
     */
    private void showUploadError(SonSuccess sonSuccess) {
        showRetryStrip(true, sonSuccess);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                uploadClip();
            }
        });
    }

    /**
     * Shows the strip with the submit error and makes its click rerun submitUpload with the form's
     * current values.
     */
    private void showSubmitError(SonSuccess sonSuccess) {
        showRetryStrip(true, sonSuccess);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                submitUpload();
            }
        });
    }

    /**
     * Shows the strip with the load error and makes its click rerun loadData.
     */
    private void showLoadError(SonSuccess str3) {
        showRetryStrip(true, str3);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                loadData();
            }
        });
    }

    /**
     * This is used for collection-creation failures, and its retry creates the collection again.
     */
    private void showErrorRetry(SonSuccess str3) {
        showRetryStrip(true, str3);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                currentTask = new CreateCollectionTask(((EditText) findViewById(R.id.txtCollection))
                        .getText().toString().trim());
                currentTask.execute();
            }
        });
    }

    /**
     * Delegates showing or hiding the strip, and its error text, to ViewUtils.
     */
    private void showRetryStrip(boolean isVisible, SonSuccess successJson) {
        ViewUtils.showRetryStrip(this, findViewById(R.id.linRetryStrip),
                isVisible, successJson);
    }

    /**
     * Cancels any current task before starting a new LoadDataTask, so a retry replaces the earlier
     * load.
     */
    private void loadData() {
        showRetryStrip(false, null);

        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new LoadDataTask();
        currentTask.execute();
    }

    /**
     * True only when the intent has a "uri" extra that getVideoPath can turn into a path. A null
     * path counts as invalid.
     */
    public boolean hasValidVideoUri() {
        return hasUriExtra() && getVideoPath((Uri) getIntent().getParcelableExtra("uri")) != null;
    }

    /**
     * With no account the screen closes at once. Otherwise the token fetch is started.
     */
    public void startSessionOrFinish() {
        if (AccountUtil.getAccount() != null)
            userHelper.fetchToken();
        else
            finish();
    }

    public boolean hasUriExtra() {
        return getIntent().hasExtra("uri");
    }

    public void setupBackButton() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        sessionHelper.bindHeaderButtons();
    }

    /**
     * Resolves the extra to a path again and plays it in the uploading state. It is called from
     * LoadDataTask only after hasValidVideoUri has passed, so the path is not null there.
     */
    public void loadIncomingVideo() {
        if (hasUriExtra()) {
            String path = getVideoPath((Uri) getIntent().getParcelableExtra("uri"));
            Uri uri = Uri.parse(path);

            formScroller.scrollTo(0, 0);
            setState(stateUploading);
            preparePlayer(uri);
        }
    }

    public void prepareSession() {
        sessionHelper.applyTheme();
    }

    /**
     * The theme and token helpers are created, and the theme applied, before super.onCreate and
     * setContentView. The views are bound before the session starts and before the click listeners
     * below are attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        sessionHelper = new ActivityThemeHelper(this);
        userHelper = new AuthTokenFetcher(this);
        prepareSession();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_clip);
        screenTracker = ActivityTracker.getInstance();
        setupBackButton();
        setCollectionAddVisible(false);
        ((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.upload_clip));
        setupViews();
        startSessionOrFinish();

        findViewById(R.id.addCollection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCollectionAddVisible(true);
            }
        });

        findViewById(R.id.submitCollection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String collection = ((EditText) findViewById(R.id.txtCollection))
                        .getText().toString().trim();

                // Collection titles must be 1 to 50 characters after trimming. A valid title hides
                // the keyboard and starts CreateCollectionTask.
                if (!UploadClipActivity.this.isLengthValid(collection, 1, 50)) {
                    Toaster.makeText(UploadClipActivity.this, getString(R.string.insert_Collection), Toast.LENGTH_SHORT).show();
                } else {
                    ViewUtils.hideKeyboard(getWindow().getDecorView());
                    currentTask = new CreateCollectionTask(collection);
                    currentTask.execute();
                }
            }
        });

        findViewById(R.id.removeCollection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.txtCollection)).setText("");
                setCollectionAddVisible(false);
            }
        });

        findViewById(R.id.btnSendServer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadClip();
            }
        });

        // Collects every validation failure and shows each as a toast, and submits only when there
        // are none. Limits: title 1 to 50 characters, spinner labels 1 to 100, at least one tag,
        // short comment 1 to 1000, long comment 1 to 5000.
        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRetryStrip(false, null);
                List<String> errors = new ArrayList<>();
                if (!isLengthValid(((EditText) findViewById(R.id.title)).getText().toString().trim(), 1, 50))
                    errors.add(getString(R.string.insert_title));

                if (((Spinner) findViewById(R.id.subjectSpinner)).getSelectedItem() == null
                        || !isLengthValid(((Spinner) findViewById(R.id.subjectSpinner)).getSelectedItem().toString().trim(), 1, 100))
                    errors.add(getString(R.string.select_subject));

                if (((Spinner) findViewById(R.id.collectionSpinner)).getSelectedItem() == null
                        || !isLengthValid(((Spinner) findViewById(R.id.collectionSpinner)).getSelectedItem().toString().trim(), 1, 100))
                    errors.add(getString(R.string.select_collection));

                if (tags.size() == 0)
                    errors.add(getString(R.string.insert_tags_error));

                if (!isLengthValid(((EditText) findViewById(R.id.commentSmall)).getText().toString().trim(), 1, 1000))
                    errors.add(getString(R.string.insert_comment_small));

                if (!isLengthValid(((EditText) findViewById(R.id.commentBig)).getText().toString().trim(), 1, 5000))
                    errors.add(getString(R.string.insert_comment_big));

                for (String error : errors) {
                    Toaster.makeText(
                            UploadClipActivity.this,
                            error,
                            Toast.LENGTH_SHORT).show();
                }

                if (errors.size() == 0) {
                    submitUpload();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        screenTracker.onActivityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenTracker.onActivityResumed();
    }

    /**
     * Cancels any running task and releases the player. screenTracker is cleared after
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        screenTracker = null;
        if (currentTask != null)
            currentTask.cancel(true);
        releasePlayer();
    }

    /**
     * From the error or empty state, back closes the screen. In the uploading state with an upload
     * running, a dialog asks first. Otherwise, in the uploading or ready state, a screen opened
     * with a uri closes, and one opened from the grid returns to the grid.
     */
    @Override
    public void onBackPressed() {
        if (currentState == stateError) {
            finish();
        } else if (currentState == stateEmpty) {
            releasePlayer();
            finish();
        } else if (currentState == stateUploading) {
            if (isUploading) {
                DialogHelper.showMessageWithTexts(
                        this,
                        getString(R.string.upload_clip),
                        getString(R.string.cancel_upload),
                        getString(R.string.yes),
                        getString(R.string.no),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Hides the overlay and cancels the upload task before leaving the
                                // uploading state: the screen closes for an incoming uri, and
                                // otherwise returns to the grid.
                                setProgressVisible(false);
                                if (currentTask != null)
                                    currentTask.cancel(true);
                                if (hasUriExtra())
                                    finish();
                                else
                                    setState(stateEmpty);
                            }
                        },
                        null);
            } else if (!hasUriExtra()) {
                setState(stateEmpty);
            } else {
                finish();
            }
        } else if (currentState == stateReady) {
            if (!hasUriExtra())
                setState(stateEmpty);
            else
                finish();
        }
    }

    /**
     * Only the add-tag button is handled here. A non-blank trimmed entry goes to the front of tags
     * and the field is cleared, while blank input shows a hint toast.
     */
    @Override
    public void onClick(View view) {
        if (view.equals(findViewById(R.id.addTags))) {
            EditText etTags = (EditText) findViewById(R.id.tags);
            if (!etTags.getText().toString().trim().isEmpty()) {
                ViewUtils.hideKeyboard(view);
                tags.add(0, etTags.getText().toString().trim());
                etTags.setText("");
                refreshTagViews();
            } else
                Toaster.makeText(this, R.string.insert_tags, Toast.LENGTH_SHORT).show();
        }
    }
}
