/*
 * Maps content type names to fixed integer bit masks, filled once by the static block, and tests a
 * type's mask against a flag.
 */
package net.melsafen.jhub.content.model;

import java.util.HashMap;
import java.util.Map;

public class ContentTypeFlags {
    // bit mask of feature flags for each content type
    private static Map<String, Integer> flagsByType = new HashMap<String, Integer>();

    static {
        Integer typeFlag = 2000;
        flagsByType.put("APP", typeFlag);
        flagsByType.put("GAME", typeFlag);

        typeFlag = 980;
        flagsByType.put("MUSIC", typeFlag);
        flagsByType.put("ABOOK", typeFlag);
        flagsByType.put("BOOK", typeFlag);
        flagsByType.put("GLOBAL", typeFlag);

        typeFlag = 984;

        flagsByType.put("MAGAZINE", typeFlag);

        typeFlag = 976;

        flagsByType.put("MOVIE", typeFlag);

        typeFlag = 468;
        flagsByType.put("BASKET", typeFlag);
        flagsByType.put("AUTHOR", typeFlag);

        flagsByType.put("POST", 256);
    }

    /**
     * False for an unknown or null type; otherwise true when any bit is shared. For example, POST
     * with 256 gives 256 & 256, which is true, and POST with 512 gives 0, which is false.
     */
    public static boolean hasFlag(String productType, int flag) {
        return (flagsByType.get(productType) != null)
                && ((flagsByType.get(productType) & flag) != 0);
    }
}
