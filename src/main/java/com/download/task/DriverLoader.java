/*
 * Reads class names line by line from an asset config file and creates each class by reflection.
 * It uses a constructor that takes a single parameter of one named interface type, passing this
 * loader as the argument. Instances that are DriverBase are kept in drivers, and the others are
 * logged as failures.
 */
package com.download.task;

import android.content.Context;

import com.app.cache.Logger;
import com.app.cache.StoragePaths;
import com.app.sdk.driver.DriverBase;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public final class DriverLoader {
    private Context context;

    private List drivers = new ArrayList();

    public DriverLoader(Context context) {
        this.context = context;
    }

    public final void loadDrivers() {
        // This loader is the sole argument passed to each matching constructor.
        Object[] args = {this};

        List driverClassNames = StoragePaths.readAssetLines(this.context, "nibiru_libs.config");

        if (driverClassNames != null) {
            // The try wraps the whole loop, so an exception from any class, such as an unknown
            // name or a throwing constructor, stops the remaining names.
            try {
                if (driverClassNames.size() > 0) {
                    for (String className : (List<String>) driverClassNames) {
                        Logger.verbose("init new instance");
                        Constructor[] ctorArr = Class.forName(className).getDeclaredConstructors();
                        Object driver = null;
                        for (int i = 0; i < ctorArr.length; i++) {
                            Constructor ctor = ctorArr[i];
                            ctor.getClass().getName();
                            Class[] clsArr = ctor.getParameterTypes();

                            // the driver constructor takes a single device manager argument
                            if (clsArr != null && clsArr.length == 1
                                    && clsArr[0].getName().equals("com.nibiru.lib.external.IDeviceManager")) {
                                driver = ctor.newInstance(args);
                                break;
                            }
                        }

                        // Objects that are not DriverBase are discarded and logged as failures.
                        if (driver != null && driver instanceof DriverBase) {
                            Logger.verbose("INIT DRIVER SUCCESS: " + className);
                            drivers.add(driver);
                        } else {
                            Logger.verbose("INIT DRIVER FAILED: " + className);
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                Logger.verbose("INIT DRIVER FAILED2: " + exception.getMessage());
            }
        }
    }
}
