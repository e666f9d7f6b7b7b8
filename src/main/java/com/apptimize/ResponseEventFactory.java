/*
 * Builds response events tagged with EventType.RESPONSE. create builds one with the base builder's
 * defaults, ready for its setters.
 */
package com.apptimize;

class ResponseEventFactory extends BaseBuilder<ResponseEventFactory> {
    ResponseEventFactory() {
        super(EventType.RESPONSE);
    }

    static ResponseEvent create() {
        return new ResponseEventFactory().build();
    }

    @Override
    protected ResponseEventFactory self() { return this; }

    @Override
    public ResponseEvent build() { return new ResponseEvent(this); }
}
