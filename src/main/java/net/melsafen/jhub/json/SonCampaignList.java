/*
 * Response holding a list of SonCampaign.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonCampaignList extends SonSuccess {

    private List<SonCampaign> campaigns;

    public List<SonCampaign> getCampaigns() {
        return campaigns;
    }
}
