/*
 * Builder for user-start events: the type is fixed to USER_START, build() hands the builder to the
 * event, and create() is the shortcut.
 */
package com.apptimize;

class UserStartEventFactory extends BaseBuilder<UserStartEventFactory> {
    UserStartEventFactory() {
        super(EventType.USER_START);
    }

    static UserStartEvent create() {
        return new UserStartEventFactory().build();
    }

    @Override
    protected UserStartEventFactory self() { return this; }

    @Override
    public UserStartEvent build() { return new UserStartEvent(this); }
}
