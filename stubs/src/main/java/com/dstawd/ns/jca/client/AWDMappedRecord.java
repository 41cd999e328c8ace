// Stand-in for the resource adapter's response record, which can't be had here: a plain
// MappedRecord whose "response" entry holds the response bytes.
package com.dstawd.ns.jca.client;

import javax.resource.cci.MappedRecord;

/**
 * The record an interaction returns; get("response") is the response body as a byte[].
 */
public interface AWDMappedRecord extends MappedRecord
{
}
