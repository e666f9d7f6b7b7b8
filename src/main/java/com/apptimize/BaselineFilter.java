package com.apptimize;

/** The id of the test being walked, for the baseline walk. */
class BaselineFilter extends ResultFilter {
}
