// Stand-in for the platform's acknowledgement of a queue message.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);
}
