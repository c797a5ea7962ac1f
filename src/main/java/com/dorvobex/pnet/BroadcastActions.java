/*
 * Carries request and reply traffic between a client and a relay inside one app, using broadcasts
 * limited to the app's own package. BroadcastBase builds six action strings from the package name
 * and stores them in this class's static fields, which both sides then read. BroadcastClient
 * registers for the session, ready, error and result actions. It sends an init request tagged with
 * a random session token and holds later requests until the reply to that init arrives.
 * BroadcastRelay answers each incoming action with its mapped reply action, carrying the caller's
 * tokens, and pushes result bundles that client listeners receive; each client request keeps a
 * callback under its token until a reply runs it or a 30-second timer drops it.
 */
package com.dorvobex.pnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public abstract class BroadcastActions {

	/**
	 * Action strings shared by every client and relay in the process. They stay null until the
	 * first BroadcastBase constructor runs, and each later construction overwrites them with
	 * values built from the same package name.
	 */
	private static String initAction, readyAction, resultAction, sessionAction, errorAction, sendAction;

	/**
	 * Passes the tag and message through logInternal to util.report at the zerr.LERR level.
	 */
	public static void log(String tag, String message){
		try {
			logInternal(tag, message);
		}
		catch(BcastArrayOutOfBoundsException ignored){}
	}

	public static String getInitAction() {
		return initAction;
	}

	/**
	 * Each setter stores the new action and returns the same value.
	 */
	public static String setInitAction(String action) {
		try {
			initAction = action;
			return action;
		}
		catch(BcastArrayOutOfBoundsException ignored){}
		return null;
	}

	private static void logInternal(String tag, String message){
		try {
			util.report(zerr.LERR, tag, message, "", true);
		}
		catch(BcastArrayOutOfBoundsException ignored){}
	}

	/**
	 * From Android 13 (API 33) on, the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps
	 * out of this receiver. Older versions use the two-argument overload, which has no such flag.
	 */
	private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
	}

	public static String getReadyAction() {
		return readyAction;
	}

	public static String setReadyAction(String action) {
		try {
			readyAction = action;
			return action;
		}
		catch(BcastArrayOutOfBoundsException ignored){}
		return null;
	}

	public static String getSessionAction() {
		return sessionAction;
	}

	public static String setSessionAction(String action) {
		try {
			sessionAction = action;
			return action;
		}
		catch(BcastArrayOutOfBoundsException ignored){}
		return null;
	}

	public static String getSendAction() {
		return sendAction;
	}

	public static String setSendAction(String action) {
		try {
			sendAction = action;
			return action;
		}
		catch(BcastArrayOutOfBoundsException ignored){}
		return null;
	}

	public static String getErrorAction() {
		return errorAction;
	}

	public static String setErrorAction(String action) {
		try {
			errorAction = action;
			return action;
		}
		catch(BcastArrayOutOfBoundsException ignored){}
		return null;
	}

	public static String getResultAction() {
		return resultAction;
	}

	public static String setResultAction(String action) {
		try {
			resultAction = action;
			return action;
		}
		catch(BcastArrayOutOfBoundsException ignored){}
		return null;
	}

	/**
	 * Client side of the exchange. Construction registers the receiver and sends the init request.
	 * The connected flag becomes true only when a reply arrives that carries this client's session
	 * token and the init callback's token. Until then, request() calls wait in pendingIntents.
	 */
	public static class BroadcastClient extends BroadcastBase {
		/**
		 * sessionId is learned from relay replies and echoed on outgoing intents. sessionToken is
		 * a random UUID set once in registerReceivers; it keys the init callback and is used to
		 * reject replies meant for other clients.
		 */
		private String sessionId, sessionToken;
		private Boolean connected = false;
		/**
		 * Intents built before the connection came up; flushPending sends them in insertion order.
		 * Guarded by its own monitor.
		 */
		private final ArrayList<Intent> pendingIntents = new ArrayList<>();
		/**
		 * Outstanding callbacks keyed by request token. The receiver, the timer threads and
		 * sendRequest all touch this map, so every access locks it.
		 */
		private final HashMap<String, PendingCallback> callbacks = new HashMap<>();
		private zerr.comp logger;
		/**
		 * Runnable stored as the init request's callback. Running it marks the client connected
		 * and flushes the queue.
		 */
		private final Runnable timeoutTask;
		private final ArrayList<BundleListener> listeners;
		private ClientReceiver receiver;

		/**
		 * Reached through the init callback from onReceive while the callbacks lock is held.
		 * connected is set before flushPending, so a request made from here on skips the queue.
		 */
		private void onConnected() {
			try {
				connected = true;
				flushPending();
			}
			catch(BcastArrayOutOfBoundsException ignored){}
		}

		/**
		 * Order matters here. The super constructor must set the static actions before
		 * registerReceivers reads them for the filter. The receiver must also be registered before
		 * the init request goes out, or its reply could be missed.
		 */
		public BroadcastClient(Context context) {
			super(context);
			int loggerSeed = StringDecryptor.seed();
			logger = util.getLogger(StringDecryptor.decrypt(1365,
					loggerSeed * 3 % loggerSeed == 0 ? "" : StringDecryptor.decrypt(80, "")));
			// The lambda reads nothing at creation time, so it is safe to build before
			// registerReceivers replaces the logger.
			timeoutTask = () -> this.onConnected();
			listeners = new ArrayList<>();
			registerReceivers();
			int actionSeed = StringDecryptor.seed();
			// Sends the init request at once, with timeoutTask as its callback keyed by
			// sessionToken.
			sendAction(StringDecryptor.decrypt(52,
					actionSeed * 4 % actionSeed != 0 ? StringDecoder.decode("", 55) : ""));
			zerr.comp startLogger = logger;
			int noticeSeed = StringDecryptor.seed();
			startLogger.notice(StringDecryptor.decrypt(11,
					noticeSeed * 2 % noticeSeed != 0 ? StringDecryptor.decrypt(46, "") : ""));
		}

		/**
		 * Creates the session token, replaces the logger with one whose name ends in that token,
		 * and registers one receiver for the session, ready, error and result actions. Every
		 * parseInt of "0" yields zero and each state value is nonzero when tested, so the path
		 * taken sets the token, logger and receiver, and adds all four actions.
		 */
		private void registerReceivers() {
			UUID uuid = UUID.randomUUID();
			String lastDigits = "0";
			int parsed = Integer.parseInt("0");
			String spareDigits = "0";
			String digits;
			int state;
			if (parsed != 0) {
				digits = "0";
				state = 13;
			} else {
				// The token must exist before the logger name and the init request use it.
				sessionToken = uuid.toString();
				state = 7;
				digits = "0";
			}
			IntentFilter filter = null;
			StringBuilder builder;
			if (state != 0) {
				builder = new StringBuilder();
				digits = "0";
			} else {
				builder = null;
			}
			int parsedAgain = Integer.parseInt(digits);
			int seed = 1;
			int factor;
			int divisor;
			if (parsedAgain != 0) {
				factor = 1;
				divisor = 1;
			} else {
				seed = StringDecoder.seed();
				factor = 2;
				divisor = seed;
			}
			String text;
			if (seed * factor % divisor == 0) {
				text = "";
			} else {
				text = StringDecryptor.decrypt(57, "");
			}
			int phase;
			String phaseDigits;
			if (Integer.parseInt("0") != 0) {
				phase = 11;
				phaseDigits = "0";
			} else {
				text = StringDecoder.decode(text, 5);
				phase = 3;
				phaseDigits = "0";
			}
			int filterPhase = 0;
			int step;
			if (phase != 0) {
				builder.append(text);
				text = sessionToken;
				phaseDigits = "0";
				step = 0;
			} else {
				step = phase + 13;
			}
			zerr.comp newLogger;
			if (Integer.parseInt(phaseDigits) != 0) {
				step += 6;
				newLogger = null;
			} else {
				// The logger name is the prefix text followed by the session token, so each
				// client's log lines carry its own token.
				newLogger = util.getLogger(builder.append(text).toString());
				step += 8;
				phaseDigits = "0";
			}
			if (step != 0) {
				logger = newLogger;
				receiver = new ClientReceiver();
				phaseDigits = "0";
				step = 0;
			} else {
				step += 14;
				receiver = null;
			}
			IntentFilter newFilter;
			if (Integer.parseInt(phaseDigits) != 0) {
				step += 6;
				receiver = null;
				newFilter = null;
			} else {
				newFilter = new IntentFilter();
				step += 6;
				phaseDigits = "0";
			}
			if (step != 0) {
				// The session action is registered alongside the replies because a relay
				// announcing itself makes the client restart its handshake.
				newFilter.addAction(getSessionAction());
				phaseDigits = "0";
				filter = newFilter;
			} else {
				filterPhase = step + 9;
			}
			if (Integer.parseInt(phaseDigits) != 0) {
				filterPhase += 9;
				spareDigits = phaseDigits;
			} else {
				filter.addAction(getReadyAction());
				filterPhase += 4;
			}
			if (filterPhase != 0) {
				filter.addAction(getErrorAction());
			} else {
				lastDigits = spareDigits;
			}
			if (Integer.parseInt(lastDigits) == 0) {
				filter.addAction(getResultAction());
			}
			// The filter now holds four actions; registerAppReceiver chooses the registration call
			// by API level.
			registerAppReceiver(appContext, receiver, filter);
		}

		/**
		 * Used by flushPending. Passing false for immediate means each flushed intent gets its own
		 * timeout timer.
		 */
		private void sendWithTimeout(Intent intent, String token) {
			try {
				sendIntent(intent, token, false);
			}
			catch(BcastArrayOutOfBoundsException ignored){}
		}

		/**
		 * Handles every action the client registered for. A session announcement restarts the
		 * handshake. Any other action must carry a session id, which updates the stored id. Result
		 * bundles then go to the listeners; other replies, if their session token matches, run and
		 * remove the callback named by their callback token.
		 */
		public class ClientReceiver extends BroadcastReceiver {

			private ClientReceiver() {}

			@Override
			public void onReceive(Context context, Intent intent) {

				// Broadcasts with no intent or no action are ignored.
				if (intent == null)
					return;
				String action = intent.getAction();
				if (action == null)
					return;

				// A relay has announced itself. The pending init callback is dropped and a new
				// init request is sent, which puts a fresh callback under the same session token.
				boolean isSession = getSessionAction().equals(action);
				int keyOffset = 29;
				int keyState = 4;
				int lookupState = 12;
				int readyKey = 0;
				Object[] debugArgs = null;
				BroadcastClient target = null;
				int seed = 1;
				if (isSession) {
					BroadcastClient client = BroadcastClient.this;
					zerr.comp sessionLogger;
					int keyBase;
					if (Integer.parseInt("0") != 0) {
						sessionLogger = null;
						keyBase = 0;
						keyOffset = 0;
						keyState = 5;
					} else {
						sessionLogger = getLogger(client);
						keyBase = 26;
					}
					int key;
					int keySeed;
					int divisor;
					if (keyState != 0) {
						key = keyBase + keyOffset;
						keySeed = StringDecryptor.seed();
						divisor = keySeed;
					} else {
						key = 1;
						keySeed = 1;
						divisor = 1;
					}
					String message = StringDecryptor.decrypt(key,
							keySeed * 5 % divisor != 0 ? StringDecryptor.decrypt(109, "") : "");
					BroadcastClient owner;
					if (Integer.parseInt("0") != 0) {
						owner = null;
					} else {
						sessionLogger.debug(message);
						owner = BroadcastClient.this;
					}
					HashMap map = getCallbacks(owner);
					BroadcastClient tokenOwner = BroadcastClient.this;
					String digits = "0";
					int removeState;
					if (Integer.parseInt("0") != 0) {
						removeState = 10;
					} else {
						synchronized (map) {
							// The removal happens under the map's lock, like every other access,
							// before the resend below adds the entry again.
							map.remove(getSessionToken(tokenOwner));
						}
						digits = "0";
						removeState = 12;
					}
					if (removeState != 0) {
						target = BroadcastClient.this;
						readyKey = -32;
						digits = "0";
					}
					int actionKey;
					if (Integer.parseInt(digits) != 0) {
						actionKey = 1;
					} else {
						seed = StringDecryptor.seed();
						actionKey = readyKey - 12;
					}
					// Sends the init request again through the static bridge.
					sendActionSafely(target, StringDecryptor.decrypt(actionKey,
							seed * 3 % seed != 0 ? StringDecoder.decode("", 71) : ""));
					return;
				}

				int sessionSeed = StringDecryptor.seed();
				String sessionId = intent.getStringExtra(StringDecryptor.decrypt(5,
						sessionSeed * 4 % sessionSeed == 0 ? "" : StringDecoder.decode("", 104)));
				int tokenSeed = StringDecryptor.seed();
				String sessionToken = intent.getStringExtra(StringDecryptor.decrypt(507,
						tokenSeed * 2 % tokenSeed != 0 ? StringDecoder.decode("", 112) : ""));

				// Replies without a session id are dropped before anything is stored.
				if (sessionId == null) return;
				// A ready reply whose session id differs from the stored one gets a notice; the id
				// is overwritten below either way.
				if (getReadyAction().equals(action) && !sessionId.equals(getSessionId(BroadcastClient.this))) {
					BroadcastClient client = BroadcastClient.this;
					zerr.comp readyLogger;
					int noticeBase;
					int noticeShift;
					int noticeState;
					if (Integer.parseInt("0") != 0) {
						readyLogger = null;
						noticeBase = 0;
						noticeShift = 0;
						noticeState = 12;
					} else {
						readyLogger = getLogger(client);
						noticeBase = 86;
						noticeShift = -25;
						noticeState = 13;
					}
					int noticeKey;
					int noticeSeed;
					int noticeDivisor;
					if (noticeState != 0) {
						noticeKey = noticeBase + noticeShift;
						noticeSeed = StringDecryptor.seed();
						noticeDivisor = noticeSeed;
					} else {
						noticeKey = 1;
						noticeSeed = 1;
						noticeDivisor = 1;
					}
					readyLogger.notice(StringDecryptor.decrypt(noticeKey,
							noticeSeed * 4 % noticeDivisor == 0 ? "" : StringDecryptor.decrypt(29, "")));
				}

				BroadcastClient updated = BroadcastClient.this;
				if (Integer.parseInt("0") == 0) {
					// The id from every accepted reply becomes this client's sessionId and goes
					// onto later outgoing intents.
					setSessionId(updated, sessionId);
				}

				// Result bundles go to every listener in registration order without a session
				// token check, so each client registered for this action sees them.
				if (getResultAction().equals(action)) {
					int resultSeed = StringDecryptor.seed();
					Bundle result = intent.getBundleExtra(StringDecryptor.decrypt(124,
							resultSeed * 2 % resultSeed == 0 ? "" : StringDecoder.decode("", 62)));

					for (BundleListener cb : (ArrayList<BundleListener>) getListeners(BroadcastClient.this))
						cb.onBundle(result);
					return;
				}

				// Every remaining reply must echo this client's session token, which is never null
				// after construction. Replies for other clients stop here.
				if (!getSessionToken(BroadcastClient.this).equals(sessionToken))
					return;

				int callbackSeed = StringDecryptor.seed();
				String callbackToken = intent.getStringExtra(StringDecryptor.decrypt(131,
						callbackSeed * 2 % callbackSeed != 0 ? StringDecoder.decode("", 32) : ""));
				String lookupDigits;
				BroadcastClient lookupOwner;
				if (Integer.parseInt("0") != 0) {
					lookupDigits = "0";
					lookupOwner = null;
					callbackToken = null;
				} else {
					lookupOwner = BroadcastClient.this;
					lookupState = 7;
					lookupDigits = "0";
				}
				zerr.comp callbackLogger;
				int dividend;
				int quotientDivisor;
				if (lookupState != 0) {
					callbackLogger = getLogger(lookupOwner);
					lookupDigits = "0";
					dividend = 624;
					quotientDivisor = 105;
				} else {
					callbackLogger = null;
					dividend = 256;
					quotientDivisor = 0;
				}
				int formatSeed;
				int formatKey;
				int formatDivisor;
				if (Integer.parseInt(lookupDigits) != 0) {
					formatSeed = 1;
					formatDivisor = 1;
					formatKey = 1;
				} else {
					formatKey = dividend / quotientDivisor;
					formatSeed = StringDecryptor.seed();
					formatDivisor = formatSeed;
				}
				String format = StringDecryptor.decrypt(formatKey,
						formatSeed * 3 % formatDivisor == 0 ? "" : StringDecryptor.decrypt(104, ""));
				String argDigits = "0";
				Object[] argsRef;
				int argState;
				if (Integer.parseInt("0") != 0) {
					argState = 11;
					argsRef = null;
				} else {
					debugArgs = new Object[2];
					argDigits = "0";
					argsRef = debugArgs;
					argState = 3;
				}
				if (argState != 0) {
					debugArgs[0] = callbackToken;
					argDigits = "0";
				}
				if (Integer.parseInt(argDigits) == 0) {
					argsRef[1] = action;
				}
				// Logs the callback token and the action at debug level before the lookup.
				callbackLogger.debug(format, argsRef);

				// The lookup, run and removal share one lock with the timeout task. A reply and a
				// timeout therefore cannot both handle one token: whichever takes the lock second
				// finds the key gone.
				synchronized (callbacks) {

					if (callbacks.containsKey(callbackToken)) {
						PendingCallback cb = callbacks.get(callbackToken);
						try {
							assert cb != null;
							// For the init token this runs onConnected. For request() tokens the
							// stored Runnable is null and run does nothing, so the reply only
							// clears the entry.
							cb.run();
						}
						catch (Exception e) {
							int tagKey;
							if (Integer.parseInt("0") != 0) {
								tagKey = 1;
							} else {
								seed = StringDecryptor.seed();
								tagKey = 273;
							}
							log(StringDecryptor.decrypt(tagKey,
									seed * 2 % seed == 0 ? "" : StringDecryptor.decrypt(100, "")), e.getMessage());
						}
						finally {
							callbacks.remove(callbackToken);
						}
						return;
					}

					int tagSeed;
					int tagKey;
					if (Integer.parseInt("0") != 0) {
						tagSeed = 1;
						tagKey = 1;
					} else {
						tagSeed = StringDecryptor.seed();
						seed = tagSeed;
						tagKey = 209;
					}
					// No callback exists under this token: it already ran, timed out, or was never
					// registered by this client. The token is logged.
					log(StringDecryptor.decrypt(tagKey,
							seed * 3 % tagSeed == 0 ? "" : StringDecoder.decode("", 41)), callbackToken);
				}
			}
		}

		/**
		 * Static bridge the inner receiver uses to reach the private sendAction.
		 */
		public static void sendActionSafely(BroadcastClient client, String label) {
			try {
				client.sendAction(label);
			}
			catch(BcastArrayOutOfBoundsException ignored){}
		}

		/**
		 * Logs a notice with the label, then sends the init action. The label appears only in the
		 * log, not on the intent.
		 */
		private void sendAction(String label) {
			zerr.comp current = logger;
			String digits = "0";
			int seed;
			int divisor;
			int factor;
			if (Integer.parseInt("0") != 0) {
				seed = 1;
				divisor = 1;
				factor = 1;
			} else {
				seed = StringDecoder.seed();
				divisor = seed;
				factor = 2;
			}
			String format;
			if (seed * factor % divisor == 0) {
				format = "";
			} else {
				format = StringDecryptor.decrypt(70, "");
			}
			if (Integer.parseInt("0") == 0) {
				format = StringDecoder.decode(format, -91);
			}
			Object[] args = new Object[1];
			int state;
			String stateDigits;
			if (Integer.parseInt("0") != 0) {
				state = 8;
				stateDigits = "0";
			} else {
				args[0] = label;
				state = 3;
				stateDigits = "0";
			}
			Runnable noTask = null;
			BroadcastClient client;
			String action;
			if (state != 0) {
				current.notice(format, args);
				action = getInitAction();
				client = this;
			} else {
				digits = stateDigits;
				client = null;
				action = null;
			}
			// Passing TRUE for immediate means the init request is never queued and gets no
			// timeout timer.
			client.sendRequest(action, null, Integer.parseInt(digits) == 0 ? timeoutTask : noTask, Boolean.TRUE, sessionToken);
		}

		/**
		 * Listeners are called from onReceive. That runs on the main thread by default, since
		 * registration passes no Handler. The list itself has no lock.
		 */
		public void addListener(BundleListener listener) {
			try {
				listeners.add(listener);
			}
			catch(BcastArrayOutOfBoundsException ignored){}
		}

		/**
		 * Static accessors let the inner receiver and timer task reach private state through an
		 * explicit instance.
		 */
		public static HashMap getCallbacks(BroadcastClient client) {
			return client.callbacks;
		}

		public static String getSessionId(BroadcastClient client) {
			return client.sessionId;
		}

		public static String getSessionToken(BroadcastClient client) {
			return client.sessionToken;
		}

		public static zerr.comp getLogger(BroadcastClient client) {
			return client.logger;
		}

		/**
		 * Stores the id and returns it.
		 */
		public static String setSessionId(BroadcastClient client, String id) {
			try {
				client.sessionId = id;
				return id;
			}
			catch(BcastArrayOutOfBoundsException ignored){}
			return null;
		}

		/**
		 * Sends each queued intent with a timeout timer, then empties the queue. The
		 * pendingIntents lock is held throughout, so sendRequest cannot add mid-iteration. Because
		 * connected was set first, a request waiting on that lock sees the new state and skips the
		 * queue.
		 */
		private void flushPending() {
			synchronized (pendingIntents) {
				for (Intent intent : pendingIntents) {
					int seed = StringDecryptor.seed();
					sendWithTimeout(intent, intent.getStringExtra(StringDecryptor.decrypt(18,
							seed * 5 % seed == 0 ? "" : StringDecoder.decode("", 94))));
				}
				pendingIntents.clear();
			}
		}

		public static ArrayList getListeners(BroadcastClient client) {
			return client.listeners;
		}

		/**
		 * The callback is registered before the broadcast goes out, so even a fast reply finds it.
		 * The extras carry a false flag, the request token and the session token, plus the session
		 * id and bundle only when they are non-null. immediate is a Boolean that is unboxed below,
		 * so null would throw a NullPointerException.
		 */
		private void sendRequest(String action, Bundle bundle, Runnable callback, Boolean immediate, String token) {
			synchronized (callbacks) {
				callbacks.put(token, new PendingCallback(callback));
			}

			Intent intent = new Intent(action);
			int flagSeed = StringDecryptor.seed();
			intent.putExtra(StringDecryptor.decrypt(-6,
					flagSeed * 3 % flagSeed == 0 ? "" : StringDecoder.decode("", 59)), false);
			int tokenSeed = StringDecryptor.seed();
			intent.putExtra(StringDecryptor.decrypt(105,
					tokenSeed * 4 % tokenSeed != 0 ? StringDecryptor.decrypt(125, "") : ""), token);
			int sessionSeed = StringDecryptor.seed();
			intent.putExtra(StringDecryptor.decrypt(-70,
					sessionSeed * 2 % sessionSeed == 0 ? "" : StringDecryptor.decrypt(17, "")), sessionToken);

			if (sessionId != null) {
				int idSeed = StringDecryptor.seed();
				intent.putExtra(StringDecryptor.decrypt(105,
						idSeed * 3 % idSeed != 0 ? StringDecryptor.decrypt(88, "") : ""), sessionId);
			}

			if (bundle != null) {
				int bundleSeed = StringDecryptor.seed();
				intent.putExtra(StringDecryptor.decrypt(33,
						bundleSeed * 2 % bundleSeed == 0 ? "" : StringDecryptor.decrypt(54, "")), bundle);
			}

			// Requests made before the endpoint answered wait until the connection is up
			synchronized (pendingIntents) {
				// A non-immediate request made before connection is queued and returns here. The
				// check runs under the queue lock, so it cannot interleave with flushPending.
				if (!immediate && !connected) {
					pendingIntents.add(intent);
					return;
				}
			}

			sendIntent(intent, token, immediate);
		}

		/**
		 * Adds the current sessionId as an extra (it may be null), logs the action, limits
		 * delivery to this app's package and broadcasts it. A non-immediate send then starts a
		 * one-shot Timer that fires after CALLBACK_TIMEOUT, which is 30000 ms.
		 */
		private void sendIntent(Intent intent, String token, boolean immediate) {
			int idSeed = StringDecoder.seed();
			intent.putExtra(StringDecoder.decode(idSeed * 2 % idSeed != 0 ? StringDecryptor.decrypt(36, "") : "", 3), this.sessionId);
			int parsed = Integer.parseInt("0");
			int factor = 5;
			zerr.comp current;
			int state;
			if (parsed != 0) {
				current = null;
				state = 5;
			} else {
				current = logger;
				state = 8;
			}
			int index = 1;
			int debugSeed;
			int divisor;
			if (state != 0) {
				debugSeed = StringDecoder.seed();
				divisor = debugSeed;
			} else {
				factor = 1;
				debugSeed = 1;
				divisor = 1;
			}
			String format;
			if (debugSeed * factor % divisor == 0) {
				format = "";
			} else {
				format = StringDecryptor.decrypt(41, "");
			}
			int step;
			String digits;
			if (Integer.parseInt("0") != 0) {
				step = 6;
				digits = "0";
			} else {
				format = StringDecoder.decode(format, 1935);
				step = 4;
				digits = "0";
			}
			Object[] args;
			Object[] argsRef;
			if (step != 0) {
				args = new Object[1];
				digits = "0";
				argsRef = args;
				step = 0;
			} else {
				step += 12;
				argsRef = null;
				args = null;
			}
			String action;
			if (Integer.parseInt(digits) != 0) {
				step += 7;
				action = null;
			} else {
				action = intent.getAction();
				step += 2;
				index = 0;
			}
			BroadcastBase sender;
			if (step != 0) {
				args[index] = action;
				current.debug(format, argsRef);
				sender = this;
			} else {
				sender = null;
			}
			// setPackage limits delivery to receivers in this app's own package.
			intent.setPackage(sender.appContext.getPackageName());
			sender.appContext.sendBroadcast(intent);
			if (immediate) return;
			// Each non-immediate send creates its own Timer, with its own thread. Calling cancel
			// inside run ends that thread after the single firing.
			final Timer timer = new Timer();
			// Drops the callback and reports it if no reply arrived in time, then ends the timer's thread
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					synchronized (BroadcastClient.getCallbacks(BroadcastClient.this)) {
						// A reply has already removed this token, so there is nothing to report.
						if (!callbacks.containsKey(token))
							return;

						BroadcastClient client = BroadcastClient.this;
						int parsedRemove = Integer.parseInt("0");
						int stage = 9;
						Object[] errArgs = null;
						HashMap map;
						String key;
						int removeState;
						if (parsedRemove != 0) {
							map = null;
							key = null;
							removeState = 9;
						} else {
							map = getCallbacks(client);
							key = token;
							removeState = 12;
						}
						int formatSeed;
						if (removeState != 0) {
							// Removing the entry first means a reply arriving later is logged as
							// an unknown token instead of running its callback.
							map.remove(key);
							formatSeed = StringDecoder.seed();
						} else {
							formatSeed = 1;
						}
						String errorFormat;
						if (formatSeed * 3 % formatSeed != 0) {
							errorFormat = StringDecryptor.decrypt(104, "");
						} else {
							errorFormat = "";
						}
						int parsedFormat = Integer.parseInt("0");
						int logStage = 5;
						int argStep;
						String argDigits;
						if (parsedFormat != 0) {
							argDigits = "0";
							argStep = 5;
						} else {
							errorFormat = StringDecoder.decode(errorFormat, 3);
							argStep = 8;
							argDigits = "0";
						}
						Object[] formatArgs;
						Object[] formatArgsRef;
						if (argStep != 0) {
							formatArgs = new Object[3];
							argDigits = "0";
							formatArgsRef = formatArgs;
							argStep = 0;
						} else {
							argStep += 6;
							formatArgs = null;
							formatArgsRef = null;
						}
						String first;
						int firstIndex;
						if (Integer.parseInt(argDigits) != 0) {
							argStep += 9;
							first = null;
							firstIndex = 1;
						} else {
							first = token;
							argStep += 14;
							firstIndex = 0;
							argDigits = "0";
						}
						int offset;
						int nextIndex;
						if (argStep != 0) {
							formatArgsRef[firstIndex] = first;
							argDigits = "0";
							formatArgsRef = formatArgs;
							offset = 0;
							nextIndex = 1;
						} else {
							offset = argStep + 9;
							nextIndex = 0;
						}
						int position;
						String intentText;
						if (Integer.parseInt(argDigits) != 0) {
							position = offset + 12;
							nextIndex = 1;
							intentText = null;
						} else {
							intentText = intent.toString();
							position = offset + 7;
							argDigits = "0";
						}
						if (position != 0) {
							formatArgsRef[nextIndex] = intentText;
							nextIndex = 2;
							argDigits = "0";
							formatArgsRef = formatArgs;
							position = 0;
						} else {
							position += 6;
						}
						if (Integer.parseInt(argDigits) != 0) {
							position += 12;
						} else {
							// The third format argument is the timeout as rendered by
							// util.formatDuration. The token and intent.toString() fill the first
							// two slots.
							formatArgsRef[nextIndex] = util.formatDuration(BroadcastBase.CALLBACK_TIMEOUT);
							position += 13;
						}
						String errorMsg;
						int tagSeed;
						if (position != 0) {
							errorMsg = String.format(errorFormat, formatArgs);
							tagSeed = StringDecoder.seed();
						} else {
							errorMsg = null;
							tagSeed = 1;
						}
						String tag;
						if (tagSeed * 5 % tagSeed != 0) {
							tag = StringDecryptor.decrypt(43, "");
						} else {
							tag = "";
						}
						String tagDigits = "0";
						if (Integer.parseInt("0") != 0) {
							logStage = 7;
						} else {
							tag = StringDecoder.decode(tag, 2183);
							tagDigits = "0";
						}
						if (logStage != 0) {
							// The message goes both to util.report, through log, and to the
							// client's logger at error level.
							log(tag, errorMsg);
							tagDigits = "0";
							logStage = 0;
						} else {
							logStage += 15;
						}
						int parsedTag = Integer.parseInt(tagDigits);
						int errFactor = 4;
						zerr.comp errLogger;
						if (parsedTag != 0) {
							logStage += 11;
							errLogger = null;
						} else {
							errLogger = getLogger(BroadcastClient.this);
							logStage += 4;
						}
						int errSeed;
						int errDivisor;
						if (logStage != 0) {
							errSeed = StringDecoder.seed();
							errDivisor = errSeed;
						} else {
							errFactor = 1;
							errSeed = 1;
							errDivisor = 1;
						}
						String errFormat;
						if (errSeed * errFactor % errDivisor == 0) {
							errFormat = "";
						} else {
							errFormat = StringDecryptor.decrypt(122, "");
						}
						if (Integer.parseInt("0") == 0) {
							errFormat = StringDecoder.decode(errFormat, 62);
							stage = 7;
						}
						if (stage != 0) {
							errArgs = new Object[1];
						}
						errArgs[0] = errorMsg;
						errLogger.err(errFormat, errArgs);
						return;
					}
				}
			}, BroadcastBase.CALLBACK_TIMEOUT);
		}

		/**
		 * Unregisters the receiver whenever one is held, even if the client never connected. Only
		 * a connected client clears the flag and sends a final init-action broadcast carrying the
		 * label. The receiver is already gone at that point, so this client handles no reply to
		 * it.
		 */
		public void disconnect() {
			if (receiver != null) appContext.unregisterReceiver(receiver);
			receiver = null;
			if (!connected) return;
			int state;
			if (Integer.parseInt("0") != 0) {
				state = 12;
			} else {
				connected = false;
				state = 3;
			}
			int seed = 1;
			int factor;
			int divisor;
			if (state != 0) {
				seed = StringDecoder.seed();
				factor = 4;
				divisor = seed;
			} else {
				factor = 1;
				divisor = 1;
			}
			sendAction(StringDecoder.decode(seed * factor % divisor == 0 ? ""
					: StringDecoder.decode("", 20), 2));
		}

		public boolean isConnected() {
			try {
				return connected;
			}
			catch(BcastArrayOutOfBoundsException ignored){}
			return false;
		}

		/**
		 * Each request gets a fresh UUID token and no callback, and goes out on the send action.
		 * Before connection it is queued; after, it is broadcast with a 30-second timer whose only
		 * effect is logging.
		 */
		public void request(Bundle bundle) {
			try {
				String token = UUID.randomUUID().toString();
				BroadcastClient client;
				String action;
				if (Integer.parseInt("0") != 0) {
					client = null;
					action = null;
					token = null;
				} else {
					action = getSendAction();
					client = this;
				}
				client.sendRequest(action, bundle, null, false, token);
			}
			catch(BcastArrayOutOfBoundsException ignored){}
		}

		/**
		 * Receives each bundle the relay pushes on the result action.
		 */
		public abstract static class BundleListener {
			public abstract void onBundle(Bundle bundle);
		}

		/**
		 * Wraps an optional Runnable. A null argument leaves the field null, so run does nothing;
		 * this lets requests without a callback share the same map.
		 */
		public static class PendingCallback {

			private Runnable callback;

			public PendingCallback(Runnable callback) {
				if (callback == null)
					return;
				this.callback = callback;
			}

			public void run() {
				Runnable current = this.callback;
				if (current != null)
					current.run();
			}
		}
	}

	/**
	 * Holds the application context and, on construction, writes all six shared action strings,
	 * each the package name followed by its own suffix.
	 */
	public static class BroadcastBase {

		/**
		 * Timeout for non-immediate requests: 30000 ms, or 30 seconds.
		 */
		private final static long CALLBACK_TIMEOUT = 30000;
		public Context appContext;

		public BroadcastBase(Context context) {
			// The application context outlives any Activity passed in, so receivers and broadcasts
			// are not tied to that Activity.
			appContext = context.getApplicationContext();
			String base = appContext.getPackageName();
			int seed = StringDecryptor.seed();
			BroadcastActions.setInitAction(new StringBuilder().append(base).append(StringDecryptor.decrypt(-83,
					seed * 2 % seed != 0 ? StringDecoder.decode("", 101) : "")).toString());
			seed = StringDecryptor.seed();
			BroadcastActions.setReadyAction(new StringBuilder().append(base).append(StringDecryptor.decrypt(17,
					seed * 4 % seed == 0 ? "" : StringDecoder.decode("", 16))).toString());
			seed = StringDecryptor.seed();
			BroadcastActions.setSessionAction(new StringBuilder().append(base).append(StringDecryptor.decrypt(209,
					seed * 4 % seed == 0 ? "" : StringDecoder.decode("", 40))).toString());
			seed = StringDecryptor.seed();
			BroadcastActions.setSendAction(new StringBuilder().append(base).append(StringDecryptor.decrypt(493,
					seed * 2 % seed == 0 ? "" : StringDecoder.decode("", 107))).toString());
			seed = StringDecryptor.seed();
			BroadcastActions.setErrorAction(new StringBuilder().append(base).append(StringDecryptor.decrypt(4,
					seed * 5 % seed != 0 ? StringDecryptor.decrypt(76, "") : "")).toString());
			seed = StringDecryptor.seed();
			BroadcastActions.setResultAction(new StringBuilder().append(base).append(StringDecryptor.decrypt(97,
					seed * 4 % seed != 0 ? StringDecoder.decode("", 87) : "")).toString());
			seed = StringDecryptor.seed();
			new StringBuilder().append(base).append(StringDecryptor.decrypt(3,
					seed * 3 % seed != 0 ? StringDecryptor.decrypt(106, "") : "")).toString();
		}

	}

	/**
	 * Relay side; subclasses supply shouldNotify and handleRequest. It answers each action in its
	 * map with the mapped reply action, echoing the caller's callback and session tokens plus a
	 * success flag. Every intent it sends carries its own sessionId.
	 */
	public abstract static class BroadcastRelay extends BroadcastBase {
		private RelayReceiver receiver;
		private final String sessionId;
		private final zerr.comp logger;
		private final HashMap<String, String> actionMap;

		public BroadcastRelay(Context context, String requestedId) {
			super(context);
			// A null requested id is replaced with a random UUID. The announcement below still
			// carries the requested value, possibly null, while sendIntent adds the resolved
			// sessionId.
			sessionId = requestedId != null ? requestedId : UUID.randomUUID().toString();
			StringBuilder builder = new StringBuilder();
			int loggerSeed = StringDecoder.seed();
			logger = util.getLogger(builder.append(StringDecoder.decode(loggerSeed * 4 % loggerSeed == 0 ? ""
					: StringDecryptor.decrypt(111, ""), 34)).append(sessionId).toString());
			actionMap = new HashMap<>();
			// Keys are incoming actions and values are reply actions: init is answered with ready,
			// and send with error. The map must be filled before registerReceiver builds the
			// filter from its keys.
			this.actionMap.put(BroadcastActions.getInitAction(), BroadcastActions.getReadyAction());
			this.actionMap.put(BroadcastActions.getSendAction(), BroadcastActions.getErrorAction());

			// When util.isEnabled(null) is true, one more action pair is added, and so one more
			// action is received.
			if (util.isEnabled(null)) {
				int keySeed = StringDecoder.seed();
				String extraAction = StringDecoder.decode(keySeed * 4 % keySeed == 0 ? ""
						: StringDecoder.decode("", 5), 178);
				int valueSeed = StringDecoder.seed();
				this.actionMap.put(extraAction, StringDecoder.decode(valueSeed * 4 % valueSeed == 0 ? ""
						: StringDecoder.decode("", 92), 170));
			}

			registerReceiver();
			// Announces the relay on the session action. Clients respond by dropping their init
			// callback and sending a new init, which this relay is already registered to receive.
			Intent id = new Intent(BroadcastActions.getSessionAction());
			int firstSeed = StringDecoder.seed();
			id.putExtra(StringDecoder.decode(firstSeed * 5 % firstSeed != 0 ? StringDecoder.decode("", 39)
					: "", 1161), requestedId);
			int secondSeed = StringDecoder.seed();
			id.putExtra(StringDecoder.decode(secondSeed * 4 % secondSeed != 0
					? StringDecoder.decode("", 8) : "", 105), requestedId);
			sendIntent(id);
			int noticeSeed = StringDecoder.seed();
			logger.notice(StringDecoder.decode(noticeSeed * 5 % noticeSeed != 0
					? StringDecoder.decode("", 37) : "", -1));
		}

		/**
		 * Builds the filter from the action-map keys present at this moment; a key added later is
		 * not received.
		 */
		private void registerReceiver() {
			RelayReceiver newReceiver = new RelayReceiver();
			IntentFilter filter;
			if (Integer.parseInt("0") != 0) {
				filter = null;
			} else {
				receiver = newReceiver;
				filter = new IntentFilter();
			}
			Set<String> keys = actionMap.keySet();
			for (String action : keys)
				filter.addAction(action);
			registerAppReceiver(appContext, receiver, filter);
		}

		/**
		 * Every relay broadcast carries its sessionId and is limited to this app's package.
		 * Clients store that id from each reply.
		 */
		private void sendIntent(Intent intent) {
			int seed = StringDecryptor.seed();
			intent.putExtra(StringDecryptor.decrypt(103,
					seed * 4 % seed != 0 ? StringDecoder.decode("", 86) : ""), sessionId);
			intent.setPackage(appContext.getPackageName());
			appContext.sendBroadcast(intent);
		}

		/**
		 * Decides whether a send request is acknowledged as successful. It also gates pushing the
		 * payload as a result.
		 */
		public abstract boolean shouldNotify(Bundle bundle);

		/**
		 * Produces the reply bundle for the one action answered directly below. If it throws, the
		 * receiver logs the exception and sends no reply.
		 */
		public abstract Bundle handleRequest(Bundle bundle)
				throws Exception;

		/**
		 * Wraps the bundle as an extra on an intent with the given action and sends it through
		 * sendIntent.
		 */
		public void sendBundle(Bundle bundle, String action) {
			Intent i = new Intent(action);
			int seed = StringDecoder.seed();
			i.putExtra(StringDecoder.decode(seed * 4 % seed != 0
					? StringDecryptor.decrypt(45, "") : "", 120), bundle);
			sendIntent(i);
		}

		public class RelayReceiver extends BroadcastReceiver {
			public RelayReceiver() {
				// When util.isEnabled(null) is true, constructing the receiver already broadcasts
				// one intent through the relay.
				if (util.isEnabled(null)) {
					int seed;
					sendIntentSafely(BroadcastRelay.this,
							new Intent(StringDecoder.decode((seed = StringDecoder.seed()) * 5 % seed == 0
									? ""
									: StringDecryptor.decrypt(72, ""), 6)));
				}
			}

			/**
			 * Reads the callback token, session token and payload bundle, then looks up the reply
			 * action for the incoming action. One particular action is answered at once with
			 * handleRequest's bundle. The send action runs shouldNotify and may push the payload
			 * as a result. All other cases end in an acknowledgement carrying both tokens and the
			 * success flag.
			 */
			@Override
			public void onReceive(Context context, Intent intent) {
				int seed = 1;
				try {
					String action = intent.getAction();
					int callbackSeed = StringDecryptor.seed();
					String callbackToken = intent.getStringExtra(StringDecryptor.decrypt(49,
							callbackSeed * 2 % callbackSeed != 0 ? StringDecryptor.decrypt(55, "") : ""));
					int sessionSeed = StringDecryptor.seed();
					String sessionToken = intent.getStringExtra(StringDecryptor.decrypt(14,
							sessionSeed * 3 % sessionSeed == 0 ? "" : StringDecryptor.decrypt(124, "")));
					int payloadSeed = StringDecryptor.seed();
					Bundle payload = intent.getBundleExtra(StringDecryptor.decrypt(4,
							payloadSeed * 4 % payloadSeed != 0 ? StringDecoder.decode("", 56) : ""));
					int parsed = Integer.parseInt("0");
					String digits = "0";
					int state;
					String stateDigits;
					BroadcastRelay relay;
					if (parsed != 0) {
						state = 12;
						stateDigits = "0";
						payload = null;
						relay = null;
					} else {
						relay = BroadcastRelay.this;
						stateDigits = "0";
						state = 11;
					}
					Object mapped;
					int step;
					if (state != 0) {
						mapped = getActionMap(relay).get(action);
						stateDigits = "0";
						step = 0;
					} else {
						step = state + 13;
						mapped = null;
					}
					int phase;
					String nextAction;
					BroadcastRelay owner;
					if (Integer.parseInt(stateDigits) != 0) {
						phase = step + 13;
						nextAction = null;
						owner = null;
					} else {
						// Every action in the filter is a map key, so this lookup finds the reply
						// action for anything the receiver gets.
						nextAction = (String) mapped;
						phase = step + 14;
						owner = BroadcastRelay.this;
						stateDigits = "0";
					}
					zerr.comp relayLogger;
					int keyBase;
					if (phase != 0) {
						relayLogger = getLogger(owner);
						stateDigits = "0";
						keyBase = 61;
					} else {
						relayLogger = null;
						keyBase = 0;
					}
					int keySeed;
					int key;
					if (Integer.parseInt(stateDigits) != 0) {
						keySeed = 1;
						key = 1;
					} else {
						key = keyBase * 49;
						keySeed = StringDecryptor.seed();
					}
					String format = StringDecryptor.decrypt(key,
							keySeed * 3 % keySeed == 0 ? "" : StringDecryptor.decrypt(79, ""));
					Object[] args;
					Object[] argsRef;
					if (Integer.parseInt("0") != 0) {
						args = null;
						argsRef = null;
					} else {
						args = new Object[2];
						argsRef = args;
					}
					args[0] = callbackToken;
					int argState;
					if (Integer.parseInt("0") != 0) {
						digits = "0";
						argState = 14;
					} else {
						argsRef[1] = action;
						argState = 8;
					}
					int factor;
					int addend;
					if (argState != 0) {
						relayLogger.debug(format, argsRef);
						factor = 9;
						digits = "0";
						addend = 13;
					} else {
						factor = 0;
						addend = 0;
					}
					int compareSeed;
					int divisor;
					int compareKey;
					if (Integer.parseInt(digits) != 0) {
						compareSeed = 1;
						divisor = 1;
						compareKey = 1;
					} else {
						compareKey = addend * factor;
						compareSeed = StringDecryptor.seed();
						divisor = compareSeed;
					}

					// This branch replies with handleRequest's bundle under the mapped action and
					// returns without the token acknowledgement.
					if (StringDecryptor.decrypt(compareKey,
							compareSeed * 3 % divisor == 0 ? "" : StringDecryptor.decrypt(43, ""))
							.equals(action)) {
						Intent responseIntent = new Intent(nextAction);
						int responseSeed = StringDecryptor.seed();
						responseIntent.putExtra(StringDecryptor.decrypt(31,
								responseSeed * 5 % responseSeed != 0 ? StringDecoder.decode("", 97) : ""),
								BroadcastRelay.this.handleRequest(payload));
						sendIntentSafely(BroadcastRelay.this, responseIntent);
						return;
					}

					boolean shouldSend;
					// For the send action, success is shouldNotify's answer. When that is true and
					// the request's boolean extra is set, the payload is also broadcast on the
					// result action before the acknowledgement.
					if (getSendAction().equals(action)) {
						shouldSend = BroadcastRelay.this.shouldNotify(payload);
						if (shouldSend) {
							int replySeed = StringDecryptor.seed();
							boolean reply = intent.getBooleanExtra(StringDecryptor.decrypt(120,
									replySeed * 4 % replySeed == 0 ? "" : StringDecryptor.decrypt(14, "")), false);
							if (reply)
								BroadcastRelay.this.sendResult(payload);
						}
					} else {
						// Any other mapped action, init included, is acknowledged with success
						// true.
						shouldSend = true;
					}

					// The reply echoes both tokens so the client's session check and callback
					// lookup succeed.
					sendResultIntentSafely(BroadcastRelay.this, nextAction, callbackToken, sessionToken, shouldSend);
				}
				catch (Exception e) {
					int tagKey;
					if (Integer.parseInt("0") != 0) {
						tagKey = 1;
					} else {
						seed = StringDecryptor.seed();
						tagKey = 247;
					}
					log(StringDecryptor.decrypt(tagKey,
							seed * 5 % seed != 0 ? StringDecryptor.decrypt(105, "") : ""), zerr.e2s(e));
				}
			}
		}

		public static void sendIntentSafely(BroadcastRelay relay, Intent intent) {
			try {
				relay.sendIntent(intent);
			}
			catch(BcastArrayOutOfBoundsException ignored){}
		}

		public static void sendResultIntentSafely(BroadcastRelay relay, String action, String callbackToken, String sessionToken, boolean success) {
			try {
				relay.sendResultIntent(action, callbackToken, sessionToken, success);
			}
			catch(BcastArrayOutOfBoundsException ignored){}
		}

		/**
		 * Builds the acknowledgement: the reply action with the callback token, session token and
		 * success flag. sendIntent then adds the relay's sessionId.
		 */
		private void sendResultIntent(String action, String callbackToken, String sessionToken, boolean success) {
			Intent intent = new Intent(action);
			int callbackSeed = StringDecoder.seed();
			intent.putExtra(StringDecoder.decode(callbackSeed * 3 % callbackSeed == 0 ? ""
					: StringDecryptor.decrypt(74, ""), 21), callbackToken);
			int sessionSeed = StringDecoder.seed();
			intent.putExtra(StringDecoder.decode(sessionSeed * 2 % sessionSeed != 0
					? StringDecryptor.decrypt(57, "") : "", 1881), sessionToken);
			int successSeed = StringDecoder.seed();
			intent.putExtra(StringDecoder.decode(successSeed * 2 % successSeed == 0 ? ""
					: StringDecoder.decode("", 18), 63), success);
			sendIntent(intent);
		}

		public static HashMap getActionMap(BroadcastRelay relay) {
			return relay.actionMap;
		}

		public static zerr.comp getLogger(BroadcastRelay relay) {
			return relay.logger;
		}

		private void unregisterReceiver() {
			try {
				appContext.unregisterReceiver(receiver);
			}
			catch(BcastArrayOutOfBoundsException ignored){}
		}

		/**
		 * Only unregisters; the action map and sessionId are kept. registerReceiver is private and
		 * called only from the constructor, so a stopped relay does not listen again.
		 */
		public void stop() {
			unregisterReceiver();
		}

		/**
		 * Pushes a bundle on the result action, which every BroadcastClient in the app hands to
		 * its listeners.
		 */
		public void sendResult(Bundle bundle) {
			try {
				sendBundle(bundle, getResultAction());
			}
			catch(BcastArrayOutOfBoundsException ignored){}
		}

	}

}
