/*
 * Mutable holder that bundles four shared collaborators (the download listener, token holder, HTTP
 * client factory and map of unconfirmed start events) so they can be passed around as one object.
 * Value semantics come from equals, hashCode and toString, which compare or print the four fields
 * through their getters. Two holders are equal only when each pair of fields is equal or both
 * null.
 */
package com.baidu.aip.talker.command;

import com.baidu.aip.talker.command.background.StartEventMap;
import com.baidu.aip.talker.command.token.TokenHolder;
import com.baidu.aip.talker.facade.download.IAfterDownloadListener;
import com.baidu.aip.talker.http.ClientFactory;

public class GlobalComponents {
    private IAfterDownloadListener afterDownloadListener;
    private TokenHolder tokenHolder;
    private ClientFactory clientFactory;
    /**
     * Named for start events not yet confirmed; held by reference, so every user of this holder
     * sees the same map.
     */
    private StartEventMap nonConfirmedStartEvents;

    public GlobalComponents(IAfterDownloadListener afterDownloadListener, TokenHolder tokenHolder, ClientFactory clientFactory, StartEventMap nonConfirmedStartEvents) {
        this.afterDownloadListener = afterDownloadListener;
        this.tokenHolder = tokenHolder;
        this.clientFactory = clientFactory;
        this.nonConfirmedStartEvents = nonConfirmedStartEvents;
    }

    public IAfterDownloadListener getAfterDownloadListener() {
        return this.afterDownloadListener;
    }

    public TokenHolder getTokenHolder() {
        return this.tokenHolder;
    }

    public ClientFactory getClientFactory() {
        return this.clientFactory;
    }

    public StartEventMap getNonConfirmedStartEvents() {
        return this.nonConfirmedStartEvents;
    }

    /**
     * Setters replace fields in place; changing one after the holder is used as a hash key changes
     * its hashCode.
     */
    public void setAfterDownloadListener(IAfterDownloadListener afterDownloadListener) {
        this.afterDownloadListener = afterDownloadListener;
    }

    public void setTokenHolder(TokenHolder tokenHolder) {
        this.tokenHolder = tokenHolder;
    }

    public void setClientFactory(ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    public void setNonConfirmedStartEvents(StartEventMap nonConfirmedStartEvents) {
        this.nonConfirmedStartEvents = nonConfirmedStartEvents;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof GlobalComponents)) return false;
        GlobalComponents other = (GlobalComponents) o;
        Object this$afterDownloadListener = getAfterDownloadListener(),
                other$afterDownloadListener = other.getAfterDownloadListener();
        // Null-safe per field: two nulls match, a null and a non-null do not, otherwise the
        // field's own equals decides.
        if ((this$afterDownloadListener == null) ? other$afterDownloadListener != null : !this$afterDownloadListener.equals(other$afterDownloadListener))
            return false;
        Object this$tokenHolder = getTokenHolder(),
                other$tokenHolder = other.getTokenHolder();
        if ((this$tokenHolder == null) ? other$tokenHolder != null : !this$tokenHolder.equals(other$tokenHolder))
            return false;
        Object this$clientFactory = getClientFactory(),
                other$clientFactory = other.getClientFactory();
        if ((this$clientFactory == null) ? other$clientFactory != null : !this$clientFactory.equals(other$clientFactory))
            return false;
        Object this$nonConfirmedStartEvents = getNonConfirmedStartEvents(),
                other$nonConfirmedStartEvents = other.getNonConfirmedStartEvents();
        // The last comparison is returned directly instead of through an if, with the same null
        // rule.
        return !((this$nonConfirmedStartEvents == null) ? other$nonConfirmedStartEvents != null : !this$nonConfirmedStartEvents.equals(other$nonConfirmedStartEvents));
    }

    public int hashCode() {
        // Each field folds in as result * 59 plus its hash, with 43 used for null.
        int result = 1;
        Object $afterDownloadListener = getAfterDownloadListener();
        result = result * 59 + (($afterDownloadListener == null) ? 43 : $afterDownloadListener.hashCode());
        Object $tokenHolder = getTokenHolder();
        result = result * 59 + (($tokenHolder == null) ? 43 : $tokenHolder.hashCode());
        Object $clientFactory = getClientFactory();
        result = result * 59 + (($clientFactory == null) ? 43 : $clientFactory.hashCode());
        Object $nonConfirmedStartEvents = getNonConfirmedStartEvents();
        // With all four fields null: 1*59+43=102, 102*59+43=6061, 6061*59+43=357642,
        // 357642*59+43=21100921.
        return result * 59 + (($nonConfirmedStartEvents == null) ? 43 : $nonConfirmedStartEvents.hashCode());
    }

    public String toString() {
        // Prints each field with its own toString, so the output depends on those classes.
        return "GlobalComponents(afterDownloadListener=" + getAfterDownloadListener() + ", tokenHolder=" + getTokenHolder() + ", clientFactory=" + getClientFactory() + ", nonConfirmedStartEvents=" + getNonConfirmedStartEvents() + ")";
    }
}
