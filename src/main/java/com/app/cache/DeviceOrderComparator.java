package com.app.cache;


import java.util.Comparator;

final class DeviceOrderComparator implements Comparator{

    @Override
    public int compare(Object lhs, Object rhs) {
        BaseDevice l = (BaseDevice) lhs;
        BaseDevice r = (BaseDevice) rhs;
        // Orders by status ascending. Within the same status, assigned devices go by order and
        // others by newest connect time.
        if (l.getStatus() != r.getStatus() ){
            return l.getStatus() - r.getStatus();
        }
        if(l.isAssigned()){
            return l.getOrder() - r.getOrder();
        } else {
            long ll, lr;
            ll = l.getConnectTime();
            lr = r.getConnectTime();
            return (int)(lr - ll);
        }
    }
}
