package cca.net.jostl;

import java.util.Iterator;

/**
* The calls that a <CODE>TOCConnection</CODE> makes for the commands the server
* sends.  Hand an implementation to <CODE>TOCConnection.addTOCListener</CODE>;
* the calls come on the connection's reader thread.
*/
public interface TOCListener {

    /** The connection has signed on. */
    void connected();

    /** The connection has closed. */
    void disconnected();

    /** The buddy list has arrived; the Iterator holds TOCBuddy objects. */
    void buddyListReceived(Iterator list);

    /** A buddy's buddy art data has arrived. */
    void buddyArt(TOCBuddy buddy, String data);

    /** An instant message has arrived; auto is true for an automatic reply. */
    void messageReceived(TOCBuddy buddy, String message, boolean isBuddy, boolean auto);

    /** An instant message in the given language has arrived. */
    void messageReceived(TOCBuddy buddy, String message, boolean isBuddy, boolean auto, String language);

    /** A buddy's client reported an event, such as typing. */
    void clientEvent(TOCBuddy buddy, int status);

    /** A buddy has signed on. */
    void buddySignedOn(TOCBuddy buddy);

    /** A buddy has signed off. */
    void buddySignedOff(TOCBuddy buddy);

    /** A buddy has gone away. */
    void buddyAway(TOCBuddy buddy);

    /** A buddy has come back from away. */
    void buddyReturned(TOCBuddy buddy);

    /** A buddy has been added to the buddy list. */
    void buddyAdded(TOCBuddy buddy);

    /** A buddy has been removed from the buddy list. */
    void buddyRemoved(String name);

    /** The server reported an error with its code and arguments. */
    void aimError(int code, String[] args);

    /** This client has joined the chat room with the given id and name. */
    void chatroomJoined(String id, String name);

    /** A message has arrived in a chat room; whisper is true when only this client got it. */
    void chatroomMessageReceived(String id, String sender, String message, boolean whisper);

    /** A message in the given language has arrived in a chat room. */
    void chatroomMessageReceived(String id, String sender, String message, boolean whisper, String language, String unknown);

    /** A buddy has entered or left a chat room. */
    void chatroomUpdate(String id, String buddy, boolean entering);

    /** An invitation to a chat room has arrived. */
    void chatroomInvite(String id, String room, String sender, String message);

    /** This client has left the chat room with the given id. */
    void chatroomDropped(String id);

    /** The server sent a url to show in the named window. */
    void urlReceived(String window, String url);

    /** The server answered a change of the screen name's format. */
    void adminFormatStatus(int code, String[] args);

    /** The server answered a change of password. */
    void adminPasswordStatus(int code, String[] args);

    /** The server answered a change of directory information. */
    void dirStatus(int code, String[] args);

    /** This client has been warned; buddy is null for an anonymous warning. */
    void warned(TOCBuddy buddy, String amount);

    /** The server has paused (true) or resumed (false) the connection. */
    void isPaused(boolean paused);

    /** A buddy proposed a rendezvous. */
    void rvousPropose(TOCBuddy buddy, String uuid, String cookie, int seq, String rip, String pip, String vip, String port, String tlv);
}
