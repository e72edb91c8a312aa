/*
 * Declares one player kind, STREAM, and no other.
 */
package com.garrofen.mukninsyaikh;

public enum PlayerType
{
	STREAM
}
