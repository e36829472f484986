package torvito.core;

/**
 * Why a background call failed. CUSTOM carries the server's own message in the Result.
 */
public enum Error {
	OFFLINE,
	NETWORK,
	DATA,
	EMPTY,
	CUSTOM
}
