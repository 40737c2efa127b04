/*
 * Gives ACRA the custom report sender: each create call returns a new ErrorReportSender and does
 * not use the context or configuration passed in.
 */
package com.pelbevio.common.util.acra;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSenderFactory;

public class MySenderFactory implements ReportSenderFactory {

    @Override
    public ErrorReportSender create(Context context, ACRAConfiguration config) {
        return new ErrorReportSender();
    }
}
