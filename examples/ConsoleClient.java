/*
 * Runs a TOCConnection from the command line: main configures the login server, registers one
 * instance of this class as the only listener, signs on, and then blocks reading standard input
 * until it ends. Each typed line becomes one sendMessage call. Listener calls arrive on the
 * connection's reader thread while main waits on input, so printed events and typed lines
 * interleave. Every callback only formats its arguments into one line on standard output and keeps
 * no state, so the same instance could serve any number of connections.
 */
import cca.net.jostl.TOCBuddy;
import cca.net.jostl.TOCConnection;
import cca.net.jostl.TOCListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
* A console client: signs on, prints a line for each call it gets, and sends each
* line typed as "screen name message" as an IM.  End of input signs off.
* Run: java -cp target/classes examples/ConsoleClient.java host port name password
*/
public class ConsoleClient implements TOCListener {

    /**
     * args must hold at least host, port, screen name and password in that order; a missing
     * argument or a port that is not a number ends main with an exception before any connection is
     * made.
     */
    public static void main(String[] args) throws IOException {
        TOCConnection connection = new TOCConnection();
        connection.setLoginServer(args[0], Integer.parseInt(args[1]));
        // The listener is registered before signOn, so any call the connection makes once sign-on
        // starts, such as connected, has somewhere to go.
        connection.addTOCListener(new ConsoleClient());
        try {
            // A refused sign-on comes back as an IOException whose message (the tests expect
            // "Authorization error" for a wrong password) is printed, and the process exits with
            // status 1 so the input loop never runs without a session.
            connection.signOn(args[2], args[3]);
        }
        catch (IOException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // readLine returns null at end of input, for example at the end of a piped file, which
        // ends the loop and leads to signOff.
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // The limit of 2 splits only at the first space after trimming, so "bob hi there"
            // gives the name "bob" and the message "hi there"; a screen name that contains a space
            // cannot be typed here.
            String[] parts = line.trim().split(" ", 2);
            // An empty line or a bare name yields a single part, so the usage text is printed and
            // nothing is sent.
            if (parts.length < 2 || parts[1].isBlank()) {
                System.out.println("usage: <screen name> <message>");
            }
            else {
                connection.sendMessage(parts[0], parts[1]);
            }
        }
        connection.signOff();
    }

    /**
     * A null buddy is printed as "someone"; the listener contract passes null to warned for an
     * anonymous warning.
     */
    private static String name(TOCBuddy buddy) {
        return buddy == null ? "someone" : buddy.getName();
    }

    public void connected() { System.out.println("signed on"); }
    public void disconnected() { System.out.println("signed off"); }
    /**
     * The iterator is not read; the buddy list is only reported as having arrived.
     */
    public void buddyListReceived(Iterator list) { System.out.println("buddy list received"); }
    public void buddyArt(TOCBuddy buddy, String data) { System.out.println(name(buddy) + " buddy art: " + data); }
    public void messageReceived(TOCBuddy buddy, String message, boolean isBuddy, boolean auto) {
        System.out.println(name(buddy) + ": " + message);
    }
    /**
     * This overload prints the language in parentheses; the connection decides which of the two
     * messageReceived overloads to call.
     */
    public void messageReceived(TOCBuddy buddy, String message, boolean isBuddy, boolean auto, String language) {
        System.out.println(name(buddy) + " (" + language + "): " + message);
    }
    public void clientEvent(TOCBuddy buddy, int status) { System.out.println(name(buddy) + " client event " + status); }
    public void buddySignedOn(TOCBuddy buddy) { System.out.println(name(buddy) + " signed on"); }
    public void buddySignedOff(TOCBuddy buddy) { System.out.println(name(buddy) + " signed off"); }
    public void buddyAway(TOCBuddy buddy) { System.out.println(name(buddy) + " is away"); }
    public void buddyReturned(TOCBuddy buddy) { System.out.println(name(buddy) + " is back"); }
    public void buddyAdded(TOCBuddy buddy) { System.out.println(name(buddy) + " added"); }
    /**
     * buddyRemoved receives only the removed name as a String, so no null fallback through name()
     * applies here.
     */
    public void buddyRemoved(String name) { System.out.println(name + " removed"); }
    /**
     * The arguments are joined with spaces, so an error that has no arguments prints with a
     * trailing space after the colon.
     */
    public void aimError(int code, String[] args) { System.out.println("error " + code + ": " + String.join(" ", args)); }
    public void chatroomJoined(String id, String name) { System.out.println("joined chat " + id + ": " + name); }
    public void chatroomMessageReceived(String id, String sender, String message, boolean whisper) {
        System.out.println("chat " + id + " " + sender + (whisper ? " whispers" : "") + ": " + message);
    }
    /**
     * The whisper flag and the last argument are not printed in this overload, unlike the
     * four-argument one, which marks whispers.
     */
    public void chatroomMessageReceived(String id, String sender, String message, boolean whisper, String language, String unknown) {
        System.out.println("chat " + id + " " + sender + " (" + language + "): " + message);
    }
    public void chatroomUpdate(String id, String buddy, boolean entering) {
        System.out.println("chat " + id + ": " + buddy + (entering ? " entered" : " left"));
    }
    public void chatroomInvite(String id, String room, String sender, String message) {
        System.out.println(sender + " invites you to chat " + id + " " + room + ": " + message);
    }
    public void chatroomDropped(String id) { System.out.println("left chat " + id); }
    public void urlReceived(String window, String url) { System.out.println(window + ": " + url); }
    /**
     * These three status callbacks print only the code; their argument arrays are ignored.
     */
    public void adminFormatStatus(int code, String[] args) { System.out.println("name format status " + code); }
    public void adminPasswordStatus(int code, String[] args) { System.out.println("password status " + code); }
    public void dirStatus(int code, String[] args) { System.out.println("directory status " + code); }
    /**
     * The amount arrives as text and the percent sign is appended here, so an amount of "10"
     * prints as "warned you: 10%".
     */
    public void warned(TOCBuddy buddy, String amount) { System.out.println(name(buddy) + " warned you: " + amount + "%"); }
    public void isPaused(boolean paused) { System.out.println(paused ? "paused" : "resumed"); }
    /**
     * Only the uuid and the port are printed; the cookie, sequence number, the three addresses and
     * the tlv text are dropped.
     */
    public void rvousPropose(TOCBuddy buddy, String uuid, String cookie, int seq, String rip, String pip, String vip, String port, String tlv) {
        System.out.println(name(buddy) + " proposes a rendezvous " + uuid + " on port " + port);
    }
}
