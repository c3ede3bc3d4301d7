/*
 * Passes the driver's message callbacks on to a ResponseConsumer, forwarding each code and its
 * arguments unchanged.
 */
package jp.fenvalor.copper.daemon.protocol.common;

import java.io.IOException;
import java.util.Arrays;

import jp.fenvalor.driver.messages.MessageHandler;
import jp.fenvalor.homare.driver.ResponseConsumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerMessageHandler implements MessageHandler {
    private static final Log LOG = LogFactory
            .getLog(ServerMessageHandler.class);

    private final ResponseConsumer consumer;

    public ServerMessageHandler(ResponseConsumer consumer) {
        this.consumer = consumer;
    }

    public void message(short messageCode, String[] args) {
        try {
            // I/O failures while forwarding are logged together with the arguments and are not
            // rethrown, so the caller of message never sees them.
            consumer.message(messageCode, args);
        } catch (IOException e) {
            LOG.warn("入出力エラー" + Arrays.toString(args), e);
        }
    }
}
