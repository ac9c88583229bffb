package at.mimetor.security.servicesecurity.logging;

import at.mimetor.security.servicesecurity.unitofwork.UnitOfWork;
import at.mimetor.security.servicesecurity.unitofwork.UnitOfWorkListener;

import java.util.Map;

import org.slf4j.MDC;

enum MDCCleanupUnitOfWorkListener implements UnitOfWorkListener {
	SINGLETON;

	@Override
	public void onCommit(final UnitOfWork uow) {
		// da wir das MDC-Handling nur konzeptionell handeln und keine
		// Transaktion öffnen, sondern nur den Aufruf kapseln, müssen
		// wir hier im Commit nichts tun.
	}

	@Override
	public void onRollback(final UnitOfWork uow, final Throwable cause) {
		// da wir das MDC-Handling nur konzeptionell handeln und keine
		// Transaktion öffnen, sondern nur den Aufruf kapseln, müssen
		// wir hier im Rollback nichts tun.
	}

	/**
	 * Removes only MDC keys starting with "service_security_". Entries put in by other code stay
	 * in place.
	 */
	@Override
	public void onCleanup(final UnitOfWork uow) {
		// The loop runs over a copy, so MDC.remove inside it cannot disturb the iteration. A null
		// copy means the MDC is empty.
		final Map<String, String> contextMap = MDC.getCopyOfContextMap();
		if (contextMap == null) {
			return;
		}
		for (final String mdcKey : contextMap.keySet()) {
			if (mdcKey.startsWith(SecurityEventsLoggingHandler.MDC_SERVICE_SECURITY_PREFIX)) {
				MDC.remove(mdcKey);
			}
		}
	}

}
