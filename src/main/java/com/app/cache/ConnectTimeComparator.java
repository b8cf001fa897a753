/*
 * Orders devices so that those with a positive connect time come first, earliest first; devices
 * with zero or negative time sort after them, compared by value.
 */
package com.app.cache;


import java.util.Comparator;

final class ConnectTimeComparator implements Comparator {

    @Override
    public int compare(Object obj1, Object obj2) {
        BaseDevice d1 = (BaseDevice) obj1;
        BaseDevice d2 = (BaseDevice) obj2;
        if( d1.getConnectTime() <= 0 && d2.getConnectTime() > 0 ){
            return 1;
        }
        if( d1.getConnectTime() > 0 && d2.getConnectTime() <= 0 ){
            return -1;
        }
        return Long.compare(d1.getConnectTime(), d2.getConnectTime());
    }
}
