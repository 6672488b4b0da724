/*
 * Chooses whether ImageDecoder reads info only, one frame, or all frames.
 */
package org.torravia.decoder;

enum DecodeMode {
	INFO,
	BITMAP,
	ANIMATION,
}
