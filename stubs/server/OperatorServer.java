/*
 * Stand-in for the operator's server: the service that commands the telephone switches (callback
 * calls, SMS) and signs users in. It is not rebuilt here, only stood in for, so that the app can be
 * run and tested without it. Every reply is computed from the request and the accounts read from
 * stubs/server/accounts.txt (system property stub.accounts); requests change the accounts in memory
 * only, never the file. Verification codes that the real service would send by SMS or e-mail are
 * listed at GET /outbox instead. An SMS is reported delivered (smsdlr.php status 1), unless its
 * destination has fewer than 8 digits: then it is undelivered (status 2, the reason in statusmsg).
 *
 * Run by hand from the project root (JDK 17, nothing but the JDK):
 *   keytool -genkeypair -keyalg RSA -alias stub -storetype PKCS12 -keystore target/stub-server.p12 \
 *       -storepass changeit -keypass changeit -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1
 *   java -Dstub.keystore=target/stub-server.p12 -Dstub.port=18443 stubs/server/OperatorServer.java
 * Tests may also start it in-process: new OperatorServer(port, keystore, accounts).start().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OperatorServer {

	static final char[] STORE_PASSWORD = "changeit".toCharArray();
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);
	static final String ABOUT_URL = "https://www.provider.example/about";

	/** A subscriber account; the fields follow one "account|..." line of accounts.txt. */
	static final class Account {
		String user, password, cardId, countryCode, callerNumber;
		List<String> forwarded = new ArrayList<>();
		String balance, expiryDate, ddiNumber, ddiExpiryDate, email, language;
	}

	/** A calling card the operator sells. */
	static final class Card {
		String id, name;
		List<String> languages = new ArrayList<>();
	}

	/** An SMS accepted for delivery. */
	static final class SentSms {
		final String user, to, msg;

		SentSms(String user, String to, String msg) {
			this.user = user;
			this.to = to;
			this.msg = msg;
		}
	}

	private final int port;
	private final Path keystore;
	private final Map<String, Card> cards = new LinkedHashMap<>();
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, SentSms> sms = new HashMap<>();
	private final Map<String, String> latestCode = new HashMap<>();
	private final List<String> outbox = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private long nextSmsId = 500001;
	private HttpsServer server;
	private ExecutorService executor;

	public OperatorServer(int port, Path keystore, Path accountsFile) throws IOException {
		this.port = port;
		this.keystore = keystore;
		load(Files.readAllLines(accountsFile, StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("stub.port", "18443"));
		Path keystore = Paths.get(System.getProperty("stub.keystore", "target/stub-server.p12"));
		Path accountsFile = Paths.get(System.getProperty("stub.accounts", "stubs/server/accounts.txt"));
		OperatorServer s = new OperatorServer(port, keystore, accountsFile);
		s.start();
		System.out.println("Operator server stand-in on https://localhost:" + port + "/ ("
				+ s.accounts.size() + " accounts, " + s.cards.size() + " cards)");
	}

	// ---------------------------------------------------------------- life cycle

	public synchronized void start() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			ks.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int port() {
		return port;
	}

	/** The verification codes "sent" so far, one "user code" line each, oldest first. */
	public synchronized List<String> outbox() {
		return new ArrayList<>(outbox);
	}

	// ---------------------------------------------------------------- data

	private void load(List<String> lines) {
		for (String line : lines) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("card")) {
				Card c = new Card();
				c.id = f[1];
				c.name = f[2];
				c.languages.addAll(list(f[3]));
				cards.put(c.id, c);
			} else if (f[0].equals("account")) {
				Account a = new Account();
				a.user = f[1];
				a.password = f[2];
				a.cardId = f[3];
				a.countryCode = f[4];
				a.callerNumber = f[5];
				a.forwarded.addAll(list(f[6]));
				a.balance = f[7];
				a.expiryDate = f[8];
				a.ddiNumber = f[9];
				a.ddiExpiryDate = f[10];
				a.email = f[11];
				a.language = f[12];
				accounts.put(a.user, a);
			} else {
				throw new IllegalArgumentException("accounts file: unknown record " + line);
			}
		}
	}

	private static List<String> list(String commaSeparated) {
		List<String> out = new ArrayList<>();
		for (String s : commaSeparated.split(",")) if (!s.isBlank()) out.add(s.trim());
		return out;
	}

	/** The account for u if p is its password and cardid its card, else null. */
	private Account signIn(Map<String, String> q) {
		Account a = accounts.get(q.getOrDefault("u", ""));
		if (a == null || !a.password.equals(q.get("p")) || !a.cardId.equals(q.get("cardid"))) return null;
		return a;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String script = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			String body;
			String type = "text/xml; charset=UTF-8";
			int status = 200;
			synchronized (this) {
				if (script.equals("outbox")) {
					StringBuilder sb = new StringBuilder();
					for (String line : outbox) sb.append(line).append('\n');
					body = sb.toString();
					type = "text/plain; charset=UTF-8";
				} else {
					body = reply(script, q);
					if (body == null) {
						status = 404;
						body = "Not found: " + path + "\n";
						type = "text/plain; charset=UTF-8";
					}
				}
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** Splits on "&" and the first "="; values are URL-decoded, or kept as sent if not decodable. */
	static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException notEncoded) {
				// kept as sent
			}
			q.put(key, value);
		}
		return q;
	}

	/** The XML reply for a script, or null if there is no such script. */
	private String reply(String script, Map<String, String> q) {
		switch (script) {
		case "getcardlist.php": return cardList();
		case "login.php": return login(q);
		case "callback.php": return callback(q);
		case "checkbalance2.php": return checkBalance(q);
		case "sms.php": return sendSms(q);
		case "smsdlr.php": return smsDelivery(q);
		case "setcallernumber.php": return setCallerNumber(q);
		case "deletenumber.php": return deleteNumber(q);
		case "changepassword.php": return changePassword(q);
		case "getverification.php": return getVerification(q);
		case "forgotpassword.php": return forgotPassword(q);
		case "register.php": return register(q);
		default: return null;
		}
	}

	// ---------------------------------------------------------------- scripts

	private String cardList() {
		Xml x = new Xml(20001, "OK").el("abouturl", ABOUT_URL);
		for (Card c : cards.values()) {
			x.open("card").el("id", c.id).el("name", c.name);
			for (String l : c.languages) x.el("language", l);
			x.close("card");
		}
		return x.end();
	}

	private String login(Map<String, String> q) {
		Account a = accounts.get(q.getOrDefault("u", ""));
		if (a == null) return new Xml(1004, "Invalid login ID.").end();
		if (signIn(q) == null) return new Xml(1000, "Wrong number or password.").end();
		Xml x = new Xml(1001, "Login successful.")
				.el("countrycode", a.countryCode)
				.el("callernumber", a.callerNumber);
		for (String n : a.forwarded) x.el("callforwardnumber", n);
		Card card = cards.get(a.cardId);
		String language = card == null || card.languages.isEmpty() || card.languages.contains(a.language)
				? a.language : card.languages.get(0);
		return x.el("balance", a.balance)
				.el("ddinumber", a.ddiNumber)
				.el("ddiexpirydate", a.ddiExpiryDate)
				.el("paymenturl", "https://pay.provider.example/topup")
				.el("didurl", "https://did.provider.example/buy")
				.el("abouturl", ABOUT_URL)
				.el("supporturl", "https://support.provider.example/")
				.el("ratesurl", "https://www.provider.example/rates")
				.el("cardlanguage", language)
				.end();
	}

	private String callback(Map<String, String> q) {
		Account a = signIn(q);
		if (a == null) return new Xml(2005, "Login failed.").end();
		String d = q.getOrDefault("d", "");
		if (!d.matches("[0-9]{6,}")) return new Xml(2003, "Invalid destination number: " + d).end();
		String c = q.getOrDefault("c", "");
		if (c.isEmpty()) c = a.callerNumber;
		return new Xml(2001, "Your call is being connected. We will call you at " + c
				+ ", then connect you to " + d + ".").end();
	}

	private String checkBalance(Map<String, String> q) {
		Account a = signIn(q);
		if (a == null) return new Xml(3002, "Login failed.").end();
		return new Xml(3001, "Balance request successful.")
				.el("balance", a.balance)
				.el("expirydate", a.expiryDate)
				.el("ddinumber", a.ddiNumber)
				.el("ddiexpirydate", a.ddiExpiryDate)
				.end();
	}

	private String sendSms(Map<String, String> q) {
		Account a = signIn(q);
		if (a == null) return new Xml(32003, "Login failed.").end();
		List<String> to = new ArrayList<>();
		for (String n : q.getOrDefault("to", "").split(";")) if (!n.isBlank()) to.add(n.trim());
		if (to.isEmpty()) return new Xml(32004, "No destination number.").end();
		List<String> ids = new ArrayList<>();
		for (String n : to) {
			String id = String.valueOf(nextSmsId++);
			sms.put(id, new SentSms(a.user, n, q.getOrDefault("msg", "")));
			ids.add(id);
		}
		return new Xml(32001, "Message sent to " + to.size() + (to.size() == 1 ? " number." : " numbers."))
				.el("smsid", String.join(";", ids)).end();
	}

	private String smsDelivery(Map<String, String> q) {
		SentSms s = sms.get(q.getOrDefault("smsid", ""));
		if (s == null) return new Xml(33004, "Invalid SMS id.").end();
		Account a = signIn(q);
		if (a == null || !a.user.equals(s.user)) return new Xml(33002, "Login failed.").end();
		if (s.to.replaceAll("[^0-9]", "").length() < 8)
			return new Xml(33001, "OK").el("status", "2")
					.el("statusmsg", "Undelivered: " + s.to + " is not a phone number.").end();
		return new Xml(33001, "OK").el("status", "1").el("statusmsg", "Delivered to " + s.to).end();
	}

	private String setCallerNumber(Map<String, String> q) {
		Account a = signIn(q);
		String n = q.getOrDefault("n", "").trim();
		if (a == null) return new Xml(7000, "Login failed.").end();
		if (n.isEmpty()) return new Xml(7000, "Please enter a caller number.").end();
		a.callerNumber = n;
		if (!n.equals(a.user) && !a.forwarded.contains(n)) a.forwarded.add(n);
		return new Xml(7001, "Caller number changed to " + n + ".").end();
	}

	private String deleteNumber(Map<String, String> q) {
		Account a = signIn(q);
		String n = q.getOrDefault("n", "").trim();
		if (a == null) return new Xml(30000, "Login failed.").end();
		if (!a.forwarded.remove(n)) return new Xml(30000, "Number " + n + " is not on your list.").end();
		if (n.equals(a.callerNumber)) a.callerNumber = a.user;
		return new Xml(30001, "Number " + n + " deleted.").end();
	}

	private String changePassword(Map<String, String> q) {
		Account a = signIn(q);
		if (a == null) return new Xml(13002, "Wrong old password.").end();
		String nw = q.getOrDefault("new", "");
		if (nw.length() < 6) return new Xml(13000, "The new password must have at least 6 characters.").end();
		a.password = nw;
		return new Xml(13001, "Password changed.").end();
	}

	private String getVerification(Map<String, String> q) {
		String u = q.getOrDefault("u", "");
		String type = q.getOrDefault("type", "");
		boolean known = accounts.containsKey(u);
		if (type.equals("forgotpassword") && !known) return new Xml(23053, "Invalid username.").end();
		if (type.equals("register") && known) return new Xml(23058, "This number is already registered.").end();
		if (u.isEmpty()) return new Xml(23050, "Please enter your number.").end();
		String code;
		do {
			code = String.format("%06d", random.nextInt(1_000_000));
		} while (code.equals(latestCode.get(u)));
		latestCode.put(u, code);
		outbox.add(u + " " + code);
		return new Xml(23051, "A verification code has been sent to you.").end();
	}

	private boolean codeMatches(Map<String, String> q) {
		String code = latestCode.get(q.getOrDefault("u", ""));
		return code != null && code.equals(q.getOrDefault("verifycode", "").trim());
	}

	private String forgotPassword(Map<String, String> q) {
		Account a = accounts.get(q.getOrDefault("u", ""));
		if (a == null || !codeMatches(q)) return new Xml(29004, "Invalid verification code.").end();
		a.password = q.getOrDefault("p", "");
		return new Xml(29001, "Your password has been reset.").end();
	}

	private String register(Map<String, String> q) {
		String u = q.getOrDefault("u", "");
		if (!codeMatches(q)) return new Xml(1067, "Invalid verification code.").end();
		if (accounts.containsKey(u)) return new Xml(1058, "This number is already registered.").end();
		Account a = new Account();
		a.user = u;
		a.password = q.getOrDefault("p", "");
		a.cardId = q.getOrDefault("cardid", "");
		String cc = q.getOrDefault("countrycode", "").trim();
		a.countryCode = cc.isEmpty() || cc.startsWith("+") ? cc : "+" + cc;
		a.callerNumber = u;
		a.balance = "0.00";
		a.expiryDate = LocalDate.now().plusYears(1).format(DATE);
		a.ddiNumber = "";
		a.ddiExpiryDate = "";
		a.email = q.getOrDefault("email", "");
		a.language = q.getOrDefault("language", "");
		accounts.put(u, a);
		return new Xml(1051, "Registration successful.").end();
	}

	// ---------------------------------------------------------------- XML

	/** Builds one reply: <response><resultcode/><resultmsg/>...</response>. */
	static final class Xml {
		private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");

		Xml(int code, String msg) {
			el("resultcode", String.valueOf(code));
			el("resultmsg", msg);
		}

		Xml el(String name, String text) {
			sb.append('<').append(name).append('>').append(escape(text == null ? "" : text))
					.append("</").append(name).append('>');
			return this;
		}

		Xml open(String name) {
			sb.append('<').append(name).append('>');
			return this;
		}

		Xml close(String name) {
			sb.append("</").append(name).append('>');
			return this;
		}

		String end() {
			return sb.append("</response>\n").toString();
		}

		static String escape(String s) {
			StringBuilder out = new StringBuilder(s.length());
			for (char ch : s.toCharArray()) {
				switch (ch) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(ch);
				}
			}
			return out.toString();
		}
	}
}
