/*
 * Holds a fixed key and name, such as one of a test's pairs in ListItem.
 */
package com.apptimize;

class KeyNamePair {
    final String key;
    final String name;

    KeyNamePair(String key, String name) {
        this.key = key;
        this.name = name;
    }
}
