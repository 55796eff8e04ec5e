package kd.imc.bdm.mq.consumer;

import org.junit.Test;

public class BdmConsumerTest {

    /** a message is received and ignored; it is never acknowledged */
    @Test
    public void ignoresMessages() {
        new BdmConsumer().onMessage("{}", "bdm", false, id -> {
            throw new AssertionError("acknowledged " + id);
        });
    }
}
