/*
 * Implements a client for the TOC2 text protocol carried in FLAP frames over one TCP socket.
 * signOn connects to the login server, performs the FLAPON handshake and the toc2_login exchange,
 * then starts a reader thread in run() that pulls frames off the socket and hands each data
 * payload to parseTocData. parseTocData splits each server command at colons, updates the shared
 * buddyMap, addMap and status flags, and passes every event to the registered TOCListener objects
 * on that reader thread. The public command methods build text commands, escape quoted arguments
 * with encodeArg, normalize screen names and write through sendFlap, so they need the streams that
 * a successful signOn opens.
 */
package cca.net.jostl;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
* This object contains the TOC specific information for the AIM service.  This
* object uses basic java sockets and some simple threads.
* <P>
* <B>ALL INCOMMING TOC2 COMMANDS ARE PROCCESED FROM THIS OBJECT.</B>
* <P>
* To receive and process the incomming commands a TOCListerner object must 
* be added through the <CODE>addTOCListener</CODE> method.
*/
public class TOCConnection implements Runnable, TOCConstants {

    //---------------------------------------------------------------------
    // fields
    //---------------------------------------------------------------------
    private boolean debug = false;
    /**
     * Host and port that connectToTOC connects to; setLoginServer changes them, and they are read
     * only at sign-on, so a change applies from the next signOn.
     */
    protected String loginServer = "aimexpress.oscar.aol.com";
    protected int loginPort = 5190;
    /**
     * The authorizer host and port are never connected to here; they are only written as text
     * arguments inside the toc2_login command.
     */
    protected String authorizerServer = "login.oscar.aol.com";
    protected int authorizerPort = 29999;
    /**
     * Written as a 4-byte int at the start of the sign-on frame body right after the FLAPON
     * handshake.
     */
    protected final int FLAP_VERSION = 1;
    /**
     * Socket and streams are created by connectToTOC and stay null until signOn runs, so any send
     * before sign-on fails with a NullPointerException.
     */
    private Socket connection = null;
    private DataInputStream in = null;
    /**
     * Output is buffered, so every writer (the handshake, sendRaw, sendFlap) flushes, or the bytes
     * would stay in the buffer.
     */
    private DataOutputStream out = null;
    /**
     * Frame type byte, the second byte of every frame header; run() parses only frames whose type
     * equals FRAME_TYPE_DATA and reads and drops all others.
     */
    private final byte FRAME_TYPE_SIGNON = 0x01;
    private final byte FRAME_TYPE_DATA = 0x02;
    private final byte FRAME_TYPE_ERROR = 0x03;
    private final byte FRAME_TYPE_SIGNOFF = 0x04;
    private final byte FRAME_TYPE_KEEP_ALIVE = 0x05;
    /**
     * Appended verbatim to the toc2_login command, between the language word and the magicNumber
     * value.
     */
    protected final String REVISION = "\"TIC://Revision: 1.61 \" 160 US \"\" \"\" 3 0 30303 -kentucky -utf8 94791632"; 
    /**
     * Holds the client name given to the one-argument constructor.
     */
    public String VERSION = "CCTOC";
    /**
     * Group used when addBuddy gets a null group, for rendezvous senders not on the list, and as
     * the starting group in processConfig before any 'g' line.
     */
    protected static final String DEFAULT_GROUP = "Default";
    protected static final String AUTO_ADD_GROUP = "Recent Buddies";
    /**
     * Only stored and returned: processConfig sets it from an 'm' config line, and nothing in this
     * class sends it to the server.
     */
    private int permitMode = 1;
    /**
     * Starts at a random whole number from 0 to 65534; nextSeqNo advances it before every frame,
     * so the first frame sent carries the start value plus one.
     */
    private int seqNo = (int)Math.floor(Math.random() * 0xFFFF);
    /**
     * Kept from signOn until signOff; the username is normalized whenever it is sent, while the
     * password is used raw by roast and magicNumber.
     */
    private String username = null;
    private String password = null;
    /**
     * Confirmed buddy list keyed by normalizeString of each name, so lookups ignore case and
     * spaces; filled by CONFIG2, INSERTED2 and NEW_BUDDY_REPLY2 and emptied by signOff.
     */
    private Map<String, TOCBuddy> buddyMap = new HashMap<>();
    /**
     * Buddies requested through addBuddy that the server has not confirmed yet, keyed the same
     * way; an 'added' NEW_BUDDY_REPLY2 moves an entry from here into buddyMap.
     */
    private Map<String, TOCBuddy> addMap = new HashMap<>();
    /**
     * Reader thread started by signOn after a successful handshake; closeConnection drops the
     * reference.
     */
    private Thread connectionThread = null;
    /**
     * Volatile because signOff may clear it from a caller's thread while the reader thread polls
     * it in run(); clearing it is what ends the reader loop.
     */
    private volatile boolean isConnected = false;
    /**
     * Set by fireConfigReceived when a CONFIG2 arrives and cleared by signOff, so hasConfig can be
     * false while isConnected is already true.
     */
    private boolean receivedConfig = false;
    /**
     * Listeners are called in insertion order; callbacks for server commands run on the reader
     * thread, while connected fires on the thread that called signOn.
     */
    private ArrayList<TOCListener> listeners = new ArrayList<>();
    
//*****************************************************************************    
    
    //---------------------------------------------------------------------    
    // constructors
    //---------------------------------------------------------------------      
    /** Default no argument constructor.*/
    public TOCConnection() {}
    
    /** 
    * Uses a specific string to identify ourself to the server.
    * @param clientName the name of the client
    */
    public TOCConnection(String clientName) {
        // Replaces the default client name before any connection is made.
        VERSION = clientName;
    }

    /**
     * When on, the sign-on reply and every incoming data payload are printed to standard error.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
        //---------------------------------------------------------------------
        // private methods
        //---------------------------------------------------------------------
        /** This method opens the socket and streams to the login server.
        @return true if the connection was set up  */
        private boolean connectToTOC() throws IOException {
            
            // Resolves every address for the host but connects only to the first; an unknown host
            // throws UnknownHostException, which signOn passes on to its caller.
            InetAddress[] loginIPs = InetAddress.getAllByName(loginServer);

            connection = new Socket(loginIPs[0],loginPort);
            // A read blocks at most 10 seconds; a timeout raises SocketTimeoutException, an
            // InterruptedIOException, which run() catches and loops past instead of treating as a
            // disconnect.
            connection.setSoTimeout(10000);
            
            in = new DataInputStream(connection.getInputStream());
            out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
            
            if (connection == null || in == null || out == null) {
                return false;
            }
            else {
                return true;
            }
        }
        
//-----------------------------------------------------------------------------             
        private boolean sendSignonFlap () {
            // Any exception in the handshake, including a read timeout or a failing write, is
            // swallowed by the catch below and becomes a false return, which signOn reports as an
            // authorization error.
            try {           
                /* start the FLAP session */
                out.writeBytes("FLAPON"+"\r\n"+"\r\n");
                // The FLAPON line ending in two CRLF pairs opens FLAP framing; the flush pushes it
                // out of the buffered stream before the blocking read below.
                out.flush();
                
                // The server answers with its own 10-byte sign-on frame, read whole and discarded;
                // readFully blocks until all 10 bytes arrive or the timeout fires.
                byte [] signonBytes = new byte[10];
                in.readFully(signonBytes);
                
                // Builds the client sign-on frame by hand: the '*' marker, the type, a 16-bit
                // sequence number and a 16-bit payload length, the same header layout sendFlap
                // writes.
                out.writeByte('*');
                out.writeByte(FRAME_TYPE_SIGNON);
                out.writeShort(nextSeqNo());
                // The length counts the 4-byte version int, the 2-byte value 1 and the 2-byte name
                // length, plus the name: "Bob Smith" normalizes to "bobsmith", 8 characters,
                // giving 16.
                out.writeShort(normalizeString(username).length() + 8);
                out.writeInt(FLAP_VERSION);
                out.writeShort(1);
                
                String nUsername = normalizeString(username);
                out.writeShort(nUsername.length());
                // writeBytes emits the low byte of each char, one byte per character, which keeps
                // the payload in step with the length written above.
                out.writeBytes(nUsername); 
                out.flush();
                
                /* we now send our roasted password */  
                sendFlap("toc2_login " + authorizerServer + " " + authorizerPort + " " 
                                                                   + nUsername + " " 
                                         + roast(password) + " English " + REVISION + " " 
                                         + magicNumber(nUsername, password)+"\0", FRAME_TYPE_DATA );
              
                /* server's response should say SIGN_ON:TOC2.0 */ 
                in.skipBytes(4);

                // skipBytes(4) above dropped the marker, type and sequence number of the reply
                // header, so this short is the reply payload length.
                int length = in.readShort();
                signonBytes = new byte[length];
                in.readFully(signonBytes);
                // Decoded with the platform default charset, unlike parseTocData, which decodes as
                // UTF-8.
                String tocResponse = new String(signonBytes);
                
                if (debug) {
                    System.err.println(tocResponse);
                }
                
                // Only an exact SIGN_ON:TOC2.0 reply counts as success; any other text reaches the
                // false return, and only a reply starting with ERROR also tears the session down
                // here.
                if (tocResponse.equals("SIGN_ON:TOC2.0"))
                {
                    // Order matters: toc_init_done goes out first, then isConnected is set so
                    // listeners already see true inside connected(), and only then are
                    // capabilities announced.
                    sendFlap("toc_init_done" + "\0", FRAME_TYPE_DATA );
                    isConnected = true;
                    fireConnected();
                    // A fixed set of capability identifiers sent as one space-separated
                    // toc_set_caps argument list.
                    setCaps(
                    "09461341-4C7F-11D1-8222-444553540000 "+
                    "09461343-4C7F-11D1-8222-444553540000 "+
                    "09461345-4C7F-11D1-8222-444553540000 "+
                    "09461346-4C7F-11D1-8222-444553540000 "+
                    "09461347-4C7F-11D1-8222-444553540000 "+
                    "09461348-4C7F-11D1-8222-444553540000 "+
                    "0946134B-4C7F-11D1-8222-444553540000 "+
                    "0946134D-4C7F-11D1-8222-444553540000 "+
                    "09461344-4C7F-11D1-8222-444553540000 "+
                    "0946134E-4C7F-11D1-8222-444553540000");
                    return true;
                }
                else if (tocResponse.startsWith("ERROR")) {
                    // signOff clears the credentials and buddy list and closeConnection shuts the
                    // socket; signOn still closes it again and throws.
                    signOff();
                    closeConnection();
                }
            }
            catch (Exception e) {}
            
            // Reached on any non-matching reply, on an ERROR reply, or after a swallowed
            // exception.
            return false;
        }
        
//-----------------------------------------------------------------------------              
        private int nextSeqNo () {
            // Wraps within 16 bits: 65535 plus one masks to 0, so the value always fits the short
            // that writeShort sends.
            seqNo ++;
            seqNo &= 0xFFFF;
            return seqNo;
        }
        
//-----------------------------------------------------------------------------              
        /** This is the return waiting thread */
        public void run() {        
            // Polls the stream until isConnected turns false, either through signOff on another
            // thread or through an IOException below.
            while (isConnected == true) { 
                try {
                    // available() lets the loop recheck isConnected between frames instead of
                    // blocking in a read; with nothing waiting it loops again at once.
                    if (in.available() > 0) {                         
                        // Frame header: skip the '*' marker, read the type, skip the 2-byte
                        // sequence number, then read the 2-byte payload length.
                        in.skip(1);
                        byte type = in.readByte();
                        in.skipBytes(2);
                        int length = in.readShort();
                        byte [] data = new byte[length];
                        
                        // readFully waits for the whole payload, so a frame split across TCP
                        // segments is still handled as one.
                        in.readFully(data);
                        
                        // Frames of other types are still read in full, keeping the stream aligned
                        // on the next header, and then dropped.
                        if (type == FRAME_TYPE_DATA) {
                            parseTocData( data );
                        }
                    }
                }
                catch (InterruptedIOException e) {
                    // Read timeouts land here and are only printed; the loop keeps running.
                    System.out.println("IOE: " + e);
                }
                catch (IOException e) {
                    // Any other I/O error ends the session from the reader side.
                    isConnected = false;
                    break;
                }
            }
            
            try {
                // Reached after every loop exit, whether signOff or an error ended it; close
                // errors are ignored so disconnected always fires.
                closeConnection();
            }
            catch (IOException e) {}
            // Listeners hear disconnected on the reader thread, after the socket is closed.
            fireDisconnected();
        }

    //**********************************************************************
    
    /** This method checks to see if the client is connected. */
    public boolean isConnected () {
        // True from a successful sign-on until signOff or a read error; the buddy list may still
        // be missing, which hasConfig reports.
        return isConnected;
    }   
    
//-----------------------------------------------------------------------------                 
    /** This method signs onto TOC.
    * @param loginUsername a String representing the login.
    * @param loginsPassword is a String representing the login's password. 
    * @throws <CODE>IOException</CODE> Problem with the socket connection.*/
    public void signOn(String loginUsername, String loginsPassword) throws IOException {         
        // A second signOn while connected throws instead of opening another socket.
        if (isConnected == false) {
            // Null credentials return silently: no socket is opened and no exception is thrown.
            if (loginUsername == null || loginsPassword == null) { 
                return; 
            }
            
            username = loginUsername;
            password = loginsPassword;
            
            if (connectToTOC() == false) { 
                throw new IOException("Error connecting to TOC server"); 
            }
            
            // The reader thread starts only after the handshake is over, so the handshake reads
            // never compete with run() for the stream.
            if (sendSignonFlap()) {
                connectionThread = new Thread(this);
                connectionThread.start();
            }
            else { 
                // On a failed handshake the socket is closed here even when sendSignonFlap already
                // closed it after an ERROR reply; closing a closed socket has no effect.
                connection.close();
                throw new IOException("Authorization error"); 
            }
        }
        else {
            throw new IOException("You are already connected");
        }
    }

//-----------------------------------------------------------------------------                   
    /** This method signs off of TOC.  This method changes the TOCConnection's
    internal variables accordingly.*/
    public void signOff() throws IOException {
        // Only local state is reset; nothing is sent to the server. The reader thread sees the
        // cleared flag on its next pass, closes the socket and fires disconnected.
        isConnected = false;
        receivedConfig = false;
        username = null;
        password = null;
        // With the map cleared, getBuddy returns null for every name until the next CONFIG2 or
        // INSERTED2.
        buddyMap.clear();
    }
    
//-----------------------------------------------------------------------------                   
    /** This method shuts down the connections cleanly.*/
    private void closeConnection() throws IOException {
        // Shuts down both directions before closing; reads after shutdownInput see end of stream.
        connection.shutdownInput();
        connection.shutdownOutput();
        connection.close();
        // Dropping the reference does not stop the thread; run() ends on its own once isConnected
        // is false.
        connectionThread = null;
    }
    
//-----------------------------------------------------------------------------       
//-----------------------------------------------------------------------------   
//-----------------------------------------------------------------------------       
//-----------------------------------------------------------------------------                          
//-----------------------------------------------------------------------------                                      
    /** This is where all the commands are processed! */
    protected void parseTocData( byte [] buffer )
    {        
        // Null payloads are ignored; run() always passes the buffer it just allocated.
        if(buffer == null) {
            return;
        }

        // Payloads are decoded as UTF-8, the same charset sendFlap uses to encode outgoing
        // commands.
        String data = new String(buffer, StandardCharsets.UTF_8);
        
        if (debug) {
            System.err.println(data);
        }
          
        // FieldTokenizer splits at every colon and keeps empty fields, so positions stay fixed
        // even when a field is blank; branches read fields by position and rejoin the rest when a
        // message may itself hold colons.
        StringTokenizer token = new FieldTokenizer(data);
        // The first field names the command, and each branch below matches it by exact,
        // case-sensitive comparison.
        String command = token.nextToken();
        
//-----------------------------------------------------------------------------               
        if(command.equals("CONFIG2")) {        
            // The config body has colons inside its lines, so all remaining fields are joined back
            // with ':' before parsing: CONFIG2:g:Buddies\nb:bob\ndone:\n yields
            // g:Buddies\nb:bob\ndone:\n again.
            if(token.hasMoreTokens()) {
                String config = token.nextToken();
                while (token.hasMoreTokens()) {
                    config = config+":"+token.nextToken();
                }
                processConfig(config); 
                // Listeners are told only after processConfig has filled buddyMap, so the iterator
                // they get already holds every buddy from this config.
                fireConfigReceived();
            }
            return;
        }
        
//-----------------------------------------------------------------------------                      
        if(command.equals("IM_IN2")) 
        {
            // Name, auto flag and message stay empty when the command carries no further fields.
            String buddyName = "";
            String auto = "";
            String message = "";
            boolean isBuddy;

            if(token.hasMoreTokens()) {
                // Field order is sender, auto-response flag, one skipped field, then the message;
                // later fields are rejoined with ':' so a message such as "see: here" arrives
                // whole.
                buddyName = token.nextToken();
                auto = token.nextToken();
                token.nextToken();
                message = token.nextToken();
                while (token.hasMoreTokens()) {
                    message += ":" + token.nextToken();
                }
            }
            
            // Senders not on the list get a fresh TOCBuddy with no group, and isBuddy tells
            // listeners which case applied; that temporary object is never stored.
            TOCBuddy buddy = getBuddy(buddyName);            
            isBuddy = true;

            if( buddy == null ) {
                buddy = new TOCBuddy(buddyName, null);
                isBuddy = false;
            }
            
            // The auto flag is true only for T or t, and the message is trimmed before delivery.
            fireMessageReceived(buddy , message.trim() , isBuddy , auto.toUpperCase().equals("T"));
            return;
        }
        
//-----------------------------------------------------------------------------
        else if(command.equals("IM_IN_ENC2")) { 
            // Fields are read by position without a hasMoreTokens guard: sender, auto flag, the
            // skipped fields, then language and the message.
            String buddyName = token.nextToken();
            String auto = token.nextToken();
            // five fields not used here
            token.nextToken();
            token.nextToken();
            token.nextToken();
            token.nextToken();
            token.nextToken();
            String language = token.nextToken();
            String message = token.nextToken();
            
            if(token.hasMoreTokens())
            {
                while(token.hasMoreTokens()) 
                message+= ":" + token.nextToken();
            }
            // Same lookup rule as IM_IN2, but the language field goes to the five-argument
            // messageReceived.
            TOCBuddy buddy = getBuddy(buddyName);            
            boolean isBuddy = true;
            if( buddy == null )
            {
                buddy = new TOCBuddy(buddyName, null);
                isBuddy = false;
            }
            
            fireMessageReceived( buddy , message.trim() , isBuddy , auto.toUpperCase().equals("T") , language );
            return;
        }    
            
        else if(command.equals("CLIENT_EVENT2")) {
            // The buddy is null when the name is not on the list and is passed on that way; with
            // no return here, the later checks simply fail to match and control reaches the end.
            String buddyName = token.nextToken();  // buddy name
            int status = Integer.parseInt(token.nextToken()); // status code            
            TOCBuddy buddy = getBuddy(buddyName);            
            fireClientEvent( buddy , status );
        }
    
    
        // Buddy-art update; the art field is optional and defaults to an empty string.
        if( command.equals( "BART2" ) ) {
            TOCBuddy buddy = getBuddy(token.nextToken());
            String art = "";
            if(token.hasMoreTokens()) {
                art = token.nextToken();
            }                   
            fireBart(buddy , art);
        }
        
    
        // Completes an addBuddy request: only an 'added' reply whose name is pending in addMap
        // moves that TOCBuddy into buddyMap, fires buddyAdded and clears the pending entry; other
        // actions, or names not requested here, are ignored.
        if( command.equals( "NEW_BUDDY_REPLY2" ) )
        {
            String buddyName = token.nextToken();
            String action = token.nextToken();            
            if( action.equals("added") ) {
                TOCBuddy buddy = addMap.get( normalizeString( buddyName ) );
                if( buddy != null ) {
                    buddyMap.put( normalizeString( buddyName ) , buddy );                    
                    fireBuddyAdded(buddy);
                    addMap.remove( normalizeString( buddyName ) );
                }
            }            
        }
    
        // Server-pushed insertion: a 'b' item creates a new TOCBuddy that replaces any entry with
        // the same normalized name, and buddyAdded fires; other item types are ignored.
        if( command.equals( "INSERTED2" ) ) {
            String type = token.nextToken();
            if( type.equals("b") ) {
                String name = token.nextToken();
                String group = token.nextToken();
                TOCBuddy buddy = new TOCBuddy( name , group );
                buddyMap.put( normalizeString( name ) , buddy );                                
                fireBuddyAdded(buddy);
            }
        }
        
        // Presence update: name, online flag T or F, warning level, and when online the sign-on
        // time, idle time and a user class string; names not on the list are dropped.
        if( command.equals( "UPDATE_BUDDY2" ) ) { 
            String buddyName = token.nextToken();
            TOCBuddy buddy = getBuddy(buddyName);
            
            if(buddy == null) {
                return; // not on the buddy list
            }
            
            String onlineStatus = token.nextToken();
            // The warning level is stored whether the buddy is online or not.
            int warnAmount = Integer.parseInt(token.nextToken());
            buddy.setWarningAmount( warnAmount );
            if( onlineStatus.equals("T") )
            {
                long signOnTime = Long.parseLong( token.nextToken() );
                int idleTime = Integer.parseInt( token.nextToken() );
                buddy.setIdleTime( idleTime );
                buddy.setSignOnTime( signOnTime );
                    
                String userClass = token.nextToken();
                // buddySignedOn fires only on the change from offline to online, so repeated T
                // updates do not repeat the event.
                if( buddy.isOnline() == false ) {
                    buddy.setOnline( true );      
                    fireBuddySignedOn(buddy);
                }										
                    
                // Away is read from a third character U: class " OU" has length 3 and ends in U,
                // so a buddy not yet away becomes away; a two-character class marks an away buddy
                // as returned, while three characters not ending in U leave the state unchanged.
                if( userClass.length() == 3 ) {
                    if( userClass.charAt(2) == 'U' && buddy.isAway() == false ) {
                        buddy.setAway( true );
                        fireBuddyAway(buddy);
                    }
                }
                else {
                    if(buddy.isAway()) {
                        buddy.setAway(false);
                        fireBuddyReturned(buddy);
                    }
                }
                
                // The service checks run in order and a later match overrides an earlier one: for
                // class "AC" the first sets 3, then the second character C sets 2.
                if( userClass.charAt(0) == 'A' || userClass.charAt(1) == 'A' ) {
                    buddy.setService( 3 );
                }
                if( userClass.charAt(1) == 'C' ) {
                    buddy.setService( 2 );
                }
                if( userClass.charAt(1) == 'U' ) {
                    buddy.setService( 0 );
                }
                if( userClass.charAt(1) == 'O' ) {
                    buddy.setService( 1 );
                }                           
                if( userClass.charAt(1) == 'I' ) {
                    buddy.setService( 4 );
                }
            }									
            else if( onlineStatus.equals("F") ) {
                // buddySignedOff fires only when the buddy was online, mirroring the sign-on
                // check.
                if( buddy.isOnline() == true ) {	
                    buddy.setOnline( false );
                    fireBuddySignedOff(buddy);  
                }
            }
        }
        
        if( command.equals("ERROR") ) {
            // The code defaults to -1 when absent; remaining fields are rejoined and split again
            // into an array: ERROR:901:bob gives code 901 and args [bob], and with no fields the
            // array holds one empty string.
            int error = -1;
            if(token.hasMoreTokens()) {
                error = Integer.parseInt( token.nextToken() );
            }
            String args = "";
            while(token.hasMoreTokens()) {
                if(args.length() > 0) {
                    args += ":";
                }
                args+=token.nextToken();
            }
            
            fireTOCError(error , args.split(":") );
            return;
        }
        
        // The warning level comes first; the warner's name is optional, and a missing name or one
        // not on the list yields a null buddy.
        if( command.equals("EVILED") ) {
            String amount = token.nextToken();
            TOCBuddy buddy = token.hasMoreTokens() ? getBuddy(token.nextToken()) : null;
            fireWarning(buddy , amount);
        }
        
        if( command.equals("CHAT_JOIN") ) {
            // CHAT_JOIN carries the room ID first, then the room name.
            String chatroomID = token.nextToken();
            String chatroom = token.nextToken();
            fireChatJoined(chatroomID , chatroom);
            return;
        }
        
        // CHAT_IN fields are room ID, sender, whisper flag, then a message rejoined across colons;
        // fireChatMessageReceived turns the whisper flag into a boolean.
        if( command.equals("CHAT_IN") ) {
            String chatroomID = token.nextToken();
            String sender= token.nextToken();
            String whisper = token.nextToken();
            String message=token.nextToken();
            while(token.hasMoreTokens()) {
                message+=":"+token.nextToken();
            }

            fireChatMessageReceived(chatroomID , sender , message , whisper);
            return;
        }
        
        if( command.equals("CHAT_IN_ENC2") )
        {
            // Like CHAT_IN with an extra field and a language field before the message; the extra
            // field is passed to listeners unchanged.
            String chatroomID = token.nextToken();
            String sender= token.nextToken();
            String whisper = token.nextToken();
            String unknown = token.nextToken();
            String language = token.nextToken();
            String message=token.nextToken();
            while(token.hasMoreTokens()) {                    
                message+=":"+token.nextToken();
            }
            fireChatMessageReceived(chatroomID , sender , message , whisper , language , unknown);             
            return;
        }
        
        if( command.equals("CHAT_UPDATE_BUDDY") ) {
            // After the room ID and the inside flag, every remaining field is one screen name, and
            // each gets its own chatroomUpdate call.
            String chatroomID = token.nextToken();
            String inside = token.nextToken();

            while(token.hasMoreTokens())
                fireChatUpdate(chatroomID , inside , token.nextToken());

            return;
        }
        
        if( command.equals("CHAT_INVITE") )
        {
            // CHAT_INVITE sends the room name before the room ID, the reverse of CHAT_JOIN;
            // fireChatInvite takes them ID first.
            String chatroom = token.nextToken();
            String chatroomID = token.nextToken();
            String sender = token.nextToken();
            String message = token.nextToken();

            while(token.hasMoreTokens())
                message+=":"+token.nextToken();

            fireChatInvite(chatroomID , chatroom , sender , message);
            return;
        }
        
        if( command.equals("CHAT_LEFT") )
        {
            String chatroomID = token.nextToken();
            fireChatDropped(chatroomID);
            return;
        }

        if( command.equals("GOTO_URL") ) {
            String windowName = token.nextToken();
            String url = token.nextToken();
            
            fireUrlReceived(windowName , url);
            return;
        }
        
        if( command.equals("DIR_STATUS") ) {
            // DIR_STATUS, ADMIN_NICK_STATUS and ADMIN_PASSWD_STATUS share one layout: a numeric
            // code, then optional fields rejoined and split back into an array.
            int code = Integer.parseInt( token.nextToken() );
            String args  = "";
            while(token.hasMoreTokens()) {
                args+= (args.length() > 0 ? ":" : "") + token.nextToken();
            }
            fireDirStatus( code , args.split(":") );
            return;
        }
        
        if( command.equals("ADMIN_NICK_STATUS") ) {
            int code = Integer.parseInt(token.nextToken());
            String args = "";
            while(token.hasMoreTokens()) {
                args+= (args.length() > 0 ? ":" : "")+token.nextToken();
            }
            fireNickStatus( code , args.split(":") );
            return;
        }
        
        if( command.equals("ADMIN_PASSWD_STATUS") ) {
            int code = Integer.parseInt(token.nextToken());
            String args = "";
            while(token.hasMoreTokens()) {
                args+= (args.length() > 0 ? ":" : "")+token.nextToken();
            }
            firePasswordStatus( code , args.split(":") );
            return;
        }
        
        // PAUSE reports true to listeners, and a later SIGN_ON reports false.
        if( command.equals("PAUSE") ) {
            firePause(true);
            return;
        }
        
        if( command.equals("SIGN_ON") ) {
            firePause(false);
            return;
        }
                
        if( command.equals("RVOUS_PROPOSE") ) {
            // Senders not on the list get a temporary TOCBuddy in the default group; it is not
            // added to buddyMap.
            String name = token.nextToken();
            TOCBuddy buddy = getBuddy(name);
            if(buddy == null) {
                buddy = new TOCBuddy(name , DEFAULT_GROUP);
            }
            String uuid = token.nextToken();
            String cookie =token.nextToken();
            // Only the sequence field is parsed as a number; the addresses and port stay strings.
            int seq = Integer.parseInt(token.nextToken());
            String rip = token.nextToken();
            String pip = token.nextToken();
            String vip = token.nextToken();
            String port = token.nextToken();
            String tlv = "";
            // Every remaining field is appended with a leading ':', so a non-empty tlv always
            // starts with ':'.
            while(token.hasMoreTokens()) {
                tlv+=":"+token.nextToken();
            }
            fireRvousPropose(buddy , uuid , cookie , seq , rip , pip , vip , port , tlv);
            return;  
        }
        
        // Only buddy items ('b') change local state, removing the name from buddyMap and firing
        // buddyRemoved with the name as sent; group, deny and permit deletions just consume their
        // field.
        if( command.equals("DELETED2") ) {
            String type = token.nextToken();
            if( type.equals("g") ) {
                token.nextToken();
            }
            else if( type.equals("b") ) {
                String buddy = token.nextToken();
                buddyMap.remove(normalizeString(buddy));
                fireBuddyRemoved(buddy);
            }
            else if( type.equals("d") ) {
                token.nextToken();
            }
            else if( type.equals("p") ) {
                token.nextToken();
            }                    
            return;
        }
    }

    /** This method parses the buddy list configuration sent by the server. */
    protected void processConfig( String config ) {
        // Each config line is a type character, a colon and a value; a group line sets the group
        // for the buddy lines that follow, starting at DEFAULT_GROUP.
        BufferedReader reader = new BufferedReader(new StringReader(config));    
        String group = DEFAULT_GROUP;
        try {
            while( true ) {
                String line = reader.readLine();

                if( line != null ) {
                    TOCBuddy buddy = null;

                    // The done: line ends parsing; lines after it are ignored, and end of input
                    // without it also ends parsing.
                    if( line.equals("done:") ) {
                        return;
                    }				    

                    char type = line.charAt(0);			
                    // substring(2) drops the type and its colon, and split keeps only the first
                    // field: "b:bob:Bob S" gives "bob".
                    String value = line.substring(2).split(":")[0];

                    switch( type ) {
                        case 'g':	// this is a group
                            group = value;
                            break;
                        case 'b':  // this is a buddy
                            // A buddy already known keeps its object and state and only moves to
                            // the current group; an unknown name gets a new TOCBuddy in that
                            // group.
                            buddy = buddyMap.get( normalizeString( value ) );
                            if( buddy == null ) {
                                buddy = new TOCBuddy( value , group );
                                buddyMap.put( normalizeString( value ) , buddy );		
                            }		
                            else buddy.setGroup( group );
                            break;
                        case 'p':	 // this is a permit buddy
                            // Permit and deny lines always create a new TOCBuddy and overwrite any
                            // entry with the same normalized name, so whichever line comes last
                            // for a name decides what buddyMap holds.
                            buddy = new TOCBuddy( value , group );
                            buddy.setPermissionState( TOCBuddy.PERMISSION_PERMIT );
                            buddyMap.put( normalizeString( value ) , buddy );
                            break;
                        case 'd':  // this is a deny buddy
                            buddy = new TOCBuddy( value , group );
                            buddy.setPermissionState( TOCBuddy.PERMISSION_DENY );
                            buddyMap.put( normalizeString( value) , buddy );
                            break;
                        case 'm':  // this is the permit mode
                            // The permit mode value is parsed as a number and stored, not sent.
                            setPermitMode( Integer.parseInt(value) );
                            break;
                    }
                }
                else {
                    return;
                }
            } 
        }
        catch( IOException ioe ) {
        }
        catch ( NullPointerException ee ){
        }
    }
    
//-----------------------------------------------------------------------------       
    private void sendRaw(String data) throws IOException {
        // Writes the text with no FLAP header; the only framing is whatever the caller puts in
        // data.
        out.writeBytes(data);
        out.flush();  
    }
    
//-----------------------------------------------------------------------------                      
    /** This method lets AIM know you are Away and can not respond to IMs.
    @param msg this is the "away" message you will leave your buddies with. */
    public void setAway( String msg ) throws IOException {
        // The away message is quoted and escaped so spaces and special characters stay one
        // argument.
        sendFlap("toc_set_away " +"\"" + encodeArg(msg) +"\""+"\0", FRAME_TYPE_DATA);     
    }
    
    /** This method will tell AIM you have returned and are able to receive messages. */
    public void returnFromAway() throws IOException {
        // A command with no argument clears the away state.
        sendFlap("toc_set_away " + "\0", FRAME_TYPE_DATA);
    }

    /** This method will tell AOL what services you support. */
    public void setCaps(String caps) throws IOException {
        // caps is sent unquoted, so a space-separated list arrives as several arguments.
        sendFlap("toc_set_caps " + caps + "\0", FRAME_TYPE_DATA);
    }

    /** This method will return a buddy of the specified name if they are in the buddy
    list for this connection.
    @param buddyName The name of the buddy to retrieve.
    @return TOCBuddy if the buddy is on your buddy list, null otherwise. */
    public TOCBuddy getBuddy(String buddyName) {
        // Lookup is by normalized name, so "Bob Smith" and "bobsmith" find the same entry.
        return buddyMap.get( normalizeString( buddyName ) );
    }

//-----------------------------------------------------------------------------                       
    /** This is the TOC command sender.
        @param data
        @param type
      @throws java.io.IOException */
    protected void sendFlap( String data , byte type) throws IOException {
        // Frame layout is '*', type, sequence number, 16-bit payload length, then the UTF-8 bytes;
        // the length counts bytes, not characters, so "héllo\0" is 6 characters but 7 bytes.
        out.writeByte('*');
        out.writeByte(type);
        out.writeShort(nextSeqNo());
        byte [] bytes = data.getBytes(StandardCharsets.UTF_8);
        out.writeShort( bytes.length );
        out.write(bytes);
        // Flushing per frame makes each command leave the buffered stream at once.
        out.flush();                
    }        
      
    /** Computes the code sent with the toc2_login command. */
    private int magicNumber(String un, String pw) {
        // Uses the first character of the normalized name and of the raw password, each minus 96,
        // so 'a' counts as 1; with both starting at 'a', a = b = c = 746512 and the result is
        // 72411664.
        int sn = un.charAt(0)-96;
        int pc = pw.charAt(0)-96;
        int a = ((sn * 7696) + 738816);
        int b = (sn * 746512);
        int c = (pc * a);
        return c - a + b + 71665152;
    }
      
    /** Escapes the characters that TOC treats as special inside a quoted argument. */
    private static String encodeArg(String arg) {
        // String.valueOf turns a null argument into the text "null" rather than throwing; each
        // backslash, quote, dollar, brace, bracket or parenthesis gets a backslash first, so "pay
        // $5 (now)" becomes "pay \$5 \(now\)".
        String s = String.valueOf(arg);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ("\\\"${}[]()".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** This password encoder XORs the password with "Tic/Toc" and returns it as hex. */
    private String roast(String pw) {
        // Each password character is XORed with the key character at the same position modulo 7
        // and written as two hex digits after "0x": "ab" gives 0x61^0x54 = 0x35 and 0x62^0x69 =
        // 0x0b, so the result is 0x350b.
        String roastString = "Tic/Toc";
        String temp = "";// the temp string
        String result = "0x";// the returned hashed pass, default it <- 0x
          
        for(int i = 0; i < pw.length(); i ++ ) {
            temp = Long.toHexString( pw.charAt(i) ^ roastString.charAt( i % 7 ) );
            // Values below 16 give a single hex digit, so a zero is prepended to keep two digits
            // per character.
            if( temp.length() < 2 ) {
                temp = "0"+temp; 
            }
            result += temp;
        }
            return result;           
    }        

    /** This is an AIM specific string normalizer.  AIM buddy names are stored
    in a format that is different from how they are displayed.  The default buddy
    name format is all lower case with no spaces between words. 
    @param normalizeMe buddyname to normalize. */
    protected static String normalizeString( String normalizeMe ) {
        //lowercase and take the spaces out
        normalizeMe = normalizeMe.toLowerCase();        
        // After lowercasing, every character except the plain space is copied, while tabs and
        // other whitespace stay: "Bob Smith" becomes "bobsmith"; a null argument throws a
        // NullPointerException at toLowerCase.
        String str = "";
        char [] chars = normalizeMe.toCharArray();
        for( int i = 0; i < chars.length; i++ ) {
          if( chars[i] != ' ' ) {
            str += "" + chars[i];
          }
        }
        return str;
    }

//-----------------------------------------------------------------------------                   
    /** This method will return an java.util.Iterator object with all the TOCBuddy 
    objects within it.
    @return An Iterator object containing the TOCBuddy objects within the buddylist. */        
    public Iterator getBuddyList() {
        // Iterates buddyMap's current values, which include the permit and deny entries the config
        // stored there.
        return buddyMap.values().iterator();
    }

    /** This method will set the server side permit mode.
    @param p this is the mode to set the permit mode to */        
    public void setPermitMode(int p) {
        // Only updates the local field; no command is sent.
        permitMode=p;
    }        
    
//-----------------------------------------------------------------------------       
    /** This method adds a buddy to the buddy list in the buddy's group.
    The <i>buddy</i> <B><code>MUST</code></B> be a TOCBuddy object. 
    @param buddy - A a TOCBuddy object to add to the buddylist. */        
    public void addBuddy(TOCBuddy buddy) throws IOException {
        // Null buddies and names already on the confirmed list send nothing; a name that is only
        // pending in addMap is requested again.
        if(buddy == null) {
            return;
        }           
        
        if(getBuddy(buddy.getName()) != null) {
             return;
        }
        
        // Group and name go unescaped into a braced block of one 'g:' line and one 'b:' line:
        // group Friends and name bob give toc2_new_buddies {g:Friends\nb:bob\n}.
        String data = "toc2_new_buddies {g:"+buddy.getGroup() + "\nb:"+buddy.getName()+"\n}";
        // The pending entry is stored before sending so the reader thread can find it when the
        // NEW_BUDDY_REPLY2 arrives.
        addMap.put( normalizeString( buddy.getName() ) , buddy );
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
    /** This method adds a buddy to the buddy list in the given group, or in the
    group 'Default' if none is given.*/
    public void addBuddy(String name, String group) throws IOException {
        if(name == null) {
            return;
        }
        
        // Names already confirmed in buddyMap send nothing.
        if(getBuddy(name) != null) {
            return;
        }
        
        // A null group falls back to DEFAULT_GROUP in both the command and the stored TOCBuddy.
        if(group == null) {
            group = DEFAULT_GROUP;
        }
        
        String data = "toc2_new_buddies {g:" +group + "\nb:" + name + "\n}";  
        // This TOCBuddy is the object buddyAdded later delivers once the server confirms the add.
        TOCBuddy buddy = new TOCBuddy(name,group);
        addMap.put( normalizeString(name) , buddy );
        sendFlap(data + "\0", FRAME_TYPE_DATA );  
    }
    
//-----------------------------------------------------------------------------                     
    /** This method sends a message to a specified buddy.  Messages of 1024
    characters or more are cut to 1024 characters.
    @param buddy This is the name of the buddy to send the message to.
    @param message This is the message that will be sent to the buddy. */
    public void sendMessage(String buddy, String message) throws IOException {
        // Truncation counts characters before escaping, so the quoted argument can grow past 1024
        // once encodeArg adds backslashes; a 1500-character message keeps its first 1024.
        if(message.length() >= 1024) {
            message = message.substring(0, 1024);
        }
    
        // The recipient is normalized and unquoted; the message is quoted and escaped.
        String data = "toc2_send_im " + normalizeString( buddy ) + " " + 
                      "\"" + encodeArg(message) + "\"";
       sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------                         
    /** The method will request that the old status of the specified buddy name
    to be resent to this client.
    @param buddy This is the buddy to request the status from */
    private void getBuddyStatus( TOCBuddy buddy ) throws IOException {
        // Asks the server to resend the buddy's status; a null buddy sends nothing.
        if( buddy == null ) {
            return;
        }
        String data = "toc_get_status " + normalizeString( buddy.getName() );
        sendFlap( data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------      
    /** This method removes the specified buddy from your buddy list.
    @param buddy This is the buddy that will be removed. */
    public void removeBuddy(TOCBuddy buddy) throws IOException {

        if( buddy == null ) {
            return;
        }

        // Name normalized, group quoted and escaped from the buddy's local group; buddyMap changes
        // only when a DELETED2 for the buddy is parsed.
        String data = "toc2_remove_buddy " + normalizeString( buddy.getName() ) + " \"" + encodeArg(buddy.getGroup()) + "\"";
        sendFlap( data + "\0" , FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------  
    /** When the user is in a chatroom and they want to send an invite to someone,
    they use this method.
        @param roomId This is the local chat room ID
        @param buddy This is the buddy the invite will be sent to
        @param message This is the invite message
      @throws java.io.IOException
    */
    public void sendChatInvite( String roomId, TOCBuddy buddy , String message ) throws IOException {
        // A null buddy sends nothing; the room ID is inserted as given.
        if(buddy == null) {
            return;
        }
        
        String data = "toc_chat_invite " + roomId + " \"" + encodeArg(message) + "\" "+
                      normalizeString( buddy.getName() );
        sendFlap( data + "\0", FRAME_TYPE_DATA );
    }
    
    /** When the user is in a chatroom and they want to send an invite to someone,
    they use this method.
        @param roomId
        @param buddy
        @param message
      @throws java.io.IOException */
    public void sendChatInvite( String roomId, String buddy , String message ) throws IOException {
        if(buddy == null) {
            return;
        }
        
        // Same command as the TOCBuddy form, with the raw name normalized here.
        String data = "toc_chat_invite " + roomId + " \"" + encodeArg(message) + "\" "+normalizeString( buddy );
        sendFlap( data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------      
    /** A call to this method will create a public room with the given <CODE>name</CODE>. 
    @param name The name of the public chat room to join*/
    public void createChatRoom(String name) throws IOException {
        // The room name is quoted and escaped; a CHAT_JOIN from the server reaches listeners as
        // chatroomJoined.
        String data = "toc_chat_join 4 \"" + encodeArg(name) + "\""; 
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------    
    /** This method sends a message to a chat room.
    @param roomID This is the local chat room ID
    @param message This is the message that will be sent */        
    public void sendChatMessage(int roomID, String message) throws IOException {
        String data = "toc_chat_send " + roomID + " " + "\"" + encodeArg(message) + "\"";        
        // Every outgoing chat message command is also printed to standard output, whatever the
        // debug setting.
        System.out.println("Connection: "+data);
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------     
    /** This method sends a whisper message to someone in the chat room.
    @param roomID This is the local chat room ID
    @param buddy  The buddy that the whisper will be sent to
    @param message This is the message that will be sent */
    public void sendChatWhisper(int roomID, TOCBuddy buddy, String message) throws IOException {
        // The whisper target is normalized and unquoted, followed by the quoted, escaped message.
        String data = "toc_chat_whisper " + roomID + " " + normalizeString( buddy.getName() ) + 
                      " " + "\"" + encodeArg(message) + "\"";          
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------     
    /** This method sends a whisper message to someone in the chat room.
    @param roomID This is the local chat room ID
    @param buddy A String representing the buddy that the whisper will be sent to
    @param message This is the message that will be sent */    
    public void sendChatWhisper(int roomID, String buddy, String message) throws IOException {
        String data = "toc_chat_whisper " + roomID + " " + normalizeString( buddy ) +
                      " " + "\"" + encodeArg(message) + "\"";         
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------       
    /** This method sends a WARNING (a.k.a. EVIL) to a buddy.
    @param roomID This is the local chat room ID
    @param buddy The TOCBuddy the WARNING will be sent to
    @param anonymous This is true if the warning should be sent anonymously */   
    public void sendChatWarning(int roomID, TOCBuddy buddy , boolean anonymous) throws IOException {
        // The last argument is norm, or anon when the flag is set.
        String from = "norm";
        if(anonymous) {
            from = "anon";
        }
        String data = "toc_chat_evil " + roomID + " " + normalizeString( buddy.getName() ) + " " + from;
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------       
    /** This method sends a WARNING to a buddy.
    @param roomID This is the local chat room ID
    @param buddy A String representing the buddy
    @param anonymous This is true if the warning should be sent anonymously */   
    public void sendChatWarning(int roomID, String buddy, boolean anonymous) throws IOException {
        // Same flag handling as the TOCBuddy form, with the raw name normalized.
        String from = "norm";
        if(anonymous) {
            from = "anon";
        }
        String data = "toc_chat_evil " + roomID + " " + normalizeString( buddy ) + " " + from;
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }

//-----------------------------------------------------------------------------                        
    /** This will cause the local chat room ID to no longer exist
    @param roomID The local chat room ID*/
    public void leaveChat(int roomID) throws IOException {
        // Changes no local state; a CHAT_LEFT from the server is what fires chatroomDropped.
        String data = "toc_chat_leave " + roomID; 
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }    
    
//-----------------------------------------------------------------------------                        
    /** When you decide to join a chat room in response to an invite, you will
    use this method.
    @param roomID The local chat room ID*/
    public void acceptChatInvite(int roomID) throws IOException {
        // Joins a room named by an earlier CHAT_INVITE, given by its ID.
        String data = "toc_chat_accept "+roomID;        
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------     
    /** By calling this method your are setting your idle time in seconds since
    you last pressed a key or clicked the mouse.
    @param seconds The new idle time of the client in seconds */
    public void setIdle(int seconds) throws IOException {
        // Seconds are sent as given; returnFromIdle sends 0.
        String data = "toc_set_idle " + seconds;
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------  
    /** This method will tell AIM you are no longer idle. */
    public void returnFromIdle() throws IOException {
        // Idle time 0 is the same command setIdle would send for zero seconds.
        String data = "toc_set_idle " + 0;
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------   
    /** This method sets your online profile.
    @param info HTML format.*/
    public void setInfo(String info) throws IOException {
        // The profile text is quoted and escaped, so its HTML reaches the server as one argument.
        String data = "toc_set_info " + "\"" + encodeArg(info) + "\"";
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------   
    /** This method requests information on a user. 
    @param buddy A TOCBuddy Object representing the buddy fetch info on. */
    public void getBuddyInfo(TOCBuddy buddy) throws IOException {
        // Only sends the request; nothing here waits for an answer.
        String data = "toc_get_info " + normalizeString( buddy.getName() );
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------   
    /** This method requests information on a user. 
    @param buddy A String representing the buddy fetch info on. */
    public void getBuddyInfo(String buddy) throws IOException {
        // Same request as the TOCBuddy form, with the raw name normalized.
        String data = "toc_get_info " + normalizeString( buddy ) ;
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------   
    /** This method requests directory information on a user. 
    @param buddy A TOCBuddy Object representing the buddy fetch info on. */
    public void getDirInfo(TOCBuddy buddy) throws IOException {
        // Directory lookup by normalized name; nothing here waits for the answer.
        String data = "toc_get_dir " + normalizeString( buddy.getName() );
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------   
    /** This method requests directory information on a user. 
    @param buddy A String representing the buddy fetch info on. */        
    public void getDirInfo(String buddy) throws IOException {
        // Same request as the TOCBuddy form, built from a raw name.
        String data = "toc_get_dir " + normalizeString( buddy ) ;
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }

    /** This method sets your profile/user info in the directory. */
    public void setDirInfo(String firstName, String middleName, String lastName,
    String maidenName, String city, String state, String country, String email, String webSearch)
        throws IOException
    {
        // Nine fields, each quoted and escaped, joined with ':'; a null field is sent as the text
        // null through encodeArg.
        String data = "toc_set_dir \""+encodeArg(firstName)+"\":\""+encodeArg(middleName)+"\":\""+encodeArg(lastName)+"\":\""+encodeArg(maidenName)+
        "\":\""+encodeArg(city)+"\":\""+encodeArg(state)+"\":\""+encodeArg(country)+"\":\""+encodeArg(email)+"\":\""+encodeArg(webSearch)+"\"";
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }

//-----------------------------------------------------------------------------       
    /** You are allowed to search for users via their name. 
    @param firstName a String representing the person's first name
    @param middleName a String representing the person's middle name
    @param lastName a String representing the person's last name
    @param maidenName a String representing the middle person's maiden name
    @param city a String representing the person's city
    @param state a String representing the person's state
    @param country a String representing the person's country
    @param email a String representing the person's email address
    @param webSearch a String represnting the person's website */
    public void searchDirectory( String firstName , String middleName , String lastName,
    String maidenName , String city , String state , String country ,
    String email , String webSearch ) throws IOException
    {
        // Same nine-field quoted layout as setDirInfo, under the search command.
        String data = "toc_dir_search \""+encodeArg(firstName)+"\":\""+encodeArg(middleName)+"\":\""+encodeArg(lastName)+"\":\""+encodeArg(maidenName)+
        "\":\""+encodeArg(city)+"\":\""+encodeArg(state)+"\":\""+encodeArg(country)+"\":\""+encodeArg(email)+"\":\""+encodeArg(webSearch)+"\"";
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------    
    /** This method creates a group in the buddy list.
    @param group This is the name of the buddy list group */
    public void createGroup(String group) throws IOException {
        // Group names are quoted and escaped, so names with spaces stay one argument.
        String data = "toc2_new_group \"" + encodeArg(group) + "\"";
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------    
    /** This method deletes a group from the buddylist
    @param group This is the name of the buddy list group */
    public void deleteGroup(String group) throws IOException  {
        // Only the server list changes here; local buddies keep their group field.
        String data = "toc2_del_group \"" + encodeArg(group) + "\"";
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------       
    /** This adds the given buddy to the deny list.
    @param buddy This is the buddy to be added */
    public void addToDeny(TOCBuddy buddy) throws IOException {
        // Sends the normalized name; local permission state is not changed.
        String data = "toc2_add_deny " + normalizeString( buddy.getName() );
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
        
//-----------------------------------------------------------------------------      
    /** This adds the given buddy array to the deny list.
    @param buddies Array of TOCBuddies to be added */
    public void addToDeny(TOCBuddy [] buddies) throws IOException {
        String data = "toc2_add_deny";
        // Names are appended one per argument, each preceded by a space; an empty array sends the
        // bare command.
        for(int i = 0; i < buddies.length; i++) {
            data += " " + normalizeString( buddies[i].getName() );
        }
    
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------    
    /** This adds the given buddy to the deny list.
    @param buddy This is the name of the buddy to be added */   
    public void addToDeny(String buddy) throws IOException {
        // Raw name normalized before sending.
        String data = "toc2_add_deny " + normalizeString( buddy );
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------    
    /** This adds the given buddy array to the deny list.
    @param buddies Array of buddy names to be added */    
    public void addToDeny(String [] buddies) throws IOException {
        String data = "toc2_add_deny";
        for(int i = 0; i < buddies.length; i++) {
            // Same as the TOCBuddy array form but built from raw names.
            data += " " + normalizeString( buddies[i] );
        }  
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------      
    /** This removes the given buddy from the deny list.
    @param buddy This is the buddy to be removed */    
    public void removeFromDeny(TOCBuddy buddy) throws IOException {
        // Mirrors addToDeny with the remove command.
        String data = "toc2_remove_deny " + normalizeString( buddy.getName() );
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------    
    /** This removes the given buddy array from the deny list.
    @param buddies Array of TOCBuddys to be removed */        
    public void removeFromDeny(TOCBuddy [] buddies) throws IOException {
        String data = "toc2_remove_deny";
        // One normalized name per argument, as in the deny add form.
        for(int i = 0; i < buddies.length; i++) {
            data += " " + normalizeString( buddies[i].getName() );
        }  
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------    
    /** This removes the given buddy from the deny list.
    @param buddy This is the name of the buddy to be removed */    
    public void removeFromDeny(String buddy) throws IOException {
        // Raw name normalized before sending.
        String data = "toc2_remove_deny " + normalizeString( buddy );
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------    
    /** This removes the given buddy array from the deny list.
    @param buddies Array of buddy names to be removed */    
    public void removeFromDeny(String [] buddies) throws IOException {
        String data = "toc2_remove_deny";
        for(int i = 0; i < buddies.length; i++) {
            // An empty array sends the bare remove command.
            data += " " + normalizeString( buddies[i] );
        }  
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------      
    /** This adds the given buddy to the permit list.
    @param buddy This is the buddy to be added */
    public void addToPermit(TOCBuddy buddy) throws IOException  {
        // Sends the normalized name; local permission state is not changed.
        String data = "toc2_add_permit " +  normalizeString( buddy.getName() );
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------       
    /** This adds the given buddy array to the permit list.
    @param buddies Array of TOCBuddies to be added */    
    public void addToPermit(TOCBuddy [] buddies) throws IOException {
        String data = "toc2_add_permit";
        // One normalized name per argument, each preceded by a space.
        for(int i = 0; i < buddies.length; i++) {
            data += " " + normalizeString( buddies[i].getName() );
        }  
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------       
    /** This adds the given buddy to the permit list.
    @param buddy This is the name of the buddy to be added */    
    public void addToPermit(String buddy) throws IOException  {
        // Raw name normalized before sending.
        String data = "toc2_add_permit " +  normalizeString( buddy );
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------    
    /** This adds the given buddy array to the permit list.
    @param buddies Array of buddy names to be added */      
    public void addToPermit(String [] buddies) throws IOException {
        String data = "toc2_add_permit";
        for(int i = 0; i < buddies.length; i++) {
            // An empty array sends the bare add command.
            data += " " + normalizeString( buddies[i] );
        }  
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------        
    /** This removes the given buddy from the permit list.
    @param buddy This is the buddy to be removed */    
    public void removeFromPermit(TOCBuddy buddy) throws IOException  {
        // Mirrors addToPermit with the remove command.
        String data = "toc2_remove_permit " +  normalizeString( buddy.getName() );
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------        
    /** This removes the given buddy array from the permit list.
    @param buddies Array of TOCBuddys to be removed */    
    public void removeFromPermit(TOCBuddy [] buddies) throws IOException {
        String data = "toc2_remove_permit";
        // One normalized name per argument, as in the permit add form.
        for(int i = 0; i < buddies.length; i++) {
            data += " " + normalizeString( buddies[i].getName() );
        }
        
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------        
    /** This removes the given buddy from the permit list.
    @param buddy This is the name of the buddy to be removed */    
    public void removeFromPermit(String buddy) throws IOException  {
        // Raw name normalized before sending.
        String data = "toc2_remove_permit " +  normalizeString( buddy );
         sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------       
    /** This removes the given buddy array from the permit list.
    @param buddies Array of buddy names to be removed */    
    public void removeFromPermit(String [] buddies) throws IOException {
        String data = "toc2_remove_permit";
        for(int i = 0; i < buddies.length; i++) {
            // An empty array sends the bare remove command.
            data += " " + normalizeString( buddies[i] );
        }
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------           
    /** This changes how the screen name is displayed.
    @param nick This is the new display format for the screen name */
    public void setNameFormat(String nick) throws IOException  {
        // The new format is quoted and escaped; ADMIN_NICK_STATUS replies reach listeners as
        // adminFormatStatus.
        String data = "toc_format_nickname \"" + encodeArg(nick) + "\"";
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------    
    /** This changes the login's password.
    @param oldPassword
    @param newPassword */    
    public void changePassword(String oldPassword, String newPassword) throws IOException  {
        // Both passwords are sent unquoted and unescaped, separated by one space;
        // ADMIN_PASSWD_STATUS replies reach listeners as adminPasswordStatus.
        String data = "toc_change_passwd " + oldPassword + " " + newPassword;
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------    
    /** This method is used to accept a Rendezvous Proposal.  
    @param buddy The TOCBuddy who sent the rendezvous proposal
    @param cookie ID code for the chat/send
    @param service A text representation of the service (Chat is UUID)
    @param tlv The ROOM=CHATROOM:HOST=Numeric host IP:Port=PORT
    */
    public void acceptRvous( TOCBuddy buddy, String cookie, String service, String tlv )
        throws IOException
    {
        // Cookie, service and tlv are appended as given, with no quoting, escaping or
        // normalization.
        String data ="toc_rvous_accept " + normalizeString( buddy.getName() ) + " " + cookie +
        " " + service + " " + tlv;
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------        
    /** This method is used to accept a Rendezvous Proposal.  
    @param buddy The buddy who sent the rendezvous proposal
    @param cookie ID code for the chat/send
    @param service A text representation of the service (Chat is UUID)
    @param tlv The ROOM=CHATROOM:HOST=Numeric host IP:Port=PORT
    */     
    public void acceptRvous( String buddy, String cookie, String service, String tlv )
        throws IOException
    {
        // Same command as the TOCBuddy form, with the raw name normalized.
        String data = "toc_rvous_accept " + normalizeString( buddy ) + " " + cookie +
        " " + service + " " + tlv;
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }
    
//-----------------------------------------------------------------------------       
    /** This method is used to cancel a Rendezvous Proposal. 
    @param buddy The buddy who sent the rendezvous proposal
    @param cookie ID code for the chat/send
    @param service A text representation of the service (Chat is UUID)
    @param tlv The ROOM=CHATROOM:HOST=Numeric host IP:Port=PORT
    */       
    public void cancelRvous( TOCBuddy buddy, String cookie, String service, String tlv )
        throws IOException
    {
        // Same argument layout as acceptRvous under the cancel command.
        String data = "toc_rvous_cancel " + normalizeString( buddy.getName() ) + " " + cookie +
        " " + service + " " + tlv;
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }        
    
//-----------------------------------------------------------------------------    
    /** This method is used to cancel a Rendezvous Proposal.  
    
    @param buddy The buddy who sent the rendezvous proposal
    @param cookie ID code for the chat/send
    @param service A text representation of the service (Chat is UUID)
    @param tlv The ROOM=CHATROOM:HOST=Numeric host IP:Port=PORT */
    public void cancelRvous( String buddy, String cookie, String service, String tlv )
        throws IOException
    {
        // Raw name normalized; the other arguments go out as given.
        String data = "toc_rvous_cancel " + normalizeString( buddy ) + " " + cookie +
        " " + service + " " + tlv;
        sendFlap(data + "\0", FRAME_TYPE_DATA );
    }    
    
//-----------------------------------------------------------------------------    
    /** This method is used to propose a Rendezvous Proposal.
    @param buddy Buddy to send to
    @param uuid The universal id for the type of rendezvous
    @param cookie ID code for the chat/send
    @param seq The ID number for this particular DC connection
    @param rip the users real IP
    @param pip local IP address
    @param vip verified IP address
    @param port Port to connect on
    @param tlv The ROOM=CHATROOM-HOST=Numeric host IP-PORT=PORT
    @throws java.io.IOException
     */
    public void proposeRvous( String buddy, String uuid, String cookie, String seq,
        String rip, String pip, String vip, String port, String tlv ) throws IOException {
            // Fields go out in the same order parseTocData reads an incoming RVOUS_PROPOSE: name,
            // uuid, cookie, seq, the three addresses, port, then tlv.
            String data = "RVOUS_PROPOSE " + normalizeString( buddy ) + " " + uuid + " " + cookie  + " " +
                                                                                    seq  + " " +
                                                                                    rip  + " " +
                                                                                    pip  + " " +
                                                                                    vip  + " " +
                                                                                    port + " " + tlv;
            sendFlap(data + "\0", FRAME_TYPE_DATA );
        }
        
//-----------------------------------------------------------------------------    
    /** This method will return true if the specified buddy is on your permit
    list.
    @param buddy This is the buddy to check.
    @return true if the specified buddy is on your permit list, false otherwise. */     
    public boolean isBuddyOnPermit( TOCBuddy buddy ) {
        // Reads only the local permission state set from the config; a null buddy throws.
        if( buddy.getPermissionState() == TOCBuddy.PERMISSION_PERMIT ) {
            return true;
        }
        return false;
    }
    
//-----------------------------------------------------------------------------      
        /** This method will return true if the specified buddy is on your deny
        list.
        @param buddy This is the buddy to check.
        @return true if the specified buddy is on your deny list, false otherwise. */   
    public boolean isBuddyOnDeny( TOCBuddy buddy ) {
        // Reads only the local permission state, which processConfig sets from 'd' lines.
        if( buddy.getPermissionState() == TOCBuddy.PERMISSION_DENY ) {
            return true;
        }
        return false;
    }
    
//-----------------------------------------------------------------------------      
    /** This method returns if the config has been received.  isConnected() will
    return true before the config is received.
    @return true if the buddy list has been received, false otherwise. */    
    public boolean hasConfig() {
        // True once a CONFIG2 has been processed, false again after signOff.
        return receivedConfig;
    }
    
    /** This method will return the current permit mode for the user.
    @return An int representing the login's current permit mode. */
    public int getPermitMode() {
        return permitMode;
    }

    /** This method will return the login's screenname.
    @return A String representing the login's screenname */
    public String getUsername() {
        // Null before signOn and after signOff.
        return username;
    }

    /** This method will set the login server address and port
    @param server A String representing the server address
    @param port An int containing the port. */
    public void setLoginServer(String server, int port) {
        // Applies from the next signOn; an open connection is not moved.
        loginServer = server;
        loginPort = port;
    }

    /** This method sets the server that authorizes the client.
    @param server
    @param port */    
    public void setAuthorizationServer(String server, int port) {
        // Used only as text inside toc2_login at the next sign-on.
        authorizerServer = server;
        authorizerPort = port;
    }

    /** This method returns the server name/IP address of the server that is serving 
    the login.
    @return A String representing the login server */
    public String getLoginServerAddress() {
        return loginServer;
    }

    /** This method will return the port that the client is logging in on.
    @return An int representing the login server port. */
    public int getLoginServerPort() {
        return loginPort;
    }

    /** This method will return the server name/IP address of the server that is
    authorizing the client.
    @return A String representing the authorizer. */
    public String getAuthorizationServerAddress() {
        return authorizerServer;
    }

    /** This method will return the port that the client's authorization server is
    located on.
    @return An int representing the authorizer port. */
    public int getAuthorizationServerPort() {
        return authorizerPort;
    }   
  
//-----------------------------------------------------------------------------      
    /** This method will add a TOCListener to the list of listeners attached to this
    TOCConnection object.    
    @param listener This is the TOCListener's instance. */
    public void addTOCListener(TOCListener listener) {
        // Duplicates are allowed; a listener added twice receives each event twice.
        listeners.add(listener);
    }
    
//-----------------------------------------------------------------------------    
    /** This method will remove the TOCListener object from the list of listeners
    attached to this TOCConnection object.
    @param listener This is the references to the TOCListener to be removed. */
    public void removeTOCListener(TOCListener listener) {
        // Removes only the first matching entry; an unregistered listener is ignored.
        int index = listeners.indexOf(listener);

        if(index > -1) {
            listeners.remove(index);
        }
    }
    
    /**
     * Runs on the thread that called signOn, after isConnected has become true.
     */
    private void fireConnected() {
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).connected();
        }
    } 

    /**
     * Runs on the reader thread once run() has left its loop.
     */
    private void fireDisconnected() {
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).disconnected();
        }
    } 

//-----------------------------------------------------------------------------    
    private void fireConfigReceived() {
        // The flag is set before the callbacks so hasConfig already returns true inside
        // buddyListReceived; each listener gets its own fresh iterator.
        receivedConfig = true;
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).buddyListReceived(getBuddyList());
        }
    }

    /**
     * The buddy may be null for names not on the list.
     */
    private void fireBart(TOCBuddy buddy, String art) {
        for (int i=0; i<listeners.size(); i++)
        listeners.get(i).buddyArt(buddy, art);
    }

//-----------------------------------------------------------------------------    
    private void fireMessageReceived(TOCBuddy buddy, String message, boolean isBuddy, boolean auto) {
        // Four-argument form used by IM_IN2.
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).messageReceived(buddy, message, isBuddy, auto);
    }

    /**
     * Five-argument form carrying the language field, used by IM_IN_ENC2.
     */
    private void fireMessageReceived(TOCBuddy buddy, String message, boolean isBuddy, boolean auto, String language) {
        for (int i=0; i<listeners.size(); i++)
            listeners.get(i).messageReceived(buddy, message, isBuddy, auto, language);
    }

//-----------------------------------------------------------------------------    
    private void fireClientEvent(TOCBuddy buddy, int status) {
        // The buddy may be null for names not on the list; status is the parsed integer.
        for (int i=0; i<listeners.size(); i++)
            listeners.get(i).clientEvent(buddy, status);
    }

//-----------------------------------------------------------------------------    
    private void fireBuddySignedOn(TOCBuddy buddy) {
        // Fired only on an offline-to-online change in UPDATE_BUDDY2.
        for (int i=0; i<listeners.size(); i++)
            listeners.get(i).buddySignedOn(buddy);
    }

    /**
     * Fired only on an online-to-offline change in UPDATE_BUDDY2.
     */
    private void fireBuddySignedOff(TOCBuddy buddy)    {
        for (int i=0; i<listeners.size(); i++)
            listeners.get(i).buddySignedOff(buddy);
    }

    /**
     * Fired only when a buddy not yet away gets a class ending in U.
     */
    private void fireBuddyAway(TOCBuddy buddy)    {
        for (int i=0; i<listeners.size(); i++)
            listeners.get(i).buddyAway(buddy);
    }

//-----------------------------------------------------------------------------    
    private void fireBuddyReturned(TOCBuddy buddy)    {
        // Fired when an away buddy gets a two-character class.
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).buddyReturned(buddy);
    }

    /**
     * Shared by INSERTED2 and a confirmed NEW_BUDDY_REPLY2.
     */
    private void fireBuddyAdded(TOCBuddy buddy)    {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).buddyAdded(buddy);
    }

//-----------------------------------------------------------------------------      
    private void fireBuddyRemoved(String name)    {
        // Receives the name exactly as the server sent it, not normalized.
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).buddyRemoved(name);
    }

//-----------------------------------------------------------------------------
    private void fireTOCError(int err, String [] args) {
        // args is never null: the ERROR branch always builds at least a one-element array.
        for( int i = 0; i < listeners.size(); i++ ) {
            listeners.get(i).aimError(err, args );
        }
    }
    
//-----------------------------------------------------------------------------    
    private void fireChatJoined(String chatroomID, String chatroom) {
        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).chatroomJoined(chatroomID, chatroom);
    }

//-----------------------------------------------------------------------------    
    private void fireChatMessageReceived(String chatroomID, String sender, String message, String whisper) {
        // The whisper flag becomes true only for T or t.
        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).chatroomMessageReceived(chatroomID, sender, message, whisper.toUpperCase().equals("T"));
    }

//-----------------------------------------------------------------------------    
    private void fireChatMessageReceived(String chatroomID, String sender, String message, String whisper, String language, String unknown) {
        // Same whisper rule, with the language and extra field passed through.
        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).chatroomMessageReceived(chatroomID, sender, message, whisper.toUpperCase().equals("T"), language, unknown);
    }

//-----------------------------------------------------------------------------
    private void fireChatUpdate(String chatroomID, String entering, String buddy) {
        // Listeners get the screen name before the boolean, and entering is true only for T or t.
        for(int i=0; i<listeners.size(); i++)
            listeners.get(i).chatroomUpdate(chatroomID, buddy, entering.toUpperCase().equals("T"));
    }

//-----------------------------------------------------------------------------    
    private void fireChatInvite(String chatroomID, String chatroom, String sender, String message) {
        // Listeners receive the room ID first and the room name second.
        for(int i=0; i<listeners.size(); i++)
            listeners.get(i).chatroomInvite(chatroomID, chatroom, sender, message);
    }

//-----------------------------------------------------------------------------    
    private void fireChatDropped(String chatroomID) {
        // Passes the room ID from CHAT_LEFT through unchanged.
        for(int i=0; i<listeners.size(); i++)
            listeners.get(i).chatroomDropped(chatroomID);
    }

//-----------------------------------------------------------------------------
    private void fireUrlReceived(String windowName, String url) {
        // Window name and target are passed through as parsed.
        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).urlReceived(windowName, url);
    }

//-----------------------------------------------------------------------------      
    private void fireBuddyListReceived(Iterator list) {
        // Takes a prepared iterator and hands the same one to every listener.
        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).buddyListReceived(list);
    }

//-----------------------------------------------------------------------------      
    private void fireNickStatus(int code, String [] args) {
        for(int i = 0; i < listeners.size(); i++) {
            // ADMIN_NICK_STATUS codes go to the adminFormatStatus callback.
            listeners.get(i).adminFormatStatus(code, args);
        }
    }

//-----------------------------------------------------------------------------    
    private void firePasswordStatus(int code, String [] args) {
        // ADMIN_PASSWD_STATUS codes go to the adminPasswordStatus callback.
        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).adminPasswordStatus(code, args);
    }

//-----------------------------------------------------------------------------
    private void fireDirStatus(int code, String [] args) {
        // DIR_STATUS codes with their split argument array.
        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).dirStatus(code, args);
    }

//-----------------------------------------------------------------------------
    private void fireWarning(TOCBuddy buddy, String amount) {
        // The buddy may be null when no name was given or it is not on the list.
        for(int i=0; i<listeners.size(); i++)
            listeners.get(i).warned(buddy, amount);

    }

//-----------------------------------------------------------------------------    
    private void firePause(boolean state) {
        // true for PAUSE, false for SIGN_ON.
        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).isPaused(state);
    }

//-----------------------------------------------------------------------------    
    private void fireRvousPropose(TOCBuddy buddy, String uuid, String cookie, int seq,
    String rip, String pip, String vip, String port, String tlv) {
        // seq arrives already parsed as an int; the other fields are the raw strings.
        for (int i=0; i<listeners.size(); i++)
            listeners.get(i).rvousPropose(buddy, uuid, cookie, seq, rip, pip, vip, port, tlv);
    }

//-----------------------------------------------------------------------------    
    /** Splits a TOC command at each ':', keeping the empty fields. */
    private static class FieldTokenizer extends StringTokenizer {
        /**
         * Fields are computed once in the constructor; the inherited StringTokenizer state is
         * never consulted because both reading methods are overridden.
         */
        private final String [] fields;
        private int next = 0;

        FieldTokenizer(String data) {
            // StringTokenizer has no no-argument constructor, so data is passed up even though the
            // parent's own splitting is bypassed.
            super(data);
            // A limit of -1 keeps trailing empty strings: "A:b::" splits into A, b and two empty
            // fields.
            fields = data.split(":", -1);
        }

        public boolean hasMoreTokens() {
            // True while an unread field remains; the field count is fixed at construction.
            return next < fields.length;
        }

        public String nextToken() {
            // Returns fields in order and advances; past the last field the array access throws
            // ArrayIndexOutOfBoundsException rather than NoSuchElementException.
            return fields[next++];
        }
    }

}
