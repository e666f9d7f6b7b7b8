/*
 * ArrayList of Components tied to a ViewTracker; it starts with the root component as its first
 * element.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList2 extends ArrayList<Component> {

  final ViewTracker viewTracker;
  final Component rootComponent;

  ComponentList2( ViewTracker viewTracker, Component rootComponent ) {
    super();

    this.viewTracker = viewTracker;
    this.rootComponent = rootComponent;

    add( rootComponent ) ;
  }

}
