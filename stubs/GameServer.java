// Stand-in for the game hall's server, which can't be had: a plain Java SE program that seats the
// clients at tables and runs the four games the way shared/PROTOCOL.md describes, so that the
// client can be started and played. It is not the real server.
//
//   java stubs/GameServer.java [port [players]]     (defaults 9300 and 1)
//
// players: how many human players a round waits for. Every message in and out is printed.

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

/**
 * Accepts loopback TCP connections and gives each client a thread that reads UTF strings, each
 * beginning with a five-digit code; every message is handled while holding the shared lock, and an
 * empty string acts as an ack, cancel or leave depending on the player's state. Codes 20300 to
 * 20303 seat the player at the first table with a free seat for that game, or at a new table, and
 * mark the player ready. Once enough humans are seated and every occupant is ready, a round
 * starts. For the card game, empty seats are filled with computer players, and a single scheduled
 * timer drives bidding and play; each turn's delayed action runs only if turnId has not moved on.
 * Results adjust every playing seat's score and end the round.
 */
public class GameServer {
    static final char FIELD = '\uFFFE', RECORD = '\uFFFD', HEADER = '\uFFFF';
    static final String[] PHRASES = {"你好，很高兴见到你！", "快点吧，我等得花儿都谢了", "不好意思，刚才网络不太好", "再来一局！", "谢谢，承让了"};
    static final int BID_SECONDS = 15, PLAY_SECONDS = 20;

    static int players = 1;
    static int nextId = 1;
    static final List<Table> tables = new ArrayList<>();
    static final Random random = new Random();
    static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    static final Object lock = new Object();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9300;
        players = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("stand-in game server on 127.0.0.1:" + port + ", a round waits for " + players + " player(s)");
        while (true) {
            Socket socket = server.accept();
            Player player = new Player(socket);
            new Thread(player::serve).start();
        }
    }

    static String show(String body) {
        StringBuilder b = new StringBuilder();
        for (char c : body.toCharArray()) {
            if (c >= 32 && c < 127 || c >= 0x3000 && c < 0xa000 || c >= 0xff00 && c < 0xfff0) {
                b.append(c);
            } else {
                b.append('<').append((int) c).append('>');
            }
        }
        return b.toString();
    }

    static String text(Object... parts) {
        StringBuilder b = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof Integer) {
                b.append((char) (int) (Integer) part);
            } else {
                b.append(part);
            }
        }
        return b.toString();
    }

    static String phraseList() {
        StringBuilder b = new StringBuilder(text(PHRASES.length, 0));
        for (String phrase : PHRASES) {
            b.append(phrase).append(FIELD);
        }
        return b.toString();
    }

    static class Player {
        final Socket socket;
        DataOutputStream out;
        final int id;
        final boolean human;
        String name;
        int score = 100, avatar, team, seat = -1;
        Table table;
        boolean ready, playing, out_, trustee, acknowledging;

        Player(Socket socket) {
            this.socket = socket;
            this.human = socket != null;
            synchronized (lock) {
                id = nextId++;
            }
            name = (human ? "玩家" : "电脑") + id;
            avatar = id % 8;
        }

        String record() {
            String[] fields = new String[19];
            Arrays.fill(fields, "");
            fields[0] = String.valueOf(id);
            fields[7] = String.valueOf(score);
            fields[11] = name;
            fields[15] = String.valueOf(avatar);
            fields[18] = String.valueOf(team);
            return String.join(",", fields);
        }

        void send(int code, String body) {
            if (!human || out == null) {
                return;
            }
            System.out.println("out seat " + seat + " " + code + " " + show(body));
            try {
                synchronized (out) {
                    out.writeInt(code);
                    out.writeUTF(body);
                    out.flush();
                }
            } catch (IOException e) {
                System.out.println("seat " + seat + ": " + e);
            }
        }

        void serve() {
            try {
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    String message = in.readUTF();
                    System.out.println("in  seat " + seat + " " + (message.isEmpty() ? "(empty)" : show(message)));
                    synchronized (lock) {
                        receive(message);
                    }
                }
            } catch (IOException e) {
                System.out.println("player " + id + " gone: " + e);
            }
            synchronized (lock) {
                if (table != null) {
                    table.lost(this);
                }
            }
        }

        void receive(String message) {
            if (message.isEmpty()) {
                if (table != null) {
                    table.empty(this);
                }
                return;
            }
            int code = Integer.parseInt(message.substring(0, 5));
            String rest = message.substring(5);
            if (code >= 20300 && code <= 20303) {
                if (table == null) {
                    Table.join(this, code - 20300);
                }
                table.ready(this, rest.isEmpty() ? 0 : rest.charAt(0));
            } else if (table != null && playing) {
                table.game(this, code, rest);
            }
        }
    }

    static class Table {
        final int game;           // 0 blocks, 1 match-3, 2 link, 3 doudizhu
        final Player[] seats;
        boolean round;
        Doudizhu doudizhu;

        Table(int game) {
            this.game = game;
            seats = new Player[game == 3 ? 3 : 4];
        }

        static void join(Player player, int game) {
            Table table = null;
            for (Table t : tables) {
                if (t.game == game && t.free() >= 0) {
                    table = t;
                }
            }
            if (table == null) {
                table = new Table(game);
                tables.add(table);
            }
            table.sit(player, table.free());
            StringBuilder body = new StringBuilder(text(table.seats.length, 2, player.seat));
            for (Player p : table.seats) {
                body.append(p == null ? "0" : p.record()).append(FIELD);
            }
            player.send(120300, body.toString());
            table.line(player.name + " 进入了牌桌");
        }

        int free() {
            for (int i = 0; i < seats.length; i++) {
                if (seats[i] == null) {
                    return i;
                }
            }
            return -1;
        }

        void sit(Player player, int seat) {
            player.table = this;
            player.seat = seat;
            seats[seat] = player;
            seatChanged(player, 0, player);
        }

        void seatChanged(Player player, int action, Player except) {
            String body = text(player.seat, action) + (action == 2 ? "0" : player.record());
            for (Player p : seats) {
                if (p != null && p != except) {
                    p.send(120301, body);
                }
            }
        }

        void line(String message) {
            for (Player p : seats) {
                if (p != null) {
                    p.send(120302, text(0, 0, 2) + HEADER + message);
                }
            }
        }

        void ready(Player player, int team) {
            player.ready = true;
            player.team = team;
            seatChanged(player, 4, null);
            start();
        }

        void empty(Player player) {
            if (player.playing) {
                if (game == 3) {
                    doudizhu.empty(player);
                } else {
                    battleDone(player);
                }
            } else if (player.acknowledging) {
                player.acknowledging = false;
            } else if (player.ready) {
                player.ready = false;
                seatChanged(player, 5, null);
            } else {
                leave(player);
            }
        }

        void leave(Player player) {
            seatChanged(player, 2, null);
            seats[player.seat] = null;
            player.table = null;
            player.seat = -1;
            player.ready = false;
            line(player.name + " 离开了牌桌");
            boolean humans = false;
            for (Player p : seats) {
                humans |= p != null && p.human;
            }
            if (!humans) {
                tables.remove(this);
            }
        }

        void lost(Player player) {
            if (player.playing && game == 3) {
                player.trustee = true;      // the round goes on without its player
                doudizhu.gone.add(player);
                return;
            }
            if (player.playing) {
                if (game == 0 && !player.out_) {
                    blocksOut(player);
                }
                player.playing = false;
                if (round && playingCount() == 0) {
                    endRound();
                }
            }
            leave(player);
        }

        int humans() {
            int n = 0;
            for (Player p : seats) {
                n += p != null && p.human ? 1 : 0;
            }
            return n;
        }

        int playingCount() {
            int n = 0;
            for (Player p : seats) {
                n += p != null && p.playing && !p.out_ ? 1 : 0;
            }
            return n;
        }

        void start() {
            if (round || humans() < players) {
                return;
            }
            for (Player p : seats) {
                if (p != null && !p.ready) {
                    return;
                }
            }
            round = true;
            if (game == 3) {
                for (int i = 0; i < seats.length; i++) {
                    if (seats[i] == null) {
                        Player computer = new Player(null);
                        sit(computer, i);
                        computer.ready = true;
                        seatChanged(computer, 4, null);
                    }
                }
            }
            for (Player p : seats) {
                if (p != null) {
                    p.playing = true;
                    p.out_ = false;
                    p.acknowledging = false;
                }
            }
            if (game == 3) {
                doudizhu = new Doudizhu(this);
                doudizhu.deal(true);
                return;
            }
            int seed = 1 + random.nextInt(9999);
            String head;
            if (game == 0) {
                head = text(seed, 5, 30);           // item limit, item chance %
            } else if (game == 1) {
                head = text(seed, 1, 25);           // combo needed for items, item chance %
            } else {
                head = text(seed, 8);               // items on the board
            }
            broadcast(140000 + game * 1000, head + phraseList());
        }

        void broadcast(int code, String body) {
            for (Player p : seats) {
                if (p != null && p.playing) {
                    p.send(code, body);
                }
            }
        }

        void game(Player player, int code, String rest) {
            int base = code % 1000;
            if (game == 3) {
                doudizhu.message(player, code, rest);
            } else if (base == 30 && game == 0) {
                int lines = rest.charAt(0);
                for (Player p : seats) {
                    if (p != null && p.playing) {
                        p.send(140030, text(player.seat, lines, p == player ? 0 : Math.max(lines - 1, 0)));
                    }
                }
            } else if (base == 30) {
                for (Player p : seats) {
                    if (p != null && p.playing && p != player) {
                        p.send(140030 + game * 1000, text(player.seat, (int) rest.charAt(0)));
                    }
                }
            } else if (base == 40) {
                broadcast(140040 + game * 1000, text(player.seat) + rest);
            } else if (base == 100) {
                broadcast(140100 + game * 1000, text(player.seat) + PHRASES[rest.charAt(0) % PHRASES.length]);
            }
        }

        // the empty text of a playing player: finished (match-3, link) or topped out (blocks)
        void battleDone(Player player) {
            if (game == 0) {
                blocksOut(player);
            } else {
                List<Player> winners = new ArrayList<>();
                winners.add(player);
                results(winners, "");
            }
        }

        void blocksOut(Player player) {
            player.out_ = true;
            broadcast(140012, text(player.seat));
            List<Player> left = new ArrayList<>();
            int in = 0;
            for (Player p : seats) {
                if (p != null && p.playing) {
                    in++;
                    if (!p.out_) {
                        left.add(p);
                    }
                }
            }
            if (left.size() <= 1 && (in > 1 || left.isEmpty())) {
                results(left, "");
            }
        }

        // 14x010 to the winners, 14x011 to the others, every seat's score change
        void results(List<Player> winners, String note) {
            int amount = 10;
            if (doudizhu != null) {
                amount = doudizhu.score();
            }
            StringBuilder changes = new StringBuilder(), bonus = new StringBuilder();
            for (Player p : seats) {
                if (p == null || !p.playing) {
                    continue;
                }
                int change = doudizhu != null && p == seats[doudizhu.landlord] ? amount * 2 : amount;
                if (winners.contains(p)) {
                    p.score += change;
                    changes.append(text(p.seat, 0, change)).append(RECORD);
                    bonus.append(text(p.seat, 0, 0, 0, 5)).append(RECORD);
                } else {
                    change = Math.min(change, p.score);
                    p.score -= change;
                    changes.append(text(p.seat, 1, change)).append(RECORD);
                }
            }
            String body = changes.toString() + FIELD + bonus + FIELD + note;
            int code = game == 3 ? 143060 : 140010 + game * 1000;
            if (doudizhu != null) {
                body += FIELD;
                for (Player p : seats) {
                    body += doudizhu.cards(p.seat) + FIELD;
                }
            }
            for (Player p : seats) {
                if (p != null && p.playing) {
                    p.send(winners.contains(p) ? code : code + 1, body);
                }
            }
            endRound();
        }

        void endRound() {
            round = false;
            for (Player p : seats) {
                if (p != null) {
                    p.acknowledging = p.playing && game == 3;
                    p.ready = !p.human || p.ready && !p.playing; // one who sat down during the round keeps its ready
                    p.playing = false;
                    p.trustee = false;
                }
            }
            if (doudizhu != null) {
                doudizhu.turnId++;
                for (Player p : doudizhu.gone) {
                    if (p.table == this) {
                        leave(p);
                    }
                }
                doudizhu = null;
            }
        }
    }

    static int order(int card) {
        return card >= 52 ? card - 39 : (card % 13 + 11) % 13;
    }

    static class Doudizhu {
        final Table table;
        final List<List<Integer>> hands = new ArrayList<>();
        final List<Integer> bottom = new ArrayList<>();
        final List<Player> gone = new ArrayList<>();
        int turn, bids, bid, landlord = -1, bombs, token, turnId, leader, passes;
        boolean playing;

        Doudizhu(Table table) {
            this.table = table;
        }

        int score() {
            return Math.max(bid, 1) << bombs;
        }

        String cards(int seat) {
            StringBuilder b = new StringBuilder();
            for (int card : hands.get(seat)) {
                b.append((char) card);
            }
            return b.toString();
        }

        void deal(boolean first) {
            List<Integer> deck = new ArrayList<>();
            for (int i = 0; i < 54; i++) {
                deck.add(i);
            }
            Collections.shuffle(deck, random);
            hands.clear();
            for (int seat = 0; seat < 3; seat++) {
                hands.add(new ArrayList<>(deck.subList(seat * 17, seat * 17 + 17)));
            }
            bottom.clear();
            bottom.addAll(deck.subList(51, 54));
            bids = 0;
            bid = 0;
            landlord = -1;
            bombs = 0;
            token = 0;
            playing = false;
            turn = random.nextInt(3);
            for (Player p : table.seats) {
                String body = text(turn, BID_SECONDS, p.seat) + cards(p.seat);
                p.send(first ? 143000 : 143050, first ? body + phraseList() : body);
            }
            nextTurn();
        }

        // a turn begins: the computer or a player in trustee acts, a human gets the countdown
        void nextTurn() {
            int id = ++turnId;
            Player player = table.seats[turn];
            if (!player.human || player.trustee) {
                after(1000, id, () -> act(player, player.human ? 10 : 1));
            } else {
                after(((playing ? PLAY_SECONDS : BID_SECONDS) + 2) * 1000, id, () -> {
                    if (playing) {
                        player.trustee = true;
                    }
                    act(player, 0);
                });
            }
        }

        void after(long millis, int id, Runnable action) {
            timer.schedule(() -> {
                synchronized (lock) {
                    if (turnId == id && table.doudizhu == this) {
                        action.run();
                    }
                }
            }, millis, TimeUnit.MILLISECONDS);
        }

        // the server acts for a seat: bid nothing; pass when following, the lowest single when leading
        void act(Player player, int type) {
            if (!playing) {
                bid(player.seat, 0, type == 0 ? 0 : 1);
            } else if (leader == turn) {
                List<Integer> hand = hands.get(turn);
                int lowest = hand.get(0);
                for (int card : hand) {
                    if (order(card) < order(lowest)) {
                        lowest = card;
                    }
                }
                play(String.valueOf((char) lowest), type);
            } else {
                play("", type);
            }
        }

        void message(Player player, int code, String rest) {
            if (code == 43075) {
                table.broadcast(143075, text(player.seat) + PHRASES[rest.charAt(0) % PHRASES.length]);
            } else if (player.seat != turn) {
                return;
            } else if (code == 43010 && !playing) {
                bid(player.seat, rest.charAt(0), 1);
            } else if (code == 43030 && playing && rest.length() > 0 && rest.charAt(0) == token) {
                play(rest.substring(1), 1);
            }
        }

        void empty(Player player) {
            if (player.trustee) {
                player.trustee = false;
                player.send(143080, text(0));
            }
        }

        void bid(int seat, int value, int flag) {
            if (value > bid) {
                bid = value;
                landlord = seat;
            }
            bids++;
            turn = (seat + 1) % 3;
            table.broadcast(143010, text(flag, BID_SECONDS, bids, seat, value));
            if (bids < 3 && bid < 3) {
                nextTurn();
            } else if (landlord < 0) {
                after(1500, ++turnId, () -> deal(false));
            } else {
                playing = true;
                hands.get(landlord).addAll(bottom);
                turn = landlord;
                leader = landlord;
                StringBuilder b = new StringBuilder(text(bid, PLAY_SECONDS, landlord));
                for (int card : bottom) {
                    b.append((char) card);
                }
                table.broadcast(143020, b.toString());
                nextTurn();
            }
        }

        void play(String cards, int type) {
            List<Integer> hand = hands.get(turn);
            for (char c : cards.toCharArray()) {
                hand.remove(Integer.valueOf(c));
            }
            if (cards.length() == 2 && cards.indexOf(52) >= 0 && cards.indexOf(53) >= 0
                    || cards.length() == 4 && order(cards.charAt(0)) == order(cards.charAt(1))
                    && order(cards.charAt(0)) == order(cards.charAt(2)) && order(cards.charAt(0)) == order(cards.charAt(3))) {
                bombs++;
            }
            int seat = turn;
            if (!cards.isEmpty()) {
                leader = seat;
            }
            turn = (turn + 1) % 3;
            token = (token + 1) % 60000;
            table.broadcast(143030, text(token, type, PLAY_SECONDS, score(), seat, hand.size()) + cards);
            if (hand.isEmpty()) {
                turnId++;
                List<Player> winners = new ArrayList<>();
                for (Player p : table.seats) {
                    if ((p.seat == landlord) == (seat == landlord)) {
                        winners.add(p);
                    }
                }
                table.results(winners, seat == landlord ? "地主获胜" : "农民获胜");
            } else {
                nextTurn();
            }
        }
    }
}
