package net.melsafen.jhub.service.subtitle;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import net.melsafen.jhub.service.FileStorage;

/**
 * The SubRip subtitles of a movie's tracks, kept among the content's files as
 * &lt;track uuid&gt;*.srt.
 */
public class SubtitleStore {

    /** The subtitle files of the track, sorted by name; an empty array when there are none. */
    public static File[] getFiles(long contentUuid, final long trackUuid) {
        File[] files = FileStorage.getContentRoot(contentUuid).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(String.valueOf(trackUuid)) && name.endsWith(".srt");
            }
        });
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }
}
