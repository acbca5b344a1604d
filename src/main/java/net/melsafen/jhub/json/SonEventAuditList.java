/*
 * Wraps a list of SonEventAudit records, with a getter and no setter.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonEventAuditList extends SonSuccess {

    private List<SonEventAudit> eventAudits;

    public List<SonEventAudit> getEventAudits() {
        return eventAudits;
    }
}
