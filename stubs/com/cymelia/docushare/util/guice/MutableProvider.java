/* Stand-in for the host server: a Guice provider whose value can be set. */
package com.cymelia.docushare.util.guice;

import com.google.inject.Provider;

public interface MutableProvider<T> extends Provider<T> {

    void set(T value);
}
