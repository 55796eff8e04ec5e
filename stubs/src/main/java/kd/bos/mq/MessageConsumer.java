// Stand-in for the platform's message-queue consumer.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String tag, boolean resend, MessageAcker acker);
}
