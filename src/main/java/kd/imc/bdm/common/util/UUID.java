/*
 * Makes batch numbers from the current millisecond and a shared counter.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @Description 批次号生成
 */
public class UUID {

    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * 批次号：毫秒时间(yyyyMMddHHmmssSSS)加4位序号
     */
    public static String getBatchNumber() {
        // The counter keeps only its last four digits, zero-padded, so the 12th call ends in 0012
        // and so does the 10012th. Two calls in the same millisecond differ by their counter.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
            + String.format("%04d", SEQ.incrementAndGet() % 10000);
    }
}
