// A stand-in for the online leader-board server that HybridController.run() talks to.
// Run: java stubs/LeaderboardServer.java <port>   (listens on 127.0.0.1:<port>; port 0 picks a free one)
// It answers POST /services/hybrid/<action> in the DataOutput/DataInput format run() uses and
// keeps accounts and reported scores in memory only. It sends no SMS: a new account's password
// is printed here instead.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LeaderboardServer {
	private static final String PATH = "/services/hybrid/";
	private static final List<String> ACTIONS = List.of("createAccount", "login", "reportStats", "getLeaderBoard", "createValidatedAccount", "findAccountByPhoneNumber");
	// one table of the JSON that HybridController.scoresJson() builds
	private static final Pattern TABLE = Pattern.compile("\"T-(\\d{1,4})\":\\{\"key\":\"T-\\1-C-0\",\"order\":\"([ad])\",\"table\":\\[\\{\"T-\\1-C-0\":\\[(-?\\d{1,9})\\]\\}\\]\\}");
	private static final int MAX_ROWS = 8;

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Account> sessions = new HashMap<>();
	// table index -> true when a lower value is better, as the last report said
	private final Map<Integer, Boolean> ascending = new TreeMap<>();
	private final SecureRandom random = new SecureRandom();

	private static final class Account {
		String name, phone, password, token;
		int points, reports;
		final Map<Integer, Integer> best = new HashMap<>();
	}

	private static final class Refused extends Exception {
		final int status;
		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: java stubs/LeaderboardServer.java <port>");
			System.exit(2);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext(PATH, new LeaderboardServer()::handle);
		server.start();
		System.out.println("leader-board stand-in on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String action = exchange.getRequestURI().getPath().substring(PATH.length());
		if (!method.equals("POST") || !ACTIONS.contains(action)) {
			exchange.sendResponseHeaders(method.equals("POST") ? 404 : 405, -1);
			exchange.close();
			System.out.println(method + " " + exchange.getRequestURI() + " -> refused");
			return;
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(reply);
		String header = "?";
		String result;
		try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
			header = "game " + in.readUTF() + ", carrier " + in.readUTF() + ", version " + in.readUTF();
			synchronized (this) {
				result = answer(action, in, out);
			}
		} catch (Refused r) {
			reply.reset();
			out.writeInt(r.status);
			out.writeUTF(r.getMessage());
			result = "status " + r.status + ": " + r.getMessage();
		} catch (IOException e) {
			reply.reset();
			out.writeInt(1);
			out.writeUTF("Bad request");
			result = "status 1: bad request (" + e + ")";
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, reply.size());
		exchange.getResponseBody().write(reply.toByteArray());
		exchange.close();
		System.out.println(action + " [" + header + "] -> " + result);
	}

	private String answer(String action, DataInputStream in, DataOutputStream out) throws IOException, Refused {
		if (action.equals("createAccount") || action.equals("createValidatedAccount")) {
			String name = in.readUTF().trim();
			String phone = in.readUTF().trim();
			String language = in.readUTF();
			String locale = in.readUTF();
			in.readUTF();
			in.readUTF();
			if (name.isEmpty()) throw new Refused(1, "Please enter a name");
			if (accounts.containsKey(name.toLowerCase())) throw new Refused(300, "The name " + name + " is taken");
			Account a = new Account();
			a.name = name;
			a.phone = phone;
			// the client's password field takes 4 characters
			a.password = String.format("%04d", random.nextInt(10000));
			accounts.put(name.toLowerCase(), a);
			System.out.println("password for " + name + ": " + a.password);
			out.writeInt(0);
			if (action.equals("createValidatedAccount")) out.writeUTF(startSession(a));
			return "ok, account " + name + " (phone " + phone + ", " + language + ", " + locale + ")";
		}
		if (action.equals("login")) {
			String name = in.readUTF().trim();
			String password = in.readUTF();
			in.readUTF();
			Account a = accounts.get(name.toLowerCase());
			if (a == null || !a.password.equals(password)) throw new Refused(200, "Wrong name or password");
			out.writeInt(0);
			out.writeUTF(startSession(a));
			return "ok, " + a.name + " logged in";
		}
		if (action.equals("reportStats")) {
			Account a = session(in.readUTF());
			int counter6 = in.readInt();
			int counter7 = in.readInt();
			int points = in.readInt();
			Map<Integer, int[]> scores = parseScores(in.readUTF());
			a.points += points;
			a.reports++;
			for (Map.Entry<Integer, int[]> e : scores.entrySet()) {
				boolean lowerBetter = e.getValue()[1] == 1;
				Integer old = a.best.get(e.getKey());
				ascending.put(e.getKey(), lowerBetter);
				if (old == null || (lowerBetter ? e.getValue()[0] < old : e.getValue()[0] > old)) a.best.put(e.getKey(), e.getValue()[0]);
			}
			out.writeInt(0);
			return "ok, " + a.name + " +" + points + " points (client counters " + counter6 + ", " + counter7 + "), best " + a.best;
		}
		if (action.equals("getLeaderBoard")) {
			Account a = session(in.readUTF());
			int rows = Math.max(0, Math.min(MAX_ROWS, in.readInt()));
			in.readInt();
			// the client asks for its score tables first..last (0..tables-1) and indexes the boards so
			int first = in.readInt();
			int last = in.readInt();
			if (first < 0 || last < first || last - first > 1000) throw new Refused(1, "Bad table range");
			out.writeInt(0);
			out.writeUTF(accounts.size() + (accounts.size() == 1 ? " player" : " players") + " on the leader board");
			out.writeInt(a.points);
			out.writeInt(a.reports);
			out.writeInt(0);
			out.writeInt(0);
			for (int t = first; t <= last; t++) {
				final int table = t;
				final int sign = ascending.getOrDefault(table, true) ? 1 : -1;
				List<Account> players = new ArrayList<>();
				for (Account p : accounts.values()) {
					if (p.best.containsKey(table)) players.add(p);
				}
				players.sort((x, y) -> x.best.get(table).equals(y.best.get(table)) ? x.name.compareTo(y.name) : sign * Integer.compare(x.best.get(table), y.best.get(table)));
				writeBoard(out, players, a, rows, p -> p.best.get(table));
			}
			List<Account> players = new ArrayList<>(accounts.values());
			players.sort((x, y) -> x.points == y.points ? x.name.compareTo(y.name) : Integer.compare(y.points, x.points));
			writeBoard(out, players, a, rows, p -> p.points);
			out.writeBoolean(false);
			return "ok, " + (last - first + 2) + " boards for " + a.name;
		}
		// findAccountByPhoneNumber: the client sends no phone number, so there is nothing to look up
		throw new Refused(1, "No phone number was sent: log in with your name and password");
	}

	// one board: rows of rank, name and value, with the player count and the player's own rank
	private static void writeBoard(DataOutputStream out, List<Account> players, Account player, int rows, ToIntFunction<Account> value) throws IOException {
		int[] ranks = new int[players.size()];
		int own = -1;
		for (int i = 0; i < ranks.length; i++) {
			boolean tie = (i > 0) && (value.applyAsInt(players.get(i)) == value.applyAsInt(players.get(i - 1)));
			ranks[i] = tie ? ranks[i - 1] : i + 1;
			if (players.get(i) == player) own = ranks[i];
		}
		int count = Math.min(rows, players.size());
		out.writeBoolean(true);
		out.writeInt(count);
		out.writeInt(3);
		out.writeInt(players.size());
		out.writeInt(own);
		for (int i = 0; i < count; i++) {
			out.writeUTF(Integer.toString(ranks[i]));
			out.writeUTF(players.get(i).name);
			out.writeUTF(Integer.toString(value.applyAsInt(players.get(i))));
		}
	}

	private String startSession(Account a) {
		sessions.remove(a.token);
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		a.token = HexFormat.of().formatHex(bytes);
		sessions.put(a.token, a);
		return a.token;
	}

	private Account session(String token) throws Refused {
		Account a = sessions.get(token);
		if (a == null) throw new Refused(100, "Please log in again");
		return a;
	}

	// table index -> {best value, 1 when lower is better}; reads only the shape scoresJson() writes
	private static Map<Integer, int[]> parseScores(String json) throws Refused {
		Map<Integer, int[]> scores = new TreeMap<>();
		Matcher m = TABLE.matcher(json);
		int pos = 1, end = json.length() - 1;
		if (!json.startsWith("{") || !json.endsWith("}")) throw new Refused(1, "Bad scores");
		while (pos < end) {
			if (!scores.isEmpty() && json.charAt(pos++) != ',') throw new Refused(1, "Bad scores");
			if (!m.region(pos, end).lookingAt() || scores.containsKey(Integer.parseInt(m.group(1)))) throw new Refused(1, "Bad scores");
			scores.put(Integer.parseInt(m.group(1)), new int[] {Integer.parseInt(m.group(3)), m.group(2).equals("a") ? 1 : 0});
			pos = m.end();
		}
		return scores;
	}
}
