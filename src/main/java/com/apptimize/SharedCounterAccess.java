package com.apptimize;

/** The access tag of SharedCounter's package constructor. */
class SharedCounterAccess {
}
