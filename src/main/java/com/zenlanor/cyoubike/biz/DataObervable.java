/*
 * Wraps java.util.Observable so one call marks the state changed and pushes a LocationModel to
 * every registered observer.
 */
package com.zenlanor.cyoubike.biz;

import com.zenlanor.cyoubike.data.model.LocationModel;

import java.util.Observable;

public class DataObervable extends Observable {
    static final String TAG = DataObervable.class.getSimpleName();

    public DataObervable() {

    }

    public void postNewData(LocationModel dataSource) {
        setChanged();
        notifyObservers(dataSource);
    }
}
