/*
 * Renders one download entry: thumbnail, title, version, and a status line that depends on the
 * download's state. bind resets the shared views, fills them for the state (cancelled, done,
 * failed, in progress, queued or scheduled), then loads the thumbnail. One DownloadClickListener
 * made per bind routes taps on the card, cancel and install views. For a finished app download,
 * the holder checks that the base package file and every split file exist on disk and compares its
 * version with the installed package, then shows either an install button or a notice.
 */
package net.melsafen.jhub.viewholder;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.install.ApkInstallUtil;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.SplitData;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class DownloadHolder extends BaseViewHolder {

    private TextView notifText;
    protected Button installButton;
    private View timeIcon;
    private ProgressBar progressBar;
    private View cancelButton;
    private StoreThumbView thumb;
    private TextView titleView;
    private TextView versionView;
    private View cardView;
    /**
     * Receives cancel taps. It is set once in the constructor and used for every download this
     * holder later shows.
     */
    private DownloadCancelListener listener;

    public DownloadHolder(View itemView, DownloadCancelListener listener) {
        super(itemView);

        this.rootView = itemView;
        this.listener = listener;

        notifText = (TextView) itemView.findViewById(R.id.textDownloadNotif);
        installButton = (Button) itemView.findViewById(R.id.btnInstall);
        timeIcon = itemView.findViewById(R.id.imgTimeDownload);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarDownload);
        cancelButton = itemView.findViewById(R.id.btnCancelDownload);
        thumb = (StoreThumbView) itemView.findViewById(R.id.imgThumb);
        titleView = (TextView) itemView.findViewById(R.id.textTitle);
        versionView = (TextView) itemView.findViewById(R.id.textVersionName);
        cardView = (View) itemView.findViewById(R.id.cardSelector);

    }

    /**
     * Collects the base package file plus one file per split that AppService reports for this
     * download id. It installs only if every file exists; a single missing file means nothing is
     * installed and no message is shown.
     */
    private void installFromFiles(Dwn dwn) {

        List<File> fileList = new ArrayList<>();

        File packageObbFile = FileStorage.getPackageFile(dwn.getPackageName(), String.valueOf(dwn.getVersionCode()));
        fileList.add(packageObbFile);

        // A null split list means only the base package file is installed.
        List<SplitData> spd = AppService.getInstance().getSplits(dwn.getId());
        if(spd!=null)
            for (SplitData splitData : spd) {
                File splitFile = FileStorage.getSplitFile(dwn.getPackageName(), String.valueOf(dwn.getVersionCode()), splitData.getSplitId());
                fileList.add(splitFile);
            }

        boolean allIsOkay = true;
        // The loop stops after the first missing file, so allIsOkay stays true only if all files
        // exist.
        for (File file : fileList) {
            if(!allIsOkay)
                break;
            if(!file.exists()) {
                allIsOkay = false;
            }
        }

        if(allIsOkay && fileList.isEmpty()==false) {
            ApkInstallUtil.installDownload(context, dwn, fileList);
        }
    }

    public void bind(Dwn dwn) {

        // A new listener on each bind ties all three views to the download shown now, so a
        // recycled holder does not act on its previous item.
        DownloadClickListener clickListener = new DownloadClickListener(dwn);
        cardView.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        installButton.setOnClickListener(clickListener);

        // Holders are reused, so these views start hidden on every bind and each status branch
        // turns on what it needs.
        notifText.setVisibility(View.GONE);
        installButton.setVisibility(View.GONE);

        notifText.setTextColor(ContextCompat.getColor(context,R.color.title_color));
        timeIcon.setVisibility(View.GONE);
        Dwn.DownloadStatus status = dwn.getStatus();
        if (status == Dwn.DownloadStatus.CANCELLED) {
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            notifText.setVisibility(View.VISIBLE);
            notifText.setText(R.string.cancel_downlaoding_by_user);
            notifText.setTextColor(ContextCompat.getColor(context, R.color.rating_orange));
        } else if (status == Dwn.DownloadStatus.DONE) {
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            notifText.setVisibility(View.VISIBLE);
            notifText.setText(R.string.downloaded);
            notifText.setTextColor(ContextCompat.getColor(context, R.color.rating_lime));
            // Only app-type downloads get install or installed handling; other types stop at the
            // downloaded notice.
            if(ContentCatalog.isAppType(dwn.getType())) {

                // The install check runs only when the download has no OBB name. It builds the
                // same base-plus-splits file list as installFromFiles.
                if(dwn.getObbName()==null) {
                    List<File> fileList = new ArrayList<>();
                    File packageObbFile = FileStorage.getPackageFile(dwn.getPackageName(), String.valueOf(dwn.getVersionCode()));
                    fileList.add(packageObbFile);

                    List<SplitData> spd = AppService.getInstance().getSplits(dwn.getId());
                    if(spd!=null)
                        for (SplitData splitData : spd) {
                            File splitFile = FileStorage.getSplitFile(dwn.getPackageName(), String.valueOf(dwn.getVersionCode()), splitData.getSplitId());
                            fileList.add(splitFile);
                        }


                    boolean isThereAllSplits = true;
                    for (File file : fileList) {
                        if(!isThereAllSplits)
                            break;
                        if(!file.exists()) {
                            isThereAllSplits = false;
                        }
                    }

                    // Install is offered only when AppService reports the installed version as
                    // older than this one and all files exist.
                    if(
                            AppService.getInstance().isVersionOlder(dwn.getPackageName(), dwn.getVersionCode()) &&
                            isThereAllSplits &&
                            !fileList.isEmpty()
                            ) {
                        notifText.setVisibility(View.GONE);
                        installButton.setVisibility(View.VISIBLE);
                    }
                }

                // This check runs after the one above and overrides it. A matching installed
                // version code shows the installed text, and a higher one shows the old-version
                // notice. A lower one keeps whatever was set above. If the package is not
                // installed, the exception is swallowed and the earlier state stays.
                try {
                    PackageManager packageManager = context.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(dwn.getPackageName(), PackageManager.GET_META_DATA);
                    if(packageInfo.versionCode==dwn.getVersionCode()) {
                        installButton.setVisibility(View.GONE);
                        notifText.setVisibility(View.VISIBLE);
                        notifText.setText(R.string.installed);
                    }
                    else if(packageInfo.versionCode>dwn.getVersionCode()) {
                        installButton.setVisibility(View.GONE);
                        notifText.setVisibility(View.VISIBLE);
                        notifText.setText(R.string.old_version_installed);
                    }
                } catch (PackageManager.NameNotFoundException e) {

                }

            }
        } else if (status == Dwn.DownloadStatus.FAILED) {
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            notifText.setVisibility(View.VISIBLE);
            // Starts from the generic failure text. A listed error code replaces it with the error
            // label, a dash and a specific message; for example, 404 gives the error text, " - "
            // and the failed_download_404 text. A null or unlisted code keeps the generic text.
            Integer code = dwn.getErrCode();
            String text = context.getString(R.string.failed_download);
            if (code != null) {
                switch (code) {
                    case 503:
                        text = context.getString(R.string.error) + " - " +
                                context.getString(R.string.failed_temp_down);
                        break;
                    case 404:
                        text = context.getString(R.string.error) + " - " +
                                context.getString(R.string.failed_download_404);
                        break;
                    case 100:
                        text = context.getString(R.string.error) + " - " +
                                context.getString(R.string.failed_download_no_login);
                        break;
                    case 110:
                        text = context.getString(R.string.error) + " - " +
                                context.getString(R.string.failed_download_no_derik);
                        break;
                    case 120:
                        text = context.getString(R.string.error) + " - " +
                                context.getString(R.string.failed_download_no_resource);
                        break;
                    case 125:
                        text = context.getString(R.string.error) + " - " +
                                context.getString(R.string.failed_download_not_paid);
                        break;
                    case 500:
                        text = context.getString(R.string.error) + " - " +
                                context.getString(R.string.failed_download_server_fault);
                        break;
                }
            }
            notifText.setText(text);
            notifText.setTextColor(ContextCompat.getColor(context, R.color.rating_red));
        } else if (status == Dwn.DownloadStatus.PROGRESS || status == Dwn.DownloadStatus.INITTING) {
            cancelButton.setVisibility(View.VISIBLE);
            // Progress is read from the DownloadManager entry matched by uuid, version code and
            // OBB name. It stays 0 when no entry is found.
            Dwn currentDownload = DownloadManager.getInstance().findDownload(dwn.getUuid(), dwn.getVersionCode(), dwn.getObbName());
            int progress = 0;
            if (currentDownload != null) {
                progress = currentDownload.getProgress();
            }
            // A progress of -1 hides the cancel button and leaves the progress bar as it was.
            if (progress == -1) {
                cancelButton.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.VISIBLE);
            }
            // At 100 the cancel button is hidden too, while the bar shows full.
            if(progress == 100 && cancelButton!=null) {
                cancelButton.setVisibility(View.INVISIBLE);
            }
        } else if (status == Dwn.DownloadStatus.QUEUED && dwn.getStartTimeMin() == null) {
            // A queued download with no start time shows an indeterminate bar while it waits.
            cancelButton.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            notifText.setVisibility(View.GONE);
        }
        else if (status == Dwn.DownloadStatus.QUEUED && dwn.getStartTimeMin() != null) {
            // A queued download with a start time is scheduled. The bar is hidden, and the clock
            // icon and text show the start and end minutes formatted by AppService.formatTime.
            cancelButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            notifText.setVisibility(View.VISIBLE);
            timeIcon.setVisibility(View.VISIBLE);
            notifText.setText(context.getString(R.string.scheduled) + " " +
                    context.getString(R.string.from) + " " + AppService.getInstance().formatTime(dwn.getStartTimeMin()) +
                    " " + context.getString(R.string.to) + " " + AppService.getInstance().formatTime(dwn.getEndTimeMin()));
        }

        ViewUtils.setThumbType(thumb, dwn.getType());
        thumb.requestLayout();

        // Reuses the thumbnail's existing picture drawable when it has one; otherwise a
        // RoundedPicture is created.
        LazyPictureDrawable roundedPicture = thumb.getLazyPicture();
        if (roundedPicture == null) {
            roundedPicture = new RoundedPicture();
        }
        // Items with a parent uuid load the parent's image, so entries that share a parent show
        // the same picture.
        roundedPicture.loadWithName(
                dwn.getParentUuid()==null?dwn.getUuid():dwn.getParentUuid(),
                dwn.getType(),
                dwn.getVersionCode());
        thumb.setImageAndBackground(roundedPicture, R.drawable.bg_content);

        titleView.setText(dwn.getTitle());
        String versionName = dwn.getVersionName();
        // A null version name hides the version line rather than showing empty text.
        if (versionName == null) {
            versionView.setVisibility(View.GONE);
        } else {
            versionView.setVisibility(View.VISIBLE);
            versionView.setText(TextFormatter.format(versionName));
        }
    }

    /**
     * Shared by the card, cancel and install views. onClick tells them apart by comparing the
     * tapped view with the holder's fields.
     */
    private class DownloadClickListener implements View.OnClickListener {

        private Dwn download;

        public DownloadClickListener(Dwn download) {
            this.download = download;
        }

        @Override
        public void onClick(View v) {

            if(v.equals(installButton)){
                installFromFiles(download);
            }
            else if(v.equals(cancelButton))
                listener.onCancel(download);
            else if(v.equals(cardView)) {
                ViewUtils.openDownloadDetails(context, download, itemView);
            }

        }

    }

    /**
     * Implemented by the owner of the list. onCancel receives the download whose cancel button was
     * tapped.
     */
    public interface DownloadCancelListener {
        void onCancel(Dwn dwn);
    }

}
