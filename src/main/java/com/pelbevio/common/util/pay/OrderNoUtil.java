package com.pelbevio.common.util.pay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Order numbers for payments: the local time to the second followed by four random digits, e.g.
 * "201801311530451234".
 */
public class OrderNoUtil {

    private static final Random random = new Random();

    public static String generate() {
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        return time + String.format(Locale.US, "%04d", random.nextInt(10000));
    }
}
