/*
 * Decides whether an ExperimentConfig's targeting ranges contain the session's sample value, and
 * only when the inherited value from peek() is true. setSession must run before wrap, because wrap
 * reads the session's sampleValue.
 */
package com.apptimize;

class SampleRangeMatcher extends InstanceStack<ExperimentConfig, Boolean>
{
    private SamplingSession session;
    
    public SampleRangeMatcher() {
        super(ExperimentConfig.class, true);
    }
    
    @Override
    protected Boolean wrap(final ExperimentConfig experimentConfig) {
        final boolean shortCircuit = EventJson.shortCircuit;
        final boolean enabled = this.peek().booleanValue();
        for (final SampleRange range : experimentConfig.getTargeting().getRanges()) {
            // Ranges are half-open: with a lower bound of 20 and an upper bound of 30, a sample
            // value of 30 does not match.
            if (enabled && this.session.sampleValue.intValue() >= range.getLowerBound() && this.session.sampleValue.intValue() < range.getUpperBound()) {
                return true;
            }
            if (shortCircuit) {
                break;
            }
        }
        return false;
    }
    
    /**
     * Static setter that returns the session so it can be assigned and used in one expression.
     */
    static SamplingSession setSession(final SampleRangeMatcher matcher, final SamplingSession session) {
        matcher.session = session;
        return session;
    }
}
