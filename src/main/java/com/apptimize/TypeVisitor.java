/*
 * Visitor with a boolean-returning visit overload for each config and response type; the
 * argument's static type picks the overload.
 */
package com.apptimize;

public interface TypeVisitor {
    boolean visit(MetaData metaData);

    boolean visit(NoResponse noResponse);

    boolean visit(Variant variant);

    boolean visit(ExperimentConfig experiment);

    boolean visit(ApptimizeTest test);

    boolean visit(DebugFlags debug);

    boolean visit(ConfigPayload config);

    boolean visit(ModifiedConfig modifiedConfig);
}
