/*
 * Declares one visit(Object) callback for walking objects.
 */
package org.torravia.files;

public interface Visitor {
    void visit(Object object);
}
