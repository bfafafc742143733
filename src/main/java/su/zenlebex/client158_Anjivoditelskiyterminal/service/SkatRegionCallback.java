/*
 * Remote callback for region events: a selected region's id and name, the absence of a region, and
 * the loaded region list.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/** Обработчик событий районов */
public interface SkatRegionCallback extends IInterface {
    void onRegionSelected(int id, String name) throws RemoteException;

    void onNoRegion() throws RemoteException;

    void onRegionsLoaded(List regions) throws RemoteException;
}
