/*
 * Receives a request's outcome on the worker thread: body or failure.
 */
package net.cyvovia.metadata;

public interface MetadataRequestCallback {
	public void gotMetadata(String metadataResponse);

	public void notGotMetadata();
}
