/*
 * Captures an epoch and a session so later events can be matched by value and by reference
 * identity against the live ones. An event must also come from the same socket object unless it is
 * marked expired.
 */
package pro.rentenix.client;

record IdentityFence(
		long epoch,
		SessionStore.Session session) {
	boolean current(long currentEpoch, SessionStore.Session currentSession) {
		return epoch == currentEpoch && session == currentSession;
	}

	boolean acceptsEvent(
			long currentEpoch,
			SessionStore.Session currentSession,
			Object sourceSocket,
			Object currentSocket,
			boolean expired) {
		return current(currentEpoch, currentSession)
				&& (expired || sourceSocket == currentSocket);
	}
}
