/*
 * Ranks connected service units so the best candidate sorts first. Each unit scores a point for
 * the higher versionCode, a point for being official, and a point per device its service reports.
 * compare returns the second score minus the first, and ServiceManager sorts with it to pick the
 * primary unit.
 */
package com.app.cache;

import android.os.RemoteException;


import java.util.Comparator;

/**
 * Orders service units by descending score (version, official service, device count).
 */
final class UnitPriorityComparator implements Comparator
{

    /**
     * Example: versions 5 and 3, the first unit official, device counts 2 and 4 give scores 1+1+2
     * = 4 and 0+0+4 = 4, so the result is 0. A RemoteException keeps the points earned before the
     * failing call. A unit without a service sorts before one that has a service.
     */
    private static int compareUnits(ServiceUnit first, ServiceUnit second)
    {
        ControllerService service0 = first.service;
        ControllerService service1 = second.service;
        if ((service0 != null) && (service1 != null))
        {
            int ownScore0, ownScore1;

            if (first.versionCode > second.versionCode)
            {
                ownScore0 = 1;
                ownScore1 = 0;
            }
            else if (first.versionCode < second.versionCode)
            {
                ownScore0 = 0;
                ownScore1 = 1;
            }
            else
            {
                ownScore0 = 0;
                ownScore1 = 0;
            }

            if (first.officialService) {
                ownScore0++;
            }
            if (second.officialService) {
                ownScore1++;
            }
            try
            {
                BaseDevice[] devices0 = service0.getAllDevices();
                BaseDevice[] devices1 = service1.getAllDevices();
                if (devices0 != null) {
                    ownScore0 += devices0.length;
                }
                if (devices1 != null) {
                    ownScore1 += devices1.length;
                }
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            return ownScore1 - ownScore0;
        }
        if ((service0 == null) && (service1 != null)) {
            return -1;
        }
        if ((service0 != null) && (service1 == null)) {
            return 1;
        }
        return 0;
    }

    @Override
    public int compare(Object first, Object second)
    {
        return compareUnits((ServiceUnit)first,
                (ServiceUnit)second);
    }
}
