package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.IInterface;

/** Обработчик событий обещанных платежей */
public interface SkatPromisedPaymentsCallback extends IInterface {
}
