package su.zenlebex.client158_Anjivoditelskiyterminal.service;

/** Обработчик событий местоположения для дополнительных модулей */
public interface SkatExtrasCallback extends SkatLocationCallback {
}
