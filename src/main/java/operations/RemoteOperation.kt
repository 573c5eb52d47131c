/*
 * Operation applied with a client and a source object.
 */
package operations

interface RemoteOperation { fun accept(client: Any?, source: Any?) }
