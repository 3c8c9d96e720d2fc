/*
 * Holds one membership entry: a virtual agent uuid, a real agent uuid, whether that membership is
 * active, a last update time kept as text, and a touch mark that starts set. JCSVirtualAgent reads
 * getActive and getAgentUuid while picking and skips inactive entries.
 */
package com.lanmeren.jcs.server.worker;

public class JCSVirtualAgentChild implements Cloneable {

    protected String virtualagentuuid = "";
    protected String agentuuid = "";
    protected boolean activate = false;
    protected String lastUpdateTime = "";
    protected boolean touch = true;

    public JCSVirtualAgentChild(String virtualagentuuid, String agentuuid) {
        this.virtualagentuuid = virtualagentuuid;
        this.agentuuid = agentuuid;
    }

    public String getVirtualAgentUuid() {
        return this.virtualagentuuid;

    }

    public String getAgentUuid() {
        return this.agentuuid;

    }

    public boolean getActive() {
        return this.activate;
    }

    public void setActive(boolean activate) {
        this.activate = activate;

    }

    /**
     * 1, or true in any letter case, activates; null or any other text deactivates, so TRUE
     * activates here although JCSVirtualAgent.setEnabled rejects it.
     */
    public void setActivate(String activate) {
        if ("1".equals(activate)) {
            this.activate = true;
        } else if ("true".equalsIgnoreCase(activate)) {
            this.activate = true;
        } else {
            this.activate = false;
        }

    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void untouch() {
        touch = false;
    }

    public void touch() {
        touch = true;
    }

    public boolean isTouch() {
        return touch;
    }

    /**
     * Every field is a string or a boolean, so the shallow copy can be changed without touching
     * the source.
     */
    @Override
    public JCSVirtualAgentChild clone() {
        try {
            return (JCSVirtualAgentChild) super.clone();
        } catch (CloneNotSupportedException ex) {
        }
        return null;
    }

}
