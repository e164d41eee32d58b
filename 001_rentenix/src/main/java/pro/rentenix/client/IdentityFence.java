package pro.rentenix.client;

record IdentityFence(
		long epoch,
		SessionStore.Session session) {
	boolean current(long value, SessionStore.Session currentSession) {
		return epoch == value && session == currentSession;
	}

	/**
	 * The epoch and session (compared by reference) must both match. The source socket must also
	 * be the current one unless the event is marked expired.
	 */
	boolean acceptsEvent(
			long value,
			SessionStore.Session currentSession,
			Object sourceSocket,
			Object currentSocket,
			boolean expired) {
		return current(value, currentSession)
				&& (expired || sourceSocket == currentSocket);
	}
}
