package com.apptimize;

import java.util.HashMap;

class SingleEntryMap extends HashMap<String, Object> {

    final ExperimentManager experimentManager;
    final String name;
    final Object value;

    SingleEntryMap(ExperimentManager experimentManager, String name, Object value) {
        super();
        this.experimentManager = experimentManager;
        this.name = name;
        this.value = value;
        put(name, value);
    }

}
