package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.IInterface;

/** Обработчик событий машин в районах */
public interface SkatRegionCarsCallback extends IInterface {
}
