/*
 * Declares an empty final class with no declared fields, constructors or methods.
 */
package com.zendavel.qvr.center;

public final class CenterEndpointRacer$$ExternalSyntheticBackportWithForwarding0 {
}
