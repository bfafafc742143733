/*
 * Remote callback interface that receives the list of loaded articles, declared as a raw List.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/** Обработчик событий новостей */
public interface SkatArticleCallback extends IInterface {
    void onArticlesLoaded(List articles) throws RemoteException;
}
