/*
 * String hash set created already holding PollingThread's fully qualified class name.
 */
package com.apptimize;

import java.util.HashSet;

final class ClassNameSet extends HashSet<String> {
    ClassNameSet() {
        super();
        add(PollingThread.class.getName());
    }
}
