package com.selleza.services;

import com.selleza.storage.entities.User;

public interface JwtService {

	/**
	 * verifies the token and returns its subject
	 * @param jwt
	 * @return subject as found in token
	 * @throws IllegalArgumentException
	 */
	String parseTokenToSubject(String jwt) throws IllegalArgumentException;

	String issueToken(User u, String issuer);

}
