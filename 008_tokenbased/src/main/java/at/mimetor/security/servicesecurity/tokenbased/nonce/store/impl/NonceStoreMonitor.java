/*
 * Exposes one in-memory nonce store over JMX: it reports the entry count and lets an operator
 * purge expired entries or empty the store, each call passed straight to the store.
 */
package at.mimetor.security.servicesecurity.tokenbased.nonce.store.impl;

final class NonceStoreMonitor implements NonceStoreMonitorMBean {

    private final VmLocalInMemoryNonceStore<?, ?> store;

    NonceStoreMonitor(final VmLocalInMemoryNonceStore<?, ?> store) {
        this.store = store;
    }

    @Override
    public long getNonceCount() {
        return this.store.size();
    }

    @Override
    public void removeExpired() {
        this.store.removeExpired();
    }

    @Override
    public void clear() {
        this.store.clear();
    }

}
