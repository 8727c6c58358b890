/*
 * Declares an empty public final class in the client package, with no fields or methods.
 */
package com.jalbetor.client;

public final class VideoPlayerFragment$$ExternalSyntheticBackport0 {
}
