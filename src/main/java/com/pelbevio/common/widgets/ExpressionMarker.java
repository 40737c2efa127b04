/*
 * Declares an interface that has no members.
 */
package com.pelbevio.common.widgets;

public interface ExpressionMarker {
}
