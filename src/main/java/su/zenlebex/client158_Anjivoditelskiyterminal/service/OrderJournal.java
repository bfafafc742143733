/*
 * Appends one semicolon-separated line per event to a text file, each line starting with the
 * current time in epoch milliseconds. The synchronized append opens, writes and closes the file
 * for each line, so lines written from different threads do not mix.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

import utils.Logger;

/**
 * Journal of completed and paid orders, one line each, appended to a file.
 */
class OrderJournal {
    final File file;

    OrderJournal(File file) {
        this.file = file;
    }

    void completed(String orderId, BigDecimal sum, long duration, long distance, long waiting, long idle, String receipt) {
        // Locale.ENGLISH keeps the %d digits ASCII; toPlainString avoids exponent form, so a sum
        // of 1.5E+2 is written as 150.
        append(String.format(Locale.ENGLISH, "COMPLETED;%s;%s;%d;%d;%d;%d;%s", orderId, sum.toPlainString(), duration, distance, waiting, idle, receipt));
    }

    void paid(String orderId) {
        append("PAID;" + orderId);
    }

    private synchronized void append(String line) {
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(new Date().getTime() + ";" + line + "\n");
        } catch (IOException e) {
            // The line is lost and the caller is not told; the failure is only logged.
            Logger.warning("OrderJournal", "Журнал заказов недоступен: " + e);
        }
    }
}
