// Stand-in for the app's sync server (which can't be had here): its users, their synced items and
// the recorded events, with the sign-up, sign-in and sync rules the app relies on. Used by SyncServer.
package stubs.server;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.obnotec.sync.SyncProto.ProtoResponse;
import com.obnotec.sync.SyncProto.SyncCategory;
import com.obnotec.sync.SyncProto.SyncItem;
import com.obnotec.sync.SyncProto.SyncRecurring;
import com.obnotec.sync.SyncProto.SyncRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** All state, guarded by this object's monitor and saved to {@code sync-state.bin} after each change. */
public final class SyncStore {

	/**
	 * A refused request: HTTP status, a short code and the message the app shows. Never 401: the
	 * app posts in fixed-length streaming mode, where HttpURLConnection turns a 401 into an
	 * HttpRetryException and drops the error body.
	 */
	public static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		public final int status;
		public final String code;

		Failure(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	// Messages the app shows as they are.
	static final String MSG_UNKNOWN_USER = "Usuário não cadastrado.";
	static final String MSG_WRONG_PASSWORD = "E-mail ou senha inválidos.";
	static final String MSG_BAD_TOKEN = "Sua sessão expirou. Entre novamente.";
	static final String MSG_NO_CREDENTIALS = "Informe o e-mail e a senha.";
	static final String MSG_PROVIDER_ONLY = "Este e-mail foi cadastrado com login pelo %s. Entre com o %s.";
	static final String MSG_BAD_EMAIL = "E-mail inválido.";
	static final String MSG_SHORT_PASSWORD = "A senha deve ter pelo menos 6 caracteres.";
	static final String MSG_BAD_SERVICE = "Serviço de autenticação não suportado.";
	static final String MSG_NO_TOKEN = "Token de acesso não informado.";
	static final String MSG_NO_DEVICE = "Dispositivo não identificado.";
	static final String MSG_BAD_ITEM = "Dados de sincronização inválidos.";
	/** A resource key: the app maps it to R.string.erro_bo_email_existente. */
	static final String KEY_EMAIL_EXISTS = "erro.bo.email_existente";
	static final String OUT_OF_SYNC = "outofsync";

	/** The sign-up form's own e-mail rule (InicioActivity). */
	private static final Pattern EMAIL = Pattern.compile(
			"^(\\w+)([\\-+.][\\w]+)*@(\\w[\\-\\w]*\\.){1,5}([A-Za-z]){2,6}$");

	/** Payload kinds in the order the app applies them: accounts, categories, cards, then the rest. */
	private static final List<SyncItem.PayloadCase> ORDER = List.of(SyncItem.PayloadCase.BUDGET,
			SyncItem.PayloadCase.CATEGORY, SyncItem.PayloadCase.ACCOUNT, SyncItem.PayloadCase.RECURRING,
			SyncItem.PayloadCase.TRANSACTION, SyncItem.PayloadCase.GOAL, SyncItem.PayloadCase.TAG);

	static final class Device implements Serializable {
		private static final long serialVersionUID = 1L;
		String id, platform, name, osVersion;
		long confirmedUpdateId;
		int databaseVersion;
		/** "KIND:localId" to sync id, and sync id to that device's local id. */
		final Map<String, Long> localToSync = new HashMap<>();
		final Map<Long, Long> syncToLocal = new HashMap<>();
	}

	static final class Stored implements Serializable {
		private static final long serialVersionUID = 1L;
		String kind;
		long syncId, version, updateId;
		boolean deleted;
		/** The SyncItem as the server keeps it: payload with sync_id and version, no local_id. */
		byte[] item;
	}

	static final class User implements Serializable {
		private static final long serialVersionUID = 1L;
		long id;
		String email;
		byte[] salt, passwordHash;
		/** "google" / "facebook" accounts linked to this e-mail. */
		final Set<String> providers = new LinkedHashSet<>();
		/** SHA-256 of each provider token accepted at sign-up or sign-in. */
		final Set<String> tokenHashes = new HashSet<>();
		String notificationId;
		long lastUpdateId = 1; // the account's creation is update 1, so a first sync answers >= 1
		long nextSyncId = 1;
		final Map<Long, Stored> items = new TreeMap<>();
		final Map<String, Device> devices = new LinkedHashMap<>();
	}

	static final class State implements Serializable {
		private static final long serialVersionUID = 1L;
		long nextUserId = 1;
		final Map<String, User> users = new TreeMap<>();
		final List<String> events = new ArrayList<>();
	}

	private final Path file;
	private State state;
	private final SecureRandom random = new SecureRandom();

	SyncStore(Path stateDir) throws IOException {
		Files.createDirectories(stateDir);
		this.file = stateDir.resolve("sync-state.bin");
		this.state = load(file);
	}

	private static State load(Path file) {
		if (Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file); ObjectInputStream ois = new ObjectInputStream(in)) {
				return (State) ois.readObject();
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				System.err.println("sync stand-in: ignoring unreadable " + file + ": " + e);
			}
		}
		return new State();
	}

	private void save() {
		try {
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			try (OutputStream out = Files.newOutputStream(tmp); ObjectOutputStream oos = new ObjectOutputStream(out)) {
				oos.writeObject(state);
			}
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new IllegalStateException("cannot save " + file, e);
		}
	}

	// ---------------------------------------------------------------- inspection, for tests

	/** Forgets every user, item and event. */
	public synchronized void reset() {
		state = new State();
		save();
	}

	public synchronized boolean hasUser(String email) {
		return state.users.containsKey(normalize(email));
	}

	/** The user's current update id, or -1 for an unknown user. */
	public synchronized long lastUpdateId(String email) {
		User u = state.users.get(normalize(email));
		return u == null ? -1 : u.lastUpdateId;
	}

	/** The user's items that are not deleted, as the server keeps them. */
	public synchronized List<SyncItem> liveItems(String email) {
		List<SyncItem> out = new ArrayList<>();
		User u = state.users.get(normalize(email));
		if (u != null) {
			for (Stored s : u.items.values()) {
				if (!s.deleted) {
					out.add(parse(s.item));
				}
			}
		}
		return out;
	}

	/** Every recorded event, as the JSON text received. */
	public synchronized List<String> events() {
		return new ArrayList<>(state.events);
	}

	// ---------------------------------------------------------------- users and sign-in

	static String normalize(String email) {
		return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
	}

	/** "google" or "facebook" for any spelling the app sends ("google", "GOOGLE", ...), else null. */
	static String provider(String service) {
		if (service == null) {
			return null;
		}
		String s = service.trim().toLowerCase(Locale.ROOT);
		return s.equals("google") || s.equals("facebook") ? s : null;
	}

	private static String label(String provider) {
		return provider.equals("google") ? "Google" : "Facebook";
	}

	/** Registers a user with a password, or with a provider account when a token is given. */
	public synchronized User register(String rawEmail, String password, String token, String service) throws Failure {
		String email = normalize(rawEmail);
		if (!EMAIL.matcher(email).matches()) {
			throw new Failure(400, "invalid_email", MSG_BAD_EMAIL);
		}
		boolean external = token != null && !token.isEmpty() || service != null && !service.isEmpty();
		String provider = provider(service);
		if (external) {
			if (provider == null) {
				throw new Failure(400, "invalid_provider", MSG_BAD_SERVICE);
			}
			if (token == null || token.trim().isEmpty()) {
				throw new Failure(400, "missing_token", MSG_NO_TOKEN);
			}
		} else if (password == null || password.trim().length() < 6) {
			throw new Failure(400, "invalid_password", MSG_SHORT_PASSWORD);
		}
		if (state.users.containsKey(email)) {
			throw new Failure(409, "email_exists", KEY_EMAIL_EXISTS);
		}
		User u = new User();
		u.id = state.nextUserId++;
		u.email = email;
		if (external) {
			u.providers.add(provider);
			u.tokenHashes.add(sha256(token.trim()));
		} else {
			u.salt = new byte[16];
			random.nextBytes(u.salt);
			u.passwordHash = hash(password.trim(), u.salt);
		}
		// A new account starts with the two typed categories the app's forms file entries under.
		seedCategory(u, "Sem categoria", "S");
		seedCategory(u, "Transferência", "T");
		state.users.put(email, u);
		save();
		return u;
	}

	private static void seedCategory(User u, String name, String type) {
		Stored s = new Stored();
		s.kind = SyncItem.PayloadCase.CATEGORY.name();
		s.syncId = u.nextSyncId++;
		s.version = 1;
		s.updateId = u.lastUpdateId;
		s.item = SyncItem.newBuilder().setAction("U").setCategory(SyncCategory.newBuilder().setSyncId(s.syncId)
				.setVersion(s.version).setName(name).setType(type)).build().toByteArray();
		u.items.put(s.syncId, s);
	}

	/**
	 * Signs in with a password, or with a provider token. A token is accepted at sign-in for an
	 * e-mail that exists (linking the provider to it) and is remembered; later requests that carry
	 * a token (the app's syncs) must bring one that was accepted before.
	 */
	synchronized User signIn(String rawEmail, String password, String token, String service, boolean tokenLogin)
			throws Failure {
		String email = normalize(rawEmail);
		if (email.isEmpty()) {
			throw new Failure(400, "invalid_request", MSG_NO_CREDENTIALS);
		}
		User u = state.users.get(email);
		if (u == null) {
			throw new Failure(404, "user_not_found", MSG_UNKNOWN_USER);
		}
		if (password != null && !password.isEmpty()) {
			if (u.passwordHash == null) {
				String p = u.providers.isEmpty() ? "google" : u.providers.iterator().next();
				throw new Failure(403, "invalid_credentials", String.format(MSG_PROVIDER_ONLY, label(p), label(p)));
			}
			if (!MessageDigest.isEqual(u.passwordHash, hash(password.trim(), u.salt))) {
				throw new Failure(403, "invalid_credentials", MSG_WRONG_PASSWORD);
			}
			return u;
		}
		if (token != null && !token.trim().isEmpty()) {
			String provider = provider(service);
			if (provider == null) {
				throw new Failure(400, "invalid_provider", MSG_BAD_SERVICE);
			}
			String h = sha256(token.trim());
			if (tokenLogin) {
				u.providers.add(provider);
				u.tokenHashes.add(h);
				save();
				return u;
			}
			if (!u.providers.contains(provider) || !u.tokenHashes.contains(h)) {
				throw new Failure(403, "invalid_token", MSG_BAD_TOKEN);
			}
			return u;
		}
		throw new Failure(400, "invalid_request", MSG_NO_CREDENTIALS);
	}

	/** The JSON login: returns the body to send on success. */
	public synchronized Map<String, Object> login(String email, String password, String token, String provider,
			String notificationId) throws Failure {
		boolean tokenLogin = provider(provider) != null;
		if (tokenLogin && (token == null || token.trim().isEmpty())) {
			throw new Failure(400, "missing_token", MSG_NO_TOKEN);
		}
		if (!tokenLogin && (password == null || password.isEmpty())) {
			throw new Failure(400, "invalid_request", MSG_NO_CREDENTIALS);
		}
		User u = signIn(email, tokenLogin ? null : password, tokenLogin ? token : null, provider, tokenLogin);
		if (notificationId != null && !notificationId.isEmpty()) {
			u.notificationId = notificationId;
			save();
		}
		byte[] session = new byte[24];
		random.nextBytes(session);
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("userId", u.id);
		body.put("email", u.email);
		body.put("token", Base64.getUrlEncoder().withoutPadding().encodeToString(session));
		body.put("newExperience", false);
		return body;
	}

	private static byte[] hash(String password, byte[] salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 20000, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sha256(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(d);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- events

	public synchronized void recordEvent(String json, Path log) throws IOException {
		state.events.add(json);
		save();
		Files.writeString(log, json.replace('\n', ' ') + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	// ---------------------------------------------------------------- the protobuf endpoint

	/** Answers one request posted to /mobile. */
	public synchronized ProtoResponse handle(SyncRequest req) throws Failure {
		String action = req.getAction().trim().toLowerCase(Locale.ROOT);
		switch (action) {
			case "cadastro": {
				User u = register(req.getEmail(), req.getPassword(), req.getAuthToken(), req.getAuthService());
				return ProtoResponse.newBuilder().setSuccess(true).setUserId(u.id).setLastUpdateId(u.lastUpdateId).build();
			}
			case "login": {
				User u = signIn(req.getEmail(), req.getPassword(), req.getAuthToken(), req.getAuthService(), true);
				device(u, req);
				save();
				return ProtoResponse.newBuilder().setSuccess(true).setUserId(u.id).setLastUpdateId(u.lastUpdateId).build();
			}
			case "syncall":
				return sync(signIn(req.getEmail(), req.getPassword(), req.getAuthToken(), req.getAuthService(), false), req);
			case "syncupdate": {
				User u = signIn(req.getEmail(), req.getPassword(), req.getAuthToken(), req.getAuthService(), false);
				Device d = device(u, req);
				if (req.getLastUpdateId() > u.lastUpdateId) {
					throw new Failure(409, OUT_OF_SYNC, OUT_OF_SYNC);
				}
				d.confirmedUpdateId = Math.max(d.confirmedUpdateId, req.getLastUpdateId());
				save();
				return ProtoResponse.newBuilder().setSuccess(true).setUserId(u.id).setLastUpdateId(u.lastUpdateId).build();
			}
			default:
				throw new Failure(400, "unknown_action", "Ação desconhecida: " + req.getAction());
		}
	}

	private Device device(User u, SyncRequest req) throws Failure {
		String id = req.getDeviceId().trim();
		if (id.isEmpty()) {
			throw new Failure(400, "missing_device", MSG_NO_DEVICE);
		}
		Device d = u.devices.computeIfAbsent(id, k -> {
			Device n = new Device();
			n.id = k;
			return n;
		});
		d.platform = req.hasDeviceType() ? req.getDeviceType() : req.hasPlatform() ? req.getPlatform() : d.platform;
		if (req.getClientInfo().hasDeviceInfo()) {
			d.name = req.getClientInfo().getDeviceInfo().getDeviceName();
			d.osVersion = req.getClientInfo().getDeviceInfo().getOsVersion();
		}
		return d;
	}

	/** The device's action code for an item it sends: 'I', 'U', 'D' or 'R'. */
	private static char code(SyncItem item) {
		String s = !item.getAction().trim().isEmpty() ? item.getAction() : item.getRecordId();
		s = s.trim();
		return s.isEmpty() ? '?' : Character.toUpperCase(s.charAt(0));
	}

	private ProtoResponse sync(User u, SyncRequest req) throws Failure {
		Device d = device(u, req);
		long since = req.getLastUpdateId();
		if (req.hasDatabaseUpgrade()) {
			d.databaseVersion = req.getDatabaseUpgrade().getToVersion();
		}
		if (since <= 0) { // the device's first sync: everything, no changes taken
			save();
			return full(u, d, null);
		}
		// A device that claims updates this server never issued, or edits records this server does not
		// have, holds another copy of the data: it gets the server's whole data set to start over.
		if (since > u.lastUpdateId) {
			save();
			return full(u, d, OUT_OF_SYNC);
		}
		for (SyncItem item : req.getItemList()) {
			if (item.getPayloadCase() == SyncItem.PayloadCase.PAYLOAD_NOT_SET || "IUDR".indexOf(code(item)) < 0) {
				throw new Failure(400, "invalid_item", MSG_BAD_ITEM);
			}
			long syncId = (Long) field(payload(item), "sync_id");
			Stored s = u.items.get(syncId);
			if (syncId > 0 && (s == null || !s.kind.equals(item.getPayloadCase().name()))) {
				save();
				return full(u, d, OUT_OF_SYNC);
			}
		}

		Set<Long> resend = new HashSet<>();
		Map<String, Long> created = new HashMap<>(); // "KIND:localId" -> sync id, for this request
		for (SyncItem item : req.getItemList()) { // new records first, so references may point either way
			allocate(u, d, item, created);
		}
		for (SyncItem item : req.getItemList()) {
			apply(u, d, item, created, resend);
		}
		save();

		List<Stored> out = new ArrayList<>();
		for (Stored s : u.items.values()) {
			if (s.updateId > since || resend.contains(s.syncId)) {
				out.add(s);
			}
		}
		ProtoResponse.Builder r = ProtoResponse.newBuilder().setSuccess(true).setType("UPDATE")
				.setUserId(u.id).setLastUpdateId(u.lastUpdateId);
		for (Stored s : sorted(u, out)) {
			r.addItems(outgoing(s, d.syncToLocal.get(s.syncId)));
		}
		return r.build();
	}

	private void apply(User u, Device d, SyncItem item, Map<String, Long> created, Set<Long> resend) {
		String kind = item.getPayloadCase().name();
		Message payload = payload(item);
		long syncId = (Long) field(payload, "sync_id");
		char code = code(item);
		if (code == 'R') {
			if (syncId > 0) {
				resend.add(syncId);
			}
			return;
		}
		if (code == 'D') {
			Stored s = syncId > 0 ? u.items.get(syncId) : null;
			if (s != null && !s.deleted) {
				s.deleted = true;
				s.version++;
				s.updateId = ++u.lastUpdateId;
				s.item = SyncItem.newBuilder().setAction("D").setField(fieldOf(item), ids(payload.newBuilderForType()
						.build(), s.syncId, s.version, null)).build().toByteArray();
			}
			return;
		}
		// 'I' or 'U': a new record (negative sync id = minus the device's local id) or a change.
		long localId = localId(payload);
		Stored s = u.items.get(syncId <= 0 ? created.get(kind + ":" + (-syncId)) : syncId);
		s.deleted = false;
		s.version++;
		s.updateId = ++u.lastUpdateId;
		Message resolved = resolveReferences(payload, created);
		// A transfer's mirrored row has a sync id of its own, made here and kept across versions: the
		// app sends it once it knows it, and writes it on that row from the answer's transfer_id.
		if (resolved instanceof SyncRecurring && ((SyncRecurring) resolved).hasTransferAccountId()
				&& ((SyncRecurring) resolved).getTransferId() <= 0) {
			long known = s.item == null ? 0 : parse(s.item).getRecurring().getTransferId();
			resolved = ((SyncRecurring) resolved).toBuilder().setTransferId(known > 0 ? known : u.nextSyncId++).build();
		}
		s.item = SyncItem.newBuilder().setAction("U").setField(fieldOf(item), ids(resolved, s.syncId, s.version, null))
				.build().toByteArray();
		if (localId > 0) {
			Long old = d.syncToLocal.put(s.syncId, localId);
			if (old != null) {
				d.localToSync.remove(kind + ":" + old);
			}
			d.localToSync.put(kind + ":" + localId, s.syncId);
		}
	}

	/** Gives each new record of the request its sync id ("KIND:localId" in created). */
	private void allocate(User u, Device d, SyncItem item, Map<String, Long> created) {
		String kind = item.getPayloadCase().name();
		Message payload = payload(item);
		long syncId = (Long) field(payload, "sync_id");
		char code = code(item);
		if (syncId > 0 || code == 'D' || code == 'R') {
			return;
		}
		Long known = d.localToSync.get(kind + ":" + localId(payload)); // a resend of one already created
		Stored s = known != null ? u.items.get(known) : null;
		if (s == null || s.deleted) {
			s = new Stored();
			s.kind = kind;
			s.syncId = u.nextSyncId++;
			u.items.put(s.syncId, s);
		}
		created.put(kind + ":" + (-syncId), s.syncId);
	}

	private static long localId(Message payload) {
		return payload.hasField(fd(payload, "local_id")) ? (Long) field(payload, "local_id")
				: -(Long) field(payload, "sync_id");
	}

	/** References to records created in the same request come as minus the local id. */
	private static Message resolveReferences(Message payload, Map<String, Long> created) {
		Map<String, String> refs = new HashMap<>();
		switch (payload.getDescriptorForType().getName()) {
			case "SyncAccount":
				refs.put("account_id", "BUDGET");
				refs.put("payment_account_id", "BUDGET");
				break;
			case "SyncCategory":
				refs.put("parent_id", "CATEGORY");
				break;
			case "SyncRecurring":
				refs.put("account_id", "BUDGET");
				refs.put("transfer_account_id", "BUDGET");
				refs.put("category_id", "CATEGORY");
				break;
			default:
				return payload;
		}
		Message.Builder b = payload.toBuilder();
		for (Map.Entry<String, String> ref : refs.entrySet()) {
			FieldDescriptor f = fd(payload, ref.getKey());
			if (!payload.hasField(f) || (Long) payload.getField(f) >= 0) {
				continue;
			}
			Long target = created.get(ref.getValue() + ":" + (-(Long) payload.getField(f)));
			if (target != null) {
				b.setField(f, target);
			} else {
				b.clearField(f); // points at a record the server never received
			}
		}
		return b.build();
	}

	private ProtoResponse full(User u, Device d, String error) {
		List<Stored> live = new ArrayList<>();
		for (Stored s : u.items.values()) {
			if (!s.deleted) {
				live.add(s);
			}
		}
		// After a full answer the app rebuilds its tables, so its old local ids mean nothing any more.
		d.localToSync.clear();
		d.syncToLocal.clear();
		ProtoResponse.Builder r = ProtoResponse.newBuilder().setSuccess(true).setType("FULL").setUserId(u.id)
				.setLastUpdateId(u.lastUpdateId);
		if (error != null) {
			r.setError(error);
		}
		for (Stored s : sorted(u, live)) {
			r.addItems(outgoing(s, null));
		}
		return r.build();
	}

	private static SyncItem outgoing(Stored s, Long localId) {
		SyncItem item = parse(s.item);
		Message p = ids(payload(item), s.syncId, s.version, localId);
		return item.toBuilder().setAction(s.deleted ? "D" : "U").setField(fieldOf(item), p).build();
	}

	/** Kind order, parents before their child categories, then the order of change. */
	private static List<Stored> sorted(User u, List<Stored> list) {
		Map<Long, Integer> depth = new HashMap<>();
		for (Stored s : list) {
			int n = 0;
			Stored c = s;
			while (c != null && c.kind.equals("CATEGORY") && n < 64) {
				Message p = payload(parse(c.item));
				long parent = p.hasField(fd(p, "parent_id")) ? (Long) field(p, "parent_id") : 0;
				c = parent > 0 ? u.items.get(parent) : null;
				n += c != null ? 1 : 0;
			}
			depth.put(s.syncId, n);
		}
		List<Stored> out = new ArrayList<>(list);
		out.sort(Comparator.<Stored>comparingInt(s -> ORDER.indexOf(SyncItem.PayloadCase.valueOf(s.kind)))
				.thenComparingInt(s -> depth.get(s.syncId)).thenComparingLong(s -> s.updateId));
		return out;
	}

	// ---------------------------------------------------------------- payload helpers

	private static SyncItem parse(byte[] bytes) {
		try {
			return SyncItem.parseFrom(bytes);
		} catch (InvalidProtocolBufferException e) {
			throw new IllegalStateException(e);
		}
	}

	private static FieldDescriptor fieldOf(SyncItem item) {
		return SyncItem.getDescriptor().findFieldByNumber(item.getPayloadCase().getNumber());
	}

	private static Message payload(SyncItem item) {
		return (Message) item.getField(fieldOf(item));
	}

	private static FieldDescriptor fd(Message m, String name) {
		return m.getDescriptorForType().findFieldByName(name);
	}

	private static Object field(Message m, String name) {
		return m.getField(fd(m, name));
	}

	/** Sets sync_id and version, and local_id when given (cleared otherwise). */
	private static Message ids(Message m, long syncId, long version, Long localId) {
		Message.Builder b = m.toBuilder().setField(fd(m, "sync_id"), syncId).setField(fd(m, "version"), version);
		if (localId != null && localId > 0) {
			b.setField(fd(m, "local_id"), localId);
		} else {
			b.clearField(fd(m, "local_id"));
		}
		return b.build();
	}
}
