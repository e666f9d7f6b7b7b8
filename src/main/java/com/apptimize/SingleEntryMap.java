package com.apptimize;

import java.util.HashMap;

class SingleEntryMap extends HashMap<String, Object> {

    final ExperimentManager experimentManager;
    final String name;
    final Object obj;

    SingleEntryMap(ExperimentManager experimentManager, String name, Object obj) {
        super();
        this.experimentManager = experimentManager;
        this.name = name;
        this.obj = obj;
        put(name, obj);
    }

}
