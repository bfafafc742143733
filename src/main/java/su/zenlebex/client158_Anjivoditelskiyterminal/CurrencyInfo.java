/*
 * Turns the stored currency code into the symbol shown beside prices, reading the default shared
 * preferences on each get call.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The currency symbol of the setting "currency" (a code such as "rur" or "usd").
 */
public class CurrencyInfo {
    public final String symbol;

    private CurrencyInfo(String symbol) {
        this.symbol = symbol;
    }

    public static CurrencyInfo get(Context context) {
        // A missing setting counts as "rur".
        String code = PreferenceManager.getDefaultSharedPreferences(context).getString("currency", "rur");
        switch (code) {
            case "rur":
            case "rub":
                return new CurrencyInfo("₽");
            case "usd":
                return new CurrencyInfo("$");
            case "eur":
                return new CurrencyInfo("€");
            case "kzt":
                return new CurrencyInfo("₸");
            case "uah":
                return new CurrencyInfo("₴");
            default:
                // Any code not listed, e.g. "gbp", is shown as the code itself; "rur" and "rub"
                // give the same sign.
                return new CurrencyInfo(code);
        }
    }
}
