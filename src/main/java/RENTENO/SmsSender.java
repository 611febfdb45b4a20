package RENTENO;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one SMS, either as a thread or by calling send directly; after the first attempt later
 * calls return false.
 */
public final class SmsSender extends Thread {
    private String address;
    private String payloadText;
    private boolean sent = false;
    public boolean finished = false;

    public SmsSender(String address, String payload) {
        this.address = address;
        this.payloadText = payload;
    }

    public final void run() {
        this.send();
    }

    public final boolean send() {
        if (this.finished) {
            return false;
        } else {
            String url = "sms://" + this.address;
            MessageConnection conn = null;

            try {
                conn = (MessageConnection) Connector.open(url);
                TextMessage message = (TextMessage) conn.newMessage("text");
                message.setPayloadText(this.payloadText);
                conn.send(message);
                this.sent = true;
            } catch (Exception e) {
                // A failed send still goes on to close the connection and marks finished below,
                // so it is never retried; sent stays false.
            }

            // Close errors are ignored because the send has already succeeded or failed.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }

            this.finished = true;
            return this.sent;
        }
    }
}
