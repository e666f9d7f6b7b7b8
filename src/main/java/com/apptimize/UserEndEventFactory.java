/*
 * Builder for user-end events: the constructor fixes the event type to USER_END, and create()
 * builds one with no other settings.
 */
package com.apptimize;

class UserEndEventFactory extends BaseBuilder<UserEndEventFactory> {
    UserEndEventFactory() {
        super(EventType.USER_END);
    }

    static UserEndEvent create() {
        return new UserEndEventFactory().build();
    }

    @Override
    protected UserEndEventFactory self() { return this; }

    @Override
    public UserEndEvent build() { return new UserEndEvent(this); }
}
