/*
 * Declares an empty class; it has no members and no behaviour.
 */
package com.zenleno.feen.tools.gcm;

public class GCMMessageHandler {}
