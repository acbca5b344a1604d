/*
 * Serializable holder of three integers, vFormat, quality and aFormat. They are set once, in that
 * order, through the constructor. The class has no setters or getters.
 */
package net.melsafen.jhub.json;

import java.io.Serializable;

public class ReqMovieQuality implements Serializable {

    private Integer vFormat;
    private Integer quality;
    private Integer aFormat;

    public ReqMovieQuality(Integer vFormat, Integer quality, Integer aFormat) {
        this.vFormat = vFormat;
        this.quality = quality;
        this.aFormat = aFormat;
    }
}
