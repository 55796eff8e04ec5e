/*
 * Acts as a message-queue consumer whose handler takes no action on any message delivered to it.
 */
package kd.imc.bdm.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class BdmConsumer implements MessageConsumer {
    @Override
    public void onMessage(Object message, String tag, boolean resend, MessageAcker messageAcker) {
        // Messages are ignored.
    }
}
