/*
 * Chooses whether a stream is opened for reading only or for reading and writing.
 */
package zalsaTix.LocalServer.IO;

public enum StreamAccess {
	Read, ReadWrite
}
