package com.apptimize;

/** The access tag of PollingThread's package constructor. */
class AccessMarker {
}
