/*
 * LeaderboardServer: a plain stand-in for the game's leaderboard server, for local runs and tests.
 * It is NOT the real service. All state is kept in memory and is lost when the process ends.
 *
 * It is written from the client side of the protocol (LeaderBoardMidlet.run()): every request is a
 * POST to /services/hybrid/<endpoint> whose body is DataOutputStream data (writeUTF / writeInt).
 * Every answer is computed from what it was sent: accounts, reported totals and scores.
 *
 * Run: java stubs/LeaderboardServer.java [port]   (port 0 or absent picks a free port)
 * The first line on stdout is "listening on <port>". Binds to 127.0.0.1 only.
 *
 * Reply codes: 0 ok, 1 bad input / unknown request, 2 name taken, 3 wrong login, 100 unknown session.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LeaderboardServer {

    static final String PREFIX = "/services/hybrid/";
    static final Pattern SCORE = Pattern.compile("\"T-(\\d+)-C-(\\d+)\":\\[(-?\\d+)\\]");

    static final class Account {
        final String name, password;
        int games, points;
        final Map<Integer, Map<Integer, Integer>> best = new HashMap<>(); // board -> column -> best value

        Account(String name, String password) { this.name = name; this.password = password; }
    }

    /** A reply that is not code 0: written as int code, then UTF message. */
    static final class Failure extends Exception {
        final int code;
        Failure(int code, String message) { super(message); this.code = code; }
    }

    private final Object lock = new Object();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<Integer, Integer> columnsSeen = new HashMap<>(); // board -> max column + 1

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        LeaderboardServer server = new LeaderboardServer();
        http.createContext(PREFIX, server::handle);
        http.start();
        System.out.println("listening on " + http.getAddress().getPort());
        System.out.flush();
    }

    void handle(HttpExchange ex) throws IOException {
        byte[] body;
        int status = 200;
        try (DataInputStream in = new DataInputStream(ex.getRequestBody())) {
            String endpoint = ex.getRequestURI().getPath().substring(PREFIX.length());
            in.readUTF(); // gameId
            in.readUTF(); // deviceSessionId
            in.readUTF(); // midletVersion
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            try {
                synchronized (lock) {
                    answer(endpoint, in, out);
                }
            } catch (Failure f) {
                bo.reset();
                out.writeInt(f.code);
                out.writeUTF(f.getMessage());
            }
            out.flush();
            body = bo.toByteArray();
        } catch (IOException | RuntimeException e) { // EOF, bad UTF and the like
            status = 400;
            body = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    void answer(String endpoint, DataInputStream in, DataOutputStream out) throws IOException, Failure {
        switch (endpoint) {
            case "createAccount": {
                String name = in.readUTF(), password = in.readUTF();
                in.readUTF(); in.readUTF(); in.readUTF(); in.readUTF(); // language, locale, userId, flag
                if (name.isEmpty() || password.isEmpty()) throw new Failure(1, "Name and password are required");
                if (accounts.containsKey(name)) throw new Failure(2, "The name " + name + " is already taken");
                accounts.put(name, new Account(name, password));
                out.writeInt(0);
                break;
            }
            case "login": {
                String name = in.readUTF(), password = in.readUTF();
                in.readUTF(); // userId
                Account a = accounts.get(name);
                if (a == null || !a.password.equals(password)) throw new Failure(3, "Wrong name or password");
                String key = UUID.randomUUID().toString().replace("-", "");
                sessions.put(key, a);
                out.writeInt(0);
                out.writeUTF(key);
                break;
            }
            case "reportStats": {
                Account a = session(in.readUTF());
                in.readInt(); // reportNumber
                int games = in.readInt(), points = in.readInt();
                String json = in.readUTF();
                a.games += games;
                a.points += points;
                Matcher m = SCORE.matcher(json);
                while (m.find()) {
                    int b = Integer.parseInt(m.group(1)), c = Integer.parseInt(m.group(2));
                    int v = Integer.parseInt(m.group(3));
                    a.best.computeIfAbsent(b, k -> new HashMap<>()).merge(c, v, Math::max); // order "d"
                    columnsSeen.merge(b, c + 1, Math::max);
                }
                out.writeInt(0);
                break;
            }
            case "getLeaderBoard": {
                Account me = session(in.readUTF());
                int top = in.readInt();
                boolean withOwn = in.readInt() == 1;
                int offset = in.readInt(), limit = in.readInt();
                List<Account> byPoints = new ArrayList<>(accounts.values());
                byPoints.sort(Comparator.comparingInt((Account a) -> -a.points).thenComparing(a -> a.name));
                out.writeInt(0);
                out.writeUTF(accounts.size() + " players on this server");
                out.writeInt(me.games);
                out.writeInt(me.points);
                out.writeInt(byPoints.indexOf(me) + 1);
                out.writeInt(accounts.size());
                for (int b = offset; b <= limit; b++) {
                    final int board = b;
                    int cols = columnsSeen.getOrDefault(b, 1);
                    List<Account> ranked = new ArrayList<>();
                    for (Account a : accounts.values()) if (a.best.containsKey(board)) ranked.add(a);
                    ranked.sort(Comparator.comparingInt((Account a) -> -score(a, board, 0)).thenComparing(a -> a.name));
                    writeBlock(out, ranked, me, top, withOwn, 2 + cols, a -> {
                        String[] cells = new String[cols];
                        for (int c = 0; c < cols; c++) cells[c] = String.valueOf(score(a, board, c));
                        return cells;
                    });
                }
                writeBlock(out, byPoints, me, top, withOwn, 3, a -> new String[]{String.valueOf(a.points)});
                out.writeBoolean(false);
                break;
            }
            default:
                throw new Failure(1, "Unknown request");
        }
    }

    Account session(String key) throws Failure {
        Account a = sessions.get(key);
        if (a == null) throw new Failure(100, "Session expired, please log in again");
        return a;
    }

    static int score(Account a, int board, int column) {
        return a.best.getOrDefault(board, Map.of()).getOrDefault(column, 0);
    }

    /** One block: true, rows, columns, players, ownPosition, then rows*columns cells (position, name, values...). */
    static void writeBlock(DataOutputStream out, List<Account> ranked, Account me, int top, boolean withOwn,
                           int columns, java.util.function.Function<Account, String[]> values) throws IOException {
        int own = ranked.indexOf(me) + 1;
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < Math.min(top, ranked.size()); i++) rows.add(i);
        if (withOwn && own > top) rows.add(own - 1);
        out.writeBoolean(true);
        out.writeInt(rows.size());
        out.writeInt(columns);
        out.writeInt(ranked.size());
        out.writeInt(own);
        for (int i : rows) {
            Account a = ranked.get(i);
            out.writeUTF(String.valueOf(i + 1));
            out.writeUTF(a.name);
            for (String v : values.apply(a)) out.writeUTF(v);
        }
    }
}
