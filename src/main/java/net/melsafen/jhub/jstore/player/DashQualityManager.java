package net.melsafen.jhub.jstore.player;

import com.google.android.exoplayer2.ui.j;
import com.google.android.exoplayer2.ui.s;

import d.b.a.b.b4.k;
import d.b.a.b.b4.o;
import d.b.a.b.z3.h1;
import d.b.a.b.z3.i1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import app.download.logging.LoggerFactory;

public class DashQualityManager {
    private static DashQualityManager instance;

    private static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("DashQualityManager");

    private k trackSelector;
    private List<QualityOption> videoTracks;
    private List<QualityOption> audioTracks;

    private QualityOption selectedVideo;
    private QualityOption selectedAudio;

    /**
     * Changes only the first renderer whose group list is not empty and whose type matches. It
     * returns silently before tracks are known.
     */
    private void applyOverride(int trackType, QualityOption qualityOption) {
        o.a mappedTrackInfo = trackSelector.d();
        if (mappedTrackInfo == null) {
            return;
        }

        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.a(); rendererIndex++) {
            i1 trackGroups = mappedTrackInfo.c(rendererIndex);
            if (trackGroups.a != 0) {
                int trackGroupType = mappedTrackInfo.b(rendererIndex);
                if (trackGroupType == trackType) {
                    k.e_2 override = trackSelector.e();

                    override.a(rendererIndex, false);
                    // A null option takes the other branch.
                    if (qualityOption != null) {
                        override.a(rendererIndex, trackGroups, qualityOption.getOverride());
                    } else {
                        override.a(rendererIndex);
                    }
                    trackSelector.a(override);
                    break;
                }
            }
        }
    }

    /**
     * The instance is created on first call and its state outlives any single activity.
     */
    public static DashQualityManager getInstance() {
        if (instance == null) {
            instance = new DashQualityManager();
        }
        return instance;
    }

    public List<QualityOption> getAudioTracks() {
        return audioTracks;
    }

    public void loadTracks(k trackSelector) {
        this.trackSelector = trackSelector;
        o.a mappedTrackInfo = trackSelector.d();

        // With no mapping yet, the lists are emptied and both selections are cleared.
        if (mappedTrackInfo == null) {
            reset();
            return;
        }

        // Both lists are replaced on every call. The selected options are kept even though they
        // may not be in the new lists.
        videoTracks = new ArrayList<>();
        audioTracks = new ArrayList<>();
        s formatHelper = new j(JHubApp.me.getResources());

        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.a(); rendererIndex++) {
            i1 trackGroups = mappedTrackInfo.c(rendererIndex);
            if (trackGroups.a != 0) {
                int trackType = mappedTrackInfo.b(rendererIndex);
                // Only tracks reported with support level 4 and a known value are offered
                switch (trackType) {
                case 2: // video
                    for (int groupIndex = 0; groupIndex < trackGroups.a; groupIndex++) {
                        h1 trackGroup = trackGroups.a(groupIndex);
                        for (int trackIndex = 0; trackIndex < trackGroup.a; trackIndex++) {
                            if (mappedTrackInfo.a(rendererIndex, groupIndex, trackIndex) == 4
                                    && trackGroup.a(trackIndex).i != -1) {
                                videoTracks
                                        .add(new QualityOption(new k.f_2(groupIndex, trackIndex), trackGroup.a(trackIndex)));
                            } else {
                                logger.debug("UnSupport Video Quality: " + formatHelper.a(trackGroup.a(trackIndex)) + " : " + mappedTrackInfo.a(rendererIndex, groupIndex, trackIndex));
                            }
                        }
                    }
                    break;
                case 1: // audio
                    for (int groupIndex = 0; groupIndex < trackGroups.a; groupIndex++) {
                        h1 trackGroup = trackGroups.a(groupIndex);
                        for (int trackIndex = 0; trackIndex < trackGroup.a; trackIndex++) {
                            if (mappedTrackInfo.a(rendererIndex, groupIndex, trackIndex) == 4
                                    && trackGroup.a(trackIndex).i != -1) {
                                audioTracks
                                        .add(new QualityOption(new k.f_2(groupIndex, trackIndex),
                                                               trackGroup.a(trackIndex)));
                            } else {
                                logger.debug("UnSupport Audio Quality: " + formatHelper.a(trackGroup.a(trackIndex)) + " : " + mappedTrackInfo.a(rendererIndex, groupIndex, trackIndex));
                            }
                        }
                    }
                    break;
                }
            }
        }
        // QualityComparator reverses QualityOption's order, so the lists run from the highest i
        // value down.
        Collections.sort(videoTracks, new QualityComparator());
        Collections.sort(audioTracks, new QualityComparator());

    }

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

    public class QualityComparator implements Comparator<QualityOption> {
        @Override
        public int compare(QualityOption lhs, QualityOption rhs) {
            // The arguments are swapped to give descending order. For example, 720 comes before
            // 480.
            return rhs.compareTo(lhs);
        }
    }
}
