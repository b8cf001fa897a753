package com.app.cache;


import java.util.Comparator;

final class DeviceOrderComparator implements Comparator{

    @Override
    public int compare(Object lhs, Object rhs) {
        BaseDevice l = (BaseDevice) lhs;
        BaseDevice r = (BaseDevice) rhs;
        // Orders by status ascending. Within the same status, devices go by order when either is
        // assigned (so unassigned ones come first), and two unassigned ones by newest connect time.
        if (l.getStatus() != r.getStatus() ){
            return l.getStatus() - r.getStatus();
        }
        if(l.isAssigned() || r.isAssigned()){
            return l.getOrder() - r.getOrder();
        } else {
            long ll, lr;
            ll = l.getConnectTime();
            lr = r.getConnectTime();
            return Long.compare(lr, ll);
        }
    }
}
