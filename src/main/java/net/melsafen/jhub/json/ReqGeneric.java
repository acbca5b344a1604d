/*
 * Base class of the Req request classes, holding a market version and a market port that each
 * subclass inherits.
 */
package net.melsafen.jhub.json;

import net.melsafen.jhub.Constants;

/**
 * Generic request header
 */
public class ReqGeneric {
    /**
     * These defaults apply to every new instance, so subclasses send them unless a caller
     * overrides them through the setters.
     */
    private Integer marketVersion = 43401;
    private Long marketPort = Constants.TWO;

    public Long getMarketPort() {
        return marketPort;
    }

    public Integer getMarketVersion() {
        return marketVersion;
    }

    public void setMarketPort(Long marketPort) {
        this.marketPort = marketPort;
    }

    public void setMarketVersion(Integer marketVersion) {
        this.marketVersion = marketVersion;
    }
}
