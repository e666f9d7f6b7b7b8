package com.apptimize;

import java.util.Set;

/** Whether the test being walked is one of the given ids (the forced or kept ones). */
class KeySetFilter extends InstanceStack<ApptimizeTest, Boolean> {
    private final Set<Long> ids;

    KeySetFilter(Set<Long> ids) {
        super(ApptimizeTest.class, Boolean.FALSE);
        this.ids = ids;
    }

    @Override
    protected Boolean wrap(ApptimizeTest test) {
        // True only for a test whose id is in the set; a null set throws here.
        return ids.contains(test.getId());
    }
}
