/*
 * Drives TOCConnection end to end against an in-process TocServer bound to a free loopback port,
 * with three fresh accounts for each test. Most tests sign on through the signOn helper, which
 * registers a Recorder, signs on and then syncs with an IM to itself, so the server is known to
 * hold the user as online before the test goes on. Every connection is kept in a list so that the
 * @After method signs them all off and closes the server. Recorder turns each listener call from
 * the connection threads into one colon-joined string, and await consumes the oldest matching
 * string. Two tests feed processConfig and parseTocData directly and never open a socket.
 */
package cca.net.jostl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import toc.TocServer;

public class TOCConnectionTest {

    /**
     * A new server is built for every test, so accounts, buddy lists and chat rooms never carry
     * over between tests.
     */
    private TocServer server;
    private final List<TOCConnection> connections = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which tests read back with getPort; "Test
        // User" contains a space, and the server stores its accounts under the lower-case form
        // without spaces, "testuser".
        server = new TocServer(0, "Test User:secret", "alice:secret", "bob:secret");
        Thread thread = new Thread(server);
        // The accept loop ends only when close is called, so the thread is a daemon and cannot
        // keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void signOffAll() throws IOException {
        // This also covers connections that a test has already signed off and the one in
        // signOnAndOff that never signed on.
        for (TOCConnection connection : connections) {
            connection.signOff();
        }
        // Closing the ServerSocket makes accept throw, which ends the server's run loop.
        server.close();
    }

    @Test
    public void configGivesGroupsPermitDenyAndMode() {
        // No login server is set and no sign-on happens; processConfig parses a CONFIG2 body
        // directly.
        TOCConnection connection = new TOCConnection();
        // Each g: line sets the group for the b: lines after it until the next g:, so bob and
        // Carol Ann fall in Friends and dave in Work; p: and d: lines fill the permit and deny
        // lists, and m:3 gives the permit mode.
        connection.processConfig("m:3\ng:Friends\nb:bob\nb:Carol Ann\ng:Work\nb:dave\np:erin\nd:frank\ndone:\n");
        Map<String, String> groups = new HashMap<>();
        for (Iterator i = connection.getBuddyList(); i.hasNext();) {
            TOCBuddy buddy = (TOCBuddy) i.next();
            groups.put(buddy.getName(), buddy.getGroup());
        }
        assertEquals("Friends", groups.get("bob"));
        assertEquals("Friends", groups.get("Carol Ann"));
        assertEquals("Work", groups.get("dave"));
        // erin and frank appear only on the p: and d: lines, yet the test expects getBuddy to
        // return entries for them that report the right list.
        assertTrue(connection.isBuddyOnPermit(connection.getBuddy("erin")));
        assertTrue(connection.isBuddyOnDeny(connection.getBuddy("frank")));
        // "carolann" is "Carol Ann" in lower case without the space; she and bob are on b: lines
        // only, so neither list should report them.
        assertFalse(connection.isBuddyOnPermit(connection.getBuddy("carolann")));
        assertFalse(connection.isBuddyOnDeny(connection.getBuddy("bob")));
        assertEquals(3, connection.getPermitMode());
    }

    @Test
    public void signOnAndOff() throws Exception {
        Recorder recorder = new Recorder();
        TOCConnection connection = signOn("Test User", "secret", recorder);
        // await scans all recorded calls, so these two lines check that both calls happened but
        // not their order.
        recorder.await("connected");
        recorder.await("buddyList");
        // The server always sends CONFIG2 on login, even for an account with empty lists, as
        // "m:1", then "done:".
        assertTrue(connection.hasConfig());
        connection.signOff();
        recorder.await("disconnected");
        assertFalse(connection.isConnected());

        TOCConnection wrong = new TOCConnection();
        wrong.setLoginServer("localhost", server.getPort());
        connections.add(wrong);
        try {
            // For a wrong password the server answers ERROR:980 and ends the session, and the test
            // expects signOn to throw with the message "Authorization error" and leave the
            // connection disconnected.
            wrong.signOn("alice", "wrong");
            fail("signed on with a wrong password");
        }
        catch (IOException e) {
            assertEquals("Authorization error", e.getMessage());
        }
        assertFalse(wrong.isConnected());
    }

    @Test
    public void instantMessages() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        TOCConnection a = signOn("alice", "secret", alice);
        TOCConnection b = signOn("bob", "secret", bob);
        // The message contains a colon and double quotes; the server unescapes quoted arguments,
        // so the text arriving unchanged shows that the connection quoted and escaped it
        // correctly.
        a.sendMessage("bob", "hello: \"there\"");
        bob.await("im:alice:hello: \"there\"");
        // A leading colon, "::" and non-ASCII characters check both the UTF-8 round trip and that
        // a received IM keeps every colon after the header fields.
        a.sendMessage("bob", ":-) a::b caf\u00e9 \u2713");
        bob.await("im:alice::-) a::b caf\u00e9 \u2713");
        // The server looks up recipients in lower case without spaces, so "Alice" reaches alice's
        // session, and the sender shows as bob's stored name.
        b.sendMessage("Alice", "hi back");
        alice.await("im:bob:hi back");
        // Test User has an account but is not signed on in this test, so the server answers
        // ERROR:901 with the recipient as it was sent; expecting "testuser" means the test expects
        // the connection to send the name normalized.
        a.sendMessage("Test User", "anyone?");
        alice.await("error:901:testuser");
    }

    @Test
    public void presence() throws Exception {
        Recorder bob = new Recorder();
        TOCConnection b = signOn("bob", "secret", bob);
        // bob adds alice before she is online, so his first presence update for her can only come
        // when her sign-on finishes.
        b.addBuddy("alice", "Friends");
        bob.await("added:alice");
        Recorder alice = new Recorder();
        TOCConnection a = signOn("alice", "secret", alice);
        // alice's toc_init_done makes the server send her presence to every online user whose
        // buddy list holds her, and bob is one.
        bob.await("on:alice");
        a.setAway("out to lunch");
        bob.await("away:alice");
        a.returnFromAway();
        bob.await("back:alice");
        // The argument is seconds; the server reports idle minutes as (idle + now - idleSince) /
        // 60, so this reads as 600 / 60 = 10 while less than a minute has passed.
        a.setIdle(600);
        // alice's sync shows the server has applied her idle time and sent the update to bob, and
        // bob's sync then shows his connection has read that update before the assertion, because
        // frames on one session arrive in order.
        sync(a, "alice", alice);
        sync(b, "bob", bob);
        assertEquals(10, b.getBuddy("alice").getIdleTime());
        a.signOff();
        // Signing off makes the server send watchers an UPDATE_BUDDY2 line with the F flag.
        bob.await("off:alice");
    }

    @Test
    public void buddyListEditing() throws Exception {
        Recorder recorder = new Recorder();
        TOCConnection a = signOn("alice", "secret", recorder);
        a.addBuddy("bob", "Friends");
        // The Recorder adds the buddy's group to the line, so this also checks that the group is
        // kept.
        recorder.await("added:bob:Friends");
        assertNotNull(a.getBuddy("bob"));
        a.addBuddy("Test User", "Work");
        recorder.await("added:Test User:Work");
        // The server removes a buddy only from the group named in toc2_remove_buddy, so this
        // passes only if the connection sends bob's group, Friends.
        a.removeBuddy(a.getBuddy("bob"));
        recorder.await("removed:bob");
        for (Iterator i = a.getBuddyList(); i.hasNext();) {
            assertFalse("bob".equals(((TOCBuddy) i.next()).getName()));
        }
        a.signOff();

        // A second sign-on builds its buddy list from the CONFIG2 the server stored, so these
        // checks see what the server kept rather than local state; the first connection stays in
        // the list and is signed off again in @After.
        TOCConnection again = signOn("alice", "secret", new Recorder());
        // The name was added as "Test User" and is looked up as "testuser".
        assertEquals("Work", again.getBuddy("testuser").getGroup());
        assertNull(again.getBuddy("bob"));
    }

    @Test
    public void permitAndDeny() throws Exception {
        Recorder recorder = new Recorder();
        TOCConnection a = signOn("alice", "secret", recorder);
        a.addToPermit("bob");
        // The array form adds several names with one call; removing carol afterwards should leave
        // only Test User on the deny list.
        a.addToDeny(new String[] {"Test User", "carol"});
        a.removeFromDeny("carol");
        // Waits until the server has handled all three list commands before signing off.
        sync(a, "alice", recorder);
        a.signOff();

        TOCConnection again = signOn("alice", "secret", new Recorder());
        assertTrue(again.isBuddyOnPermit(again.getBuddy("bob")));
        assertTrue(again.isBuddyOnDeny(again.getBuddy("testuser")));
        assertFalse(again.isBuddyOnDeny(again.getBuddy("bob")));
        // carol was removed from the deny list and is in no group, so the stored config holds no
        // line for her and getBuddy should give null.
        assertNull(again.getBuddy("carol"));
    }

    @Test
    public void profile() throws Exception {
        TOCConnection a = signOn("alice", "secret", new Recorder());
        Recorder bob = new Recorder();
        TOCConnection b = signOn("bob", "secret", bob);
        // The server answers toc_get_info with a GOTO_URL that ends in the normalized account
        // name, so asking for "Alice" still yields a url ending in "=alice".
        a.setInfo("<b>hello</b>");
        b.getBuddyInfo("Alice");
        // The Recorder turns urlReceived into "url:", then the window, then the url, so endsWith
        // checks only the user parameter.
        assertTrue(bob.await("url:").endsWith("=alice"));
        // No account is named nobody, so the server answers ERROR:901 with the name as it was
        // sent.
        b.getBuddyInfo("nobody");
        bob.await("error:901:nobody");
    }

    @Test
    public void directory() throws Exception {
        Recorder alice = new Recorder();
        TOCConnection a = signOn("alice", "secret", alice);
        Recorder bob = new Recorder();
        TOCConnection b = signOn("bob", "secret", bob);
        // The nine fields are positional; the server matches each non-empty search field to the
        // same position ignoring case, so "smith" in the third field finds alice's "Smith".
        a.setDirInfo("Alice", "", "Smith", "", "Springfield", "", "", "", "");
        // DIR_STATUS:0 from the server arrives as dirStatus with code 0.
        alice.await("dir:0");
        b.getDirInfo("alice");
        assertTrue(bob.await("url:").endsWith("=alice"));
        b.searchDirectory("", "", "smith", "", "", "", "", "", "");
        assertTrue(bob.await("url:").endsWith("=alice"));
    }

    @Test
    public void accountAdmin() throws Exception {
        Recorder alice = new Recorder();
        TOCConnection a = signOn("alice", "secret", alice);
        Recorder bob = new Recorder();
        signOn("bob", "secret", bob);
        // "Al Ice" normalizes to "alice", so the server accepts the new format; a name that
        // differs in more than case and spaces gets ERROR:911.
        a.setNameFormat("Al Ice");
        alice.await("format:0");
        a.sendMessage("bob", "new name");
        // IMs sent after the change carry the new format as the sender.
        bob.await("im:Al Ice:new name");
        // A wrong old password gets ERROR:980, the same code as a failed login, but here it
        // arrives as an aimError call rather than an exception.
        a.changePassword("wrong", "other");
        alice.await("error:980");
        a.changePassword("secret", "better");
        alice.await("password:0");
        a.signOff();
        try {
            // The server now holds "better", so the old password is refused just like any wrong
            // one.
            signOn("alice", "secret", new Recorder());
            fail("the old password still works");
        }
        catch (IOException e) {
            assertEquals("Authorization error", e.getMessage());
        }
        // The formatted name with the space is accepted because the server looks accounts up in
        // lower case without spaces.
        signOn("Al Ice", "better", new Recorder());
    }

    @Test
    public void chatRoom() throws Exception {
        Recorder alice = new Recorder();
        TOCConnection a = signOn("alice", "secret", alice);
        Recorder bob = new Recorder();
        TOCConnection b = signOn("bob", "secret", bob);
        b.addBuddy("alice", null);
        bob.await("added:alice");
        // Rooms start empty in each test, so this first room gets id "1"; the id is read from the
        // second colon-separated field of the joined line.
        a.createChatRoom("Lobby Room");
        String id = alice.await("joined:").split(":")[1];
        int room = Integer.parseInt(id);
        // On joining, the server sends the joiner the whole member list, and that list includes
        // the joiner.
        alice.await("update:" + id + ":alice:true");
        a.sendChatInvite(id, "bob", ":-) come: in");
        // The leading colon and the colon inside the invite text check that the invitation text
        // survives intact.
        bob.await("invite:" + id + ":Lobby Room:alice::-) come: in");
        // The server allows toc_chat_accept from a session that is not yet in the room, which
        // every other room command refuses with ERROR:950.
        b.acceptChatInvite(room);
        bob.await("joined:" + id + ":Lobby Room");
        bob.await("update:" + id + ":alice:true");
        alice.await("update:" + id + ":bob:true");
        a.sendChatMessage(room, ":-) hi: all");
        // toc_chat_send goes to every member including the sender, so alice sees her own message
        // with whisper false.
        alice.await("chat:" + id + ":alice::-) hi: all:false");
        bob.await("chat:" + id + ":alice::-) hi: all:false");
        b.sendChatWhisper(room, "alice", "psst");
        // A whisper goes only to the named member, with the whisper flag set, so the line ends in
        // true.
        alice.await("chat:" + id + ":bob:psst:true");
        a.sendChatWarning(room, "bob", false);
        // Each chat warning raises the target's level by 10, up to 100, so the first gives 10 and
        // the second 20; the anonymous one sends an empty sender, which the test expects to arrive
        // as a null buddy.
        bob.await("warned:alice:10");
        a.sendChatWarning(room, "bob", true);
        bob.await("warned:null:20");
        b.leaveChat(room);
        // The leaver gets CHAT_LEFT while those still in the room get an update with the F flag.
        bob.await("dropped:" + id);
        alice.await("update:" + id + ":bob:false");
    }

    @Test
    public void rendezvous() throws Exception {
        TOCConnection a = signOn("alice", "secret", new Recorder());
        Recorder bob = new Recorder();
        signOn("bob", "secret", bob);
        a.proposeRvous("bob", "09461343-4C7F-11D1-8222-444553540000", "cookie1", "7",
            "127.0.0.1", "127.0.0.2", "127.0.0.3", "4443", "ROOM=lobby");
        // The expected line is the Recorder's space-joined arguments, so it fixes exactly how each
        // of the nine fields, including the tlv text, reaches the listener.
        bob.await("rvous:alice 09461343-4C7F-11D1-8222-444553540000 cookie1 7 127.0.0.1 127.0.0.2 127.0.0.3 4443 :ROOM=lobby");
    }

    @Test
    public void serverNotices() throws Exception {
        TOCConnection connection = new TOCConnection();
        Recorder recorder = new Recorder();
        connection.addTOCListener(recorder);
        // parseTocData takes the raw bytes of one server command; the listener is set but no
        // server is involved.
        connection.parseTocData("INSERTED2:b:bob:Friends".getBytes());
        recorder.await("added:bob:Friends");
        // The message is everything after the language field, colons included, and the language
        // form of messageReceived is expected.
        connection.parseTocData("IM_IN_ENC2:bob:F:T::T:F:F:en:hello: there".getBytes());
        recorder.await("imLanguage:bob:hello: there:en");
        connection.parseTocData("CHAT_IN_ENC2:3:bob:T:A:en:hi: all".getBytes());
        // The test expects the T flag to arrive as whisper true and "en" as the language.
        recorder.await("chatLanguage:3:bob:hi: all:true:en");
        connection.parseTocData("CLIENT_EVENT2:bob:2".getBytes());
        recorder.await("event:bob:2");
        connection.parseTocData("BART2:bob:0 2 AAAA".getBytes());
        recorder.await("art:bob:0 2 AAAA");
        connection.parseTocData("PAUSE".getBytes());
        recorder.await("paused:true");
        // The test expects a SIGN_ON that follows a PAUSE to arrive as isPaused(false).
        connection.parseTocData("SIGN_ON:TOC2.0".getBytes());
        recorder.await("paused:false");
    }

    /** Signs on to the stand-in and returns once the server holds the user as online. */
    private TOCConnection signOn(String name, String password, Recorder recorder) throws Exception {
        TOCConnection connection = new TOCConnection();
        connection.setLoginServer("localhost", server.getPort());
        connection.addTOCListener(recorder);
        connections.add(connection);
        connection.signOn(name, password);
        // The server routes an IM only to a user held as online, which happens only after
        // toc_init_done, so a returned IM to oneself proves sign-on has finished; before that the
        // answer would be ERROR:901.
        sync(connection, name, recorder);
        return connection;
    }

    /** Returns once the server has carried out all that the connection sent: an IM to itself comes back. */
    private void sync(TOCConnection connection, String name, Recorder recorder) throws Exception {
        // This works because the server handles one session's commands in order on its thread, so
        // the echo follows everything sent before it.
        connection.sendMessage(name, "sync");
        recorder.await("im:" + name + ":sync");
    }

    /** Records each listener call as a line and waits for them. */
    static class Recorder implements TOCListener {
        /**
         * Guarded by this Recorder's monitor: add runs on connection threads and await on the test
         * thread.
         */
        private final List<String> events = new ArrayList<>();

        private synchronized void add(String event) {
            events.add(event);
            // Wakes any await that is waiting, so it can scan the new call.
            notifyAll();
        }

        /** Waits up to five seconds for a call whose line starts with prefix, and takes it. */
        synchronized String await(String prefix) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (true) {
                // The oldest match is taken and removed, so awaiting the same prefix twice needs
                // two matching calls.
                for (Iterator<String> i = events.iterator(); i.hasNext();) {
                    String event = i.next();
                    if (event.startsWith(prefix)) {
                        i.remove();
                        return event;
                    }
                }
                if (System.currentTimeMillis() >= end) {
                    // The message lists every call not yet taken, which shows what did arrive
                    // instead.
                    throw new AssertionError("no " + prefix + " in " + events);
                }
                // wait(0) would wait with no limit and a negative time throws, so at least 1 ms is
                // used when the deadline is about to pass.
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }

        private static String name(TOCBuddy buddy) {
            // Prints "null" for a null buddy, which chatRoom awaits as "warned:null:20".
            return buddy == null ? "null" : buddy.getName();
        }

        public void connected() { add("connected"); }
        public void disconnected() { add("disconnected"); }
        public void buddyListReceived(Iterator list) { add("buddyList"); }
        public void buddyArt(TOCBuddy buddy, String data) { add("art:" + name(buddy) + ":" + data); }
        public void messageReceived(TOCBuddy buddy, String message, boolean isBuddy, boolean auto) {
            add("im:" + name(buddy) + ":" + message);
        }
        public void messageReceived(TOCBuddy buddy, String message, boolean isBuddy, boolean auto, String language) {
            add("imLanguage:" + name(buddy) + ":" + message + ":" + language);
        }
        public void clientEvent(TOCBuddy buddy, int status) { add("event:" + name(buddy) + ":" + status); }
        public void buddySignedOn(TOCBuddy buddy) { add("on:" + name(buddy)); }
        public void buddySignedOff(TOCBuddy buddy) { add("off:" + name(buddy)); }
        public void buddyAway(TOCBuddy buddy) { add("away:" + name(buddy)); }
        public void buddyReturned(TOCBuddy buddy) { add("back:" + name(buddy)); }
        /**
         * Unlike name(), getGroup is called with no null check, so a null buddy would throw here;
         * a null group prints as "null".
         */
        public void buddyAdded(TOCBuddy buddy) { add("added:" + name(buddy) + ":" + buddy.getGroup()); }
        public void buddyRemoved(String name) { add("removed:" + name); }
        /**
         * The arguments are joined with ":", so ERROR:901 for testuser becomes
         * "error:901:testuser".
         */
        public void aimError(int code, String[] args) { add("error:" + code + ":" + String.join(":", args)); }
        public void chatroomJoined(String id, String name) { add("joined:" + id + ":" + name); }
        public void chatroomMessageReceived(String id, String sender, String message, boolean whisper) {
            add("chat:" + id + ":" + sender + ":" + message + ":" + whisper);
        }
        public void chatroomMessageReceived(String id, String sender, String message, boolean whisper, String language, String unknown) {
            add("chatLanguage:" + id + ":" + sender + ":" + message + ":" + whisper + ":" + language);
        }
        public void chatroomUpdate(String id, String buddy, boolean entering) { add("update:" + id + ":" + buddy + ":" + entering); }
        public void chatroomInvite(String id, String room, String sender, String message) {
            add("invite:" + id + ":" + room + ":" + sender + ":" + message);
        }
        public void chatroomDropped(String id) { add("dropped:" + id); }
        public void urlReceived(String window, String url) { add("url:" + window + ":" + url); }
        public void adminFormatStatus(int code, String[] args) { add("format:" + code); }
        public void adminPasswordStatus(int code, String[] args) { add("password:" + code); }
        public void dirStatus(int code, String[] args) { add("dir:" + code); }
        public void warned(TOCBuddy buddy, String amount) { add("warned:" + name(buddy) + ":" + amount); }
        public void isPaused(boolean paused) { add("paused:" + paused); }
        public void rvousPropose(TOCBuddy buddy, String uuid, String cookie, int seq, String rip, String pip, String vip, String port, String tlv) {
            add("rvous:" + String.join(" ", name(buddy), uuid, cookie, "" + seq, rip, pip, vip, port, tlv));
        }
    }
}
