/*
 * Answers a server's configuration-phase join challenge for the signed-in user. The receiver
 * validates the challenge, records one Pending entry per packet listener, and defers the rest to
 * the client's executor. There it checks the stored session, the remote address and the player
 * identity, then starts a request whose result is sent back as the response. Each step rechecks
 * that the entry is still current, and a failure removes the entry once and disconnects with a
 * localized reason. Connection events drop the listener's entry, and close ends every entry and
 * the request source.
 */
package pro.rentenix.client;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.context.PacketContext;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

import pro.rentenix.protocol.JoinChallenge;
import pro.rentenix.protocol.JoinResponse;

public final class JoinAdmission implements AutoCloseable {
	private final RenteNixClient client;
	private final JoinAdmissionRequest requests;
	/**
	 * Once set, new challenges are ignored and current() rejects any callback still in flight.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();
	/**
	 * Holds at most one in-flight admission per configuration listener; challenge refuses new
	 * entries once four are held.
	 */
	private final ConcurrentHashMap<ClientConfigurationPacketListenerImpl, Pending> pending =
			new ConcurrentHashMap<>();

	private static final class Pending {
		final Connection connection;
		/**
		 * Cleared by close and read after the attempt is stored, so a close that ran before the
		 * attempt existed still ends it.
		 */
		final AtomicBoolean open = new AtomicBoolean(true);
		volatile JoinAdmissionRequest.Attempt attempt;

		Pending(Connection connection) {
			this.connection = connection;
		}

		/**
		 * Writes open before reading attempt, while challenge writes attempt before reading open.
		 * Because both are volatile, at least one side sees the other's write and closes the
		 * attempt.
		 */
		void close() {
			open.set(false);
			var value = attempt;
			if (value != null) {
				value.close();
			}
		}
	}

	private JoinAdmission(RenteNixClient client) {
		this.client = client;
		requests = new JoinAdmissionRequest(client.api.origin());
	}

	public static JoinAdmission initialize(RenteNixClient client) {
		var admission = new JoinAdmission(client);
		PayloadTypeRegistry.clientboundConfiguration().register(
				JoinChallenge.TYPE,
				JoinChallenge.CODEC);
		PayloadTypeRegistry.serverboundConfiguration().register(
				JoinResponse.TYPE,
				JoinResponse.CODEC);
		// A false return means a receiver for this payload type already exists, and initialization
		// fails instead of continuing.
		if (!ClientConfigurationNetworking.registerGlobalReceiver(
				JoinChallenge.TYPE,
				admission::challenge)) {
			throw new IllegalStateException("RenteNix admission receiver is already registered");
		}
		// Init, disconnect and completion each close and drop the listener's entry, so a finished
		// or dropped configuration leaves no attempt running.
		ClientConfigurationConnectionEvents.INIT.register(
				(listener, minecraft) -> admission.remove(listener));
		ClientConfigurationConnectionEvents.DISCONNECT.register(
				(listener, minecraft) -> admission.remove(listener));
		ClientConfigurationConnectionEvents.COMPLETE.register(
				(listener, minecraft) -> admission.remove(listener));
		return admission;
	}

	private void challenge(
			JoinChallenge challenge,
			ClientConfigurationNetworking.Context context) {
		// Challenges arriving after close, after the client closes, or while the host reports a
		// stale generation are ignored without a reply.
		if (closed.get() || client.closed() || !HostLink.current()) {
			return;
		}
		var listener = context.packetListener();
		Connection connection;
		try {
			// A malformed challenge or a missing connection disconnects at once with INVALID,
			// before anything is recorded.
			JoinAdmissionPolicy.challenge(challenge);
			connection = context.packetContext().orElseThrow(PacketContext.CONNECTION);
		} catch (RuntimeException invalid) {
			context.responseSender().disconnect(Component.literal(JoinAdmissionPolicy.message(
					JoinAdmissionPolicy.Reason.INVALID,
					client.language)));
			return;
		}

		var operation = new Pending(connection);
		// The size check runs first, so a fifth concurrent challenge is refused without being
		// stored. A repeated challenge on a listener already pending also fails the earlier
		// attempt, disconnecting with INVALID.
		if (pending.size() >= 4 || pending.putIfAbsent(listener, operation) != null) {
			var previous = pending.get(listener);
			if (previous != null) {
				fail(listener, previous, JoinAdmissionPolicy.Reason.INVALID);
			} else {
				connection.disconnect(Component.literal(JoinAdmissionPolicy.message(
						JoinAdmissionPolicy.Reason.INVALID,
						client.language)));
			}
			return;
		}

		// The remaining checks and the request run on the client's executor. A removal or close in
		// the meantime makes the entry stale, and it is dropped here.
		context.client().execute(() -> {
			if (!current(listener, operation)) {
				if (pending.remove(listener, operation)) {
					operation.close();
				}
				return;
			}
			try {
				var session = client.session;
				// The in-memory session must equal what the store reads back now; a signed-out or
				// changed login fails with LOGIN.
				if (session == null || !session.equals(client.store.read())) {
					throw new JoinAdmissionPolicy.Failure(JoinAdmissionPolicy.Reason.LOGIN);
				}
				// Only a network connection with an inet address qualifies; an in-memory
				// connection fails with LOGIN.
				if (!(connection.getRemoteAddress() instanceof InetSocketAddress remote) || connection.isMemoryConnection()) {
					throw new JoinAdmissionPolicy.Failure(JoinAdmissionPolicy.Reason.LOGIN);
				}
				var name = context.client().getUser().getName();
				// Dashes are stripped from the profile id text, so 36 characters become 32.
				var uuid = context.client().getUser().getProfileId().toString().replace("-", "");
				JoinAdmissionPolicy.identity(session, name, uuid);
				var selected = JoinAdmissionPolicy.selected(context.client().gameDirectory.toPath());
				JoinAdmissionRequest.Attempt attempt = requests.begin(
						challenge,
						selected,
						session,
						name,
						uuid,
						remote);
				// Storing before reading open pairs with Pending.close: if close already ran, this
				// branch closes the attempt itself.
				operation.attempt = attempt;
				if (!operation.open.get()) {
					attempt.close();
					return;
				}
				// The result callback returns to the client executor and rechecks currency, so a
				// late result for a dropped entry is discarded.
				attempt.result.whenComplete((response, error) -> context.client().execute(() -> {
					if (!current(listener, operation)) {
						return;
					}
					if (error != null) {
						fail(listener, operation, JoinAdmissionRequest.reason(error));
						return;
					}
					// The session and identity captured before the request must still match, so a
					// login change during the request fails with LOGIN instead of answering for a
					// different identity.
					if (!session.equals(client.session)
							|| !session.equals(client.store.read())
							|| !name.equals(context.client().getUser().getName())
							|| !uuid.equals(context.client().getUser().getProfileId().toString().replace("-", ""))) {
						fail(listener, operation, JoinAdmissionPolicy.Reason.LOGIN);
						return;
					}
					// Sending is gated on claimResponse; when it returns false nothing is sent and
					// the admission fails with INVALID.
					if (!attempt.claimResponse()) {
						fail(listener, operation, JoinAdmissionPolicy.Reason.INVALID);
						return;
					}
					try {
						// A successful send leaves the entry in place; it is removed later by the
						// completion or disconnect event.
						context.responseSender().sendPacket(response);
					} catch (RuntimeException disconnected) {
						fail(listener, operation, JoinAdmissionPolicy.Reason.SERVICE);
					}
				}));
			} catch (RuntimeException failure) {
				// Any runtime failure in the checks or while starting the request is mapped to a
				// reason by JoinAdmissionRequest.reason.
				fail(listener, operation, JoinAdmissionRequest.reason(failure));
			}
		});
	}

	private boolean current(
			ClientConfigurationPacketListenerImpl listener,
			Pending operation) {
		// Every callback requires all of these at once: admission and client open, host generation
		// current, this exact entry still mapped, and the connection alive and owned by the same
		// listener.
		return !closed.get()
				&& !client.closed()
				&& HostLink.current()
				&& pending.get(listener) == operation
				&& operation.open.get()
				&& operation.connection.isConnected()
				&& operation.connection.getPacketListener() == listener;
	}

	private void fail(
			ClientConfigurationPacketListenerImpl listener,
			Pending operation,
			JoinAdmissionPolicy.Reason reason) {
		// Only the caller that removes this exact entry goes on. An admission is therefore closed
		// and disconnected at most once, and a newer entry for the listener is left alone.
		if (!pending.remove(listener, operation)) {
			return;
		}
		operation.close();
		// The disconnect is skipped when the connection has already closed or moved to another
		// listener.
		if (operation.connection.isConnected()
				&& operation.connection.getPacketListener() == listener) {
			operation.connection.disconnect(Component.literal(JoinAdmissionPolicy.message(reason, client.language)));
		}
	}

	private void remove(ClientConfigurationPacketListenerImpl listener) {
		var operation = pending.remove(listener);
		if (operation != null) {
			operation.close();
		}
	}

	@Override
	public void close() {
		// Only the first close acts; entries are closed without disconnecting their connections.
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		pending.values().forEach(Pending::close);
		pending.clear();
		requests.close();
	}
}
