/*
 * Runs join admissions on background threads, with at most four in flight. begin validates its
 * inputs synchronously and then chains three steps: a GET of the fresh manifest that is compared
 * with the selected one, a host lookup on the lookup pool that checks the connected socket, and a
 * POST of the challenge with the session token whose reply ticket validates into attempt.result. A
 * timer fails any attempt that outlives the budget. Each Attempt tracks its HTTP and lookup
 * futures so that a failure or Attempt.close cancels them. Closing the request closes every active
 * attempt and shuts down the executors.
 */
package pro.rentenix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import pro.rentenix.protocol.JoinChallenge;
import pro.rentenix.protocol.JoinResponse;

public final class JoinAdmissionRequest implements AutoCloseable {
	private final URI origin;
	private final HttpClient http;
	private final ExecutorService httpWorkers;
	private final ThreadPoolExecutor lookupWorkers;
	private final ScheduledThreadPoolExecutor timer;
	/**
	 * Limit for each HTTP exchange and for connecting; budget bounds the whole attempt.
	 */
	private final Duration timeout;
	private final Duration budget;
	private final Resolver lookup;
	private final AtomicBoolean closed = new AtomicBoolean();
	/**
	 * A permit is taken in begin only after validation passes, and it is returned when
	 * attempt.result completes in any way, including cancellation by close.
	 */
	private final Semaphore slots = new Semaphore(4);
	/**
	 * Lets close reach running attempts; each is removed when its result completes.
	 */
	private final Set<Attempt> active = ConcurrentHashMap.newKeySet();

	public JoinAdmissionRequest(URI origin) {
		// Defaults: 4 seconds per HTTP exchange, 10 seconds for the whole attempt, and the system
		// resolver.
		this(origin, Duration.ofSeconds(4), Duration.ofSeconds(10), InetAddress::getAllByName);
	}

	JoinAdmissionRequest(URI origin, Duration timeout, Duration budget, Resolver lookup) {
		// The origin is checked first, so an invalid URI throws INVALID before any thread pool is
		// created.
		this.origin = JoinAdmissionPolicy.origin(origin);
		this.timeout = timeout;
		this.budget = budget;
		this.lookup = lookup;
		this.httpWorkers = Executors.newFixedThreadPool(2, task -> daemon(task, "rentenix-admission-http"));
		// Redirects are not followed, so a 3xx reply ends as SERVICE through the status check in
		// send.
		this.http = HttpClient.newBuilder().executor(httpWorkers).version(HttpClient.Version.HTTP_1_1).connectTimeout(timeout).followRedirects(HttpClient.Redirect.NEVER).build();
		// Two lookup threads with room for four queued tasks; AbortPolicy makes any further lookup
		// throw RejectedExecutionException inside thenCompose, which reason maps to SERVICE.
		this.lookupWorkers = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4), task -> daemon(task, "rentenix-admission-dns"), new ThreadPoolExecutor.AbortPolicy());
		this.timer = new ScheduledThreadPoolExecutor(1, task -> daemon(task, "rentenix-admission-deadline"));
		// Cancelled deadlines leave the timer queue at once instead of lingering until their delay
		// expires.
		timer.setRemoveOnCancelPolicy(true);
	}

	/**
	 * Daemon threads keep these pools from holding the JVM open if close is never called.
	 */
	private static Thread daemon(Runnable action, String name) {
		Thread thread = new Thread(action, name);
		thread.setDaemon(true);
		return thread;
	}

	public interface Resolver {
		InetAddress[] resolve(String host) throws Exception;
	}

	public static final class Attempt implements AutoCloseable {
		public final CompletableFuture<JoinResponse> result = new CompletableFuture<>();
		private final AtomicBoolean open = new AtomicBoolean(true);
		private final AtomicBoolean sent = new AtomicBoolean();
		private final Set<CompletableFuture<?>> requests = ConcurrentHashMap.newKeySet();
		/**
		 * Written by begin and read by completion callbacks and close on other threads, hence
		 * volatile.
		 */
		private volatile ScheduledFuture<?> deadline;

		public boolean isOpen() {
			return open.get();
		}

		// Lets the successful response be sent at most once.
		public boolean claimResponse() {
			// Requires the attempt to be open and result to have completed normally; the
			// compareAndSet lets only the first caller get true.
			return open.get() && result.isDone() && !result.isCompletedExceptionally() && sent.compareAndSet(false, true);
		}

		private <T> CompletableFuture<T> track(CompletableFuture<T> request) {
			requests.add(request);
			request.whenComplete((value, failure) -> requests.remove(request));
			// Checking open after the add catches an attempt that was closed before this future
			// existed, which the cancel loop would otherwise have missed.
			if(!open.get()) request.cancel(true);
			return request;
		}

		private void fail(JoinAdmissionPolicy.Reason reason) {
			// Only the call that actually completes result cancels requests, so a later timeout or
			// error is a no-op.
			if(result.completeExceptionally(new JoinAdmissionPolicy.Failure(reason))) cancelRequests();
		}

		private void cancelRequests() {
			for(CompletableFuture<?> request : requests) request.cancel(true);
		}

		@Override
		public void close() {
			open.set(false);
			if(deadline != null) deadline.cancel(false);
			// Cancelling result completes it, which fires begin's callback that releases the slot
			// and removes the attempt from active.
			result.cancel(false);
			cancelRequests();
		}
	}

	// Re-checks the fresh manifest and the connected address, then asks the service for a join ticket.
	public Attempt begin(JoinChallenge challenge, JsonObject selected, SessionStore.Session session, String playerName, String playerUUID, InetSocketAddress remote) {
		Attempt attempt = new Attempt();
		try {
			// These checks run before a slot is taken, so a rejected challenge, identity or
			// manifest fails the attempt without consuming a permit.
			JoinAdmissionPolicy.challenge(challenge);
			JoinAdmissionPolicy.identity(session, playerName, playerUUID);
			JoinAdmissionPolicy.manifest(selected, challenge);
			// A closed request, or four attempts already in flight, fails the new attempt as
			// SERVICE.
			if(closed.get() || !slots.tryAcquire()) throw new JoinAdmissionPolicy.Failure(JoinAdmissionPolicy.Reason.SERVICE);
			active.add(attempt);
			// Registered right after the permit is taken, so the permit is returned whichever way
			// result ends.
			attempt.result.whenComplete((result, error) -> {
				active.remove(attempt);
				slots.release();
				if(attempt.deadline != null) attempt.deadline.cancel(false);
			});
			// When the deadline fires, fail completes result with TIMEOUT and cancels whatever
			// request is still in flight.
			attempt.deadline = timer.schedule(() -> attempt.fail(JoinAdmissionPolicy.Reason.TIMEOUT), budget.toNanos(), TimeUnit.NANOSECONDS);
			send(attempt, "/api/game/spaces/" + challenge.spaceId() + "/manifest", null)
					.thenCompose(fresh -> {
						// selection throws PACK or TARGET synchronously here, which fails the
						// composed future.
						JoinAdmissionPolicy.Target target = JoinAdmissionPolicy.selection(selected, fresh, challenge);
						return attempt.track(CompletableFuture.supplyAsync(() -> {
							try {
								// Resolution blocks, so it runs on the lookup pool and is tracked
								// for cancellation; any resolver error other than a Failure
								// becomes TARGET.
								JoinAdmissionPolicy.remote(target, remote, lookup.resolve(target.host()));
								return target;
							} catch(JoinAdmissionPolicy.Failure failure) {
								throw failure;
							} catch(Exception error) {
								throw new JoinAdmissionPolicy.Failure(JoinAdmissionPolicy.Reason.TARGET);
							}
						}, lookupWorkers));
					})
					.thenCompose(target -> {
						// Skips the POST when the attempt timed out or was closed during the
						// lookup; the failure returned here is then dropped by the final guard.
						if(!attempt.isOpen() || attempt.result.isDone()) {
							return CompletableFuture.failedFuture(new JoinAdmissionPolicy.Failure(JoinAdmissionPolicy.Reason.TIMEOUT));
						}
						JsonObject body = ClientApi.object("spaceId", challenge.spaceId(), "revision", challenge.revision(), "challenge", challenge.challenge());
						return send(attempt, "/api/game/join/ticket", new CredentialBody(session.token(), body));
					})
					.whenComplete((response, error) -> {
						// Once a timeout or close has settled result, late outcomes are ignored.
						if(!attempt.isOpen() || attempt.result.isDone()) return;
						if(error != null) attempt.fail(reason(error)); else {
							try {
								// ticket may throw LOGIN or INVALID, and either fails the attempt.
								attempt.result.complete(JoinAdmissionPolicy.ticket(response, challenge, session, playerName, playerUUID));
							} catch(RuntimeException invalid) {
								attempt.fail(reason(invalid));
							}
						}
					});
		} catch(RuntimeException invalid) {
			// Synchronous failures, slot exhaustion included, complete the returned attempt
			// exceptionally instead of throwing to the caller.
			attempt.fail(reason(invalid));
		}
		return attempt;
	}

	private record CredentialBody(String token, JsonObject body) {
		@Override
		public String toString() {
			// Keeps the bearer token out of any log or message that prints the record.
			return "CredentialBody[redacted]";
		}
	}

	private CompletableFuture<JsonObject> send(Attempt attempt, String path, CredentialBody body) {
		// A finished attempt or a closed request sends nothing.
		if(!attempt.isOpen() || attempt.result.isDone() || closed.get()) return CompletableFuture.failedFuture(new JoinAdmissionPolicy.Failure(JoinAdmissionPolicy.Reason.TIMEOUT));
		HttpRequest.Builder request = HttpRequest.newBuilder(origin.resolve(path))
				.timeout(timeout)
				.header("Accept", "application/json");
		if(body == null) request.GET(); else request
				.header("Authorization", "Bearer " + body.token())
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(ClientApi.JSON.toJson(body.body()), StandardCharsets.UTF_8));
		// Reply bodies are capped at 2,000,000 bytes for the manifest GET and 16,384 bytes for the
		// ticket POST; exceeding the cap fails the exchange with an IOException, which reason maps
		// to SERVICE.
		CompletableFuture<HttpResponse<byte[]>> exchange = attempt.track(http.sendAsync(request.build(), HttpResponse.BodyHandlers.limiting(HttpResponse.BodyHandlers.ofByteArray(), body == null ? 2_000_000L : 16_384L)));
		return exchange.thenApply(response -> {
			// 401 or 403 asks for a new sign-in and 409 marks the pack as stale; every other
			// non-200 code, redirects included, is SERVICE.
			if(response.statusCode() != 200) throw new JoinAdmissionPolicy.Failure(response.statusCode() == 401 || response.statusCode() == 403 ? JoinAdmissionPolicy.Reason.LOGIN : response.statusCode() == 409 ? JoinAdmissionPolicy.Reason.PACK : JoinAdmissionPolicy.Reason.SERVICE);
			try {
				// A body that is not JSON, or whose top-level value is not an object, is INVALID.
				return JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
			} catch(RuntimeException invalid) {
				throw new JoinAdmissionPolicy.Failure(JoinAdmissionPolicy.Reason.INVALID);
			}
		});
	}

	static JoinAdmissionPolicy.Reason reason(Throwable error) {
		while((error instanceof CompletionException || error instanceof ExecutionException) && error.getCause() != null) error = error.getCause();
		if(error instanceof JoinAdmissionPolicy.Failure failure) return failure.reason;
		// The HTTP client's per-request timeout is TIMEOUT; IO errors, rejected lookups and
		// cancellations all become SERVICE.
		return error instanceof HttpTimeoutException || error instanceof TimeoutException ? JoinAdmissionPolicy.Reason.TIMEOUT : JoinAdmissionPolicy.Reason.SERVICE;
	}

	@Override
	public void close() {
		// The compareAndSet makes repeated close calls no-ops.
		if(!closed.compareAndSet(false, true)) return;
		// Attempts are closed before the executors stop, so their callbacks release slots and
		// cancel in-flight futures first.
		for(Attempt attempt : active) attempt.close();
		active.clear();
		timer.shutdownNow();
		lookupWorkers.shutdownNow();
		http.shutdownNow();
		httpWorkers.shutdownNow();
	}
}
