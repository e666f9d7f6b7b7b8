package com.apptimize;

import java.util.HashSet;

class SchemeSet extends HashSet<String> {
}
