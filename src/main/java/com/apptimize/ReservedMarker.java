/*
 * Empty class: it declares no fields, constructors or methods at all.
 */
package com.apptimize;

class ReservedMarker
{
}
