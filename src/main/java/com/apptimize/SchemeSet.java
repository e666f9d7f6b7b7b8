package com.apptimize;

import java.util.HashSet;

/** The types of the changes whose values are image URIs; their names are hidden (blank). */
class SchemeSet extends HashSet<String> {
    private static final String[] names = {""};

    SchemeSet() {
        add(names[0]);
    }
}
