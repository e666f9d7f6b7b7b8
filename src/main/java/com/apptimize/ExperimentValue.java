/*
 * Pairs a serializer for values of type T with their callback.
 */
package com.apptimize;

final class ExperimentValue<T> {
    Serializer<T> serializer;
    ValueCallback<T> callback;
}
