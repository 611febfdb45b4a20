/*
 * Stand-in for the SMS network. The emulator opens sms:// through this class; the one in
 * microemu-jsr-120 sends nothing. This one refuses an address that is not '+' and digits, as a
 * real connection does, and delivers each message as one line, the address, a tab and the text,
 * appended to the file named by the system property renteno.sms.file (default sms.txt).
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name.substring(name.indexOf("://") + 3);
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    /**
     * The type is ignored and a text message is always returned, unlike WMA, where a binary type
     * gives a BinaryMessage.
     */
    public Message newMessage(String type, String address) {
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        if (to == null || !to.matches("\\+[0-9]+")) {
            throw new IllegalArgumentException("invalid address: " + to);
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("renteno.sms.file", "sms.txt"), true), "UTF-8");
        try {
            out.write(to + "\t" + ((TextMessage) message).getPayloadText() + "\n");
        } finally {
            out.close();
        }
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
