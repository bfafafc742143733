/*
 * Single-method callback that receives a new boolean active value.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

interface ActiveListener {
    void onActiveChanged(boolean value);
}
