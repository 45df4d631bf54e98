/*
* Stand-in for the TOC2 server, which no longer exists: a small working server for
* trying and testing the library locally, not a copy of the real service.
* It keeps accounts, buddy lists, who is online, profiles, directory entries and
* chat rooms, and routes between the users signed on to it.
* Start: java stubs/toc/TocServer.java <port> <name:password>...
*/
package toc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

/**
* A TOC2 server on the loopback address.  Each received command is printed on one
* line with the screen name it came from.
*/
public class TocServer implements Runnable {

    /** A quoted argument (escapes taken out later) or a bare word. */
    private static final Pattern ARG = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"|[^\\s\"]+");

    /** One account: the screen name as shown, its password and its stored lists. */
    private static class Account {
        String name;
        String password;
        Map<String, List<String>> groups = new LinkedHashMap<>();
        List<String> permit = new ArrayList<>();
        List<String> deny = new ArrayList<>();
        String profile;
        String[] dir;
    }

    /** One chat room: the id the server gave it, its name and who is in it. */
    private static class Room {
        String id;
        String name;
        List<Session> members = new ArrayList<>();
    }

    private final ServerSocket server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> online = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();

    /**
    * Binds the server on the loopback address.
    * @param port the port, or 0 for any free one
    * @param logins the accounts, each as name:password
    */
    public TocServer(int port, String... logins) throws IOException {
        for (String login : logins) {
            Account account = new Account();
            account.name = login.substring(0, login.indexOf(':'));
            account.password = login.substring(login.indexOf(':') + 1);
            accounts.put(normalize(account.name), account);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts the server: java stubs/toc/TocServer.java port name:password... */
    public static void main(String[] args) throws IOException {
        TocServer tocServer = new TocServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("TOC2 stand-in listening on port " + tocServer.getPort());
        tocServer.run();
    }

    /** @return the port the server is bound to */
    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts connections until the server is closed. */
    public void run() {
        try {
            while (true) {
                Thread thread = new Thread(new Session(server.accept()));
                thread.setDaemon(true);
                thread.start();
            }
        }
        catch (IOException e) {}
    }

    /** Stops accepting connections. */
    public void close() throws IOException {
        server.close();
    }

    /** One client connection. */
    private class Session implements Runnable {
        final Socket socket;
        DataInputStream in;
        DataOutputStream out;
        Account account;
        int seq = 0;
        int warning = 0;
        int idle = 0;
        long idleSince = 0;
        long signOnTime = 0;
        boolean away = false;
        String caps = "";

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                byte[] flapOn = new byte[10];
                in.readFully(flapOn);
                if (!new String(flapOn, StandardCharsets.ISO_8859_1).equals("FLAPON\r\n\r\n")) {
                    return;
                }
                out.writeByte('*');
                out.writeByte(1);
                out.writeShort(seq++);
                out.writeShort(4);
                out.writeInt(1);
                out.flush();
                readFrame(); // the client's sign-on frame
                if (!login(this, readFrame())) {
                    return;
                }
                for (String command = readFrame(); command != null; command = readFrame()) {
                    handle(this, command);
                }
            }
            catch (IOException e) {}
            finally {
                signOff(this);
                try {
                    socket.close();
                }
                catch (IOException e) {}
            }
        }

        /** @return the next sign-on or data frame's text up to its NUL, or null at a sign-off frame */
        String readFrame() throws IOException {
            while (true) {
                in.readByte();
                int type = in.readUnsignedByte();
                in.readUnsignedShort();
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                if (type == 1) {
                    return "";
                }
                if (type == 4) {
                    return null;
                }
                if (type == 2) {
                    String command = new String(data, StandardCharsets.UTF_8);
                    command = command.indexOf(0) < 0 ? command : command.substring(0, command.indexOf(0));
                    String from = account != null ? account.name : args(command).size() > 3 ? args(command).get(3) : "-";
                    System.out.println(from + ": " + command.replace("\n", "\\n"));
                    return command;
                }
            }
        }
    }

    /** Checks toc2_login's name and roasted password; signs the session on or refuses it. */
    private synchronized boolean login(Session session, String command) {
        List<String> args = args(command);
        // Only the name at index 3 and the roasted password at index 4 are checked; the other
        // toc2_login arguments, including the code computed from the name and password, are
        // ignored, whereas the real TOC2 service checked that code and refused a sign-on whose
        // code did not match.
        Account account = args.size() > 4 && args.get(0).equals("toc2_login") ? accounts.get(normalize(args.get(3))) : null;
        if (account == null || !account.password.equals(unroast(args.get(4)))) {
            send(session, "ERROR:980");
            return false;
        }
        session.account = account;
        send(session, "SIGN_ON:TOC2.0");
        StringBuilder config = new StringBuilder("m:1\n");
        account.groups.forEach((group, buddies) -> {
            config.append("g:").append(group).append('\n');
            buddies.forEach(buddy -> config.append("b:").append(buddy).append('\n'));
        });
        account.permit.forEach(name -> config.append("p:").append(name).append('\n'));
        account.deny.forEach(name -> config.append("d:").append(name).append('\n'));
        send(session, "CONFIG2:" + config + "done:\n");
        return true;
    }

    /** Carries out one command of a signed-on session. */
    private synchronized void handle(Session session, String command) {
        List<String> args = args(command);
        String rest = command.indexOf(' ') < 0 ? "" : command.substring(command.indexOf(' ') + 1);
        Account account = session.account;
        try {
            switch (args.get(0)) {
                case "toc_init_done":
                    online.put(normalize(account.name), session);
                    session.signOnTime = System.currentTimeMillis() / 1000;
                    tellWatchers(session);
                    account.groups.values().forEach(buddies -> tellOnline(session, buddies));
                    break;
                case "toc_set_caps":
                    session.caps = rest;
                    break;
                case "toc2_send_im":
                    sendTo(session, online.get(normalize(args.get(1))), args.get(1), "IM_IN2:" + account.name + ":F:F:" + args.get(2));
                    break;
                case "toc_set_away":
                    session.away = args.size() > 1;
                    tellWatchers(session);
                    break;
                case "toc_set_idle":
                    session.idle = Integer.parseInt(args.get(1));
                    session.idleSince = System.currentTimeMillis() / 1000;
                    tellWatchers(session);
                    break;
                case "toc2_new_buddies":
                    List<String> added = new ArrayList<>();
                    String group = "Buddies";
                    for (String line : rest.replaceAll("^\\{|\\}$", "").split("\n")) {
                        if (line.startsWith("g:")) {
                            group = line.substring(2);
                        }
                        else if (line.startsWith("b:")) {
                            account.groups.computeIfAbsent(group, g -> new ArrayList<>()).add(line.substring(2));
                            send(session, "NEW_BUDDY_REPLY2:" + line.substring(2) + ":added");
                            added.add(line.substring(2));
                        }
                    }
                    tellOnline(session, added);
                    break;
                case "toc2_remove_buddy":
                    List<String> buddies = account.groups.get(args.get(2));
                    if (buddies != null && buddies.removeIf(buddy -> normalize(buddy).equals(normalize(args.get(1))))) {
                        send(session, "DELETED2:b:" + args.get(1));
                    }
                    break;
                case "toc2_new_group":
                    account.groups.putIfAbsent(args.get(1), new ArrayList<>());
                    send(session, "INSERTED2:g:" + args.get(1));
                    break;
                case "toc2_del_group":
                    if (account.groups.remove(args.get(1)) != null) {
                        send(session, "DELETED2:g:" + args.get(1));
                    }
                    break;
                case "toc2_add_permit":
                case "toc2_add_deny":
                case "toc2_remove_permit":
                case "toc2_remove_deny":
                    String kind = args.get(0).endsWith("permit") ? "p" : "d";
                    List<String> list = kind.equals("p") ? account.permit : account.deny;
                    for (String name : args.subList(1, args.size())) {
                        if (args.get(0).contains("add") && !list.contains(name)) {
                            list.add(name);
                            send(session, "INSERTED2:" + kind + ":" + name);
                        }
                        else if (!args.get(0).contains("add") && list.remove(name)) {
                            send(session, "DELETED2:" + kind + ":" + name);
                        }
                    }
                    break;
                case "toc_set_info":
                    account.profile = args.get(1);
                    break;
                case "toc_get_info":
                    Account info = accounts.get(normalize(args.get(1)));
                    send(session, info == null ? "ERROR:901:" + args.get(1) : "GOTO_URL:profile:info?user=" + normalize(info.name));
                    break;
                case "toc_set_dir":
                    account.dir = fields(args);
                    send(session, "DIR_STATUS:0");
                    break;
                case "toc_get_dir":
                    Account entry = accounts.get(normalize(args.get(1)));
                    send(session, entry == null || entry.dir == null ? "ERROR:970" : "GOTO_URL:directory:dir_info?user=" + normalize(entry.name));
                    break;
                case "toc_dir_search":
                    String[] wanted = fields(args);
                    List<String> found = new ArrayList<>();
                    for (Account other : accounts.values()) {
                        if (other.dir != null && IntStream.range(0, 9).allMatch(i -> wanted[i].isEmpty() || wanted[i].equalsIgnoreCase(other.dir[i]))) {
                            found.add(normalize(other.name));
                        }
                    }
                    send(session, found.isEmpty() ? "ERROR:970" : "GOTO_URL:search:dir_search?users=" + String.join(",", found));
                    break;
                case "toc_format_nickname":
                    if (normalize(args.get(1)).equals(normalize(account.name))) {
                        account.name = args.get(1);
                        send(session, "ADMIN_NICK_STATUS:0");
                    }
                    else {
                        send(session, "ERROR:911");
                    }
                    break;
                case "toc_change_passwd":
                    if (account.password.equals(args.get(1))) {
                        account.password = args.get(2);
                        send(session, "ADMIN_PASSWD_STATUS:0");
                    }
                    else {
                        send(session, "ERROR:980");
                    }
                    break;
                case "RVOUS_PROPOSE":
                    sendTo(session, online.get(normalize(args.get(1))), args.get(1), "RVOUS_PROPOSE:" + account.name + ":"
                        + String.join(":", args.subList(2, 9)) + ":" + String.join(" ", args.subList(9, args.size())));
                    break;
                default:
                    if (args.get(0).startsWith("toc_chat_")) {
                        chat(session, args);
                    }
                    break;
            }
        }
        catch (RuntimeException e) {
            send(session, "ERROR:911");
        }
    }

    /** Carries out a toc_chat_ command. */
    private void chat(Session session, List<String> args) {
        String name = session.account.name;
        if (args.get(0).equals("toc_chat_join")) {
            // The exchange number in the second argument is ignored and a room is found by name
            // alone, ignoring case; on the real service a room belonged to an exchange, so the
            // same name on two exchanges meant two rooms.
            String roomName = args.get(2);
            Room room = rooms.values().stream().filter(r -> r.name.equalsIgnoreCase(roomName)).findFirst().orElse(null);
            if (room == null) {
                room = new Room();
                room.id = String.valueOf(rooms.size() + 1);
                room.name = roomName;
                rooms.put(room.id, room);
            }
            join(session, room);
            return;
        }
        Room room = rooms.get(args.get(1));
        if (room == null || !room.members.contains(session) && !args.get(0).equals("toc_chat_accept")) {
            send(session, "ERROR:950:" + args.get(1));
            return;
        }
        switch (args.get(0)) {
            case "toc_chat_accept":
                join(session, room);
                break;
            case "toc_chat_send":
                for (Session member : room.members) {
                    send(member, "CHAT_IN:" + room.id + ":" + name + ":F:" + args.get(2));
                }
                break;
            case "toc_chat_whisper":
                sendTo(session, member(room, args.get(2)), args.get(2), "CHAT_IN:" + room.id + ":" + name + ":T:" + args.get(3));
                break;
            case "toc_chat_invite":
                sendTo(session, online.get(normalize(args.get(3))), args.get(3), "CHAT_INVITE:" + room.name + ":" + room.id + ":" + name + ":" + args.get(2));
                break;
            case "toc_chat_leave":
                leave(session, room);
                send(session, "CHAT_LEFT:" + room.id);
                break;
            case "toc_chat_evil":
                Session target = member(room, args.get(2));
                if (target == null) {
                    send(session, "ERROR:902:" + args.get(2));
                    break;
                }
                target.warning = Math.min(100, target.warning + 10);
                send(target, "EVILED:" + target.warning + ":" + (args.get(3).equals("anon") ? "" : name));
                tellWatchers(target);
                break;
            default:
                break;
        }
    }

    /** Puts the session in the room: it gets the room and all members, the others get it. */
    private void join(Session session, Room room) {
        if (!room.members.contains(session)) {
            for (Session member : room.members) {
                send(member, "CHAT_UPDATE_BUDDY:" + room.id + ":T:" + session.account.name);
            }
            room.members.add(session);
        }
        send(session, "CHAT_JOIN:" + room.id + ":" + room.name);
        StringBuilder members = new StringBuilder("CHAT_UPDATE_BUDDY:" + room.id + ":T");
        room.members.forEach(member -> members.append(':').append(member.account.name));
        send(session, members.toString());
    }

    /** Takes the session out of the room and tells the rest. */
    private void leave(Session session, Room room) {
        if (room.members.remove(session)) {
            for (Session member : room.members) {
                send(member, "CHAT_UPDATE_BUDDY:" + room.id + ":F:" + session.account.name);
            }
        }
    }

    /** @return the room's member of that screen name, or null */
    private Session member(Room room, String name) {
        return room.members.stream().filter(member -> normalize(member.account.name).equals(normalize(name))).findFirst().orElse(null);
    }

    /** Takes a closed session off line and out of its chat rooms, and tells those who see it. */
    private synchronized void signOff(Session session) {
        if (session.account == null) {
            return;
        }
        rooms.values().forEach(room -> leave(session, room));
        if (online.remove(normalize(session.account.name), session)) {
            for (Session watcher : watchers(session)) {
                send(watcher, "UPDATE_BUDDY2:" + session.account.name + ":F:0:0:0: O:0");
            }
        }
    }

    /** Sends the message to the user's session, or ERROR:901 to the sender when that user is not there. */
    private void sendTo(Session sender, Session to, String name, String message) {
        send(to == null ? sender : to, to == null ? "ERROR:901:" + name : message);
    }

    /** Sends a session's presence to every online user whose list holds it. */
    private void tellWatchers(Session session) {
        for (Session watcher : watchers(session)) {
            send(watcher, update(session));
        }
    }

    /** Sends the session the presence of each of the named users who is online. */
    private void tellOnline(Session session, List<String> names) {
        for (String name : names) {
            Session other = online.get(normalize(name));
            if (other != null) {
                send(session, update(other));
            }
        }
    }

    /** @return the online sessions whose buddy list holds the session's user */
    private List<Session> watchers(Session session) {
        List<Session> watchers = new ArrayList<>();
        for (Session other : online.values()) {
            for (List<String> buddies : other.account.groups.values()) {
                if (buddies.stream().anyMatch(buddy -> normalize(buddy).equals(normalize(session.account.name)))) {
                    watchers.add(other);
                    break;
                }
            }
        }
        return watchers;
    }

    /** @return the UPDATE_BUDDY2 line of an online session */
    private String update(Session session) {
        long idleMinutes = session.idle == 0 ? 0 : (session.idle + System.currentTimeMillis() / 1000 - session.idleSince) / 60;
        return "UPDATE_BUDDY2:" + session.account.name + ":T:" + session.warning + ":" + session.signOnTime + ":"
            + idleMinutes + ": O" + (session.away ? "U" : "") + ":0";
    }

    /** Writes one data frame to a session; a closed one is left to its own thread. */
    private void send(Session session, String message) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try {
            session.out.writeByte('*');
            session.out.writeByte(2);
            session.out.writeShort(session.seq++);
            session.out.writeShort(data.length);
            session.out.write(data);
            session.out.flush();
        }
        catch (IOException e) {}
    }

    /** @return the nine quoted fields of toc_set_dir or toc_dir_search, which ':' separates */
    private static String[] fields(List<String> args) {
        String[] fields = new String[9];
        for (int i = 0; i < 9; i++) {
            fields[i] = 2 * i + 1 < args.size() ? args.get(2 * i + 1) : "";
        }
        return fields;
    }

    /** @return the command's words, quoted ones unescaped */
    private static List<String> args(String command) {
        List<String> args = new ArrayList<>();
        Matcher matcher = ARG.matcher(command);
        while (matcher.find()) {
            args.add(matcher.group(1) == null ? matcher.group() : matcher.group(1).replaceAll("\\\\(.)", "$1"));
        }
        return args;
    }

    /** @return the password of a roasted one: hex after 0x, XORed with "Tic/Toc" */
    private static String unroast(String roasted) {
        StringBuilder password = new StringBuilder();
        for (int i = 2; i + 1 < roasted.length(); i += 2) {
            password.append((char) (Integer.parseInt(roasted.substring(i, i + 2), 16) ^ "Tic/Toc".charAt((i / 2 - 1) % 7)));
        }
        return password.toString();
    }

    /** @return the screen name in lower case without spaces */
    private static String normalize(String name) {
        return name.toLowerCase().replace(" ", "");
    }
}
