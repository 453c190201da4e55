/*
 * Bundles one Center login result (server, token response and username) in public final fields
 * that only the constructor sets.
 */
package com.zendavel.qvr.center;

import com.lanmetro.common.library.datastruct.QCL_Server;

/** Immutable session result. */
public final class CenterSession {

	public final QCL_Server server;
	public final CenterTokenResponse token;
	public final String username;

	public CenterSession( QCL_Server server, CenterTokenResponse token, String username ) {
		this.server = server;
		this.token = token;
		this.username = username;
	}

	/**
	 * Both getters return null rather than throwing when the server or token is null.
	 */
	public String getServerID() {
		return server!=null ? server.getUniqueID() : null;
	}

	public String getAccessToken() {
		return token!=null ? token.accessToken : null;
	}
}
