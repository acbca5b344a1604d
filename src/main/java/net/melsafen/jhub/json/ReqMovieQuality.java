package net.melsafen.jhub.json;

public class ReqMovieQuality extends ReqGeneric {

    private Integer vFormat;
    private Integer quality;
    private Integer aFormat;

    public ReqMovieQuality(Integer vFormat, Integer quality, Integer aFormat) {
        this.vFormat = vFormat;
        this.quality = quality;
        this.aFormat = aFormat;
    }

    public Integer getAFormat() {
        return aFormat;
    }

    public Integer getQuality() {
        return quality;
    }

    public Integer getVFormat() {
        return vFormat;
    }

    public void setAFormat(Integer aFormat) {
        this.aFormat = aFormat;
    }

    public void setQuality(Integer quality) {
        this.quality = quality;
    }

    public void setVFormat(Integer vFormat) {
        this.vFormat = vFormat;
    }
}
