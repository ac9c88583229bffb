/*
 * Management interface that JMX reads for NonceStoreMonitor, following the standard MBean naming
 * pair.
 */
package at.mimetor.security.servicesecurity.tokenbased.nonce.store.impl;

public interface NonceStoreMonitorMBean {

    long getNonceCount();

    void removeExpired();

    void clear();

}
