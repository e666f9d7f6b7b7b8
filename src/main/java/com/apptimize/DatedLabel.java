/*
 * Immutable pair of a date and a label; the package-private constructor keeps the Date reference
 * without copying it.
 */
package com.apptimize;

import java.util.Date;

public class DatedLabel {
  private final Date date;
  private final String label;

  DatedLabel(Date date, String label) {
    this.date = date;
    this.label = label;
  }

  public Date getDate() {
    return date;
  }

  public String getLabel() {
    return label;
  }
}
