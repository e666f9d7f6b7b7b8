package com.apptimize;

/** The test being walked, for the baseline walk. */
class BaselineFilter extends ResultFilter {
}
