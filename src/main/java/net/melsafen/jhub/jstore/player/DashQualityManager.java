/*
 * Keeps, for the whole process, the lists of playable video and audio tracks offered by the
 * current DefaultTrackSelector, together with the option chosen for each. loadTracks runs on every
 * track change: it walks renderers and groups, keeps only tracks that pass the support and height
 * checks, and sorts each list with the tallest height first. selectVideo and selectAudio store the
 * choice and apply it as an override on the first renderer of that type that has tracks, and a
 * null option clears that type's overrides. The selector is stored only by loadTracks, so a select
 * call needs a loadTracks call first. reset empties the lists and selections but keeps the
 * selector.
 */
package net.melsafen.jhub.jstore.player;

import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.TrackNameProvider;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import app.download.logging.LoggerFactory;

public class DashQualityManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DashQualityManager instance;

    private static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("DashQualityManager");

    private DefaultTrackSelector trackSelector;
    /**
     * Built anew on each loadTracks call and handed out as the same list object by the getters.
     */
    private List<QualityOption> videoTracks;
    private List<QualityOption> audioTracks;

    private QualityOption selectedVideo;
    private QualityOption selectedAudio;

    /**
     * Only the first track index of the stored SelectionOverride is used; for example, groupIndex
     * 0 with tracks [3] becomes an override on group 0, track 3. setOverrideForType replaces any
     * earlier override of that track type.
     */
    private void applyOverride(int trackType, QualityOption qualityOption) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        // Before any tracks are mapped there is nothing to override, although the caller has
        // already stored the selection.
        if (mappedTrackInfo == null) {
            return;
        }

        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            // Renderers with no groups are skipped, so the override lands on the first renderer of
            // the type that actually has tracks.
            if (trackGroups.length != 0) {
                int trackGroupType = mappedTrackInfo.getRendererType(rendererIndex);
                if (trackGroupType == trackType) {
                    DefaultTrackSelector.Parameters.Builder override = trackSelector.buildUponParameters();

                    // The renderer is re-enabled so that the new override or the cleared state can
                    // take effect.
                    override.setRendererDisabled(rendererIndex, false);
                    if (qualityOption != null) {
                        override.setOverrideForType(new TrackSelectionOverride(trackGroups.get(qualityOption.getOverride().groupIndex), qualityOption.getOverride().tracks[0]));
                    } else {
                        override.clearOverridesOfType(trackType);
                    }
                    // Applying the built parameters makes the selector choose tracks again with
                    // the new override.
                    trackSelector.setParameters(override);
                    // Stops after the first matching renderer, so any further renderers of the
                    // same type are left unchanged.
                    break;
                }
            }
        }
    }

    public static DashQualityManager getInstance() {
        if (instance == null) {
            instance = new DashQualityManager();
        }
        return instance;
    }

    public List<QualityOption> getAudioTracks() {
        return audioTracks;
    }

    /**
     * Selections are not cleared when the lists are rebuilt, but a missing mapping goes through
     * reset, which does clear them.
     */
    public void loadTracks(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (mappedTrackInfo == null) {
            reset();
            return;
        }

        videoTracks = new ArrayList<>();
        audioTracks = new ArrayList<>();
        // Used only to build readable names for the debug log.
        TrackNameProvider formatHelper = new DefaultTrackNameProvider(JHubApp.me.getResources());

        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            if (trackGroups.length != 0) {
                int trackType = mappedTrackInfo.getRendererType(rendererIndex);
                // Only tracks reported with support level 4 and a known value are offered
                switch (trackType) {
                case 2: // video
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                            if (mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == 4
                                    && trackGroup.getFormat(trackIndex).height != -1) {
                                // The group and track indices are relative to this renderer's
                                // group array, and applyOverride later resolves them against the
                                // first renderer of the same type.
                                videoTracks
                                        .add(new QualityOption(new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex), trackGroup.getFormat(trackIndex)));
                            } else {
                                logger.debug("UnSupport Video Quality: " + formatHelper.getTrackName(trackGroup.getFormat(trackIndex)) + " : " + mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex));
                            }
                        }
                    }
                    break;
                case 1: // audio
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                            if (mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == 4
                                    && trackGroup.getFormat(trackIndex).height != -1) {
                                audioTracks
                                        .add(new QualityOption(new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex),
                                                               trackGroup.getFormat(trackIndex)));
                            } else {
                                logger.debug("UnSupport Audio Quality: " + formatHelper.getTrackName(trackGroup.getFormat(trackIndex)) + " : " + mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex));
                            }
                        }
                    }
                    break;
                }
            }
        }
        // QualityComparator reverses QualityOption's order, so the lists run from the highest
        // height down.
        Collections.sort(videoTracks, new QualityComparator());
        Collections.sort(audioTracks, new QualityComparator());

    }

    /**
     * Stores the option first, so getSelectedAudio reflects it even when no mapping exists yet and
     * nothing is applied.
     */
    public void selectAudio(QualityOption audio) {
        this.setSelectedAudio(audio);
        applyOverride(1, audio);
    }

    public QualityOption getSelectedAudio() {
        return selectedAudio;
    }

    public void selectVideo(QualityOption video) {
        this.setSelectedVideo(video);
        applyOverride(2, video);
    }

    public QualityOption getSelectedVideo() {
        return selectedVideo;
    }

    public void setSelectedAudio(QualityOption selectedAudio) {
        this.selectedAudio = selectedAudio;
    }

    public List<QualityOption> getVideoTracks() {
        return videoTracks;
    }

    public void setSelectedVideo(QualityOption selectedVideo) {
        this.selectedVideo = selectedVideo;
    }

    public void reset() {
        videoTracks = new ArrayList<>();
        audioTracks = new ArrayList<>();
        selectedVideo = null;
        selectedAudio = null;
    }

    /**
     * Sorts in descending height; for example, heights 480, 1080 and 720 come out as 1080, 720,
     * 480.
     */
    public class QualityComparator implements Comparator<QualityOption> {
        @Override
        public int compare(QualityOption lhs, QualityOption rhs) {
            return rhs.compareTo(lhs);
        }
    }
}
