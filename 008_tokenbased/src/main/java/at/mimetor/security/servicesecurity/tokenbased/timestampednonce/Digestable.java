/*
 * Produces a TimestampedNonceToken carrying a computed password digest.
 */
package at.mimetor.security.servicesecurity.tokenbased.timestampednonce;

interface Digestable {
	TimestampedNonceToken digest();
}
