/*
 * Holds a bonus balance as a public int, which getBalance also returns.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

public class BonusAccount {
    public int balance;

    public int getBalance() {
        return balance;
    }
}
