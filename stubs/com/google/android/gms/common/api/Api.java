/*
 * Stand-in for Play Games services, which no registry here serves: an API that a client is built
 * with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
