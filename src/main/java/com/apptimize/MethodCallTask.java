/*
 * Wraps one reflective method call. load records the method, receiver and arguments in EventLog,
 * then passes them with the stored result to ApptimizeCore.dispatchHook and returns whatever that
 * call returns.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class MethodCallTask extends BaseLoader {
    final Object thisObj;
    final Object result;
    final Method method;
    final Object[] args;
    private static final String logTag;

    // decodes the obfuscated string constant
    static {
        char[] chars = "".toCharArray();
        int position = 0;
        while (position < chars.length) {
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 119;
                    break;
                case 2:
                    mask = 110;
                    break;
                case 3:
                    mask = 14;
                    break;
                default:
                    mask = 126;
                    break;
            }
            chars[position] ^= mask;
            position++;
        }
        // Set once at class load and used as the EventLog tag.
        logTag = new String(chars).intern();
    }

    MethodCallTask(Method method, Object thisObj, Object[] args, Object result) {
        this.method = method;
        this.thisObj = thisObj;
        this.args = args;
        this.result = result;
    }

    @Override
    public Object load() {
        EventLog.log(logTag, this.method, this.thisObj, this.args);
        // dispatchHook takes receiver, method, result, args, which differs from the constructor's
        // order of method, receiver, args, result, so keep each field in its slot when editing
        // either call.
        return ApptimizeCore.dispatchHook(this.thisObj, this.method, this.result, this.args);
    }
}
