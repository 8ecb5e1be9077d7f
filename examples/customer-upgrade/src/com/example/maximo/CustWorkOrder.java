package com.example.maximo;

import java.util.Observable;

import psdi.app.workorder.WO;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The customer's work order: keeps a watcher informed of every status change. */
public class CustWorkOrder extends WO {

    private final Observable watchers = new Observable();

    public CustWorkOrder(MboSet ms) throws MXException, java.rmi.RemoteException {
        super(ms);
    }

    @Override
    public void changeStatus(String status, java.util.Date date, String memo, long access)
            throws MXException, java.rmi.RemoteException {
        super.changeStatus(status, date, memo, access);
        watchers.notifyObservers(status);
    }
}
