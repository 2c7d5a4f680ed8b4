// Replacement for the JSR 48 WBEM client API (SBLIM's client is not served here), written for cimjs: only the members it uses.
package javax.wbem;

import java.util.Iterator;

public interface CloseableIterator<E> extends Iterator<E> {
}
