// Stand-in for MicroEmulator's sms:// connection, which is left empty (its open returns null).
// There is no phone network here: send records "address text" in `sent` instead of sending.
// It is found before the emulator's own class because the project's classes come first.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    public static final Vector sent = new Vector();
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name.substring(name.indexOf("//") + 2);
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text m = new Text();
        m.address = to;
        return m;
    }

    public int numberOfSegments(Message m) {
        return 1;
    }

    /**
     * WMA's receive blocks until a message arrives; this one fails at once.
     */
    public Message receive() throws IOException {
        throw new IOException("no incoming messages");
    }

    public void send(Message m) throws IOException {
        sent.addElement(m.getAddress() + " " + ((TextMessage) m).getPayloadText());
    }

    /**
     * The listener is dropped and never called.
     */
    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String address;
        String text;
        private final Date time = new Date();

        public String getAddress() { return address; }
        public Date getTimestamp() { return time; }
        public void setAddress(String a) { address = a; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String t) { text = t; }
    }
}
