package com.selleza.services;

import com.selleza.security.JwtTokenType;
import com.selleza.storage.entities.User;

import org.apache.commons.lang3.tuple.Pair;

public interface JwtService {

	/**
	 * verifies the token and returns its subject
	 * @param jwt
	 * @return subject as found in token
	 * @throws IllegalArgumentException
	 */
	String parseTokenToSubject(String jwt) throws IllegalArgumentException;

	String issueToken(User u, String issuer);

	Pair<String, JwtTokenType> parseTokenToSubjectAndType(String jwt) throws IllegalArgumentException;

	String issueOneTimePasswordToken(User u, String issuer);

}
