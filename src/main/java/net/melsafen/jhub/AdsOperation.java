package net.melsafen.jhub;

/**
 * Kinds of ad operation; LIFE_ADS is the one whose category art ServerUrls.categoryUrl asks for.
 */
public class AdsOperation {

    public static final int LIFE_ADS = 1;
}
