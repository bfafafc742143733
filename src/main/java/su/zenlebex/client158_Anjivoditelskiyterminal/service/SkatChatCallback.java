package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.IInterface;

/** Обработчик событий чата */
public interface SkatChatCallback extends IInterface {
}
